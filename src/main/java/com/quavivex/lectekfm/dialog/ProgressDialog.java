/*
 * Shows a loading dialog with optional message text that neither Back nor a touch outside can
 * close, so calling code must dismiss it.
 */
package com.quavivex.lectekfm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.utils.StringUtil;

public class ProgressDialog extends Dialog {

    private String messageStr;
    TextView tvMessage;
    

    public ProgressDialog(Context context) {
        super(context, R.style.publicDialogStyle);
    }
    
    /**
     * 
     * @param context
     * @param messageStr
     */
    public ProgressDialog(Context context, String messageStr) {
        super(context, R.style.publicDialogStyle);
        this.messageStr = messageStr;
    }
    
    /**
     * Only takes effect after onCreate has run; before that tvMessage is null and the text is
     * dropped, so early text has to go to the constructor instead.
     */
    public void setMessage(String message){
        if(tvMessage != null)
            tvMessage.setText(message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        setCanceledOnTouchOutside(false);
        tvMessage = findViewById(R.id.tv_messages);
        // An empty message keeps whatever text the layout defines.
        if(!StringUtil.isEmpty(messageStr))
            tvMessage.setText(messageStr);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_white);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming Back here keeps the dialog open while loading.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }
}
