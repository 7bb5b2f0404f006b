package com.quavivex.lectekfm;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quavivex.lectekfm.account.AccountManager;
import com.quavivex.lectekfm.activity.*;
import com.quavivex.lectekfm.apistub.ApiServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.security.MessageDigest;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static com.quavivex.lectekfm.utils.VerificationUtils.matcherPassword;
import static com.quavivex.lectekfm.utils.VerificationUtils.matcherPhoneNum;
import static org.junit.Assert.*;

/** Login, register, password reset and the account kept in SharedPreferences. */
public class AccountTest extends AppTest {
    static final String PHONE = "13800138000", PASS = "abc123", NICK = "听友甲";

    @Test
    public void loginChecksPhoneSendsMd5AndShowsNicknameOnMeTab() throws Exception {
        newUser(server); // stored as the test's own MD5, so login must send MD5
        MainActivity main = startApp();
        LoginActivity login = openLogin(main);
        type(login, R.id.et_phone, "1380013800");
        Dialog shown = ShadowDialog.getLatestDialog();
        click(login, R.id.tv_login);
        toast("账号输入有误，请重新输入");
        assertSame("nothing sent", shown, ShadowDialog.getLatestDialog());
        signIn(login, "abc124");
        toast("密码错误");
        signIn(login, PASS);
        waitUntil(login::isFinishing);
        assertTrue(texts(openMe(main)).contains(NICK));
    }

    @Test
    public void registerSendsCodeCountsDownAndLogsIn() throws Exception {
        LoginActivity login = openLogin(startApp());
        click(login, R.id.tv_register);
        RegisterActivity reg = next(login, RegisterActivity.class);
        type(reg, R.id.et_phone, "138001380");
        click(reg, R.id.tv_get_validate);
        toast("手机号码输入有误，请重新输入");
        type(reg, R.id.et_phone, PHONE);
        click(reg, R.id.tv_get_validate);
        toast("验证码已发送，请注意查收!");
        idle(1000);
        assertEquals("59秒后重新发送", text(reg, R.id.tv_get_validate));
        idle(60000);
        assertEquals("获取验证码", text(reg, R.id.tv_get_validate));
        type(reg, R.id.et_pass, "abc12");
        click(reg, R.id.tv_register);
        toast("密码必须是6-32位数字或字母");
        type(reg, R.id.et_pass, PASS);
        type(reg, R.id.et_validate, server.smsCode(PHONE, "1") + "9");
        click(reg, R.id.tv_register);
        toast("验证码错误");
        type(reg, R.id.et_validate, server.smsCode(PHONE, "1"));
        click(reg, R.id.tv_register);
        waitUntil(reg::isFinishing);
        toast("注册成功");
        assertTrue(login.isFinishing());
        assertEquals(server.userId(PHONE), AccountManager.getInstance().getActivityAccount().getUserId());
        assertTrue(post(server, "/reader/login", "account", PHONE, "password", md5(PASS)).contains("userId"));
    }

    @Test
    public void passwordResetReplacesOldPassword() throws Exception {
        newUser(server);
        LoginActivity login = openLogin(startApp());
        click(login, R.id.tv_forgess_pass);
        ForgessPassActivity reset = next(login, ForgessPassActivity.class);
        type(reset, R.id.et_phone, PHONE);
        click(reset, R.id.tv_get_validate);
        toast("验证码已发送，请注意查收!");
        idle(1000);
        assertEquals("59秒后重新发送", text(reset, R.id.tv_get_validate));
        type(reset, R.id.et_validate, server.smsCode(PHONE, "2"));
        type(reset, R.id.et_pass, "xyz789");
        click(reset, R.id.tv_register);
        waitUntil(reset::isFinishing);
        toast("修改成功");
        signIn(login, PASS);
        toast("密码错误");
        signIn(login, "xyz789");
        waitUntil(login::isFinishing);
    }

    @Test
    public void accountKeptAcrossRestartUntilExit() throws Exception {
        loggedIn(server);
        restart();
        MainActivity main = startApp();
        View me = openMe(main);
        assertTrue(texts(me).contains(NICK));
        me.findViewById(R.id.tv_exit).performClick();
        next(main, LoginActivity.class);
        restart();
        assertNull(AccountManager.getInstance().getActivityAccount());
    }

    @Test
    public void phoneIsElevenDigitsAndPasswordSixToThirtyTwoLettersOrDigits() {
        assertTrue(matcherPhoneNum("13800138000"));
        assertFalse(matcherPhoneNum("1380013800") || matcherPhoneNum("138001380000")
                || matcherPhoneNum("1380013800a") || matcherPhoneNum(""));
        String p32 = "abcdefghijABCDEFGHIJ0123456789xy";
        assertTrue(matcherPassword("abc123") && matcherPassword(p32));
        assertFalse(matcherPassword("abc12") || matcherPassword(p32 + "z") || matcherPassword("abc_123")
                || matcherPassword("abc 123") || matcherPassword("密码abc123"));
    }

    /** A new AccountManager reads the account from SharedPreferences, as after a restart. */
    static void restart() throws Exception {
        setStatic(AccountManager.class, "mInstance", null);
        setStatic(AccountManager.class, "mActive", null);
    }

    /** A new user logged in through AccountManager; returns its id. */
    static String loggedIn(ApiServer server) throws Exception {
        String id = newUser(server);
        AccountManager.getInstance().getUserInfo(id);
        waitUntil(() -> AccountManager.getInstance().getActivityAccount() != null);
        return id;
    }

    /** Registers PHONE with PASS (as the test's own MD5) on the stand-in; returns its id. */
    static String newUser(ApiServer server) throws Exception {
        post(server, "/reader/user", "account", PHONE, "password", md5(PASS), "nickname", NICK);
        return server.userId(PHONE);
    }

    static String post(ApiServer server, String path, String... kv) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < kv.length; i += 2) form.add(kv[i], kv[i + 1]);
        return new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + path).post(form.build()).build())
                .execute().body().string();
    }

    static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }

    static LoginActivity openLogin(MainActivity main) {
        click(main, R.id.ly_my);
        return next(main, LoginActivity.class);
    }

    /** Taps "我的" and returns the me tab's view. */
    static View openMe(MainActivity main) {
        click(main, R.id.ly_my);
        idle(0);
        return main.findViewById(R.id.fl_content);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void signIn(LoginActivity login, String pass) {
        type(login, R.id.et_phone, PHONE);
        type(login, R.id.et_pass, pass);
        click(login, R.id.tv_login);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void toast(String text) throws Exception {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
