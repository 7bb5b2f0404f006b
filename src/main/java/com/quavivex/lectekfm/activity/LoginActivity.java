/*
 * Shows a login form, checks the phone number format and posts the credentials, along with device
 * and channel details, to the login endpoint. Clicks on the login, register and forgotten-password
 * views all go through onClick, and only the login view reaches handleLogin. A response whose
 * account has a user id is handed to AccountManager. The activity then sends the update_info and
 * logined broadcasts and closes itself. The screen also closes when a register broadcast arrives,
 * because registerActions lists that action for BaseActivity to deliver to onReceive.
 */
package com.quavivex.lectekfm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.account.AccountManager;
import com.quavivex.lectekfm.base.BaseActivity;
import com.quavivex.lectekfm.bean.Account;
import com.quavivex.lectekfm.callback.JsonCallback;
import com.quavivex.lectekfm.utils.Constant;
import com.quavivex.lectekfm.utils.DeviceUtil;
import com.quavivex.lectekfm.utils.EncryptUtils;
import com.quavivex.lectekfm.utils.StringUtil;
import com.quavivex.lectekfm.utils.VerificationUtils;
import com.quavivex.lectekfm.widget.ToastUtil;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    EditText etPhone;
    EditText etPass;

    /**
     * No extras are put in the intent, so the screen depends on nothing from its caller.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onViewCreated(View rootView, Bundle savedInstanceState) {
        // Kept as fields because onClick reads both inputs later, when the login view is tapped.
        etPhone = rootView.findViewById(R.id.et_phone);
        etPass = rootView.findViewById(R.id.et_pass);
        TextView tvLogin = rootView.findViewById(R.id.tv_login);
        tvLogin.setOnClickListener(this);
        rootView.findViewById(R.id.tv_register).setOnClickListener(this);
        rootView.findViewById(R.id.tv_forgess_pass).setOnClickListener(this);
    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(this).inflate(R.layout.activity_login, null);
    }

    /**
     * The password is MD5-hashed by EncryptUtils and sent twice, as a header and as a form
     * parameter, next to the trimmed phone number. The remaining headers carry channel, device,
     * network and app-version details gathered at call time.
     */
    private void handleLogin(String phoneNum, String password) {
        OkHttpUtils.post("https://www.reader-service.example/reader/login")
                .headers("userName", phoneNum)
                .headers("password", EncryptUtils.encodeByMd5(password))
                .headers("source", "12")
                .headers("releaseChannel", Constant.PUBLISH_CHANNEL)
                .headers("salesChannel", Constant.SALE_CHANNEL)
                .headers("terminalType", DeviceUtil.getTerminalManufacturer())
                .headers("terminalBrand", DeviceUtil.getTerminalModel())
                .headers("netWork", DeviceUtil.getActiveNetworkType(mContext))
                .headers("mobileOperator", DeviceUtil.getNetworkOperatorName(mContext))
                .headers("Location", "")
                .headers("version", Constant.VERSION_NAME)
                .headers("deviceId", DeviceUtil.getTerminalId(mContext))
                .headers("authorization", "default")
                .params("account", phoneNum)
                .params("password", EncryptUtils.encodeByMd5(password))
                .execute(new JsonCallback<Account>(Account.class) {

                    @Override
                    public void onBefore(BaseRequest request) {
                        // The loading view is shown here and hidden in onAfter, so both must stay
                        // paired or the spinner is left on screen.
                        super.onBefore(request);
                        showLoadingView();
                    }

                    @Override
                    public void onResponse(boolean isFromCache, Account account, Request request, @Nullable Response response) {
                        // Success needs both a parsed account and a non-null user id. An account
                        // without a user id counts as a failure, and only its error text is shown.
                        if (account != null && account.getUserId() != null) {
                            AccountManager.getInstance().login(account);
                            Intent intent = new Intent();
                            // MeInfoActivity and MyAccountActivity register for update_info, so
                            // they receive this broadcast and reload the account they display.
                            intent.setAction("update_info");
                            sendBroadcast(intent);
                            Intent intent2 = new Intent();
                            intent2.setAction("logined");
                            sendBroadcast(intent2);
                            finish();
                        } else {
                            // With no account, or with empty error text, no message is shown and
                            // the user only sees the loading view disappear.
                            if (account != null && !StringUtil.isEmpty(account.error)) {
                                ToastUtil.toast(LoginActivity.this, account.error);
                            }

                        }
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable Account account, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onAfter(isFromCache, account, call, response, e);
                        hideLoadingView();
                    }
                })
        ;
    }

    @Override
    protected String[] registerActions() {
        // Only actions returned here reach onReceive, so a register broadcast from the
        // registration flow closes this login screen too.
        return new String[]{"register"};
    }

    @Override
    protected void onReceive(String action, Intent intent) {
        super.onReceive(action, intent);
        if ("register".equals(action)) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_forgess_pass:
                ForgessPassActivity.launch(this);
                break;
            case R.id.tv_register:
                RegisterActivity.launch(this);
                break;
            case R.id.tv_login:
                // Only the phone number is validated, and an empty password is still sent. The
                // field is read and trimmed twice, once for this check and again for the request,
                // so both reads give the same value.
                if (!VerificationUtils.matcherPhoneNum(etPhone.getText().toString()
                        .trim())) {
                    ToastUtil.toast(LoginActivity.this, "账号输入有误，请重新输入");
                    return;
                }
                String phoneNum = etPhone.getText().toString().trim();
                // Trimming drops leading and trailing spaces before the password is hashed, so
                // such spaces never reach the server.
                String password = etPass.getText().toString().trim();

                handleLogin(phoneNum, password);
                break;
        }
    }
}
