/*
 * Collects parameters and headers through chained calls, then builds a fresh OkHttp Call from them
 * each time a request is executed. Subclasses decide only how the parameters become a URL or a
 * body, in createRequest. The async path parses on the OkHttp thread and routes every outcome
 * through deliver, which posts the matching callbacks to the main thread.
 */
package com.android.http.okhttp.okhttputils.request;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.callback.AbsCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

/****************************************************************************
 * Description:请求基类，R 为子类自身类型，链式调用保持子类型
 ****************************************************************************/
public abstract class BaseRequest<R extends BaseRequest> {

    protected final String url;
    /** 参数按添加顺序保存，同名参数可重复 */
    protected final List<String> paramKeys = new ArrayList<>();
    /**
     * Parallel to paramKeys: index i holds the value for paramKeys[i]. params appends to both
     * lists together, so the pairing holds.
     */
    protected final List<String> paramValues = new ArrayList<>();
    /**
     * Duplicate names are kept in order. These replace any headers set inside createRequest,
     * because newCall applies them with Request.Builder.headers, which overwrites.
     */
    private final Headers.Builder headers = new Headers.Builder();

    protected BaseRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /** value 为 null 的参数不发送 */
    @SuppressWarnings("unchecked")
    public R params(String key, String value) {
        if (value != null) {
            paramKeys.add(key);
            paramValues.add(value);
        }
        // The unchecked cast holds because each subclass passes itself as R. Chained calls
        // therefore keep the subclass type; for example, GetRequest.params returns GetRequest.
        return (R) this;
    }

    /** value 为 null 的请求头不发送 */
    @SuppressWarnings("unchecked")
    public R headers(String key, String value) {
        if (value != null) {
            // addUnsafeNonAscii accepts values with non-ASCII characters, which plain add would
            // reject.
            headers.addUnsafeNonAscii(key, value);
        }
        return (R) this;
    }

    /** 由子类根据参数生成请求（GET 放在 url 中，POST 放在请求体中） */
    protected abstract Request.Builder createRequest();

    private Call newCall() {
        // The request is built at call time, so params and headers added any time before execute
        // are included. Each execute sends a new Call.
        Request request = createRequest().headers(headers.build()).build();
        return OkHttpUtils.getOkHttpClient().newCall(request);
    }

    /** 同步请求 */
    public Response execute() throws IOException {
        // Runs on the calling thread and blocks. The caller owns the returned Response and must
        // close it, and Android rejects network calls like this on the main thread.
        return newCall().execute();
    }

    /** 异步请求，回调在主线程执行（parseNetworkResponse 在网络线程执行） */
    public <T> void execute(final AbsCallback<T> callback) {
        // Runs on the caller's thread, before the call is queued.
        callback.onBefore(this);
        newCall().enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failure, so there is no response to pass on.
                deliver(callback, call, false, null, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // isSuccessful means a code from 200 to 299. Only then is the body parsed.
                    if (response.isSuccessful()) {
                        deliver(callback, call, true, callback.parseNetworkResponse(response), response, null);
                    } else {
                        deliver(callback, call, false, null, response, null);
                    }
                } catch (Exception e) {
                    // A parse exception becomes onError, with the response still attached.
                    deliver(callback, call, false, null, response, e);
                } finally {
                    // The response is closed here, before the posted callbacks run. Callbacks
                    // therefore must not read its body; only parseNetworkResponse can.
                    response.close();
                }
            }
        });
    }

    private static <T> void deliver(final AbsCallback<T> callback, final Call call, final boolean success,
                                    final T t, final Response response, final Exception e) {
        // success picks onResponse or onError, and onAfter follows in the same task. isFromCache
        // is false on every path.
        OkHttpUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onResponse(false, t, call.request(), response);
                } else {
                    callback.onError(false, call, response, e);
                }
                callback.onAfter(false, t, call, response, e);
            }
        });
    }
}
