/*
 * Process-wide static state shared between screens and PlayService: the open activities, the bound
 * service and the play list. getMusicList hands out the single backing list, so callers fill or
 * clear it in place. PlayService indexes into that same list on its next play or step.
 */
package com.quavivex.lectekfm.base;

import android.app.Activity;

import com.quavivex.lectekfm.bean.Music;
import com.quavivex.lectekfm.service.PlayService;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局缓存：打开的页面、播放服务、当前播放列表
 */
public class AppCache {
    /** 正在播放的音频 id，0 = 无 */
    public static int mPlayingMusicId;

    /**
     * remove deletes only the first matching entry, so an activity added twice needs two removals.
     */
    private static final List<Activity> sActivityStack = new ArrayList<>();
    private static final List<Music> sMusicList = new ArrayList<>();
    /**
     * PlayService.onDestroy sets this back to null, so callers must expect null once the service
     * has ended.
     */
    private static PlayService sPlayService;
    /** 当前播放列表所属的频道，-1 = 无 */
    private static int sChannelId = -1;

    public static void addToStack(Activity activity) {
        sActivityStack.add(activity);
    }

    public static void removeFromStack(Activity activity) {
        sActivityStack.remove(activity);
    }

    public static PlayService getPlayService() {
        return sPlayService;
    }

    public static void setPlayService(PlayService service) {
        sPlayService = service;
    }

    public static int getChannelId() {
        return sChannelId;
    }

    public static void setChannelId(int channelId) {
        sChannelId = channelId;
    }

    public static List<Music> getMusicList() {
        return sMusicList;
    }
}
