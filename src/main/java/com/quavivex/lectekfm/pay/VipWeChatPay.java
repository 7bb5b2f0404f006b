/*
 * Places a VIP order with the backend for WeChat Pay and passes the returned prepay fields to the
 * WeChat SDK as a PayReq. starPay sends the order request on a worker thread. When the response
 * has a data object, it registers the app with WeChat and calls sendReq from that same thread. No
 * result is handled here, because sendReq only hands the request to the WeChat app.
 */
package com.quavivex.lectekfm.pay;

import android.app.Activity;
import android.text.TextUtils;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.quavivex.lectekfm.bean.SdkUnifiedOrder;
import com.quavivex.lectekfm.utils.Constant;
import com.quavivex.lectekfm.utils.EncryptUtils;
import com.quavivex.lectekfm.utils.GsonUtil;
import com.quavivex.lectekfm.utils.LogUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import okhttp3.Response;

public class VipWeChatPay {

    /**
     * Static and set only by the constructor, so it stays the activity from the first getInstance
     * call; createWXAPI below uses it.
     */
    private static Activity mActivity;
    private static VipWeChatPay mInstance;

    private VipWeChatPay(Activity activity) {
        mActivity = activity;
    }

    public static synchronized VipWeChatPay getInstance(Activity activity) {
        if (mInstance == null) {
            mInstance = new VipWeChatPay(activity);
        }
        return mInstance;
    }


    public void starPay(final String userId,final String cacVIPType,final String account) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Same authenticator layout as the Alipay path, except that "110" is purchaseType
                // 11 followed by sourceType 0, matching the parameters sent below.
                String url = Constant.vipDownOrder;
                //authorcator 数据的格式(purchaser + calObj + userId + purchaseType + sourcetType + version + account + salesChannel + key)
                String textAll = userId + cacVIPType + userId + "110" + Constant.VERSION + account + Constant.SALE_CHANNEL + Constant.KEY;
                // Stays null if the request throws, and then no payment is started.
                String respon = null;
                try {
                    Response response = OkHttpUtils.post(url)
                            //用户id
                            .params("userId",userId)
                            .params("account",account)
                            .params("calObj",cacVIPType)
                            .params("purchaser",userId)
                            .params("purchaseType", "11")  //微信支付：11
                            .params("sourceType", "0")
                            .params("version", Constant.VERSION)
                            .params("salesChannel", Constant.SALE_CHANNEL)
                            .params("authorcator", EncryptUtils.encryptBase643DES(textAll, Constant.KEY))
                            .execute();
                    respon = response.body().string();
                    LogUtils.v("pay",respon);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!TextUtils.isEmpty(respon)) {
                    SdkUnifiedOrder orderBean = GsonUtil.fromJsonStr(respon, SdkUnifiedOrder.class);
                    // Here the choice rests only on data being present; the response code is not
                    // consulted.
                    if (orderBean.data != null) {
                        //开始微信支付
                        IWXAPI msgApi = WXAPIFactory.createWXAPI(mActivity, "YOUR_WECHAT_APP_ID");
                        // 将该app注册到微信
                        msgApi.registerApp("YOUR_WECHAT_APP_ID");
                        // Every PayReq field is copied from payData except packageValue. The
                        // WeChat app-pay protocol fixes that one at "Sign=WXPay".
                        PayReq request = new PayReq();
                        request.appId = orderBean.data.payData.appid;
                        request.partnerId = orderBean.data.payData.partnerid;
                        request.prepayId = orderBean.data.payData.prepayid;
                        request.nonceStr = orderBean.data.payData.noncestr;
                        request.timeStamp = orderBean.data.payData.timestamp;
                        request.packageValue = "Sign=WXPay";
                        request.sign = orderBean.data.payData.sign;
                        // sendReq returns once the request is handed to WeChat; the payment
                        // outcome does not come back through this method.
                        msgApi.sendReq(request);
                    }
                }
            }
        });
        thread.start();
    }
}
