/*
 * Lets the user choose a payment method for a purchase described by intent extras, then starts
 * that payment. onBaseCreate copies subjectId, subjectName, price and type from the launching
 * intent. onViewCreated shows the price and name and reveals the telecom option only for prices of
 * 19 or 26, and pay dispatches on the checked radio button. The screen closes after a pay_complete
 * broadcast with result 1, or right after handing a telecom payment to WebActivity.
 */
package com.quavivex.lectekfm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.base.BaseActivity;
import com.quavivex.lectekfm.pay.VipAliThirdPay;
import com.quavivex.lectekfm.pay.VipWeChatPay;
import com.quavivex.lectekfm.utils.StringUtil;

/**
 * 支付页面
 */
public class PayActivity extends BaseActivity {

    /**
     * Holds the payment-method choice that pay reads when the confirm button is tapped.
     */
    RadioGroup rg_payway;
    /**
     * 业务ID
     */
    String subjectId;
    String subjectName;
    /**
     * Price as text from the intent; shown as it is and parsed to a double for the telecom checks.
     */
    String price;
    int type;

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {
        super.onBaseCreate(savedInstanceState);
        Intent intent = getIntent();
        subjectId = intent.getStringExtra("subjectId");
        subjectName = intent.getStringExtra("subjectName");
        price = intent.getStringExtra("price");
        type = intent.getIntExtra("type", 0);
    }

    @Override
    protected void onViewCreated(View view, Bundle savedInstanceState) {
        ((TextView) view.findViewById(R.id.tv_title)).setText("支付");
        view.findViewById(R.id.tv_ok_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
        view.findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvMoney = view.findViewById(R.id.tv_money);
        tvMoney.setText(price);
        TextView tvDesc = view.findViewById(R.id.tv_desc);
        tvDesc.setText(subjectName);
        rg_payway = view.findViewById(R.id.rg_payway);
        //显示电信支付
        RadioButton rbDianxin = view.findViewById(R.id.rb_dianxin_pay);
        View viewLine = view.findViewById(R.id.view);
        // A price that parses to exactly 19 or 26 makes the telecom option and its divider line
        // visible; any other value leaves them as the layout set them.
        if (StringUtil.parseDouble(price)==19|| StringUtil.parseDouble(price)==26) {
            rbDianxin.setVisibility(View.VISIBLE);
            viewLine.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return mInflater.inflate(R.layout.activity_dingyue_pay, null);
    }


    private void pay() {
        // With no button checked, getCheckedRadioButtonId returns -1, no case matches and nothing
        // happens.
        switch (rg_payway.getCheckedRadioButtonId()) {
            case R.id.rb_wechatPay: {//微信支付
                // Both app-pay helpers get the active user id, the subject id and the account from
                // getAccount.
                VipWeChatPay.getInstance(mContext).starPay(getActiveUserId(), subjectId,getAccount().getAccount());
                break;
            }
            case R.id.rb_aliPay: {//支付宝支付
                VipAliThirdPay.getInstance(mContext).starPay(getActiveUserId(), subjectId,getAccount().getAccount());
                break;
            }
            case R.id.rb_dianxin_pay: {//电信支付
                // Each of the two prices maps to its own payment page with subjectId as objId; the
                // screen finishes at once because payment goes on in WebActivity.
                if (StringUtil.parseDouble(price) == 19) {
                    WebActivity.launch(this, "http://pay.example:8082/yxby19/index.html?&objId=" + subjectId, "电信手机支付", 1);
                    finish();
                }else if (StringUtil.parseDouble(price) == 26) {
                    WebActivity.launch(this, "http://pay.example:8082/yxby26/index.html?&objId=" + subjectId, "电信手机支付", 1);
                    finish();
                }
                break;
            }
        }
    }


    @Override
    protected String[] registerActions() {
        return new String[]{"pay_complete"};
    }

    @Override
    protected void onReceive(String action, Intent intent) {
        if ("pay_complete".equals(action)) {
            // A result of 1 closes the screen; OpenVipActivity listens for the same action and
            // reloads.
            if (intent.getIntExtra("result", 0) == 1) {
                finish();
            }
        }
    }
}
