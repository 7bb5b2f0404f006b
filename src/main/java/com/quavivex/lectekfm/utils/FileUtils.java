/*
 * Finds the app cache and external storage directories and builds file names; getImageTempFile is
 * built on getCacheDirPath, so it follows the same external-then-internal choice.
 */
package com.quavivex.lectekfm.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 文件与目录
 */
public class FileUtils {

    /**
     * 缓存目录：有外部缓存目录时用外部的，否则用内部的
     */
    public static String getCacheDirPath(Context context) {
        // getExternalCacheDir returns null when shared storage is unavailable, hence the fallback
        // to the internal cache.
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath();
    }

    /** 外部存储根目录 */
    public static String getRootStorageDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** 以时间命名的文件名，如 IMG_20240101_120000 */
    public static String createFileName() {
        // Second resolution in local time, so two calls within the same second give the same name.
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
    }

    /** 裁剪后图片的临时文件 */
    public static File getImageTempFile(Context context) {
        // The name is fixed, so each call points at the same file and a new write replaces the
        // previous one.
        return new File(getCacheDirPath(context), "image_cut_temp.jpg");
    }
}
