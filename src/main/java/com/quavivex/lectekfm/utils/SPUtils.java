/*
 * Stores and reads values in one private preferences file, choosing the typed put or get from the
 * runtime class of the value or the default. setSP writes with apply, and getSp picks its getter
 * from the default, so a read must pass a default of the same type the value was written with.
 */
package com.quavivex.lectekfm.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 读写，按值的类型存取
 */
public class SPUtils {

    private static final String FILE_NAME = "lectekfm_sp";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void setSP(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // Anything other than Integer, Boolean, Long or Float, including Double, is stored as its
        // toString text; null stores a null string, which removes the key.
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply updates memory at once and writes to disk in the background, so an immediate getSp
        // already sees the new value.
        editor.apply();
    }

    /**
     * 取出与默认值同类型的值，没有时返回默认值
     */
    public static Object getSp(Context context, String key, Object defaultValue) {
        SharedPreferences sp = getPreferences(context);
        // A stored type that differs from the requested one makes the typed getter throw
        // ClassCastException; e.g. storing 5 and then reading with default 5L fails.
        if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        // A String, Double or any other default is read as a string; a null default returns null
        // when the key is missing.
        return sp.getString(key, defaultValue == null ? null : defaultValue.toString());
    }

    public static void delSP(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }
}
