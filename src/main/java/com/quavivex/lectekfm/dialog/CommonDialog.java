/*
 * Shows a confirm dialog with a message and one or two buttons, and builds its view in onCreate.
 * The constructor chosen sets the mode: with a cancel listener both buttons show, and without one
 * only confirm shows and Back cannot cancel the dialog. The button text setters call create()
 * first so that the buttons exist to receive the text. Each button runs its listener, if one is
 * set, and then dismisses the dialog; run can be handed to a thread to close the dialog after two
 * seconds.
 */
package com.quavivex.lectekfm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.quavivex.lectekfm.R;

public class CommonDialog extends Dialog implements Runnable {
    private Button mBtnSure;
    private Button mBtnCancel;
    private String mText;
    private ConfirmListener mConfirmListener;
    private CancelListener mCancelListener;
    private Context mContext;
    private final int oneBtn = 1;
    private final int twoBtn = 2;
    /**
     * Defaults to two buttons; only the one-button constructor switches it to oneBtn, which init
     * uses to hide the cancel button.
     */
    private int mType = twoBtn;

    public CommonDialog(Context context, ConfirmListener confirmListener, CancelListener cancelListener, String text) {
        super(context, R.style.dialog);
        this.mConfirmListener = confirmListener;
        this.mCancelListener = cancelListener;
        this.mText = text;
        this.mContext = context;
    }

    public CommonDialog(Context context, ConfirmListener confirmListener, String text) {
        super(context, R.style.dialog);
        this.mType = oneBtn;
        this.mConfirmListener = confirmListener;
        this.mText = text;
        this.mContext = context;
        this.setCancelable(false);
    }

    /**
     * 初始化视图
     */
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.common_dialog_layout, null);
        // 初始化文字内容
        TextView titleTv = view.findViewById(R.id.title_tv);
        titleTv.setText(mText);
        // 配置确认按钮
        mBtnSure = view.findViewById(R.id.confirm_btn);
        // The click wrapper ignores a second tap within 500 ms, so the listener cannot fire twice
        // in quick succession before dismiss takes effect.
        mBtnSure.setOnClickListener(new FmOnclickListener() {
            @Override
            public void onNewClick(View v) {
                if (mConfirmListener != null) {
                    mConfirmListener.onClick();
                }
                dismiss();
            }
        });
        // 配置取消按钮
        mBtnCancel = view.findViewById(R.id.cancel_btn);
        mBtnCancel.setOnClickListener(new FmOnclickListener() {
            @Override
            public void onNewClick(View v) {
                if (mCancelListener != null) {
                    mCancelListener.onClick();
                }
                dismiss();
            }
        });
        if (mType == oneBtn) {
            mBtnCancel.setVisibility(View.GONE);
        }
        // The window feature must be requested before setContentView below, or Android throws, so
        // these three calls must stay in this order.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.
                LayoutParams.FLAG_FULLSCREEN);
        setContentView(view);
    }

    @Override
    public void run() {
        // Blocks the calling thread for two seconds, so it belongs on a background thread; dismiss
        // is skipped if the dialog was already closed in the meantime.
        try {
            // 在线程中使窗口停留2秒
            Thread.sleep(2000);
            if (isShowing()) {
                dismiss();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(mContext);
    }

    /**
     * 设置确定按钮显示文字
     *
     * @param text
     */
    public void setConfirmBtnText(String text) {
        // 按钮在 onCreate 中创建：未显示时先创建，文字才不会丢失
        create();
        if (mBtnSure != null) {
            mBtnSure.setText(text);
        }
    }

    /**
     * 设置确定按钮显示文字
     *
     * @param resId
     */
    public void setConfirmBtnText(int resId) {
        // Same as the String overload: create() runs onCreate once, so mBtnSure exists before the
        // text is set.
        create();
        if (mBtnSure != null) {
            mBtnSure.setText(resId);
        }
    }

    /**
     * 设置取消按钮显示的文字
     *
     * @param text
     */
    public void setCancelBtnText(String text) {
        // create() builds the view first; in one-button mode the text is still set, but the button
        // stays hidden.
        create();
        if (mBtnCancel != null) {
            mBtnCancel.setText(text);
        }
    }

    /**
     * 设置取消按钮显示的文字
     *
     * @param resId
     */
    public void setCancelBtnText(int resId) {
        create();
        if (mBtnCancel != null) {
            mBtnCancel.setText(resId);
        }
    }

    /**
     * 确定按钮回调Listener
     *
     */
    public interface ConfirmListener {
        void onClick();
    }

    /**
     * 取消按钮回调Listener
     *
     */
    public interface CancelListener {
        void onClick();
    }
}
