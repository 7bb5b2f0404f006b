/*
 * Places a VIP order with the backend for Alipay, passes the returned order string to the Alipay
 * SDK, and turns the SDK's result into a toast and a PAY_COMPLETE broadcast. starPay runs the
 * order request and the blocking PayTask.pay call on a worker thread. It then posts the raw result
 * string to mHandler, which handles it on the thread the handler was built on. The activity lives
 * in a static field set by the first getInstance call, and later calls return that same instance
 * with that first activity.
 */
package com.quavivex.lectekfm.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.quavivex.lectekfm.bean.SdkUnifiedOrder;
import com.quavivex.lectekfm.callback.ThirdPayCallback;
import com.quavivex.lectekfm.utils.Constant;
import com.quavivex.lectekfm.utils.EncryptUtils;
import com.quavivex.lectekfm.utils.GsonUtil;
import com.quavivex.lectekfm.utils.LogUtils;

import okhttp3.Response;

public class VipAliThirdPay {

    private static final int SDK_PAY_FLAG = 1;

    /**
     * Static and written only by the constructor, so it holds whichever activity the singleton was
     * first created with; getInstance ignores the activity passed on later calls.
     */
    private static Activity mActivity;
    private static VipAliThirdPay mInstance;
    private ThirdPayCallback mCallBack;

    private VipAliThirdPay(Activity activity) {
        mActivity = activity;
    }

    public static synchronized VipAliThirdPay getInstance(Activity activity) {
        if (mInstance == null) {
            mInstance = new VipAliThirdPay(activity);
        }
        return mInstance;
    }


    /**
     * PayTask, the toasts and the broadcasts all use mActivity, so the first activity must still
     * be usable when this runs. Nothing is reported if the request throws, the body is empty, or
     * the backend returns a non-zero code.
     */
    public void starPay(final String userId,final String cacVIPType,final String account) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The authenticator plaintext joins the values sent below in the order shown
                // above. "20" is purchaseType 2 followed by sourceType 0, and KEY is appended
                // last. The text is then passed through encryptBase643DES with that same KEY.
                String url = Constant.vipDownOrder;
                //authorcator 数据的格式(purchaser + calObj + userId + purchaseType + sourcetType + version + account + salesChannel + key)
                String textAll = userId + cacVIPType + userId + "20" + Constant.VERSION + account + Constant.SALE_CHANNEL + Constant.KEY;
                // Stays null when the request throws, and the empty check below treats that as no
                // response.
                String respon = null;
                try {
                    Response response = OkHttpUtils.post(url)
                            //用户id
                            .params("userId",userId)
                            .params("account",account)
                            .params("calObj",cacVIPType)
                            .params("purchaser",userId)
                            //支付宝
                            .params("purchaseType", "2")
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
                    // Code 0 with a data object means the order was placed; payData.orderInfo is
                    // the string handed to the SDK.
                    if (orderBean.code == 0 && orderBean.data != null) {
                        PayTask alipay = new PayTask(mActivity);
                        String orderInfo = orderBean.data.payData.orderInfo;
                        // PayTask.pay blocks until the Alipay flow ends, which is why it runs on
                        // this worker thread. The second argument asks the SDK to show its loading
                        // indicator.
                        String pay_result = alipay.pay(orderInfo,true);

                        // The result goes through mHandler so that the toasts and broadcasts run
                        // on the handler's thread instead of this worker.
                        Message msg = new Message();
                        msg.what = SDK_PAY_FLAG;
                        msg.obj = pay_result;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * creates the instance. That is the main thread when getInstance is called from an activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // PayResult parses the raw result string, and only its resultStatus decides
                    // which branch runs below.
                    PayResult payResult = new PayResult((String) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(mActivity, "支付成功", Toast.LENGTH_SHORT).show();
                        // Success is broadcast through the application context with result 1. The
                        // other two branches broadcast result 0 through the activity itself.
                        Intent paySuccess = new Intent(Constant.Intents.PAY_COMPLETE);
                        paySuccess.putExtra("result", 1);
                        paySuccess.putExtra("msg", "支付成功");
                        mActivity.getApplication().sendBroadcast(paySuccess);
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                            // Status 8000 counts as not yet confirmed, so listeners get result 0
                            // with a pending message rather than success.
                            Toast.makeText(mActivity, "支付结果确认中", Toast.LENGTH_SHORT).show();
                            Intent paySuccess = new Intent(Constant.Intents.PAY_COMPLETE);
                            paySuccess.putExtra("result", 0);
                            paySuccess.putExtra("msg", "支付结果确认中");
                            mActivity.sendBroadcast(paySuccess);
                        } else {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                            Toast.makeText(mActivity, "支付失败", Toast.LENGTH_SHORT).show();
                            Intent paySuccess = new Intent(Constant.Intents.PAY_COMPLETE);
                            paySuccess.putExtra("result", 0);
                            paySuccess.putExtra("msg", "支付失败");
                            mActivity.sendBroadcast(paySuccess);
                        }
                    }
                    break;
                }
            }
        };
    };
}
