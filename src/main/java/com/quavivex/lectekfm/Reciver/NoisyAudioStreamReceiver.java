/*
 * Sends PlayService the play/pause command on every broadcast it receives, without looking at the
 * intent's action or extras.
 */
package com.quavivex.lectekfm.Reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavivex.lectekfm.service.PlayService;

/**
 * 拔出耳机事件监听
 */
public class NoisyAudioStreamReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PlayService.startCommand(context, "me.wcy.music.ACTION_MEDIA_PLAY_PAUSE");
    }
}
