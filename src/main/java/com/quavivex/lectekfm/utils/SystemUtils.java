/*
 * Formats a duration in milliseconds as a clock-style string.
 */
package com.quavivex.lectekfm.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 系统相关工具
 */
public class SystemUtils {

    /**
     * 把毫秒时长按 pattern 格式化，如 "mm:ss"（按 UTC 计算，不受时区影响）
     */
    public static String formatTime(String pattern, long milli) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // UTC puts the epoch at hour zero, so 125000 ms with "mm:ss" gives "02:05"; 24 hours or
        // more wrap around in HH.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(milli));
    }
}
