/*
 * Keeps the signed-in account for the app. A lazily created singleton holds it in memory and
 * mirrors it into shared preferences as a JSON string plus its user id, and reloads it from there
 * when first created. Remote calls to the user API fetch, upload or update user data. Their
 * default callbacks store the fetched account through login and report the outcome with an
 * "update_info" broadcast whose "success" extra is 1 or 0. mContext is static and set only by the
 * constructor, so getInstance must run before any method that reads preferences or broadcasts.
 */
package com.quavivex.lectekfm.account;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.GetRequest;
import com.android.http.okhttp.okhttputils.request.PostRequest;
import com.quavivex.lectekfm.base.App;
import com.quavivex.lectekfm.bean.Account;
import com.quavivex.lectekfm.bean.ResultBean;
import com.quavivex.lectekfm.bean.UserPhotoBean;
import com.quavivex.lectekfm.callback.JsonCallback;
import com.quavivex.lectekfm.utils.GsonUtil;
import com.quavivex.lectekfm.utils.SPUtils;

import java.io.File;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class AccountManager {
    /**
     * Preference keys: this one stores the active user's id, and the next one stores the whole
     * account as JSON.
     */
    public static String ACTIVE_USER_ID = "active_user_id";
    public static String ACTIVE_ACCOUNT = "active_account";
    private static Context mContext;
    //当前登录账号
    private static Account mActive;
    private static AccountManager mInstance;

    private AccountManager() {
    }

    /**
     * Runs once, from getInstance. At this point mActive is null, so getActiveUserId falls back to
     * the stored id and getAccount parses the stored JSON.
     */
    private AccountManager(Context context) {
        mContext = context.getApplicationContext();
        String activeId = getActiveUserId();
        //有上次登录账号 则从本地文件中获取用户信息
        if (!TextUtils.isEmpty(activeId)) {
            mActive = getAccount(activeId);
        }
    }

    /**
     * Uses double-checked creation under the class lock, and builds the instance from App's
     * context.
     */
    public static AccountManager getInstance() {
        if (mInstance == null) {
            synchronized (AccountManager.class) {
                if (mInstance == null) {
                    mInstance = new AccountManager(App.getInstance());
                }
            }
        }
        return mInstance;
    }

    /**
     * 登录
     */
    public void login(Account account) {
        // Memory is updated before preferences, so getActiveAccount returns the new account at
        // once.
        mActive = account;
        //保存用户信息 默认保存当前登录用户
        SPUtils.setSP(mContext, ACTIVE_ACCOUNT, GsonUtil.toJsonStr(account));
        SPUtils.setSP(mContext, ACTIVE_USER_ID, account.getUserId());
    }

    /**
     * 登出
     */
    public void logout() {
        SPUtils.delSP(mContext, ACTIVE_USER_ID);
        SPUtils.delSP(mContext, ACTIVE_ACCOUNT);
        mActive = null;
    }

    /**
     * 获取当前登录账户
     */
    public Account getActiveAccount() {
        return mActive;
    }

    /**
     * 获取当前登录用户Id
     * 没有登录记录时返回null
     */
    public String getActiveUserId() {
        // Prefers the id of the in-memory account. If there is no account or its id is empty, it
        // falls back to the stored id, and an empty stored id becomes null.
        String user_id = "";
        if (mActive != null) {
            user_id = mActive.getUserId();
        }
        if (TextUtils.isEmpty(user_id)) {
            user_id = (String) SPUtils.getSp(mContext, ACTIVE_USER_ID, "");
            if (TextUtils.isEmpty(user_id))
                user_id = null;
        }
        return user_id;
    }

    /**
     * 查找本地用户
     */
    public Account getAccount(String userId) {
        Account account = null;
        if (!TextUtils.isEmpty(userId)) {
            // Only one account is stored. A non-empty id that matches the active account returns
            // that account; any other non-empty id returns whatever account JSON is stored, or
            // null if there is none.
            if (mActive != null && mActive.getUserId().equals(userId)) {
                account = mActive;
            } else {
                String json = (String) SPUtils.getSp(mContext, ACTIVE_ACCOUNT, "");
                if (!TextUtils.isEmpty(json)) {
                    account = GsonUtil.fromJsonStr(json, Account.class);
                }
            }
        }
        return account;
    }

    /**
     * 获取远程用户信息
     */
    public void getUserInfo(final String userId) {
        String url = "http://api.audio.example/app/user/" + userId;
        OkHttpUtils.get(url).headers("authorization", "default").execute(new JsonCallback<Account>(Account.class) {
            @Override
            public void onResponse(boolean isFromCache, Account account, Request request, @Nullable Response response) {
                if (account != null) {
                    login(account);
                    sendBroadcast(account, 1);
                }
            }
        });
    }

    /**
     * 延时获取个人信息
     * 余额未变化时重试获取
     */
    public void getUserInfoDelayed(String userId, int balance) {
        // Builds the URL now and starts the first request after 2000 ms on App's handler.
        final String url = "http://api.audio.example/app/user/" + userId;
        Runnable runnable = new Runnable() {
            public void run() {
                getUserInfoDelayed(url, balance, 0);
            }
        };
        App.getHandler().postDelayed(runnable, 2000);
    }

    private void getUserInfoDelayed(final String url, final int balance, final int numTime) {
        // Caps the chain at two requests. numTime 0 makes the first request; a reply with a null
        // account or an unchanged balance calls again with 1, and a further miss reaches 2 and
        // stops with no request or broadcast.
        if (numTime < 2) {
            JsonCallback<Account> callback = new JsonCallback<Account>(Account.class) {

                @Override
                public void onResponse(boolean isFromCache, Account account, Request request, Response response) {
                    if (account != null && account.getIntBalance() != balance) {
                        login(account);
                        sendBroadcast(account, 1);
                    } else {
                        // The retry is sent straight from the response, with no further delay.
                        getUserInfoDelayed(url, balance, numTime + 1);
                    }
                }
            };
            GetRequest getRequest = OkHttpUtils.get(url);
            getRequest.headers("authorization", "default");
            getRequest.execute(callback);
        }
    }


    /**
     * 上传头像
     *
     * @param userId
     * @param picPath
     */
    public void saveUserHeadIcon(final String userId, final String picPath, JsonCallback<UserPhotoBean> callback) {
        // A callback passed in by the caller replaces all of this handling, including saving the
        // new photo URL and sending the broadcasts.
        if (callback == null) {
            callback = new JsonCallback<UserPhotoBean>(UserPhotoBean.class) {

                @Override
                public void onResponse(boolean isFromCache, UserPhotoBean userPhotoBean, Request request, @Nullable Response response) {

                    // A null response body sends no broadcast at all; a body without a photo URL
                    // sends success 0.
                    if (userPhotoBean != null) {
                        String picUrl = userPhotoBean.photoUrl;
                        if (picUrl != null) {
                            // The new photo URL is written into the active account and saved
                            // through login before success 1 is broadcast.
                            mActive.setPhotoUrl(picUrl);
                            login(mActive);
                            sendBroadcast(mActive, 1);
                        } else sendBroadcast(mActive, 0);
                    }
                }

                @Override
                public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                    super.onError(isFromCache, call, response, e);
                    sendBroadcast(mActive, 0);
                }
            };
        }
        PostRequest postRequest = OkHttpUtils.post("http://api.audio.example/app/user/icon");
        postRequest.params("userId", userId);
        postRequest.params("file", new File(picPath));
        postRequest.execute(callback);
    }

    /**
     * 修改信息
     *
     * @param account
     * @param callBack
     */
    public void updateAccount(final Account account, JsonCallback<ResultBean> callBack) {
        if (callBack == null) {
            callBack = new JsonCallback<ResultBean>(ResultBean.class) {
                @Override
                public void onResponse(boolean isFromCache, ResultBean relativeIdBean, Request request, @Nullable Response response) {
                    // result is a Boolean, so it is null-checked before unboxing. When it is true,
                    // the account is fetched again, and getUserInfo's callback saves it and
                    // broadcasts success 1.
                    if (relativeIdBean != null && relativeIdBean.result != null && relativeIdBean.result) {
                        getUserInfo(account.getUserId());
                    } else {
                        sendBroadcast(account, 0);
                    }
                }

                @Override
                public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                    super.onError(isFromCache, call, response, e);
                    sendBroadcast(account, 0);
                }
            };
        }
        PostRequest postRequest = OkHttpUtils.post("http://api.audio.example/app/user/" + account.getUserId());
        // Fields are posted with a "map:" name prefix, and sex is turned into text by string
        // concatenation.
        postRequest.params("map:nickname", account.getNickname()).
                params("map:sex", account.getSex() + "").
                params("map:photoUrl", account.getPhotoUrl()).
                params("map:location", account.getLocation()).
                headers("authorization", "default").
                execute(callBack);
    }

    public static void sendBroadcast(Account account, int success) {
        Intent intentUp = new Intent();
        intentUp.setAction("update_info");
        intentUp.putExtra("success", success);
        mContext.sendBroadcast(intentUp);
    }
}
