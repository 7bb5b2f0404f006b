/*
 * Holds only the id from a registration reply, kept as a string.
 */
package com.quavivex.lectekfm.bean;

/**
 * 注册结果，id 为新用户的 userId
 */
public class RegisterInfo {
    public String id;

    public String getId() {
        return id;
    }
}
