/*
 * Reads the version name through PackageUtil and string values from the application's manifest
 * meta-data, returning an empty string when a value or the whole meta-data bundle is absent.
 */
package com.quavivex.lectekfm.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 版本号与渠道号（渠道取自 application 的 meta-data）
 */
public class PkgManagerUtil {

    public static String getApkVersion(Context context) {
        String versionName = PackageUtil.getPackageInfo(context).versionName;
        // versionName is null when the manifest sets none.
        return versionName == null ? "" : versionName;
    }

    /** 发布渠道 */
    public static String getUmengChannelId(Context context) {
        return getMetaData(context, "UMENG_CHANNEL");
    }

    /** 销售渠道 */
    public static String getSaleChannelId(Context context) {
        return getMetaData(context, "SALE_CHANNEL");
    }

    private static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // The value is read as Object and turned into text with toString, so a numeric
            // meta-data value such as 100 comes back as "100", where a string lookup would not
            // return it.
            Object value = metaData == null ? null : metaData.get(name);
            return value == null ? "" : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
