/*
 * Converts between strings and Date with SimpleDateFormat in the default locale, creating a new
 * formatter on each call; a null input or a parse failure gives null or an empty string instead of
 * an exception.
 */
package com.quavivex.lectekfm.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期解析与格式化
 */
public class DateUtils {

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 解析 "yyyy-MM-dd HH:mm:ss"，无法解析时返回 null
     */
    public static Date parseDateTime(String dateTime) {
        if (dateTime == null) {
            return null;
        }
        try {
            // SimpleDateFormat is lenient by default and parses from the start of the string, so
            // an out-of-range field rolls over and trailing text is ignored; the default time zone
            // is used.
            return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.getDefault()).parse(dateTime);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 按 pattern 格式化日期，日期为空时返回空串
     */
    public static String formatDateTime(String pattern, Date date) {
        if (date == null) {
            return "";
        }
        // An invalid pattern throws IllegalArgumentException here, which is not caught.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
