/*
 * Passes a click to onNewClick only when more than 500 ms have passed since the last accepted
 * click; the first click always passes because mLastClock starts at 0.
 */
package com.quavivex.lectekfm.dialog;

import android.view.View;

public abstract class FmOnclickListener implements View.OnClickListener {

    private long mLastClock = 0;

    @Override
    public final void onClick(View v) {
        // 限制点击速度
        long newClock = System.currentTimeMillis();
        if (newClock - mLastClock > 500L) {
            // 500毫秒之内不能点击
            onNewClick(v);
            mLastClock = newClock;
        }
        // 否则不做处理
    }

    public abstract void onNewClick(View v);
}
