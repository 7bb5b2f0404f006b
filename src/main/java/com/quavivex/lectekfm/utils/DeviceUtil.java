/*
 * Reads device and network facts from Build, ConnectivityManager, TelephonyManager, Settings and
 * the network interfaces. The methods that query a system service turn a missing service, a
 * SecurityException from a denied permission, or a null answer into an empty string. The methods
 * are independent and keep no state.
 */
package com.quavivex.lectekfm.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * 设备信息；缺少权限或服务时返回空串，不抛异常
 */
public class DeviceUtil {

    /** 终端厂商 */
    public static String getTerminalManufacturer() {
        return Build.MANUFACTURER;
    }

    /** 终端型号 */
    public static String getTerminalModel() {
        return Build.MODEL;
    }

    /**
     * 当前网络类型，如 "WIFI"、"MOBILE"；无网络时为空串
     */
    public static String getActiveNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service gives an empty string instead of a null dereference.
        if (cm == null) {
            return "";
        }
        try {
            // Without the network-state permission this throws SecurityException, which is caught
            // below.
            NetworkInfo info = cm.getActiveNetworkInfo();
            // getTypeName is the type label of the active network; no active network gives the
            // empty string.
            return info == null ? "" : info.getTypeName();
        } catch (SecurityException e) {
            return "";
        }
    }

    /** 运营商名称 */
    public static String getNetworkOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        // The name can be empty when no operator is registered; only null is mapped.
        String name = tm.getNetworkOperatorName();
        return name == null ? "" : name;
    }

    /**
     * 设备号(IMEI)；取不到时用 ANDROID_ID
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getTerminalId(Context context) {
        String id = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            try {
                // Needs the phone-state permission; a denial or an empty answer leaves id null or
                // empty and moves on to the fallback.
                id = tm.getDeviceId();
            } catch (SecurityException e) {
                id = null;
            }
        }
        // isEmpty covers both null and empty, so an empty IMEI also falls back to ANDROID_ID.
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // The last null check covers ANDROID_ID also being unavailable.
        return id == null ? "" : id;
    }

    /** IMSI */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSubscriberId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        try {
            // Needs the phone-state permission; a denial is caught below and gives the empty
            // string.
            String imsi = tm.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * 本机第一个非回环 IPv4 地址
     */
    public static String getIPAddress(Context context) {
        try {
            // Walks interfaces and their addresses in the order the system lists them and returns
            // the first IPv4 address that is not loopback; IPv6 addresses are skipped, and no
            // match gives the empty string.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            return "";
        }
        return "";
    }
}
