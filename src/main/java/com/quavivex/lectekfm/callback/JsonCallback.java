/*
 * Adds Gson parsing to AbsCallback. The whole body is read as a string on the network thread and
 * converted to the stored Type, and subclasses supply onResponse.
 */
package com.quavivex.lectekfm.callback;

import com.android.http.okhttp.okhttputils.callback.AbsCallback;
import com.google.gson.Gson;

import java.lang.reflect.Type;

import okhttp3.Response;

/****************************************************************************
 * Description:将响应体按 Gson 解析为指定的类或类型
 ****************************************************************************/
public abstract class JsonCallback<T> extends AbsCallback<T> {

    /**
     * Gson supports concurrent use, so one instance serves every callback.
     */
    private static final Gson GSON = new Gson();

    private final Type type;

    /**
     * The Class constructor covers plain types. The Type constructor is for generic ones, such as
     * a TypeToken's type for a List.
     */
    public JsonCallback(Class<T> clazz) {
        this.type = clazz;
    }

    public JsonCallback(Type type) {
        this.type = type;
    }

    @Override
    public T parseNetworkResponse(Response response) throws Exception {
        // string() reads and consumes the whole body, so it works only once. A JSON error thrown
        // here reaches onError through BaseRequest.
        return GSON.fromJson(response.body().string(), type);
    }
}
