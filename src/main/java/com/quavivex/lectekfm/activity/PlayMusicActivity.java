/*
 * Shows the playing track's title, artist, duration and progress, and lets the user toggle
 * playback, skip tracks and seek. The view is filled once from the play service held in AppCache
 * when it is created. After that, broadcasts listed in registerActions keep it current: onReceive
 * routes them to onChange, onPlayerPause, onPlayerResume and onPublish. Button taps call the
 * service and then send a page-changed broadcast. Seek bar values use the same units as the track
 * duration and the progress extra, and mLastProgress limits how often the time label is rewritten.
 */
package com.quavivex.lectekfm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.base.AppCache;
import com.quavivex.lectekfm.base.BaseActivity;
import com.quavivex.lectekfm.bean.Music;
import com.quavivex.lectekfm.service.PlayService;
import com.quavivex.lectekfm.utils.Constant;
import com.quavivex.lectekfm.utils.StringUtil;
import com.quavivex.lectekfm.utils.SystemUtils;

public class PlayMusicActivity extends BaseActivity implements View.OnClickListener {
    ImageView iv_play;
    TextView tvMusicTitle;
    TextView tvAuthor;
    TextView tv_play_currtenttime;
    TextView tv_play_totaltime;

    private SeekBar sbProgress;
    /**
     * Progress value last written to the current-time label; onChange resets it to 0 and a seek
     * sets it, so onPublish's throttle counts from the right point.
     */
    private int mLastProgress;

    @Override
    public void onClick(View v) {

        // Back is handled before the service lookup, so the screen can close even when no service
        // exists.
        if (v.getId() == R.id.rl_back) {
            finish();
        } else {
            PlayService playService = AppCache.getPlayService();
            // Every other button needs the service; with none cached the tap does nothing.
            if (playService != null) {
                switch (v.getId()) {
                    case R.id.iv_bofang:
                        playService.playPause();
                        // Play/pause stores 0 as the cached playing id, whereas prev and next
                        // store the id of the track the service has just moved to.
                        AppCache.mPlayingMusicId = 0;
                        sendChangeMessage();
                        break;
                    case R.id.iv_up:
                        playService.prev();
                        // The track is read after prev(), so the id is the new track's.
                        AppCache.mPlayingMusicId = playService.getPlayingMusic().getId();
                        sendChangeMessage();
                        break;
                    case R.id.iv_down:
                        playService.next();
                        AppCache.mPlayingMusicId = playService.getPlayingMusic().getId();
                        sendChangeMessage();
                        break;

                }
            }
        }


    }

    @Override
    protected void onViewCreated(View contentView, Bundle savedInstanceState) {
        contentView.findViewById(R.id.rl_back).setOnClickListener(this);

        // The shared title bar's title and right-hand button are hidden on this screen.
        contentView.findViewById(R.id.tv_title).setVisibility(View.GONE);
        RelativeLayout rl_right = contentView.findViewById(R.id.rl_right);
        rl_right.setVisibility(View.GONE);
        rl_right.setOnClickListener(this);

        tvMusicTitle = contentView.findViewById(R.id.tv_music_title);
        tvAuthor = contentView.findViewById(R.id.tv_author);
        tv_play_currtenttime = contentView.findViewById(R.id.tv_play_currtenttime);
        tv_play_totaltime = contentView.findViewById(R.id.tv_play_totaltime);
        iv_play = contentView.findViewById(R.id.iv_bofang);
        iv_play.setOnClickListener(this);
        ImageView iv_up = contentView.findViewById(R.id.iv_up);
        iv_up.setOnClickListener(this);
        ImageView iv_down = contentView.findViewById(R.id.iv_down);
        iv_down.setOnClickListener(this);

        sbProgress = contentView.findViewById(R.id.sb_progress);

        // With no service yet, the labels keep their layout values until a CHANGEMUSIC broadcast
        // arrives.
        PlayService playService = AppCache.getPlayService();
        if (playService != null) {
            onChange(playService.getPlayingMusic());
        }
        sbProgress.setOnSeekBarChangeListener(seekBarChangeListener);
    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(mContext).inflate(R.layout.activity_play_music, null);
    }

    /**
     * 发送音乐播放列表页更改播放源Action
     */
    private void sendChangeMessage() {
        Intent intent = new Intent("PLAY_PAGE_CHANGED_ACTION");
        sendBroadcast(intent);
    }

    /**
     * 改变播放源
     */
    public void onChange(Music music) {

        // A null track is ignored, so the previous track's details stay on screen.
        if (music != null) {
            tvMusicTitle.setText(music.getTitle());
            tvAuthor.setText("主播：" + music.getArtist());
            // The bar's maximum is the duration cast to int, so progress and seek positions share
            // the duration's units.
            sbProgress.setMax((int) music.getDuration());
            sbProgress.setProgress(0);
            mLastProgress = 0;

            tv_play_currtenttime.setText("00:00");
            tv_play_totaltime.setText(formatTime(music.getDuration()));

            PlayService playService = AppCache.getPlayService();
            if (playService != null) {
                // A track that is still preparing counts as playing, so the button shows the stop
                // icon while it loads.
                if (playService.isPlaying() || playService.isPreparing()) {
                    iv_play.setImageResource(R.drawable.btn_stop);
                } else {
                    iv_play.setImageResource(R.drawable.btn_play);
                }
            }
        }
    }

    public void onPublish(int progress) {
        if (sbProgress != null) {
            sbProgress.setProgress(progress);
            // The bar moves on every update, but the label changes only after at least 1000 units:
            // with mLastProgress 0, progress 999 leaves the label alone, and 1000 rewrites it and
            // sets mLastProgress to 1000.
            if (progress - mLastProgress >= 1000) {
                tv_play_currtenttime.setText(formatTime(progress));
                mLastProgress = progress;
            }
        }
    }

    public void onPlayerPause() {
        iv_play.setImageResource(R.drawable.btn_play);
    }

    public void onPlayerResume() {
        iv_play.setImageResource(R.drawable.btn_stop);
    }

    private String formatTime(long time) {

        return SystemUtils.formatTime("mm:ss", time);
    }

    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            PlayService playService = AppCache.getPlayService();
            if (playService != null) {
                // Seeking is applied only while playing or paused; otherwise the drag is undone by
                // resetting the bar to 0.
                if (playService.isPlaying() || playService.isPausing()) {
                    // seek to
                    int progress = seekBar.getProgress();
                    playService.seekTo(progress);
                    tv_play_currtenttime.setText(formatTime(progress));
                    // Without this, a backward seek from 5000 to 500 would leave progress -
                    // mLastProgress negative, and the label would stay frozen until progress
                    // passed 6000.
                    mLastProgress = progress;
                } else {
                    seekBar.setProgress(0);
                }
            }
        }
    };

    @Override
    protected String[] registerActions() {
        return new String[]{Constant.CHANGEMUSIC, Constant.PAUSEMUSIC, Constant.PLAYMUSIC, Constant.CHANGEMUSICPROGRESS};
    }

    @Override
    protected void onReceive(String action, Intent intent) {
        // The base class handles the action first; this screen then reacts to its four registered
        // actions.
        super.onReceive(action, intent);
        if (StringUtil.isSame(action, Constant.CHANGEMUSIC)) {
            // A missing music extra gives null, which onChange ignores.
            onChange((Music) intent.getSerializableExtra("music"));
        } else if (StringUtil.isSame(action, Constant.PAUSEMUSIC)) {
            onPlayerPause();
        } else if (StringUtil.isSame(action, Constant.PLAYMUSIC)) {
            onPlayerResume();
        } else if (StringUtil.isSame(action, Constant.CHANGEMUSICPROGRESS)) {
            // A missing progress extra is read as 0.
            onPublish(intent.getIntExtra("progress", 0));
        }
    }
}
