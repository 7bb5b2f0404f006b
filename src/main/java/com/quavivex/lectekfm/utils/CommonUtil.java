/*
 * Small UI helpers that read from the given Context: hiding the soft keyboard, the screen width in
 * pixels, and dp-to-px conversion.
 */
package com.quavivex.lectekfm.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 常用界面工具
 */
public class CommonUtil {

    /** 隐藏 view 所在窗口的软键盘 */
    public static void hiddenInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flags 0 hides the keyboard whatever way it was shown.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** 屏幕宽度(px) */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** dp 转 px */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel, e.g. 7dp at density 1.5 is 10.5,
        // plus 0.5 gives 11.
        return (int) (dpValue * scale + 0.5f);
    }
}
