/*
 * Text view that shows one of three load states as a centred grey message with an icon above it;
 * each public setter goes through setState, which replaces the top drawable and the text together.
 */
package com.quavivex.lectekfm.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * 加载异常状态视图：无网络、超时、无数据，图标在上、文字在下居中显示
 */
public class LoadingView extends AppCompatTextView {

    public LoadingView(Context context) {
        super(context);
        init();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        setTextColor(Color.GRAY);
        // A 12dp gap between icon and text, converted with the display density, e.g. 36px at
        // density 3.
        setCompoundDrawablePadding((int) (12 * getResources().getDisplayMetrics().density));
    }

    private void setState(int iconRes, String text) {
        // The icon goes in the top slot at its intrinsic size, and 0 leaves the other slots
        // without a drawable.
        setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
        setText(text);
    }

    /** 网络不可用 */
    public void setNetWork() {
        setState(android.R.drawable.ic_dialog_alert, "网络不可用，点击重试");
    }

    /** 加载超时 */
    public void setTimeout() {
        setState(android.R.drawable.ic_popup_sync, "加载超时，点击重试");
    }

    /** 暂无数据 */
    public void setEmpty() {
        setState(android.R.drawable.ic_dialog_info, "暂无数据");
    }
}
