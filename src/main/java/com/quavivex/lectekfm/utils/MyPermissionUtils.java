/*
 * Checks a group of runtime permissions and requests only the ones not yet granted. True means all
 * were already granted; false means a request went out, and the answer comes later to the
 * activity's onRequestPermissionsResult with the given requestCode.
 */
package com.quavivex.lectekfm.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限：已授予返回 true，否则发起申请并返回 false
 */
public class MyPermissionUtils {

    public static boolean getPhonePermissions(Activity activity, int requestCode) {
        return requestPermissions(activity, requestCode, Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean getExternalStoragePermissions(Activity activity, int requestCode) {
        return requestPermissions(activity, requestCode,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean getCameraPermissions(Activity activity, int requestCode) {
        return requestPermissions(activity, requestCode, Manifest.permission.CAMERA);
    }

    private static boolean requestPermissions(Activity activity, int requestCode, String... permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            // Each permission is checked on its own, so for storage a granted read with a denied
            // write requests only the write.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            return true;
        }
        // The request is asynchronous, so false does not mean refused; the caller has to retry its
        // action from the result callback.
        ActivityCompat.requestPermissions(activity, denied.toArray(new String[denied.size()]), requestCode);
        return false;
    }
}
