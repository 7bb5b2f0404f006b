package com.quavivex.lectekfm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.quavivex.lectekfm.account.AccountManager;
import com.quavivex.lectekfm.activity.LoginActivity;
import com.quavivex.lectekfm.activity.MainActivity;
import com.quavivex.lectekfm.apistub.ApiServer;
import com.quavivex.lectekfm.base.AppCache;
import com.quavivex.lectekfm.service.PlayService;
import com.quavivex.lectekfm.utils.EncryptUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;

import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the API stand-in for each test, points the app at it and starts the app as Android would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The user newUser() registers; a class may declare a PHONE of its own (PayingTest does). */
    protected static final String PHONE = "13800138000", PASS = "abc123", NICK = "听友甲";

    protected ApiServer server;
    protected PlayService playService;
    /** The controller of the MainActivity that startApp launched last. */
    protected ActivityController<MainActivity> mainController;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        System.setProperty("api.host", server.baseUrl());
        // statics outlive Robolectric's per-test application
        setStatic(AccountManager.class, "mInstance", null);
        setStatic(AccountManager.class, "mActive", null);
        AppCache.setPlayService(null);
        AppCache.mPlayingMusicId = 0;
        AppCache.setChannelId(-1);
        AppCache.getMusicList().clear();
    }

    @After
    public void stopServer() {
        System.clearProperty("api.host");
        server.stop();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Launches MainActivity and lets the home requests finish. */
    protected MainActivity startApp() throws Exception {
        MainActivity main = launch();
        idle(1100);
        settle();
        return main;
    }

    /** Launches MainActivity without waiting for its requests; the PlayService it starts is bound as Android would bind it. */
    protected MainActivity launch() {
        playService = Robolectric.setupService(PlayService.class);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlayService.class),
                playService.onBind(new Intent()));
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        return mainController.get();
    }

    /** Waits until no request of the app's client is queued or running and their replies have run. */
    protected static void settle() throws Exception {
        final Dispatcher dispatcher = OkHttpUtils.getOkHttpClient().dispatcher();
        do {
            waitUntil(() -> dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0);
            idle(10);
        } while (dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() > 0);
    }

    /** Runs the main looper for the given time, so delayed posts run. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets OkHttp's threads answer and runs their callbacks until the condition holds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /**
     * Waits until a startActivity call asks for this type, and starts that activity for real. Starts
     * of other screens queued since (the start's permission request among them) are passed over.
     */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        List<Intent> passed = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; passed.add(intent)) {
                if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                    return Robolectric.buildActivity(type, intent).setup().get();
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + passed);
            }
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(20_000_000L);
        }
    }

    /** Texts of the visible TextViews under the view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    // ---- helpers the test classes share ----

    /** A request straight to the stand-in: a form POST when key-value pairs are given, else a GET; returns the reply's body. */
    protected String http(String path, String... form) throws Exception {
        Request.Builder request = new Request.Builder().url(server.baseUrl() + path);
        if (form.length > 0) {
            FormBody.Builder body = new FormBody.Builder();
            for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
            request.post(body.build());
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException(response.code() + " from " + path);
            }
            return response.body().string();
        }
    }

    /** Registers the phone on the stand-in with the password as the stand-in stores it (an MD5); returns its id. */
    protected String register(String phone, String nickname, String passwordMd5) throws Exception {
        http("/reader/user", "account", phone, "nickname", nickname, "password", passwordMd5);
        return server.userId(phone);
    }

    /** Registers PHONE with PASS (as the test's own MD5) on the stand-in; returns its id. */
    protected String newUser() throws Exception {
        return register(PHONE, NICK, md5(PASS));
    }

    /** A new user logged in through AccountManager; returns its id. */
    protected String loggedIn() throws Exception {
        String id = newUser();
        AccountManager.getInstance().getUserInfo(id);
        waitUntil(() -> AccountManager.getInstance().getActiveAccount() != null);
        return id;
    }

    /** The test's own MD5 (lower-case hex), independent of the app's. */
    protected static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }

    /**
     * Registers the phone on the stand-in (the password as the app's EncryptUtils MD5) and logs in through the
     * login screen, a screen of its own when none is given; returns the user id.
     */
    protected String login(LoginActivity screen, String phone, String password) throws Exception {
        register(phone, phone, EncryptUtils.encodeByMd5(password));
        if (screen == null) {
            screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        }
        signIn(screen, phone, password);
        waitUntil(() -> AccountManager.getInstance().getActiveAccount() != null);
        return server.userId(phone);
    }

    /** Taps "我的" with nobody logged in: the login screen it opens. */
    protected static LoginActivity openLogin(MainActivity main) {
        click(main, R.id.ly_my);
        return next(main, LoginActivity.class);
    }

    /** Types phone and password into the login screen and taps login. */
    protected static void signIn(LoginActivity login, String phone, String password) {
        type(login, R.id.et_phone, phone);
        type(login, R.id.et_pass, password);
        click(login, R.id.tv_login);
    }

    /** Taps "我的" and returns the me tab's view. */
    protected static View openMe(MainActivity main) {
        click(main, R.id.ly_my);
        idle(0);
        return main.findViewById(R.id.fl_content);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the latest toast shows the text. */
    protected static void toast(String text) throws Exception {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The drawable resource the image view shows. */
    protected static int resIdOf(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** The ListView inside a pull-to-refresh list. */
    protected static ListView list(View pullToRefreshList) {
        return (ListView) ((PullToRefreshBase<?>) pullToRefreshList).getRefreshableView();
    }

    /** Texts of the row the list's adapter makes for this position. */
    protected static List<String> row(ListView list, int position) {
        return texts(list.getAdapter().getView(position, null, list));
    }

    /** Counts from now on the times the list's adapter reports a change, in the array's one cell. */
    protected static int[] redraws(ListView list) {
        int[] count = new int[1];
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                count[0]++;
            }
        });
        return count;
    }

    /** Taps the list's row at this position (a header row counts). */
    protected static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Drags the pull-to-refresh view down (pull from start) or up (pull from end), its content scrolled to that end. */
    protected static void pull(View view, boolean up) {
        PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) view;
        View content = ptr.getRefreshableView();
        if (up && content instanceof ListView) {
            ((ListView) content).setSelection(((ListView) content).getCount() - 1);
        } else if (up) {
            content.scrollTo(0, ((ScrollView) content).getChildAt(0).getHeight());
        }
        idle(10);
        int slop = ViewConfiguration.get(ptr.getContext()).getScaledTouchSlop();
        float y = 200, dir = up ? -1 : 1;
        long t = SystemClock.uptimeMillis();
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, y + dir * 2 * slop, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, y + dir * 4 * slop, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, y + dir * 4 * slop, 0));
    }
}
