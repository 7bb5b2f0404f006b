/*
 * Builds a GET whose parameters are appended to the URL's query string in the order they were
 * added.
 */
package com.android.http.okhttp.okhttputils.request;

import okhttp3.HttpUrl;
import okhttp3.Request;

/****************************************************************************
 * Description:GET 请求，参数拼接在 url 的查询串中
 ****************************************************************************/
public class GetRequest extends BaseRequest<GetRequest> {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected Request.Builder createRequest() {
        // HttpUrl.get throws IllegalArgumentException for a malformed url. Existing query
        // parameters are kept and new ones follow: /p?a=1 plus params("b", "2") gives /p?a=1&b=2.
        // Duplicate keys are repeated.
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (int i = 0; i < paramKeys.size(); i++) {
            builder.addQueryParameter(paramKeys.get(i), paramValues.get(i));
        }
        return new Request.Builder().url(builder.build()).get();
    }
}
