/*
 * Digest and cipher helpers over UTF-8 text: an MD5 digest as lowercase hex, and DESede encryption
 * returned as Base64. Checked exceptions from the Java crypto classes are rethrown as
 * RuntimeException, so callers see failures unchecked.
 */
package com.quavivex.lectekfm.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密工具：MD5 与 3DES
 */
public class EncryptUtils {

    /**
     * MD5 摘要，返回小写十六进制字符串
     */
    public static String encodeByMd5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte gives two hex digits, high nibble first; the mask removes sign
                // extension, so byte 0xA3 (-93) gives "a" then "3", and 0x05 gives "0" then "5",
                // which keeps leading zeros and a 32-character result.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 3DES(ECB/PKCS5Padding)加密后再 Base64 编码；密钥取 key 的 UTF-8 字节，不足 24 位补 0，超出截断
     */
    public static String encryptBase643DES(String data, String key) {
        try {
            byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 24);
            // PKCS5 padding always adds 1 to 8 bytes, so 5 bytes of input encrypt to 8 bytes and 8
            // bytes encrypt to 16, before Base64.
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "DESede"));
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the Base64 output on one line with no trailing newline.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
