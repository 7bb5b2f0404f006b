/*
 * Robolectric tests that drive the login, register and password-reset screens against a local test
 * server. They check validation toasts, that requests go out as https with the password sent as
 * MD5, the SMS code countdown, the handling of empty replies, and that the logged-in account
 * survives a restart until the user exits. Helpers such as startApp, openLogin, type, click,
 * toast, signIn, next and server are inherited. asked reads the URL of a call still running in
 * OkHttp's dispatcher, and restart clears AccountManager's static fields so that the next access
 * reloads from SharedPreferences.
 */
package com.quavivex.lectekfm;

import android.app.Dialog;
import android.view.View;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.quavivex.lectekfm.account.AccountManager;
import com.quavivex.lectekfm.activity.*;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.HttpUrl;

import static com.quavivex.lectekfm.utils.VerificationUtils.matcherPassword;
import static com.quavivex.lectekfm.utils.VerificationUtils.matcherPhoneNum;
import static org.junit.Assert.*;

/** Login, register, password reset and the account kept in SharedPreferences. */
public class AccountTest extends AppTest {
    /**
     * Covers local phone validation, a wrong password, and a successful login whose nickname then
     * appears on the Me tab.
     */
    @Test
    public void loginChecksPhoneSendsMd5AndShowsNicknameOnMeTab() throws Exception {
        newUser(); // stored as the test's own MD5, so login must send MD5
        MainActivity main = startApp();
        LoginActivity login = openLogin(main);
        // Ten digits, one short of a valid number, so the app must reject it before sending
        // anything.
        type(login, R.id.et_phone, "1380013800");
        // Records the latest dialog, so the check below proves that no new dialog, and so no
        // request, followed the rejected input.
        Dialog shown = ShadowDialog.getLatestDialog();
        click(login, R.id.tv_login);
        toast("账号输入有误，请重新输入");
        assertSame("nothing sent", shown, ShadowDialog.getLatestDialog());
        // A wrong password reaches the server and comes back as an error toast.
        signIn(login, PHONE, "abc124");
        toast("密码错误");
        // Delaying replies keeps the login call running long enough for asked to find it.
        server.setDelayMillis(300);
        signIn(login, PHONE, PASS);
        // The URL the app built is https even though api.host sends the request to the local
        // server.
        assertTrue(asked("/reader/login").isHttps());
        // A successful login closes the login screen, and the Me tab then shows the nickname.
        waitUntil(login::isFinishing);
        assertTrue(texts(openMe(main)).contains(NICK));
    }

    /**
     * Covers phone validation, the 60-second resend countdown, password and code checks, and a
     * register that logs the new user in.
     */
    @Test
    public void registerSendsCodeCountsDownAndLogsIn() throws Exception {
        LoginActivity login = openLogin(startApp());
        click(login, R.id.tv_register);
        RegisterActivity reg = next(login, RegisterActivity.class);
        // Nine digits, which the code request rejects locally.
        type(reg, R.id.et_phone, "138001380");
        click(reg, R.id.tv_get_validate);
        toast("手机号码输入有误，请重新输入");
        type(reg, R.id.et_phone, PHONE);
        click(reg, R.id.tv_get_validate);
        toast("验证码已发送，请注意查收!");
        // One second into the countdown the button reads 59 seconds and is disabled.
        idle(1000);
        assertEquals("59秒后重新发送", text(reg, R.id.tv_get_validate));
        assertFalse("no second code while counting down", reg.findViewById(R.id.tv_get_validate).isEnabled());
        // After the full countdown the button text is restored and it is enabled again.
        idle(60000);
        assertEquals("获取验证码", text(reg, R.id.tv_get_validate));
        assertTrue(reg.findViewById(R.id.tv_get_validate).isEnabled());
        // Five characters, one below the password minimum.
        type(reg, R.id.et_pass, "abc12");
        click(reg, R.id.tv_register);
        toast("密码必须是6-32位数字或字母");
        type(reg, R.id.et_pass, PASS);
        // Appending a digit to the issued code makes it wrong.
        type(reg, R.id.et_validate, server.smsCode(PHONE, "1") + "9");
        click(reg, R.id.tv_register);
        toast("验证码错误");
        type(reg, R.id.et_validate, server.smsCode(PHONE, "1"));
        server.setDelayMillis(300);
        click(reg, R.id.tv_register);
        assertTrue(asked("/reader/user").isHttps());
        waitUntil(reg::isFinishing);
        toast("注册成功");
        // A successful register finishes the login screen as well and leaves the new user as the
        // active account.
        assertTrue(login.isFinishing());
        assertEquals(server.userId(PHONE), AccountManager.getInstance().getActiveAccount().getUserId());
        // A direct login with the MD5 of the password succeeds, so the server stored the hash.
        assertTrue(http("/reader/login", "account", PHONE, "password", md5(PASS)).contains("userId"));
    }

    /**
     * Covers requesting a code on the reset screen, setting a new password, and that only the new
     * password logs in afterwards.
     */
    @Test
    public void passwordResetReplacesOldPassword() throws Exception {
        newUser();
        LoginActivity login = openLogin(startApp());
        click(login, R.id.tv_forgess_pass);
        ForgessPassActivity reset = next(login, ForgessPassActivity.class);
        type(reset, R.id.et_phone, PHONE);
        click(reset, R.id.tv_get_validate);
        toast("验证码已发送，请注意查收!");
        idle(1000);
        assertEquals("59秒后重新发送", text(reset, R.id.tv_get_validate));
        assertFalse("no second code while counting down", reset.findViewById(R.id.tv_get_validate).isEnabled());
        type(reset, R.id.et_validate, server.smsCode(PHONE, "2"));
        type(reset, R.id.et_pass, "xyz789");
        server.setDelayMillis(300);
        // The submit button on this screen uses the tv_register id.
        click(reset, R.id.tv_register);
        assertTrue(asked("/api/user/findPwd").isHttps());
        waitUntil(reset::isFinishing);
        toast("修改成功");
        // The old password now fails and the new one logs in.
        signIn(login, PHONE, PASS);
        toast("密码错误");
        signIn(login, PHONE, "xyz789");
        waitUntil(login::isFinishing);
    }

    /**
     * Answers every request with an empty 200 and checks that login stays open without crashing
     * and that register's loading dialog closes.
     */
    @Test
    public void emptyRepliesNeitherCrashLoginNorLeaveRegisterLoading() throws Exception {
        LoginActivity login = openLogin(startApp());
        click(login, R.id.tv_register);
        RegisterActivity reg = next(login, RegisterActivity.class);
        // every request answered 200 with no body, which the app's callbacks get as null
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        // Points the app's requests at the empty server from here on.
        System.setProperty("api.host", "http://127.0.0.1:" + empty.getAddress().getPort());
        try {
            signIn(login, PHONE, PASS);
            settle();
            // An empty login reply must leave the login screen open.
            assertFalse(login.isFinishing());
            type(reg, R.id.et_phone, PHONE);
            type(reg, R.id.et_pass, PASS);
            type(reg, R.id.et_validate, "1234");
            click(reg, R.id.tv_register);
            settle();
            // The loading dialog shown for register must be dismissed even though the reply
            // carried nothing.
            assertFalse("loading closed", ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Stop delay 0 closes the server at once, also when an assertion fails.
            empty.stop(0);
        }
    }

    /**
     * Checks that the account is reloaded from storage after a restart and is gone once the user
     * has exited.
     */
    @Test
    public void accountKeptAcrossRestartUntilExit() throws Exception {
        loggedIn();
        restart();
        MainActivity main = startApp();
        View me = openMe(main);
        assertTrue(texts(me).contains(NICK));
        // Exit opens the login screen and drops the stored account, so after another restart there
        // is none.
        me.findViewById(R.id.tv_exit).performClick();
        next(main, LoginActivity.class);
        restart();
        assertNull(AccountManager.getInstance().getActiveAccount());
    }

    /**
     * Exiting and then backing out of login must not leave the old account's Me tab on screen.
     */
    @Test
    public void exitThenBackFromLoginLeavesNoMeTabOfTheOldAccount() throws Exception {
        loggedIn();
        MainActivity main = startApp();
        openMe(main).findViewById(R.id.tv_exit).performClick();
        // Backing out of login after exit returns to the main screen.
        next(main, LoginActivity.class).onBackPressed();
        settle();
        // The content area must no longer show the old nickname.
        assertFalse(texts(main.findViewById(R.id.fl_content)).contains(NICK));
        openLogin(main);
    }

    /**
     * Checks the regex bounds directly, without the UI.
     */
    @Test
    public void phoneIsElevenDigitsAndPasswordSixToThirtyTwoLettersOrDigits() {
        assertTrue(matcherPhoneNum("13800138000"));
        // Ten digits, twelve digits, a letter and empty text all fail.
        assertFalse(matcherPhoneNum("1380013800") || matcherPhoneNum("138001380000")
                || matcherPhoneNum("1380013800a") || matcherPhoneNum(""));
        // Exactly 32 characters, the upper bound.
        String p32 = "abcdefghijABCDEFGHIJ0123456789xy";
        assertTrue(matcherPassword("abc123") && matcherPassword(p32));
        // 33 characters, an underscore, a space and non-ASCII letters are all rejected.
        assertFalse(matcherPassword("abc12") || matcherPassword(p32 + "z") || matcherPassword("abc_123")
                || matcherPassword("abc 123") || matcherPassword("密码abc123"));
    }

    /** The URL that the app asked for (api.host only redirects it) of the call to this path, held by the stand-in's delay. */
    private static HttpUrl asked(String path) throws Exception {
        // Polls the dispatcher's running calls until one has the given path; the delayed reply
        // keeps the call in runningCalls, and a call that finishes first would never be seen.
        Dispatcher dispatcher = OkHttpUtils.getOkHttpClient().dispatcher();
        // A one-element array lets the lambda write the result.
        HttpUrl[] url = new HttpUrl[1];
        waitUntil(() -> {
            for (Call call : dispatcher.runningCalls()) {
                if (call.request().url().encodedPath().equals(path)) url[0] = call.request().url();
            }
            return url[0] != null;
        });
        return url[0];
    }

    /** A new AccountManager reads the account from SharedPreferences, as after a restart. */
    static void restart() throws Exception {
        // Both static fields are cleared by reflection, since clearing only mInstance could leave
        // mActive holding its previous value.
        setStatic(AccountManager.class, "mInstance", null);
        setStatic(AccountManager.class, "mActive", null);
    }
}
