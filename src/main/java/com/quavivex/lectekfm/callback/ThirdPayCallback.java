package com.quavivex.lectekfm.callback;

public interface ThirdPayCallback {
    /**
     * 支付结果通知
     * @param success 是否支付成功
     * @param resultStatus 支付结果描述
     */
    void onPayComplete(boolean success, String resultStatus);
}
