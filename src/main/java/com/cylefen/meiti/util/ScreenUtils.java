package com.cylefen.meiti.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.cylefen.meiti.App;

/**
 * 屏幕相关工具
 */
public class ScreenUtils {

    /**
     * 开发模式下（App.isDevelop）用对话框显示调试信息；否则什么也不做。
     */
    public static void showDebugDialog(Context context, String message) {
        if (context == null || !App.isDevelop(context)) {
            return;
        }
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("调试信息")
                .setMessage(message == null ? "" : message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
