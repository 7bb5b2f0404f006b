/*
 * Plays the items of AppCache's music list with one MediaPlayer. Bound clients drive it through
 * PlayBinder, and media keys or headphone unplugging drive it through startCommand. mState mirrors
 * the player's state so each public call acts only where MediaPlayer allows it. While playing, a
 * main-looper Handler reports the position every 300 ms and the media-button and noisy receivers
 * are registered; pauseEffects stops the updates and drops the noisy receiver. When a track ends,
 * step picks the next item that is free or bought, while an error leaves the current item selected
 * and idle.
 */
package com.quavivex.lectekfm.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.quavivex.lectekfm.Reciver.NoisyAudioStreamReceiver;
import com.quavivex.lectekfm.Reciver.RemoteControlReceiver;
import com.quavivex.lectekfm.base.AppCache;
import com.quavivex.lectekfm.bean.Music;
import com.quavivex.lectekfm.utils.StringUtil;

import java.util.List;

/**
 * 音频播放服务：播放 AppCache 中的播放列表
 */
public class PlayService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * onStartCommand acts only on these three action strings and ignores any other action.
     */
    private static final String ACTION_MEDIA_PLAY_PAUSE = "me.wcy.music.ACTION_MEDIA_PLAY_PAUSE";
    private static final String ACTION_MEDIA_NEXT = "me.wcy.music.ACTION_MEDIA_NEXT";
    private static final String ACTION_MEDIA_PREVIOUS = "me.wcy.music.ACTION_MEDIA_PREVIOUS";
    /** 播放进度刷新间隔（毫秒） */
    private static final long PUBLISH_INTERVAL = 300;

    /**
     * Transitions: play sets PREPARING, onPrepared moves to PLAYING, and pause moves to PAUSE,
     * with start going back to PLAYING. stop, onError and a failed setDataSource all return to
     * IDLE.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSE = 3;

    private final MediaPlayer mPlayer = new MediaPlayer();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final NoisyAudioStreamReceiver mNoisyReceiver = new NoisyAudioStreamReceiver();
    /**
     * Tracks the noisy receiver's registration so it is registered at most once and unregistered
     * only while registered; unregisterReceiver throws otherwise.
     */
    private boolean mNoisyRegistered;
    /**
     * A single listener; setting a new one replaces the previous one.
     */
    private OnPlayerEventListener mListener;
    private int mState = STATE_IDLE;
    /**
     * Index into AppCache's music list: -1 before anything plays and after stop.
     */
    private int mPlayingPosition = -1;
    /**
     * The same object as the list entry, so the duration written in onPrepared is visible through
     * the list too.
     */
    private Music mPlayingMusic;

    /**
     * Returned to bound clients so they can call this service instance directly.
     */
    public class PlayBinder extends Binder {
        public PlayService getService() {
            return PlayService.this;
        }
    }

    /**
     * 向服务发送控制命令（耳机拔出、线控按键）
     */
    public static void startCommand(Context context, String action) {
        // startService delivers the action to onStartCommand, creating the service first if it is
        // not running.
        Intent intent = new Intent(context, PlayService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new PlayBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_MEDIA_PLAY_PAUSE.equals(action)) {
            playPause();
        } else if (ACTION_MEDIA_NEXT.equals(action)) {
            next();
        } else if (ACTION_MEDIA_PREVIOUS.equals(action)) {
            prev();
        }
        // START_NOT_STICKY: if the system kills the process, the service is not recreated to
        // redeliver old commands.
        return START_NOT_STICKY;
    }

    public void setOnPlayEventListener(OnPlayerEventListener listener) {
        mListener = listener;
    }

    /**
     * 播放列表中第 position 个音频
     */
    public void play(int position) {
        mPlayingPosition = position;
        // position must be a valid index into AppCache's list, or get throws.
        mPlayingMusic = AppCache.getMusicList().get(position);
        // Stops the previous track's progress updates and noisy receiver before the player is
        // reused.
        pauseEffects();
        try {
            // reset puts MediaPlayer into its Idle state, the only state in which setDataSource is
            // allowed.
            mPlayer.reset();
            mPlayer.setDataSource(mPlayingMusic.getPath());
            // prepareAsync returns at once and onPrepared starts playback later. Until then,
            // playPause and seekTo do nothing.
            mPlayer.prepareAsync();
            mState = STATE_PREPARING;
        } catch (Exception e) {
            e.printStackTrace();
            mState = STATE_IDLE;
        }
        if (mListener != null) {
            // The listener hears about the change now, even if setDataSource failed, and again
            // from onPrepared once the duration is known.
            mListener.onChange(mPlayingMusic);
        }
    }

    /**
     * 播放中则暂停，暂停中则继续，停止后重新播放当前音频；准备中不处理
     */
    public void playPause() {
        if (isPlaying()) {
            pause();
        } else if (isPausing()) {
            start();
            if (mListener != null) {
                mListener.onPlayerResume();
            }
        } else if (mState == STATE_IDLE && mPlayingMusic != null) {
            // This is the state after onError, which keeps mPlayingMusic, so the same item is
            // retried. After stop, mPlayingMusic is null and nothing happens.
            play(mPlayingPosition);
        }
    }

    /** 下一个，到末尾回到第一个 */
    public void next() {
        step(1);
    }

    /** 上一个，到开头转到最后一个 */
    public void prev() {
        step(-1);
    }

    /**
     * 按 direction 移到下一个免费或已购买的音频（未购买的收费音频要先在列表里购买，不能跳过去播放）
     */
    private void step(int direction) {
        List<Music> list = AppCache.getMusicList();
        // With nothing playing, next starts from -1 and prev from 0. In a list of 4, next gives
        // (-1+1+4)%4 = 0, the first item, and prev gives (0-1+4)%4 = 3, the last.
        int position = mPlayingPosition < 0 && direction < 0 ? 0 : mPlayingPosition;
        // Tries at most list.size() candidates, and the last one is the current item itself, so it
        // replays when no other item qualifies. An empty list skips the loop, which also avoids %
        // 0, and nothing plays.
        for (int i = 0; i < list.size(); i++) {
            // Adding list.size() keeps the sum non-negative for direction -1. For example, from
            // position 0 in a list of 4, (0-1+4)%4 = 3 wraps to the end.
            position = (position + direction + list.size()) % list.size();
            Music music = list.get(position);
            // An item counts as free when its price parses to at most 0 with
            // StringUtil.parseDouble. Paid items qualify only when isBuy is 1.
            if (StringUtil.parseDouble(music.price) <= 0 || music.isBuy == 1) {
                play(position);
                return;
            }
        }
    }

    public void seekTo(int msec) {
        // MediaPlayer can seek only once prepared, so the IDLE and PREPARING states are ignored.
        if (isPlaying() || isPausing()) {
            mPlayer.seekTo(msec);
        }
    }

    public void stop() {
        // Captured before reset, so the listener hears a pause only if something was playing,
        // paused or preparing.
        boolean wasActive = mState != STATE_IDLE;
        pauseEffects();
        mPlayer.reset();
        mState = STATE_IDLE;
        mPlayingPosition = -1;
        mPlayingMusic = null;
        if (wasActive && mListener != null) {
            mListener.onPlayerPause();
        }
        // ends the service once it is unbound too; onDestroy then clears AppCache
        stopSelf();
    }

    private void pause() {
        mPlayer.pause();
        mState = STATE_PAUSE;
        // Headphone unplugging no longer matters once paused, so the noisy receiver is dropped
        // along with the progress updates.
        pauseEffects();
        if (mListener != null) {
            mListener.onPlayerPause();
        }
    }

    /**
     * Registers the media-button receiver on every start, and the noisy receiver only if not
     * already registered.
     */
    private void start() {
        mPlayer.start();
        mState = STATE_PLAYING;
        // Android hands media keys only to the registered receiver
        ((AudioManager) getSystemService(AUDIO_SERVICE)).registerMediaButtonEventReceiver(mediaButtonReceiver());
        if (!mNoisyRegistered) {
            registerReceiver(mNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            mNoisyRegistered = true;
        }
        // Removing first keeps a single publish loop; without it, a resume would add a second loop
        // and double the updates.
        mHandler.removeCallbacks(mPublishRunnable);
        mHandler.post(mPublishRunnable);
    }

    /**
     * 停止进度刷新并注销耳机拔出监听
     */
    private void pauseEffects() {
        mHandler.removeCallbacks(mPublishRunnable);
        if (mNoisyRegistered) {
            unregisterReceiver(mNoisyReceiver);
            mNoisyRegistered = false;
        }
    }

    private final Runnable mPublishRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop ends on its own once the state leaves PLAYING. removeCallbacks elsewhere
            // only drops a run that is already queued.
            if (isPlaying()) {
                if (mListener != null) {
                    // getCurrentPosition is in milliseconds. With the 300 ms interval, the
                    // listener gets about three updates a second.
                    mListener.onPublish(mPlayer.getCurrentPosition());
                }
                mHandler.postDelayed(this, PUBLISH_INTERVAL);
            }
        }
    };

    @Override
    public void onPrepared(MediaPlayer mp) {
        // start comes first, so isPlaying is already true when the listener reacts to onChange.
        start();
        // Duration in milliseconds from the prepared player, stored on the shared list item.
        mPlayingMusic.setDuration(mp.getDuration());
        if (mListener != null) {
            mListener.onChange(mPlayingMusic);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Auto-advance follows the same rule as next: unbought paid items are skipped, and a lone
        // playable item repeats.
        next();
    }

    /**
     * 出错时停在当前音频（返回 true 不再回调 onCompletion，避免连续跳过）
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        pauseEffects();
        // reset leaves the player in Idle, ready for the next setDataSource in play.
        mPlayer.reset();
        mState = STATE_IDLE;
        if (mListener != null) {
            mListener.onPlayerPause();
        }
        return true;
    }

    public boolean isPlaying() {
        return mState == STATE_PLAYING;
    }

    public boolean isPreparing() {
        return mState == STATE_PREPARING;
    }

    public boolean isPausing() {
        return mState == STATE_PAUSE;
    }

    public Music getPlayingMusic() {
        return mPlayingMusic;
    }

    public int getPlayingPosition() {
        return mPlayingPosition;
    }

    private ComponentName mediaButtonReceiver() {
        return new ComponentName(this, RemoteControlReceiver.class);
    }

    /**
     * Undoes start's media-button registration and the noisy receiver, then releases the player,
     * which cannot be used again after release. Clearing AppCache keeps other code from reaching a
     * destroyed service.
     */
    @Override
    public void onDestroy() {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).unregisterMediaButtonEventReceiver(mediaButtonReceiver());
        pauseEffects();
        mPlayer.release();
        AppCache.setPlayService(null);
        super.onDestroy();
    }
}
