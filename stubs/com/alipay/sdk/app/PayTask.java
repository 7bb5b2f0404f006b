// Stand-in for the Alipay SDK's PayTask: there is no Alipay app or service here to take the order,
// so every payment ends unpaid, reported as resultStatus 6001 (the user left without paying).
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

public class PayTask {

    private final Activity mActivity;

    public PayTask(Activity activity) {
        mActivity = activity;
    }

    /** 在工作线程调用；返回 resultStatus={..};memo={..};result={..} 形式的结果。 */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        Log.w("PayTask", "no Alipay client for " + mActivity.getClass().getSimpleName() + ", order not paid: " + orderInfo);
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
