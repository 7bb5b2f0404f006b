/*
 * Polls the recharge order-query endpoint on a background thread and tells a ThirdPayCallback
 * whether the order was confirmed as paid. checkOrder makes up to three GET requests, each after a
 * sleep that doubles every time. It calls onPayComplete(true, code) as soon as a response parses
 * with code "1", and otherwise calls onPayComplete(false, "0") once the attempts run out.
 */
package com.quavivex.lectekfm.pay;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.quavivex.lectekfm.bean.StatusCode;
import com.quavivex.lectekfm.callback.ThirdPayCallback;
import com.quavivex.lectekfm.utils.GsonUtil;
import com.quavivex.lectekfm.utils.StringUtil;

import java.io.IOException;

import okhttp3.Response;

public class PayUtil {

    public static void checkOrder(String orderId, ThirdPayCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The delay is doubled before each sleep, so the three waits are 2000, 4000 and
                // 8000 ms, about 14 seconds in all before failure is reported.
                int checkTimeInterval = 1000;
                for (int i = 0; i <3; i++) {
                    checkTimeInterval = CalculateCheckTime(checkTimeInterval);
                    try {
                        Thread.sleep(checkTimeInterval);
                    } catch (InterruptedException e) {

                    }
                    String url = "http://203.0.113.10:8081/gdcdreader/pay/recharge/query/order/" + orderId;
                    // An IOException only skips this attempt; the loop goes on to the next wait
                    // and request.
                    try {
                        Response response = OkHttpUtils
                                .get(url)
                                .execute();
                        String body =response.body().string();
                        if (!StringUtil.isEmpty(body)) {
                            StatusCode rsp = GsonUtil.fromJsonStr(body, StatusCode.class);
                            if (rsp !=null) {
                                if (rsp.code.equals("1")) {
                                    callback.onPayComplete(true, rsp.code);
                                    return;
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Reached after all three attempts pass without code "1", including attempts lost
                // to IO errors. The callback runs on this worker thread, not on the main thread.
                callback.onPayComplete(false, "0");
            }
        });
        thread.start();
    }

    /**
     * Doubles the given delay; starting from 1000 it returns 2000, then 4000, then 8000.
     */
    private static int CalculateCheckTime(int checkTime) {
        return checkTime *2;
    }

}
