package com.cylefen.meiti.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.cylefen.meiti.R;
import com.cylefen.meiti.dialog.LoadDialog;

/**
 * Toasts, the progress dialog, confirmation dialogs and the network check that every screen uses.
 */
public class BaseUtils {

    private static Context sContext;
    private static LoadDialog sLoadDialog;

    /** keeps the application context for the toasts that are shown without one */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void alert(String msg) {
        Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
    }

    /** a toast shown for about durationMillis */
    public static void alert(String msg, int durationMillis) {
        Toast.makeText(sContext, msg, durationMillis > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void alert(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }

    public static void processing(Context context, int msgResId, boolean cancelable) {
        processing(context, context.getString(msgResId), cancelable);
    }

    public static void processing(Context context, String msg, boolean cancelable) {
        processed();
        sLoadDialog = new LoadDialog(context, R.style.loadDialogStyle);
        sLoadDialog.show();
        sLoadDialog.setCancelable(cancelable);
        sLoadDialog.setLoadText(msg);
    }

    public static void processed() {
        if (sLoadDialog != null) {
            if (sLoadDialog.isShowing()) {
                sLoadDialog.dismiss();
            }
            sLoadDialog = null;
        }
    }

    public static void showDialog(Context context, int title, int msg, int positive, int negative,
                                  DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        showDialog(context, context.getString(title), context.getString(msg), context.getString(positive),
                context.getString(negative), onPositive, onNegative);
    }

    public static void showDialog(Context context, String title, String msg, String positive, String negative,
                                  DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(positive, onPositive)
                .setNegativeButton(negative, onNegative)
                .show();
    }

    public static boolean checkIsOnLineByWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
