/*
 * Callbacks through which player code reports track changes, resume and pause, the remaining
 * stop-timer time, and playback progress.
 */
package com.quavivex.lectekfm.service;

import com.quavivex.lectekfm.bean.Music;

/**
 *  监听音频操作
 */
public interface OnPlayerEventListener {

    /**
     * 切换歌曲
     */
    void onChange(Music music);

    /**
     * 恢复/暂停
     */
    void onPlayerResume();

    void onPlayerPause();

    /**
     * 定时停止时间回调
     */
    void onTimer(long remain);

    /**
     * 播放进度更新
     */
    void onPublish(int progress);
}
