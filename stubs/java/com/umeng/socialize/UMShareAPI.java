/*
 * Stand-in for Umeng's UMShareAPI (com.umeng.socialize; WeChat sign-in through Umeng). Nothing here
 * reaches a network or another app. Each call gives onStart at once, then its answer on the main
 * Looper: doOauthVerify (sign-in) and getPlatformInfo (profile) answer onCancel, unless a test has
 * set an account with setAccount, when they answer onComplete with a copy of that map (the app
 * reads "unionid", "iconurl", "name", "prvinice"); deleteOauth (sign-out) answers onComplete with an
 * empty map. setAccount(null) goes back to "cancelled".
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {

    private static UMShareAPI sInstance;
    private static volatile Map<String, String> sAccount;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (sInstance == null) {
            sInstance = new UMShareAPI();
        }
        return sInstance;
    }

    /** For tests: the account data that sign-in and profile answer with; null = the user cancels. */
    public static void setAccount(Map<String, String> account) {
        sAccount = account == null ? null : new HashMap<>(account);
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answer(platform, UMAuthListener.ACTION_AUTHORIZE, listener, sAccount);
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answer(platform, UMAuthListener.ACTION_GET_PROFILE, listener, sAccount);
    }

    public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answer(platform, UMAuthListener.ACTION_DELETE, listener, new HashMap<String, String>());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void answer(final SHARE_MEDIA platform, final int action, final UMAuthListener listener,
                        final Map<String, String> data) {
        if (listener == null) {
            return;
        }
        listener.onStart(platform);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (data == null) {
                    listener.onCancel(platform, action);
                } else {
                    listener.onComplete(platform, action, new HashMap<>(data));
                }
            }
        });
    }
}
