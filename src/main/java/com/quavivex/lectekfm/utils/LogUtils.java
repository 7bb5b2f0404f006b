/*
 * Verbose logging; String.valueOf turns a null message into the text "null".
 */
package com.quavivex.lectekfm.utils;

import android.util.Log;

/**
 * 日志输出
 */
public class LogUtils {

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }
}
