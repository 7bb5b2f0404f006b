/*
 * Drives playback through the real home screen and PlayService under Robolectric: each test starts
 * the app, opens a channel page, taps rows and checks what PlayService, AppCache and the row views
 * report. The shadow MediaPlayer is told that every source lasts DURATION ms and takes 100 ms to
 * prepare, so idling the main looper moves playback forward. Broadcasts such as media buttons and
 * headset unplug reach the service only through startService, and deliverStarted hands those
 * queued intents to onStartCommand, so each broadcast here is followed by it. The player field
 * holds the shadow of the newest MediaPlayer the app created.
 */
package com.quavivex.lectekfm;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.quavivex.lectekfm.activity.MainActivity;
import com.quavivex.lectekfm.activity.PlayMusicActivity;
import com.quavivex.lectekfm.base.AppCache;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback: list taps, the now-playing screen, media buttons, headset unplug and back. */
public class PlaybackTest extends AppTest {
    /**
     * Ten seconds in ms; the "00:10" total on the now-playing screen and the DURATION + 200 idles
     * that carry an item past its end both come from it.
     */
    private static final int DURATION = 10000;
    /**
     * Replaced by the create listener each time the app makes a player, so after a restart it is
     * the newer one.
     */
    private ShadowMediaPlayer player;
    private MainActivity main;

    /**
     * JUnit runs AppTest's startServer first, so the server and the reset statics are in place
     * before startApp launches.
     */
    @Before
    public void media() throws Exception {
        // every item URL plays for 10 s after 100 ms of preparing
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        main = startApp();
        // Drained here so the counts that mediaButton and unplug assert, exactly one, are not
        // thrown off by this earlier start.
        deliverStarted(); // MainActivity's own start of the service, with no action
    }

    @Test
    public void tappingFreeItemPlaysThenPausesThenResumes() throws Exception {
        // Page 0 of the pager; tapItem adds one for the header row.
        ListView list = channel(0);
        tapItem(list, 0);
        assertTrue(playService.isPlaying());
        assertEquals("星河旅人 第01集", playService.getPlayingMusic().getTitle());
        assertRow(list, 0, true);
        assertRow(list, 1, false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_play).getVisibility());

        // A second tap on the playing row pauses and a third resumes; the bottom bar rl_play is
        // INVISIBLE while paused.
        tapItem(list, 0);
        assertTrue(playService.isPausing());
        assertRow(list, 0, false);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.rl_play).getVisibility());

        tapItem(list, 0);
        assertTrue(playService.isPlaying());
        assertRow(list, 0, true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_play).getVisibility());
    }

    @Test
    public void itemOfAnotherListSwitchesPlaylist() throws Exception {
        ListView first = channel(0);
        tapItem(first, 0);
        ListView kids = channel(2);
        tapItem(kids, 1);
        assertTrue(playService.isPlaying());
        assertEquals("小熊晚安故事 2", playService.getPlayingMusic().getTitle());
        // The playlist is replaced by the tapped list's four items, channel 3 for page 2, and the
        // first list's row loses its playing look.
        assertEquals(4, AppCache.getMusicList().size());
        assertEquals(3, AppCache.getChannelId());
        assertRow(kids, 1, true);
        assertRow(first, 0, false);
    }

    @Test
    public void nowPlayingScreenShowsAndControlsPlayback() throws Exception {
        tapItem(channel(0), 0);
        main.findViewById(R.id.rl_play).performClick();
        PlayMusicActivity screen = next(main, PlayMusicActivity.class);
        assertEquals("星河旅人 第01集", text(screen, R.id.tv_music_title));
        assertEquals("主播：周远", text(screen, R.id.tv_author));
        // DURATION of 10000 ms shown as minutes and seconds; after 2500 ms of idling the bar
        // reaches at least 2000 and the clock reads 00:02.
        assertEquals("00:10", text(screen, R.id.tv_play_totaltime));
        idle(2500);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.sb_progress);
        assertTrue(bar.getProgress() >= 2000);
        assertEquals("00:02", text(screen, R.id.tv_play_currtenttime));

        ImageView play = (ImageView) screen.findViewById(R.id.iv_bofang);
        // btn_stop is shown while playing, btn_play while paused.
        assertIcon(play, R.drawable.btn_stop);
        play.performClick();
        idle(10);
        assertTrue(playService.isPausing());
        assertIcon(play, R.drawable.btn_play);
        play.performClick();
        idle(10);
        assertTrue(playService.isPlaying());
        assertIcon(play, R.drawable.btn_stop);

        // iv_down goes to the next item and iv_up to the previous; 200 ms covers the 100 ms
        // prepare.
        screen.findViewById(R.id.iv_down).performClick();
        idle(200);
        assertEquals("星河旅人 第02集", text(screen, R.id.tv_music_title));
        screen.findViewById(R.id.iv_up).performClick();
        idle(200);
        assertEquals("星河旅人 第01集", text(screen, R.id.tv_music_title));

        // A drag to 0.7 of the track aims at 7000 of 10000 ms; the check only asks for 6500 or
        // more.
        drag(bar, 0.7f);
        idle(400);
        assertTrue("progress " + bar.getProgress(), bar.getProgress() >= 6500);
    }

    @Test
    public void mediaButtonsAndHeadsetUnplugChangePlayback() throws Exception {
        tapItem(channel(0), 0);
        // Play/pause and the headset hook toggle; next and previous move the playing position from
        // 0 to 1 and back.
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(playService.isPausing());
        mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(playService.isPlaying());
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(1, playService.getPlayingPosition());
        mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(0, playService.getPlayingPosition());
        // a key going down does nothing; the command comes when it is let go
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        // Zero intents for the key going down: the service is not started for it at all.
        assertEquals(0, deliverStarted());
        assertTrue(playService.isPlaying());

        // Sends ACTION_AUDIO_BECOMING_NOISY while playing, which pauses.
        unplug();
        assertTrue(playService.isPausing());
        // unplugging while paused must not start playback again
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals(0, deliverStarted());
        assertTrue(playService.isPausing());
    }

    @Test
    public void backOnHomeStopsPlayback() throws Exception {
        tapItem(channel(0), 0);
        // Back on the home screen stops rather than pauses: none of playing, preparing or pausing
        // hold, the player is not really playing and mPlayingMusicId returns to 0.
        main.onBackPressed();
        idle(1000);
        assertFalse(playService.isPlaying() || playService.isPreparing() || playService.isPausing());
        assertFalse(player.isReallyPlaying());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.rl_play).getVisibility());
        assertEquals(0, AppCache.mPlayingMusicId);
        assertTrue(main.isFinishing());
        // The key still reaches the service as one intent, but nothing plays or prepares.
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(playService.isPlaying() || playService.isPreparing());
    }

    @Test
    public void secondStartAfterBackGetsNewPlayer() throws Exception {
        tapItem(channel(0), 0);
        main.onBackPressed();
        // Destroys the home screen as Android would after back; the service must have stopped
        // itself and its connections must be unbound.
        mainController.pause().stop().destroy();
        // Android ends a service that stopped itself once nothing is bound to it
        assertTrue(shadowOf(playService).isStoppedBySelf());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
        // Does by hand what Android would do to the stopped service; startApp then sets up a new
        // PlayService and the create listener replaces player.
        playService.onDestroy();
        main = startApp();
        deliverStarted();
        tapItem(channel(0), 0);
        assertTrue(playService.isPlaying());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_play).getVisibility());
    }

    @Test
    public void homeListRedrawsOnceForATapNotAgainForItsOwnBroadcast() throws Exception {
        ListView list = channel(0);
        int[] redraws = redraws(list);
        tapItem(list, 0);
        // Exactly one change notification for the tap; a second would mean the list also redrew
        // for the service's report of the same item.
        assertEquals(1, redraws[0]);
    }

    @Test
    public void recreatedHomeScreenStillShowsPlayback() throws Exception {
        // Rebuilds MainActivity in the same controller; settle waits for its home requests again
        // before the tap.
        mainController.recreate();
        main = mainController.get();
        settle();
        tapItem(channel(0), 0);
        assertTrue(playService.isPlaying());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_play).getVisibility());
    }

    @Test
    public void nextAndPreviousWrapAtListEndsPassingItemsToBuy() throws Exception {
        // From 03, next wraps to 01, skipping 04 to 10, and previous from 01 wraps back to 03.
        tapItem(channel(0), 2); // 03, the last free one; 04 to 10 must be bought
        main.findViewById(R.id.rl_play).performClick();
        PlayMusicActivity screen = next(main, PlayMusicActivity.class);
        screen.findViewById(R.id.iv_down).performClick();
        idle(200);
        assertEquals("星河旅人 第01集", text(screen, R.id.tv_music_title));
        assertTrue(playService.isPlaying());
        screen.findViewById(R.id.iv_up).performClick();
        idle(200);
        assertEquals("星河旅人 第03集", text(screen, R.id.tv_music_title));
    }

    @Test
    public void finishedItemLeadsToNextPlayableOne() throws Exception {
        // Starts at 02; one DURATION plus 200 ms later completion moves to 03, and after another
        // the end wraps to 01 past the items to buy.
        tapItem(channel(0), 1);
        idle(DURATION + 200);
        assertEquals("星河旅人 第03集", playService.getPlayingMusic().getTitle());
        assertTrue(playService.isPlaying());
        idle(DURATION + 200);
        assertEquals("星河旅人 第01集", playService.getPlayingMusic().getTitle());
        assertTrue(playService.isPlaying());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_play).getVisibility());
    }

    @Test
    public void playPauseFromIdlePreparingAndError() throws Exception {
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE); // nothing played yet: nothing to do
        assertFalse(playService.isPlaying() || playService.isPreparing());

        // A 1000 ms prepare keeps the item preparing while the key is pressed; idle(1000) then
        // lets it finish.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 1000));
        tapItem(channel(0), 1);
        assertTrue(playService.isPreparing());
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE); // preparing: goes on preparing
        assertTrue(playService.isPreparing());
        idle(1000);
        assertTrue(playService.isPlaying());

        // Raised through the shadow's error listener; afterwards the bar hides and play/pause
        // replays the same item, 02.
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0); // stops on the failed item
        assertFalse(playService.isPlaying() || playService.isPausing());
        idle(10);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.rl_play).getVisibility());
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE); // plays it again
        idle(1000);
        assertTrue(playService.isPlaying());
        assertEquals("星河旅人 第02集", playService.getPlayingMusic().getTitle());
    }

    private void mediaButton(int keyCode) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
        // Exactly one intent per key, so each press starts the service once.
        assertEquals(1, deliverStarted());
    }

    private void unplug() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals(1, deliverStarted());
    }

    /** Hands the intents that startService sent to the running PlayService, as Android would. */
    private int deliverStarted() {
        // Lets the broadcast receivers run, so their startService calls are queued before the
        // drain.
        idle(10);
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // startId counts up from 1 per intent, as Android numbers starts.
            playService.onStartCommand(intent, 0, ++count);
        }
        // Gives a resulting prepare, 100 ms here, time to complete.
        idle(200);
        return count;
    }

    private ListView channel(int page) throws Exception {
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_vp);
        // The pager's adapter is filled after the home requests return, so this waits until the
        // page exists.
        waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > page);
        pager.setCurrentItem(page);
        android.support.v4.app.Fragment fragment = ((FragmentPagerAdapter) pager.getAdapter()).getItem(page);
        // Waits for the fragment's view and more than one row, since the header alone counts as
        // one.
        waitUntil(() -> fragment.getView() != null
                && list(fragment.getView().findViewById(R.id.lv_list)).getAdapter().getCount() > 1);
        idle(100);
        return list(fragment.getView().findViewById(R.id.lv_list));
    }

    /** Taps the item (position 1 on, after the header row) and lets it prepare. */
    private static void tapItem(ListView list, int item) {
        // 200 ms exceeds the 100 ms prepare set in media, so the item is playing when this
        // returns.
        tap(list, item + 1);
        idle(200);
    }

    private static void assertRow(ListView list, int item, boolean playing) {
        // Child views are indexed from the first visible position, so the row's child index is its
        // adapter position minus getFirstVisiblePosition.
        View row = list.getChildAt(item + 1 - list.getFirstVisiblePosition());
        ImageView icon = (ImageView) row.findViewById(R.id.iv_play);
        // A playing row shows icon_yinping_bofang on color_f02e53; any other row shows the other
        // icon on white.
        assertIcon(icon, playing ? R.mipmap.icon_yinping_bofang : R.mipmap.icon_yingping_zhanting);
        int colour = ((ColorDrawable) row.findViewById(R.id.ly_content).getBackground()).getColor();
        assertEquals(row.getResources().getColor(playing ? R.color.color_f02e53 : R.color.color_white), colour);
    }

    private static void assertIcon(ImageView view, int resId) {
        assertEquals(resId, resIdOf(view));
    }

    /** A finger drag across the seek bar to the given fraction of its width. */
    private static void drag(SeekBar bar, float fraction) {
        float y = bar.getHeight() / 2f;
        // Keeps x inside the padded track: width 300 with 10 padding each side and 0.7 gives 10 +
        // 280 × 0.7 = 206.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        long t = SystemClock.uptimeMillis();
        // Presses one pixel inside the left padding, then moves and lifts at the target, as a
        // finger dragging the thumb would.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft() + 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
    }
}
