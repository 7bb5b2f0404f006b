/*
 * Reads this app's own PackageInfo and exposes its version code and name; getPackageInfo is
 * package-private and also used by PkgManagerUtil.
 */
package com.quavivex.lectekfm.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 应用包信息
 */
public class PackageUtil {

    static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 requests only the basic package fields, which include the version code and
            // name.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the calling app's own package; a failure is rethrown unchecked
            // rather than replaced with a default.
            throw new RuntimeException(e);
        }
    }

    public static int getApkVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    public static String getApkVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }
}
