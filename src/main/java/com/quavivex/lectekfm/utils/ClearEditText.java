/*
 * Text field that shows a clear icon at its right edge only while it has focus and holds text, and
 * empties itself when a touch is released over that icon. Focus changes and text changes both go
 * through updateClearIcon, which keeps the left, top and bottom compound drawables and swaps only
 * the right one.
 */
package com.quavivex.lectekfm.utils;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 带清除按钮的输入框：有内容且获得焦点时右侧显示清除图标，点击图标清空内容
 */
public class ClearEditText extends AppCompatEditText {

    private Drawable mClearDrawable;

    public ClearEditText(Context context) {
        super(context);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mClearDrawable = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_close_clear_cancel);
        // The icon is sized to the text size plus the drawable padding, e.g. 42px text and 8px
        // padding give a 50x50 icon; setCompoundDrawables needs the bounds set, unlike the
        // intrinsic-bounds variant.
        int size = (int) getTextSize() + getCompoundDrawablePadding();
        mClearDrawable.setBounds(0, 0, size, size);
        // Sets the starting icon state, since text given in XML was applied before the icon
        // existed.
        updateClearIcon();
    }

    private void updateClearIcon() {
        // 构造过程中 setText 会先回调 onTextChanged，此时图标尚未创建
        if (mClearDrawable == null) {
            return;
        }
        Drawable[] drawables = getCompoundDrawables();
        // Both focus and non-empty text are required; otherwise the right slot is cleared.
        Drawable right = hasFocus() && length() > 0 ? mClearDrawable : null;
        setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearIcon();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a release counts, and only while the icon is showing in the right slot.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            // The hit area spans the icon's width ending at the right padding, over the full
            // height; e.g. width 600, padding 20 and icon 50 give x from 530 to 580.
            int left = getWidth() - getPaddingRight() - mClearDrawable.getBounds().width();
            if (event.getX() >= left && event.getX() <= getWidth() - getPaddingRight()) {
                // Clearing the text fires onTextChanged, which hides the icon again; returning
                // true consumes the event so the base class does not handle it as well.
                setText("");
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
