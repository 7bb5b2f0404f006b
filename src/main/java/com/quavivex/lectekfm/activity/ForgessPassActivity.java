/*
 * Resets a password by phone number. One button requests an SMS code, and the other sends phone,
 * code and new password to the findPwd endpoint. Both requests carry an "authorcator" value that
 * EncryptUtils builds from the sent fields joined with SECRET_KEY. The password is MD5-encoded
 * both before it is sent and before it is joined into that value. After a code is sent, the code
 * button is disabled and counts down once per second on a main-thread Handler, whose pending ticks
 * onDestroy drops.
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
import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.base.BaseActivity;
import com.quavivex.lectekfm.bean.StatusCode;
import com.quavivex.lectekfm.callback.JsonCallback;
import com.quavivex.lectekfm.utils.CommonUtil;
import com.quavivex.lectekfm.utils.EncryptUtils;
import com.quavivex.lectekfm.utils.StringUtil;
import com.quavivex.lectekfm.utils.VerificationUtils;
import com.quavivex.lectekfm.widget.ToastUtil;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class ForgessPassActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Used twice in each request: appended to the signed string and passed as the key for
     * encryptBase643DES.
     */
    private static final String SECRET_KEY = "YOUR_SECRET_KEY";
    EditText etPhone, etValidate, etPass;
    TextView tvGetValidate;
    /**
     * Seconds left before another code can be requested. It is reset to 60 when the countdown
     * ends.
     */
    private int timeNum = 60;
    /**
     * Bound to the main looper so the countdown runnable can update the button directly.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public static void launch(Context context) {
        Intent intent = new Intent(context, ForgessPassActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onViewCreated(View view, Bundle savedInstanceState) {
        etPhone = view.findViewById(R.id.et_phone);
        etValidate = view.findViewById(R.id.et_validate);
        etPass = view.findViewById(R.id.et_pass);

        tvGetValidate = view.findViewById(R.id.tv_get_validate);
        tvGetValidate.setOnClickListener(this);
        view.findViewById(R.id.tv_register).setOnClickListener(this);
    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(this).inflate(R.layout.activity_forgess_pass, null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_get_validate:
                //验证手机号
                if (!VerificationUtils.matcherPhoneNum(etPhone.getText().toString().trim())) {
                    ToastUtil.toast(this, "账号输入有误，请重新输入!");
                    return;
                }
                getSMSCode(etPhone.getText().toString().trim());
                break;
            case R.id.tv_register:
                //验证手机号
                if (!VerificationUtils.matcherPhoneNum(etPhone.getText().toString().trim())) {
                    ToastUtil.toast(this, "账号输入有误，请重新输入!");
                    return;
                }
                String phone = etPhone.getText().toString().trim();
                String smscode = etValidate.getText().toString().trim();
                String password = etPass.getText().toString().trim();
                //验证密码
                if (!VerificationUtils.matcherPassword(password)) {
                    ToastUtil.toast(this, "密码必须是6-32位数字或字母");
                    return;
                }
                // The keyboard is hidden before the request starts and the loading view covers the
                // screen.
                CommonUtil.hiddenInput(mContext, view);
                findPassWord(phone, password, smscode);

                break;
        }
    }

    private void findPassWord(final String phoneNum, final String password, final String smsCode) {
        // The type value "2" is sent as a param and also joined into the signed string. For this
        // request the string is phone + "2" + code + MD5(password) + SECRET_KEY.
        OkHttpUtils.post("https://fm.example/api/user/findPwd")
                .params("phoneNum", phoneNum)
                .params("type", "2")
                .params("smsCode", smsCode)
                .params("newPwd", EncryptUtils.encodeByMd5(password))
                .params("authorcator", EncryptUtils.encryptBase643DES(phoneNum + "2" + smsCode + EncryptUtils.encodeByMd5(password) + SECRET_KEY, SECRET_KEY))
                .execute(new JsonCallback<StatusCode>(StatusCode.class) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        // The loading view is shown here and hidden in onAfter, which runs for
                        // success and failure.
                        showLoadingView();
                    }

                    @Override
                    public void onResponse(boolean isFromCache, StatusCode statusCode, Request request, @Nullable Response response) {
                        if (statusCode != null && statusCode.code != null) {
                            // Code "0" means success, which shows a toast and closes the screen.
                            // Any other code shows the desc text, and a null body or null code
                            // shows a generic failure toast.
                            if (statusCode.code.equals("0")) {
                                ToastUtil.toast(ForgessPassActivity.this, "修改成功");
                                finish();
                            } else {
                                ToastUtil.toast(ForgessPassActivity.this, statusCode.desc);
                            }
                        } else {
                            ToastUtil.toast(ForgessPassActivity.this, "修改失败");
                        }
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable StatusCode statusCode, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onAfter(isFromCache, statusCode, call, response, e);
                        hideLoadingView();
                    }
                });

    }

    /**
     * The signed string here is phone + "2" + SECRET_KEY. There is no loading view or error
     * handling for this request.
     */
    private void getSMSCode(final String phoneNum) {
        //获取验证码
        OkHttpUtils.post("http://fm.example/api/sms/sendSMS/add")
                .params("phoneNum", phoneNum)
                .params("type", "2")
                .params("authorcator", EncryptUtils.encryptBase643DES(phoneNum + "2" + SECRET_KEY, SECRET_KEY))
                .execute(new JsonCallback<StatusCode>(StatusCode.class) {
                    @Override
                    public void onResponse(boolean isFromCache, StatusCode statusCode, Request request, @Nullable Response response) {
                        // A null result shows nothing and leaves the button enabled, so the user
                        // can try again at once.
                        if (statusCode != null) {
                            if ("0".equals(statusCode.code)) {
                                ToastUtil.toast(ForgessPassActivity.this, "验证码已发送，请注意查收!");
                                //60s过后才可以再次获取验证码
                                tvGetValidate.setEnabled(false);
                                // The button is disabled just before the first tick is scheduled,
                                // so it cannot start a second countdown.
                                countTime();
                            } else if (StringUtil.isEmpty(statusCode.desc)) {
                                //账号输入有误!
                                ToastUtil.toast(ForgessPassActivity.this, "账号输入有误，请重新输入!");
                            } else {
                                ToastUtil.toast(ForgessPassActivity.this, statusCode.desc);
                            }
                        }
                    }
                });
    }

    /**
     * Each call posts one runnable to run 1000 ms later. The run decrements timeNum, shows it, and
     * schedules the next tick while time remains. Starting from 60, the button reads 59 after one
     * second. After 60 ticks timeNum reaches 0, the original label returns, the button is
     * re-enabled and timeNum is reset to 60.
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
        // Removes any pending tick so the countdown does not touch the views after the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
