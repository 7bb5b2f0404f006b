/*
 * Request objects returned by get and post build their Call against the client held here, so the
 * timeouts and the interceptor apply to every request they send. runOnUiThread is how BaseRequest
 * hands async results and their callbacks over to the main thread.
 */
package com.android.http.okhttp.okhttputils;

import android.os.Handler;
import android.os.Looper;

import com.android.http.okhttp.okhttputils.request.GetRequest;
import com.android.http.okhttp.okhttputils.request.PostRequest;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/****************************************************************************
 * Description:网络请求入口，所有请求共用一个 OkHttpClient
 * 设置了系统属性 api.host（如 http://127.0.0.1:8099）时，请求的协议、主机和端口改为它，路径和参数不变
 ****************************************************************************/
public class OkHttpUtils {

    /**
     * Used for the connect, read and write timeouts separately. The read limit applies to each
     * socket read, not to the whole response.
     */
    private static final long TIMEOUT_SECONDS = 10;

    private static final OkHttpClient sClient = new OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    // 每次请求时读取，便于运行中切换
                    String host = System.getProperty("api.host");
                    // An unset or empty property leaves the request untouched, so the interceptor
                    // costs only one property lookup.
                    if (host == null || host.isEmpty()) {
                        return chain.proceed(request);
                    }
                    HttpUrl target = HttpUrl.get(host);
                    HttpUrl url = request.url().newBuilder()
                            .scheme(target.scheme())
                            .host(target.host())
                            .port(target.port())
                            .build();
                    // Method, headers and body are carried over. Only the URL of the copied
                    // request changes.
                    return chain.proceed(request.newBuilder().url(url).build());
                }
            })
            .build();

    private OkHttpUtils() {
    }

    public static GetRequest get(String url) {
        return new GetRequest(url);
    }

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }

    public static OkHttpClient getOkHttpClient() {
        return sClient;
    }

    /** 在主线程执行（回调结果都由此投递到主线程） */
    public static void runOnUiThread(Runnable runnable) {
        // A new main-looper Handler is made per call. post always queues the runnable, so it runs
        // later even when called from the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
