/*
 * Nested reply with the payment parameters two levels down at data.payData. Both data and payData
 * need a null check before their fields are read.
 */
package com.quavivex.lectekfm.bean;

/**
 * 下单返回，code 0 = 成功；payData 为支付宝/微信支付参数
 */
public class SdkUnifiedOrder {
    public int code;
    public String msg;
    public Data data;

    public static class Data {
        public PayData payData;
    }

    public static class PayData {
        /** 支付宝订单串 */
        public String orderInfo;
        /** 微信支付参数 */
        public String appid;
        public String partnerid;
        public String prepayid;
        public String noncestr;
        public String timestamp;
        public String sign;
    }
}
