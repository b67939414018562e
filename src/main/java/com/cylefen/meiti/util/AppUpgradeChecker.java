package com.cylefen.meiti.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cylefen.meiti.Constant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Compares the app's version with the latest on the server, and sends the handler 2 with
 * "lastVersion" (the version name) when the server's is newer; when asked by the user, also
 * 1 when the app is current and 0 when the check failed.
 */
public class AppUpgradeChecker {

    private final Context mContext;
    private final Handler mHandler;

    public AppUpgradeChecker(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    public void check(final boolean byUser) {
        UpdateChecker checker = new UpdateChecker(mContext) {
            @Override
            public void check() {
                check(Constant.API.APP_VERSION);
            }
        };
        checker.setOnCheckingListener(new UpdateChecker.OnCheckingListener() {
            @Override
            public void onCheckingErrorResponse() {
                if (byUser) {
                    mHandler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onCheckingSuccessResponse(String jsonResult) {
                try {
                    JSONObject json = new JSONObject(jsonResult);
                    if (json.getInt("versionCode") > PackageUtil.getVersionCode(mContext)) {
                        Message msg = mHandler.obtainMessage(2);
                        Bundle data = new Bundle();
                        data.putString("lastVersion", json.getString("versionName"));
                        msg.setData(data);
                        mHandler.sendMessage(msg);
                    } else if (byUser) {
                        mHandler.sendEmptyMessage(1);
                    }
                } catch (JSONException e) {
                    onCheckingErrorResponse();
                }
            }
        });
        checker.check();
    }
}
