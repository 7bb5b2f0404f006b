/*
 * Hosts three bottom tabs and a play bar, and shares one PlayService with the rest of the app
 * through AppCache. On creation it requests permissions and shows the first tab. If AppCache holds
 * no service yet, it starts PlayService and binds to it one second later; once bound, the service
 * is stored in AppCache and given mPlayerEventListener. That listener turns player events into
 * broadcasts for other screens and shows or hides the play bar. Back stops playback and resets the
 * cached music and channel ids, while onDestroy unbinds and detaches the listener.
 */
package com.quavivex.lectekfm.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.account.AccountManager;
import com.quavivex.lectekfm.base.App;
import com.quavivex.lectekfm.base.AppCache;
import com.quavivex.lectekfm.bean.Music;
import com.quavivex.lectekfm.fragment.ClassFragment;
import com.quavivex.lectekfm.fragment.MainFragment;
import com.quavivex.lectekfm.fragment.MeFragment;
import com.quavivex.lectekfm.service.OnPlayerEventListener;
import com.quavivex.lectekfm.service.PlayService;
import com.quavivex.lectekfm.utils.Constant;
import com.quavivex.lectekfm.utils.MyPermissionUtils;
import com.quavivex.lectekfm.utils.StatusBarCompat;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView ivTuijian;
    TextView tvTuijian;
    ImageView ivClass;
    TextView tvClass;
    ImageView ivMy;
    TextView tvMy;
    LinearLayout lySearch;
    App mApp;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.color_f02e53));
        setContentView(R.layout.activity_main);
        initView();
    }

    private void initView() {
        // The two permission requests use request codes 1000 and 100.
        MyPermissionUtils.getPhonePermissions(this, 1000);
        MyPermissionUtils.getExternalStoragePermissions(this, 100);
        rlPlay = findViewById(R.id.rl_play);
        rlPlay.setOnClickListener(this);
        // The play bar stays disabled until the listener reports that music is playing or
        // preparing.
        rlPlay.setEnabled(false);
        ivMy = findViewById(R.id.iv_my);
        tvMy = findViewById(R.id.tv_my);
        ivClass = findViewById(R.id.iv_class);
        tvClass = findViewById(R.id.tv_class);
        ivTuijian = findViewById(R.id.iv_tuijian);
        tvTuijian = findViewById(R.id.tv_tuijian);
        findViewById(R.id.ly_class).setOnClickListener(this);
        findViewById(R.id.ly_my).setOnClickListener(this);
        findViewById(R.id.ly_tuijian).setOnClickListener(this);

        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.color_f02e53));
        lySearch = findViewById(R.id.ly_search);
        lySearch.setOnClickListener(this);
        // select runs only after every tab view and lySearch have been looked up, because it
        // writes to all of them.
        select(0);

        checkService();
        mApp = (App) getApplication();
        PlayService playService = AppCache.getPlayService();
        // When AppCache already holds a service, the listener is attached directly. Calling
        // onChange with the current music makes the play bar match the player state at once
        // instead of waiting for the next event.
        if (playService != null) {
            playService.setOnPlayEventListener(mPlayerEventListener);
            mPlayerEventListener.onChange(playService.getPlayingMusic());
        }

    }

    RelativeLayout rlPlay;

    private void checkService() {

        // The service is started first so that it runs on its own, apart from the binding. The
        // bind is posted one second later on the App handler and is skipped if the activity has
        // been destroyed in the meantime.
        if (AppCache.getPlayService() == null) {
            startService();
            App.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyed()) {
                        bindService();
                    }
                }
            }, 1000);
        }
    }

    private void startService() {
        Intent intent = new Intent();
        intent.setClass(this, PlayService.class);
        startService(intent);
    }

    /**
     * Set only when bindService runs, so onDestroy unbinds only if a bind was actually made.
     */
    private ServiceConnection mPlayServiceConnection;


    private void bindService() {
        Intent intent = new Intent();
        intent.setClass(this, PlayService.class);
        mPlayServiceConnection = new PlayServiceConnection();
        bindService(intent, mPlayServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 服务连接
     */
    private class PlayServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires PlayService to return a PlayService.PlayBinder from its binding.
            PlayService playService = ((PlayService.PlayBinder) service).getService();
            AppCache.setPlayService(playService);
            playService.setOnPlayEventListener(mPlayerEventListener);
        }

        /**
         * Nothing is cleared on disconnect, so AppCache keeps the last service reference.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    @Override
    public void onBackPressed() {
        // Besides stopping playback, back resets mPlayingMusicId to 0 and the channel id to -1
        // before the activity finishes.
        PlayService playService = AppCache.getPlayService();
        if (playService != null) {
            playService.stop();
        }
        AppCache.mPlayingMusicId = 0;
        AppCache.setChannelId(-1);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (mPlayServiceConnection != null) {
            unbindService(mPlayServiceConnection);
        }
        PlayService playService = AppCache.getPlayService();
        // The listener is cleared because it touches this activity's views and sends broadcasts
        // from its context, which must not continue after destruction.
        if (playService != null) {
            playService.setOnPlayEventListener(null);
        }
        super.onDestroy();
    }

    /**
     * 播放器回调
     */
    OnPlayerEventListener mPlayerEventListener = new OnPlayerEventListener() {
        /**
         * 更新播放进度
         * @param progress
         */
        @Override
        public void onPublish(int progress) {
            // Other screens receive the progress value in the progress extra under the
            // Constant.CHANGEMUSICPROGRESS action.
            Intent intent = new Intent(Constant.CHANGEMUSICPROGRESS);
            intent.putExtra("progress", progress);
            sendBroadcast(intent);
        }

        /**
         * 更新播放信息
         * @param music
         */
        @Override
        public void onChange(Music music) {
            // Null music is ignored. The change broadcast always goes out first. The bar's state
            // and the isshow extra then follow the player: 1 while playing or preparing, 0
            // otherwise. For example, a track that is still preparing already shows the bar.
            if (music != null) {
                PlayService playService = AppCache.getPlayService();
                if (playService == null) return;
                Intent intentChangeMusic = new Intent(Constant.CHANGEMUSIC);
                intentChangeMusic.putExtra("music", music);
                sendBroadcast(intentChangeMusic);
                if (!playService.isPlaying() && !playService.isPreparing()) {
                    rlPlay.setEnabled(false);
                    rlPlay.setVisibility(View.INVISIBLE);
                    Intent intent = new Intent("com.refresh.refreshheadplay");
                    intent.putExtra("isshow", 0);
                    sendBroadcast(intent);
                } else {
                    rlPlay.setEnabled(true);
                    rlPlay.setVisibility(View.VISIBLE);
                    Intent intent = new Intent("com.refresh.refreshheadplay");
                    intent.putExtra("isshow", 1);
                    sendBroadcast(intent);
                }
            }
        }

        @Override
        public void onPlayerPause() {
            // Pausing hides and disables the bar and sends isshow 0; onPlayerResume below does the
            // reverse with isshow 1.
            rlPlay.setEnabled(false);
            rlPlay.setVisibility(View.INVISIBLE);
            sendBroadcast(new Intent(Constant.PAUSEMUSIC));
            Intent intent = new Intent("com.refresh.refreshheadplay");
            intent.putExtra("isshow", 0);
            sendBroadcast(intent);
        }

        @Override
        public void onPlayerResume() {
            rlPlay.setEnabled(true);
            rlPlay.setVisibility(View.VISIBLE);
            sendBroadcast(new Intent(Constant.PLAYMUSIC));
            Intent intent = new Intent("com.refresh.refreshheadplay");
            intent.putExtra("isshow", 1);
            sendBroadcast(intent);
        }

        @Override
        public void onTimer(long remain) {

        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_play:
                // This case is reachable only while the bar is enabled, which means music is
                // playing or preparing.
                Intent intent = new Intent(this, PlayMusicActivity.class);
                startActivity(intent);
                break;
            case R.id.ly_search:
                SearchActivity.launch(this);
                break;
            case R.id.ly_tuijian:
                select(0);
                break;
            case R.id.ly_class:
                select(1);
                break;
            case R.id.ly_my:
                select(2);
                break;
            default:
                break;
        }

    }


    /**
     * Index 0, 1 and 2 select MainFragment, ClassFragment and MeFragment. Index 2 with no active
     * account opens LoginActivity instead and leaves the current tab as it is. Every other call
     * resets all three icons and labels to their default look, then highlights the chosen tab and
     * replaces fl_content with a new fragment instance; commitAllowingStateLoss lets this run even
     * after state has been saved. Any other index resets the tabs without replacing the fragment.
     */
    public void select(int current) {
        if (current == 2 && AccountManager.getInstance().getActiveAccount() == null) {
            LoginActivity.launch(this);
        } else {
            ivTuijian.setImageResource(R.mipmap.icon_dh_tuijian);
            ivClass.setImageResource(R.mipmap.icon_fenlei1_default);
            ivMy.setImageResource(R.mipmap.icon_wode_default);
            tvClass.setTextColor(getResources().getColor(R.color.color_afafaf));
            tvMy.setTextColor(getResources().getColor(R.color.color_afafaf));
            tvTuijian.setTextColor(getResources().getColor(R.color.color_afafaf));
            lySearch.setVisibility(View.VISIBLE);
            switch (current) {
                case 0:
                    MainFragment mainFragment = new MainFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, mainFragment)
                            .commitAllowingStateLoss();
                    ivTuijian.setImageResource(R.mipmap.icon_dh_tuijian_pre);
                    tvTuijian.setTextColor(getResources().getColor(R.color.color_fc9692));
                    break;
                case 1:
                    ClassFragment classFragment = new ClassFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, classFragment)
                            .commitAllowingStateLoss();
                    ivClass.setImageResource(R.mipmap.icon_fenlei1_select);
                    tvClass.setTextColor(getResources().getColor(R.color.color_fc9692));
                    break;
                case 2:
                    // The search bar is hidden only on the index 2 tab and shown again by the
                    // reset above for the other tabs.
                    lySearch.setVisibility(View.GONE);
                    MeFragment meFragment = new MeFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, meFragment)
                            .commitAllowingStateLoss();
                    ivMy.setImageResource(R.mipmap.icon_wode_select);
                    tvMy.setTextColor(getResources().getColor(R.color.color_fc9692));
                    break;
            }
        }
    }

}
