package com.cylefen.meiti;

import android.content.Context;

/**
 * Keeps the login token that every server call sends as its Authorization header.
 */
public class TokenPersistent {

    private static final String PREFS = "meiti_token";

    public static String getToken(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", null);
    }

    public static void saveToken(Context context, String token) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("token", token).apply();
    }
}
