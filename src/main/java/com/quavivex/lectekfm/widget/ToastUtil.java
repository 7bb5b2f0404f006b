/*
 * Shows short toasts; only null is skipped, so an empty string is still passed to Toast.
 */
package com.quavivex.lectekfm.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * 短提示；文本为空(null)时不提示
 */
public class ToastUtil {

    public static void toast(Context context, String text) {
        if (text == null) {
            return;
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
