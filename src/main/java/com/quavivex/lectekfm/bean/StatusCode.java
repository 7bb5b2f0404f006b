/*
 * code is a string, so it is compared as text; desc holds the accompanying text.
 */
package com.quavivex.lectekfm.bean;

/**
 * 通用状态返回，code "0" 表示成功
 */
public class StatusCode {
    public String code;
    public String desc;
}
