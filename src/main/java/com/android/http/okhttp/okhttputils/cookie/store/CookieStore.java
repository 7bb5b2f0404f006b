/*
 * Defines how cookies are kept per request URL. Implementations save and load a URL's cookie list,
 * list every stored cookie, and remove one cookie, one URL's cookies or all of them.
 */
package com.android.http.okhttp.okhttputils.cookie.store;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/****************************************************************************
 * Description:cookie的存储接口，便于自定义存储位置
 ****************************************************************************/
public interface CookieStore {

    void saveCookies(HttpUrl httpUrl, List<Cookie> cookies);

    List<Cookie> loadCookies(HttpUrl httpUrl);

    List<Cookie> getAllCookie();

    boolean removeCookie(HttpUrl httpUrl, Cookie cookie);

    boolean removeCookies(HttpUrl httpUrl);

    boolean removeAllCookie();
}
