package com.cylefen.meiti.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * The course bank ships the question texts (title, options, analysis) DES-encrypted:
 * DES/ECB/PKCS5Padding with the 8-byte key below, the cipher bytes in Base64, the plain text in UTF-8.
 */
public class DES {

    private static final String KEY = "cylefen8";

    public static String decryptDES(String cipherText) throws Exception {
        DESKeySpec spec = new DESKeySpec(KEY.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(spec));
        return new String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)), "UTF-8");
    }
}
