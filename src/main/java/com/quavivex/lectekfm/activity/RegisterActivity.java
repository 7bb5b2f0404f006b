/*
 * Registers a new account from a phone number, password and SMS code. The get-code button
 * validates the phone number and requests a code. On result code "0" it disables itself and runs a
 * 60-second countdown on a main-thread handler. The register button validates the phone number and
 * password, hides the keyboard and checks the SMS code. Only a "0" result from that check leads to
 * registerUser, which posts the account details, logs the account in through AccountManager, sends
 * three broadcasts and finishes. One loading view covers both the check and the registration: it
 * is shown before the check and hidden when the check fails or when registration completes.
 */
package com.quavivex.lectekfm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.android.http.okhttp.okhttputils.request.PostRequest;
import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.account.AccountManager;
import com.quavivex.lectekfm.base.BaseActivity;
import com.quavivex.lectekfm.bean.Account;
import com.quavivex.lectekfm.bean.RegisterInfo;
import com.quavivex.lectekfm.bean.StatusCode;
import com.quavivex.lectekfm.callback.JsonCallback;
import com.quavivex.lectekfm.utils.CommonUtil;
import com.quavivex.lectekfm.utils.Constant;
import com.quavivex.lectekfm.utils.EncryptUtils;
import com.quavivex.lectekfm.utils.StringUtil;
import com.quavivex.lectekfm.utils.VerificationUtils;
import com.quavivex.lectekfm.widget.ToastUtil;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 注册页面
 *
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    EditText etPhone;
    EditText etPass;
    EditText etValidate;
    TextView tvGetValidate;

    /**
     * Seconds left before another code can be requested; it counts down once per tick and is set
     * back to 60 when the countdown ends.
     */
    private int timeNum = 60;
    /**
     * Bound to the main looper so the countdown can update views; its pending callbacks are
     * cleared in onDestroy.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts this screen from any Context.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, RegisterActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onViewCreated(View contentView, Bundle savedInstanceState) {
        etPhone = contentView.findViewById(R.id.et_phone);
        etPass = contentView.findViewById(R.id.et_pass);
        etValidate = contentView.findViewById(R.id.et_validate);
        tvGetValidate = contentView.findViewById(R.id.tv_get_validate);
        tvGetValidate.setOnClickListener(this);

        contentView.findViewById(R.id.tv_register).setOnClickListener(this);

    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(this).inflate(R.layout.activity_register, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_get_validate:
                // 获取验证码
                if (!VerificationUtils.matcherPhoneNum(etPhone.getText().toString().trim())) {
                    ToastUtil.toast(RegisterActivity.this, "手机号码输入有误，请重新输入");
                } else {
                    // The phone number is trimmed here as it was for validation, so the checked
                    // and the sent values match.
                    getSMSCode(etPhone.getText().toString().trim());
                }

                break;
            case R.id.tv_register:
                if (!VerificationUtils.matcherPhoneNum(etPhone.getText().toString().trim())) {
                    ToastUtil.toast(RegisterActivity.this, "手机号码输入有误，请重新输入");
                } else if (!VerificationUtils.matcherPassword(etPass.getText().toString().trim())) {
                    // The password is checked locally, but the SMS code is passed as typed
                    // (trimmed), and the check request decides whether it is accepted.
                    ToastUtil.toast(RegisterActivity.this, "密码必须是6-32位数字或字母");
                } else {

                    String phone = etPhone.getText().toString().trim();
                    String smscode = etValidate.getText().toString().trim();

                    // The keyboard is hidden before the loading view appears.
                    CommonUtil.hiddenInput(mContext, v);

                    checkSMSCode(phone, smscode);
                }
                break;
        }
    }


    /**
     * 获取短信验证码
     */
    private void getSMSCode(final String phoneNum) {
        // Type "1" is sent with the phone number, and the authorcator value is built by
        // EncryptUtils.encryptBase643DES from a string that begins with the phone number and that
        // type.
        OkHttpUtils.post("http://www.fm-service.example/reader/sms/sendSMS/add").params("phoneNum", phoneNum).params("type", "1").params("authorcator", EncryptUtils.encryptBase643DES(phoneNum + "1" + "YOUR_SECRET_KEY", "YOUR_SECRET_KEY")).execute(new JsonCallback<StatusCode>(StatusCode.class) {
            @Override
            public void onResponse(boolean isFromCache, StatusCode statusCode, Request request, @Nullable Response response) {
                // A null result shows nothing and leaves the button enabled, so the user can tap
                // again.
                if (statusCode != null) {
                    if ("0".equals(statusCode.code)) {
                        ToastUtil.toast(RegisterActivity.this, "验证码已发送，请注意查收!");
                        // The button is disabled before the countdown starts, so another tap
                        // cannot start a second chain of runnables that would decrement timeNum
                        // twice per second.
                        tvGetValidate.setEnabled(false);
                        countTime();
                    } else if (StringUtil.isEmpty(statusCode.desc)) {
                        ToastUtil.toast(RegisterActivity.this, "账号输入有误，请重新输入!");
                    } else {
                        ToastUtil.toast(RegisterActivity.this, statusCode.desc);
                    }

                }
            }
        });
    }


    /**
     * 检查短信验证码
     */
    private void checkSMSCode(final String phone, String smsCode) {
        OkHttpUtils.post("http://www.fm-service.example/reader/sms/sendSMS/check").params("phoneNum", phone).params("type", "1").params("smsCode", smsCode).execute(new JsonCallback<StatusCode>(StatusCode.class) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                // The loading view shown here stays up through registerUser when the check passes.
                showLoadingView();
            }

            @Override
            public void onResponse(boolean isFromCache, StatusCode statusCode, Request request, @Nullable Response response) {
                if (statusCode != null) {
                    // The loading view is deliberately left showing here, because registerUser's
                    // onAfter hides it.
                    if ("0".equals(statusCode.code)) {
                        // 验证通过
                        String password = etPass.getText().toString().trim();

                        // 注册账号
                        registerUser(phone, password);
                    } else {
                        // On a non-"0" code registration never starts, so the loading view is
                        // closed here.
                        hideLoadingView();
                        // 验证失败或已过期
                        ToastUtil.toast(RegisterActivity.this, statusCode.desc);
                    }
                }
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable StatusCode statusCode, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onAfter(isFromCache, statusCode, call, response, e);
                // 请求失败或无返回：注册不会开始，关闭加载框
                if (statusCode == null) {
                    hideLoadingView();
                }
            }
        });
    }


    /**
     * 注册账号
     */
    private void registerUser(final String phoneNum, String password) {
        // The password is sent as an MD5 hash of the trimmed input, and the nickname starts out as
        // the phone number.
        OkHttpUtils.post("https://www.fm-service.example/reader/user").params("account", phoneNum).params("password", EncryptUtils.encodeByMd5(password)).params("nickname", phoneNum)
                .params("source", "12").params("version", Constant.VERSION_NAME).params("releaseChannel", Constant.PUBLISH_CHANNEL).params("salesChannel", Constant.SALE_CHANNEL).params("sourceType", "0").params("clientName", "QuavivexFM").params("cvId", "1")
                .execute(new JsonCallback<RegisterInfo>(RegisterInfo.class) {
                    @Override
                    public void onResponse(boolean isFromCache, RegisterInfo registerInfo, Request request, @Nullable Response response) {
                        // Registration counts as successful only if the response has a non-null
                        // id; any other response shows a failure toast.
                        if (registerInfo != null && registerInfo.getId() != null) {
                            // 成功
                            Account account = new Account();
                            // Concatenating with an empty string turns the id into the String that
                            // Account stores.
                            account.setUserId(registerInfo.getId() + "");
                            account.setAccount(phoneNum);
                            account.setNickname(phoneNum);
                            // The account is logged in locally first, then the register,
                            // update_info and logined actions are broadcast to any registered
                            // receivers, and the screen closes.
                            AccountManager.getInstance().login(account);
                            Intent intent = new Intent();
                            intent.setAction("register");
                            sendBroadcast(intent);
                            Intent intentl = new Intent();
                            intentl.setAction("update_info");
                            sendBroadcast(intentl);
                            Intent intentr = new Intent();
                            intentr.setAction("logined");
                            sendBroadcast(intentr);
                            ToastUtil.toast(RegisterActivity.this, "注册成功");
                            finish();
                        } else {
                            ToastUtil.toast(RegisterActivity.this, "注册失败");
                        }

                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable RegisterInfo registerInfo, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onAfter(isFromCache, registerInfo, call, response, e);
                        // Runs after both success and failure, so the loading view opened before
                        // the check is always closed.
                        hideLoadingView();
                    }
                });
    }

    /**
     * Each call posts a single runnable one second later, which calls countTime again until
     * timeNum reaches 0. Starting from 60, the label shows 59 down to 0, and on the tick that
     * reaches 0 it is replaced at once by the original text and the button is re-enabled.
     */
    private void countTime() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                timeNum--;
                tvGetValidate.setText(timeNum + "秒后重新发送");
                if (timeNum > 0) {
                    countTime();
                } else {
                    tvGetValidate.setText("获取验证码");
                    tvGetValidate.setEnabled(true);
                    timeNum = 60;
                }
            }
        }, 1000);

    }

    @Override
    protected void onDestroy() {
        // Pending countdown ticks are removed so none run against this screen's views after it is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
