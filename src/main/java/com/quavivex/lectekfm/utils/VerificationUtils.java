/*
 * Validates phone numbers and passwords against precompiled regular expressions; null input is
 * rejected before matching.
 */
package com.quavivex.lectekfm.utils;

import java.util.regex.Pattern;

/**
 * 输入校验
 */
public class VerificationUtils {

    /** 以 1 开头的 11 位手机号 */
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    /** 6-32 位数字或字母 */
    private static final Pattern PASSWORD = Pattern.compile("^[A-Za-z0-9]{6,32}$");

    public static boolean matcherPhoneNum(String phoneNum) {
        // matches requires the whole string to fit, so "13800138000" passes while 10 or 12 digits
        // or a letter fail.
        return phoneNum != null && PHONE.matcher(phoneNum).matches();
    }

    public static boolean matcherPassword(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }
}
