package com.cylefen.meiti.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 读取本应用的版本信息（AndroidManifest 中的 versionCode / versionName）
 */
public class PackageUtil {

    private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /**
     * 版本号；也用作本地数据库的版本号，所以 versionCode 必须 >= 1。
     * 读不到本应用的包信息时返回 1（SQLite 允许的最小版本号）。
     */
    public static int getVersionCode(Context context) {
        try {
            return getPackageInfo(context).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * 版本名称；读不到时返回空串
     */
    public static String getVersionName(Context context) {
        try {
            String versionName = getPackageInfo(context).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
