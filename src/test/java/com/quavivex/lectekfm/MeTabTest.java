package com.quavivex.lectekfm;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.quavivex.lectekfm.account.AccountManager;
import com.quavivex.lectekfm.activity.*;
import com.quavivex.lectekfm.apistub.PaidByTest;
import com.quavivex.lectekfm.utils.Constant;
import com.quavivex.lectekfm.widget.clipview.ClipView2;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The me tab and what it opens: my info, nickname, photo and crop, my account, feedback. */
public class MeTabTest extends AppTest {
    private MainActivity main;

    @Test
    public void meTabShowsAccountAndOpensItsEntries() throws Exception {
        loggedIn();
        main = startApp();
        View me = openMe(main);
        assertTrue(texts(me).contains(NICK));
        ImageView head = me.findViewById(R.id.iv_head);
        assertEquals(R.mipmap.icon_default_head_big, shadowOf(head.getDrawable()).getCreatedFromResId());
        int[] entries = {R.id.tv_info, R.id.tv_collect, R.id.tv_my_account, R.id.tv_option_fankui, R.id.tv_my_huiyuan};
        Class<?>[] screens = {MeInfoActivity.class, MyCollectActivity.class, MyAccountActivity.class,
                OptionFankuiActivity.class, OpenVipActivity.class};
        for (int i = 0; i < entries.length; i++) {
            me.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void nicknameIsSavedFetchedBackAndShownOrFailureToasted() throws Exception {
        MeInfoActivity info = fromMe(R.id.tv_info, MeInfoActivity.class);
        click(info, R.id.ly_update_name);
        UpdateNameActivity edit = next(info, UpdateNameActivity.class);
        type(edit, R.id.et_clean, "");
        click(edit, R.id.tv_ok);
        toast("请输入昵称");
        type(edit, R.id.et_clean, "新名字");
        click(edit, R.id.tv_ok);
        waitUntil(() -> "新名字".equals(text(info, R.id.tv_name)));
        assertTrue(texts(main.findViewById(R.id.fl_content)).contains("新名字"));
        // the stand-in no longer knows the account: the update fails
        AccountManager.getInstance().getActiveAccount().setUserId("1");
        click(info, R.id.ly_update_name);
        edit = next(info, UpdateNameActivity.class);
        type(edit, R.id.et_clean, "别名");
        click(edit, R.id.tv_ok);
        toast("更新失败");
    }

    @Test
    public void cameraOrGalleryPictureIsCutSavedAndUploaded() throws Exception {
        // Constant keeps the first test's folders for the whole run: make them external storage here
        ShadowEnvironment.setExternalStorageDirectory(new File(Constant.CLIENT_CACHE).toPath());
        MeInfoActivity info = fromMe(R.id.tv_info, MeInfoActivity.class);
        click(info, R.id.ly_update_photo);
        UpdatePhotoActivity photo = next(info, UpdatePhotoActivity.class);
        click(photo, R.id.tv_ok);
        toast("先选择图片");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(photo, R.id.ly_photo);
        IntentForResult shot = shadowOf(photo).getNextStartedActivityForResult();
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.quavivex.lectekfm.fileprovider", out.getAuthority());
        File taken = new File(Constant.CLIENT_CACHE, out.getLastPathSegment());
        ImageIO.write(picture(), "jpg", taken); // the camera saves its shot there
        shadowOf(photo).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertEquals(taken.getPath(), next(photo, PhotoCutActivity.class).getIntent().getStringExtra("bitmapPath"));
        click(photo, R.id.ly_xiangce);
        IntentForResult pick = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Intent picked = new Intent().setData(Uri.fromFile(jpeg("pick.jpg")));
        shadowOf(photo).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        PhotoCutActivity cut = next(photo, PhotoCutActivity.class);
        draw(cut.findViewById(R.id.clipView));
        click(cut, R.id.tv_confirm);
        Intent result = shadowOf(cut).getResultIntent();
        Bitmap saved = BitmapFactory.decodeFile(result.getStringExtra("bitmapCutPath"));
        assertEquals(100, side(saved)); // the middle of the picture, half red, half blue
        assertTrue(Color.red(saved.getPixel(5, 50)) > 200 && isBlue(saved.getPixel(95, 50)));
        shadowOf(photo).receiveResult(cut.getIntent(), Activity.RESULT_OK, result);
        click(photo, R.id.tv_ok);
        waitUntil(() -> String.valueOf(AccountManager.getInstance().getActiveAccount().getPhotoUrl())
                .startsWith(server.baseUrl() + "/photo/"));
    }

    @Test
    public void clipFrameStaysSquareInsidePictureAndCutsItsPixels() throws Exception {
        ClipView2 clip = new ClipView2(RuntimeEnvironment.getApplication());
        clip.layout(0, 0, 400, 300);
        clip.setCutBitmapPath(jpeg("clip.jpg").getPath());
        draw(clip); // the 200x100 picture fills 0,50-400,250; the frame starts at 100,50-300,250
        assertCut(clip, 100, false);
        drag(clip, 100, 50, 60, 60); // top-left corner in: frame 160,110-300,250
        assertCut(clip, 70, false);
        drag(clip, 230, 180, 500, -500); // moved past the top right: held at 260,50-400,190
        assertCut(clip, 70, true);
        drag(clip, 260, 190, -300, 300); // bottom-left corner far out: held at 200,50-400,250
        assertCut(clip, 100, true);
        drag(clip, 400, 50, 100, -100); // top-right corner out: stays
        assertCut(clip, 100, true);
        drag(clip, 200, 50, 300, 300); // top-left corner past the other: the smallest frame, 80
        assertCut(clip, 40, true);
        clip.rotateDegree(); // now 100x200, at 125,0-275,300 (scale 1.5); frame back to 125,75-275,225
        assertEquals(100, side(clip.getCutBitmap()));
        drag(clip, 125, 75, 60, 60); // the same 60 in as at the start: 90 of 150 here, 140 of 200 there
        assertEquals(60, side(clip.getCutBitmap()));

        // turned before its picture is read: the turn is kept (30 in is 80 of 100 here, it would be 85 unturned)
        clip = new ClipView2(RuntimeEnvironment.getApplication());
        clip.rotateDegree();
        clip.layout(0, 0, 400, 300);
        clip.setCutBitmapPath(jpeg("turned.jpg").getPath());
        draw(clip);
        drag(clip, 125, 75, 30, 30);
        assertEquals(80, side(clip.getCutBitmap()));
        // a slow drag, half a pixel a move, moves the corner as far as the moves add up to: 30 more in
        clip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 155, 105, 0));
        for (int i = 1; i <= 60; i++) {
            clip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 155 + i / 2f, 105 + i / 2f, 0));
        }
        assertEquals(60, side(clip.getCutBitmap()));
    }

    @Test
    public void myAccountShowsBalanceAndOpensRecharge() throws Exception {
        String id = newUser();
        PaidByTest.setBalance(server, id, 26);
        MyAccountActivity account = fromMe(R.id.tv_my_account, MyAccountActivity.class);
        View screen = account.findViewById(android.R.id.content);
        waitUntil(() -> texts(screen).contains("26乐豆"));
        assertTrue(texts(screen).containsAll(java.util.Arrays.asList("我的账号", NICK, "ID：" + id)));
        click(account, R.id.tv_recharge);
        WebActivity web = next(account, WebActivity.class);
        assertEquals("我要充值", text(web, R.id.tv_title));
        assertEquals(Constant.RECHARGE, shadowOf((WebView) web.findViewById(R.id.wv_content)).getLastLoadedUrl());
    }

    @Test
    public void feedbackOpensWithTitleAndFieldsAndBackCloses() throws Exception {
        OptionFankuiActivity feedback = fromMe(R.id.tv_option_fankui, OptionFankuiActivity.class);
        assertEquals("意见反馈", text(feedback, R.id.tv_title));
        assertTrue(feedback.findViewById(R.id.et_content).isShown() && feedback.findViewById(R.id.et_phone).isShown());
        click(feedback, R.id.rl_back);
        assertTrue(feedback.isFinishing());
    }

    /** Logged in, the app started: the screen that the me tab's entry opens. */
    private <T extends Activity> T fromMe(int entry, Class<T> type) throws Exception {
        loggedIn();
        main = startApp();
        openMe(main).findViewById(entry).performClick();
        return next(main, type);
    }

    /** 200x100, left half red, right half blue. */
    private static BufferedImage picture() {
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) for (int y = 0; y < 100; y++) image.setRGB(x, y, x < 100 ? 0xff0000 : 0xff);
        return image;
    }

    private static File jpeg(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(picture(), "jpg", file);
        return file;
    }

    private static boolean isBlue(int pixel) {
        return Color.blue(pixel) > 200 && Color.red(pixel) < 60;
    }

    /** The drawing pass a screen would give the view (Robolectric has no surface to draw on). */
    private static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void drag(View view, float x, float y, float dx, float dy) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** The cut is a square of the given side in picture pixels, from the blue right half or not. */
    private static void assertCut(ClipView2 clip, int side, boolean allBlue) {
        Bitmap cut = clip.getCutBitmap();
        assertEquals(side, side(cut));
        assertEquals(allBlue, isBlue(cut.getPixel(2, side / 2)) && isBlue(cut.getPixel(side - 3, side / 2)));
    }

    private static int side(Bitmap square) {
        assertEquals(square.getWidth(), square.getHeight());
        return square.getWidth();
    }
}
