/*
 * Shows the active account's name, id and balance and opens a recharge page in WebActivity. Each
 * onStart asks AccountManager for fresh user info. The text is filled only when an update_info
 * broadcast with success 1 arrives, and a pay_complete broadcast with result 1 triggers another
 * fetch.
 */
package com.quavivex.lectekfm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.account.AccountManager;
import com.quavivex.lectekfm.base.BaseActivity;
import com.quavivex.lectekfm.utils.Constant;
import com.quavivex.lectekfm.utils.StringUtil;

public class MyAccountActivity extends BaseActivity implements View.OnClickListener {
    public static void launch(Context context) {
        Intent intent = new Intent(context, MyAccountActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onViewCreated(View rootView, Bundle savedInstanceState) {
        rootView.findViewById(R.id.rl_back).setOnClickListener(this);
        rootView.findViewById(R.id.tv_recharge).setOnClickListener(this);
        TextView tvTitle = rootView.findViewById(R.id.tv_title);
        tvTitle.setText("我的账号");
        tvName = rootView.findViewById(R.id.tv_name);
        tvId = rootView.findViewById(R.id.tv_id);
        tvLeftLedou = rootView.findViewById(R.id.tv_left_ledou);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetching in onStart repeats the request whenever the screen becomes visible again, for
        // example after returning from the recharge page.
        AccountManager.getInstance().getUserInfo(getActiveUserId());
    }

    TextView tvName;
    TextView tvId;
    TextView tvLeftLedou;

    @Override
    protected String[] registerActions() {
        return new String[]{"update_info", "pay_complete"};
    }

    @Override
    protected void onReceive(String action, Intent intent) {
        super.onReceive(action, intent);
        // All three values are read from getAccount at the moment the broadcast arrives, so they
        // reflect whatever the fetch stored.
        if (StringUtil.isSame(action, "update_info") && intent.getIntExtra("success", 0) == 1) {
            tvName.setText(getAccount().getNickname());
            tvId.setText("ID：" + getAccount().getUserId());
            tvLeftLedou.setText(getAccount().getBalance());
        } else if (StringUtil.isSame(action, "pay_complete") && intent.getIntExtra("result", 0) == 1) {
            Toast.makeText(mContext, "PAY_COMPLETE", Toast.LENGTH_LONG).show();
            AccountManager.getInstance().getUserInfo(getActiveUserId());
        }

    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(this).inflate(R.layout.activity_my_account, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.tv_recharge:
                WebActivity.launch(this, Constant.RECHARGE, "我要充值", 1);
                break;
        }

    }
}
