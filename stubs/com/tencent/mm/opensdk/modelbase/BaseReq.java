// Stand-in for the WeChat open SDK's BaseReq: the base of requests sent through IWXAPI.sendReq.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {

    /** 请求的参数是否齐全。 */
    public abstract boolean checkArgs();
}
