// Stand-in for the WeChat open SDK's WXAPIFactory: hands out an IWXAPI for a device without the
// WeChat app, so registering fails and requests are not delivered (nothing gets paid).
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXAPIFactory {

    private static final String TAG = "WXAPI";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            private String mRegisteredAppId;

            @Override
            public boolean registerApp(String id) {
                mRegisteredAppId = id;
                // 注册需要微信客户端；没有安装时注册失败
                return isWXAppInstalled();
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // 替身与微信客户端之间没有通道，请求不会送出，也就不会付款
                Log.w(TAG, "WeChat not available, request not sent: app " + appId + ", registered "
                        + mRegisteredAppId + ", args ok " + req.checkArgs());
                return false;
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }
        };
    }
}
