/*
 * Callback contract for BaseRequest.execute(callback). onBefore runs synchronously before the call
 * is queued, and parseNetworkResponse runs only for 2xx responses. After that, one of onResponse
 * or onError runs, followed by onAfter in the same main-thread task. The default onBefore, onError
 * and onAfter only log under one tag.
 */
package com.android.http.okhttp.okhttputils.callback;

import android.support.annotation.Nullable;
import android.util.Log;

import com.android.http.okhttp.okhttputils.request.BaseRequest;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/****************************************************************************
 * Description:请求回调基类；parseNetworkResponse 在网络线程执行，其余方法在主线程执行
 ****************************************************************************/
public abstract class AbsCallback<T> {

    private static final String TAG = "OkHttpUtils";

    /** 请求开始前，在发起请求的线程调用 */
    public void onBefore(BaseRequest request) {
        Log.d(TAG, "request: " + request.getUrl());
    }

    /** 将响应解析为 T（网络线程） */
    public abstract T parseNetworkResponse(Response response) throws Exception;

    /** HTTP 2xx 且解析成功 */
    public abstract void onResponse(boolean isFromCache, T t, Request request, @Nullable Response response);

    /** 网络错误、非 2xx 状态或解析失败 */
    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
        // response is null when the call failed before any reply arrived. It is non-null for
        // non-2xx codes and for parse failures.
        String status = response == null ? "no response" : "HTTP " + response.code();
        Log.e(TAG, "request failed: " + call.request().url() + " (" + status + ")", e);
    }

    /** 请求结束（成功或失败之后） */
    public void onAfter(boolean isFromCache, @Nullable T t, Call call, @Nullable Response response, @Nullable Exception e) {
        // Runs after onResponse or onError. t is null whenever the request failed.
        Log.d(TAG, "finished: " + call.request().url());
    }
}
