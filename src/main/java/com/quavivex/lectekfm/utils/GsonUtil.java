/*
 * Wraps one shared Gson instance, which can be reused across threads, to turn JSON into an object
 * of a given class and back.
 */
package com.quavivex.lectekfm.utils;

import com.google.gson.Gson;

/**
 * JSON 与对象互转
 */
public class GsonUtil {

    private static final Gson GSON = new Gson();

    public static <T> T fromJsonStr(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static String toJsonStr(Object obj) {
        return GSON.toJson(obj);
    }
}
