/*
 * Shows a payment screen for one item and either opens a carrier web payment page or submits a
 * purchase order to the server. launch passes the amount, title, item id and item type as extras,
 * which initData reads back before the view is filled. Clicking one of the two payment rows
 * records payType and swaps their radio icons. The confirm button then picks the path from
 * payType, type and the amount, and a successful order broadcasts pay_complete with result 1 and
 * closes the screen.
 */
package com.quavivex.lectekfm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.base.BaseActivity;
import com.quavivex.lectekfm.bean.SdkUnifiedOrder;
import com.quavivex.lectekfm.callback.JsonCallback;
import com.quavivex.lectekfm.utils.Constant;
import com.quavivex.lectekfm.utils.StringUtil;
import com.quavivex.lectekfm.widget.ToastUtil;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class UnifiedPaymentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * money is kept as a string and parsed where needed; type is read back with 0 as the default
     * when missing.
     */
    public static void launch(Context context, String money, String title, String id, int type) {
        Intent intent = new Intent(context, UnifiedPaymentActivity.class);
        intent.putExtra("money", money);
        intent.putExtra("title", title);
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    String moneyStr;
    String titleStr;
    int type;
    String id;
    /**
     * Selected payment method: 0 for the ledou row and 1 for the dianxin row; as an int field it
     * starts at 0.
     */
    int payType;


    ImageView ivLedou;
    ImageView ivChinet;
    LinearLayout lyDianxin;
    @Override
    protected void onViewCreated(View view, Bundle savedInstanceState) {
        // Extras must be read before the views below use moneyStr and titleStr.
        initData();
        view.findViewById(R.id.rl_back).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.tv_title)).setText("支付");
        TextView tvOk = view.findViewById(R.id.tv_pay_ok);
        tvOk.setOnClickListener(this);
        TextView tvMoney = view.findViewById(R.id.tv_money);
        TextView tvXiaochuLedou = view.findViewById(R.id.tv_xiaochu_ledou);
        TextView tvTagTitle = view.findViewById(R.id.tv_tag_title);
        tvMoney.setText(moneyStr);
        // The ledou count is the amount times 100, rounded; for "1.5" this shows 150.
        tvXiaochuLedou.setText("或消耗乐豆：" + (int) Math.round(StringUtil.parseDouble(moneyStr) * 100) + "个");
        tvTagTitle.setText(titleStr);
        findViewById(R.id.ly_ledou).setOnClickListener(this);
        lyDianxin = findViewById(R.id.ly_dianxin);
        lyDianxin.setOnClickListener(this);
        ivLedou = findViewById(R.id.iv_ledou);
        ivChinet = findViewById(R.id.iv_chinet);
        View viewLine = findViewById(R.id.view);
        // The dianxin row and its divider appear only for an amount of exactly 14 or 26, so
        // payType 1 can only be chosen for those amounts.
        if (StringUtil.parseDouble(moneyStr) == 14 || StringUtil.parseDouble(moneyStr) == 26)
        {
            viewLine.setVisibility(View.VISIBLE);
            lyDianxin.setVisibility(View.VISIBLE);
        }
    }

    private void initData() {
        Intent intent = getIntent();
        moneyStr = intent.getStringExtra("money");
        titleStr = intent.getStringExtra("title");
        id = intent.getStringExtra("id");
        type = intent.getIntExtra("type", 0);
    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(this).inflate(R.layout.activity_unified_payment, null);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.rl_back:
                finish();
                break;
            case R.id.ly_ledou:
                payType = 0;
                ivChinet.setImageResource(R.mipmap.icon_radiopay);
                ivLedou.setImageResource(R.mipmap.icon_select);
                break;
            case R.id.ly_dianxin:
                payType = 1;
                ivChinet.setImageResource(R.mipmap.icon_select);
                ivLedou.setImageResource(R.mipmap.icon_radiopay);
                break;
            case R.id.tv_pay_ok:
                // Only dianxin payment for type 2 opens the web page, with the item id in the
                // query and the page chosen by amount 14 or 26. Every other combination, including
                // type 1 sent from the search screen, goes to save.
                if (payType == 1 && type == 2) {
                    if (StringUtil.parseDouble(moneyStr) == 14)
                    {
                        WebActivity.launch(this, "http://pay.audio-portal.example:8082/yxby14/index.html?objId="+id, "电信手机支付", 1);
                        finish();
                    }else if (StringUtil.parseDouble(moneyStr) == 26)
                    {
                        WebActivity.launch(this, "http://pay.audio-portal.example:8082/yxby26/index.html?objId="+id, "电信手机支付", 1);
                        finish();
                    }
                }else {
                    save();
                }
            default:
        }
    }
    /** 购买支付 **/
    private void save()
    {
        // Without an account the login screen opens and no order is sent.
        if (getAccount() == null)
        {
            LoginActivity.launch(this);
        }else {
            // The order names the buyer, the item and its type, with purchaseType fixed at 1, the
            // two channel constants and an empty openid.
            OkHttpUtils.post("http://www.audio-portal.example/api/audio/audioOrder/save")
                    .params("userId", getActiveUserId())
                    .params("userName", getAccount().getNickname())
                    .params("objId", id)
                    .params("objName", titleStr)
                    .params("objType", String.valueOf(type))
                    .params("purchaseType", String.valueOf(1))
                    .params("salesChannel", Constant.SALE_CHANNEL)
                    .params("releaseChannel", Constant.PUBLISH_CHANNEL)
                    .params("openid", "")
                    .execute(new JsonCallback<SdkUnifiedOrder>(SdkUnifiedOrder.class) {

                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                            // The loading view shown here is hidden in onAfter.
                            showLoadingView();
                        }

                        @Override
                        public void onResponse(boolean isFromCache, SdkUnifiedOrder sdkUnifiedOrder, Request request, @Nullable Response response) {
                            if (sdkUnifiedOrder != null)
                            {
                                // Code 0 counts as success and shows the server message. Any other
                                // code only shows the message and keeps the screen open, and a
                                // null body shows a failure toast.
                                if(sdkUnifiedOrder.code == 0)
                                {
                                    ToastUtil.toast(UnifiedPaymentActivity.this, sdkUnifiedOrder.msg);
                                    Intent intent=new Intent("pay_complete");
                                    intent.putExtra("result", 1);
                                    intent.putExtra("msg", "支付成功");
                                    sendBroadcast(intent);
                                    finish();
                                }else {
                                    ToastUtil.toast(UnifiedPaymentActivity.this, sdkUnifiedOrder.msg);
                                }
                            }else {
                                ToastUtil.toast(UnifiedPaymentActivity.this, "支付失败");
                            }
                        }

                        @Override
                        public void onAfter(boolean isFromCache, @Nullable SdkUnifiedOrder sdkUnifiedOrder, Call call, @Nullable Response response, @Nullable Exception e) {
                            super.onAfter(isFromCache, sdkUnifiedOrder, call, response, e);
                            hideLoadingView();


                        }
                    });
        }
    }

}
