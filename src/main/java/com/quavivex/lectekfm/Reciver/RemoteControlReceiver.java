/*
 * Turns media-button broadcasts into PlayService commands. It reads the KeyEvent from the intent
 * and acts only when the key is released. Headset hook and play/pause map to a toggle, and next
 * and previous map to their own commands. The play and pause keys also send the toggle, but first
 * check the playing state of the cached PlayService.
 */
package com.quavivex.lectekfm.Reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.quavivex.lectekfm.base.AppCache;
import com.quavivex.lectekfm.service.PlayService;

/**
 * 远程控制广播接收器
 */
public class RemoteControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return;
        }
        // Filtering to ACTION_UP makes each press send one command, not one on key down and
        // another on key up.
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                PlayService.startCommand(context, "me.wcy.music.ACTION_MEDIA_PLAY_PAUSE");
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // 播放键只在未播放时切换，暂停键只在播放时切换
                if (AppCache.getPlayService() == null || !AppCache.getPlayService().isPlaying()) {
                    PlayService.startCommand(context, "me.wcy.music.ACTION_MEDIA_PLAY_PAUSE");
                }
                break;
            // Sends the toggle only when a service exists and is playing; with no service cached,
            // nothing is sent.
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (AppCache.getPlayService() != null && AppCache.getPlayService().isPlaying()) {
                    PlayService.startCommand(context, "me.wcy.music.ACTION_MEDIA_PLAY_PAUSE");
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                PlayService.startCommand(context, "me.wcy.music.ACTION_MEDIA_NEXT");
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                PlayService.startCommand(context, "me.wcy.music.ACTION_MEDIA_PREVIOUS");
                break;
        }
    }
}
