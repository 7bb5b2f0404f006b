/*
 * Feedback screen that sets its title, wires the back and submit controls to one click handler,
 * and finishes when back is tapped.
 */
package com.quavivex.lectekfm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.base.BaseActivity;

/**
 * 意见反馈
 */
public class OptionFankuiActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Starts the screen from any Context with no extras.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, OptionFankuiActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onViewCreated(View view, Bundle savedInstanceState) {
        ((TextView) view.findViewById(R.id.tv_title)).setText("意见反馈");
        view.findViewById(R.id.rl_back).setOnClickListener(this);
        view.findViewById(R.id.tv_ok).setOnClickListener(this);
        EditText etContent = view.findViewById(R.id.et_content);
        EditText etPhone = view.findViewById(R.id.et_phone);
    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(this).inflate(R.layout.activity_option_fankui, null);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; only rl_back has an action, which closes the screen.
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            default:
                break;
        }
    }
}
