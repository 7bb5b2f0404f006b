/*
 * Shows one author's profile and a paged list of that author's audio items, and plays or sells an
 * item when it is tapped. The author id from the launch intent drives two requests: one fills the
 * header, and the other loads pages of items into mlist for the adapter. The same items are
 * converted into channelMusicList, so index i in both lists is the same item. Tapping a priced
 * item that has not been bought opens payment; otherwise playMusic loads channelMusicList into
 * AppCache's shared queue and drives the cached PlayService. Broadcasts reload the list after
 * payment, show or hide the play shortcut, and redraw rows when playback moves.
 */
package com.quavivex.lectekfm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.android.http.okhttp.okhttputils.request.GetRequest;
import com.android.image.imageloader.ImageLoaderUtil;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.adapter.ChannelAdapter;
import com.quavivex.lectekfm.base.AppCache;
import com.quavivex.lectekfm.base.BaseActivity;
import com.quavivex.lectekfm.bean.AudioAuthorBean;
import com.quavivex.lectekfm.bean.Music;
import com.quavivex.lectekfm.bean.QueryListByAuthorId;
import com.quavivex.lectekfm.callback.JsonCallback;
import com.quavivex.lectekfm.service.PlayService;
import com.quavivex.lectekfm.utils.CommonUtil;
import com.quavivex.lectekfm.utils.ScrollViewWithListView;
import com.quavivex.lectekfm.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 主播详情
 */

public class ClassDetailActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ScrollView>, AdapterView.OnItemClickListener {
    TextView tv_name;
    TextView tv_desc_title;
    TextView tv_desc;
    ImageView ivPic;
    RelativeLayout rlPlay;
    PullToRefreshScrollView plSc;
    ChannelAdapter mChannelAdapter;
    List<Object> mlist;
    /**
     * Page length for each list request. A refresh asks from start 0, and loading more asks from
     * the current row count.
     */
    int PAGE_SIZE = 10;
    private String authorId;
    /**
     * Holds -100 throughout this class; playMusic compares it with AppCache's channel id to decide
     * whether the shared queue must be replaced.
     */
    private int channelId = -100;
    /**
     * Runs parallel to mlist: it is filled from the same responses in the same order and cleared
     * along with it, so one list position indexes both.
     */
    private List<Music> channelMusicList = new ArrayList<>();   //音乐列表


    /**
     * Passes the author id under "authorId", the extra that initData reads back.
     */
    public static void launch(Context context, String authorId) {
        Intent intent = new Intent(context, ClassDetailActivity.class);
        intent.putExtra("authorId", authorId);
        context.startActivity(intent);
    }

    @Override
    protected void onViewCreated(View view, Bundle savedInstanceState) {
        // Must run first, because query and queryList read authorId.
        initData();
        rlPlay = view.findViewById(R.id.rl_right);
        ImageView iv_right = view.findViewById(R.id.iv_right);
        iv_right.setImageResource(R.mipmap.icon_bofang);
        rlPlay.setOnClickListener(this);
        PlayService playService = AppCache.getPlayService();
        // The play shortcut is made visible only while the service is playing or preparing; later
        // changes arrive through the refreshheadplay broadcast.
        if (playService != null) {
            if (playService.isPlaying() || playService.isPreparing()) {
                rlPlay.setVisibility(View.VISIBLE);
            }
        }
        RelativeLayout rl_head = view.findViewById(R.id.rl_head);
        int screenWidth = CommonUtil.getScreenWidth(this);//获取屏幕宽度
        // Header height is 32/72 of the screen width; for a 1080-pixel screen, 1080 * 32 / 72 =
        // 480.
        int h = (screenWidth * 32) / 72;
        LinearLayout.LayoutParams params_rl_head = new LinearLayout.LayoutParams(screenWidth, h);
        rl_head.setLayoutParams(params_rl_head);
        view.findViewById(R.id.rl_back).setOnClickListener(this);
        TextView tv_title = view.findViewById(R.id.tv_title);
        tv_title.setText("主播");
        ivPic = view.findViewById(R.id.iv_pic);
        tv_name = view.findViewById(R.id.tv_name);
        tv_desc_title = view.findViewById(R.id.tv_desc_title);
        tv_desc = view.findViewById(R.id.tv_desc);
        ScrollViewWithListView lv_listView = view.findViewById(R.id.lv_listView);
        mlist = new ArrayList<>();
        mChannelAdapter = new ChannelAdapter(this, mlist);
        lv_listView.setAdapter(mChannelAdapter);
        plSc = view.findViewById(R.id.pl_sc);
        // Only pulling from the end of the scroll view is enabled, and that pull reaches
        // onPullUpToRefresh to load the next page.
        plSc.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        plSc.setOnRefreshListener(this);
        // The first page and the author header are requested together, and their responses may
        // arrive in either order.
        refresh();
        query();
        lv_listView.setOnItemClickListener(this);
    }

    private void initData() {
        authorId = getIntent().getStringExtra("authorId");
    }

    /**
     * 查询 主播信息
     */
    private void query() {
        String url = "http://api.audio.example/app/audio/audioAuthor/query/" + authorId;
        GetRequest getRequest = OkHttpUtils.get(url);
        getRequest.params("id", authorId);
        getRequest.params("userId", getActiveUserId());
        getRequest.execute(new JsonCallback<AudioAuthorBean>(new TypeToken<AudioAuthorBean>() {
        }.getType()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                // The loading view shown here is hidden by onResponse, onError and onAfter, so it
                // can be hidden more than once.
                showLoadingView();
            }

            @Override
            public void onResponse(boolean isFromCache, AudioAuthorBean audio, Request request, @Nullable Response response) {
                hideLoadingView();
                if (audio != null) {
                    // The picture is loaded only when bigPic is non-empty; otherwise the image
                    // view is left as it was.
                    if (!StringUtil.isEmpty(audio.bigPic))
                        ImageLoaderUtil.getInstance().displayImage(ClassDetailActivity.this, audio.bigPic, ivPic);
                    tv_name.setText("主播：" + audio.name);
                    tv_desc.setText(audio.description);
                }
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                hideLoadingView();
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable AudioAuthorBean audio, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onAfter(isFromCache, audio, call, response, e);
                hideLoadingView();
            }
        });
    }


    /**
     * 查询 列表
     *
     * @param start
     */
    private void queryList(final int start, final int count) {
        GetRequest getRequest = OkHttpUtils.get("http://api.audio.example/app/audio/audio/queryListByAuthorId");
        getRequest.params("start", String.valueOf(start));
        getRequest.params("count", String.valueOf(count));
        getRequest.params("authorId", authorId);
        getRequest.params("userId", getActiveUserId());
        getRequest.execute(new JsonCallback<QueryListByAuthorId>(new TypeToken<QueryListByAuthorId>() {
        }.getType()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
            }

            @Override
            public void onResponse(boolean isFromCache, QueryListByAuthorId queryListByAuthorId, Request request, @Nullable Response response) {
                // A null or empty page changes nothing, so a refresh that returns no items keeps
                // the old rows.
                if (queryListByAuthorId != null && queryListByAuthorId.datas != null && queryListByAuthorId.datas.size() > 0) {
                    // start 0 means a refresh, so both parallel lists are cleared before the new
                    // page is added.
                    if (start == 0) {
                        mlist.clear();
                        channelMusicList.clear();
                    }
                    mlist.addAll(queryListByAuthorId.datas);
                    mChannelAdapter.notifyDataSetChanged();
                    // Appending to channelMusicList after mlist keeps the two lists aligned by
                    // index.
                    addPlayingList(queryListByAuthorId.datas);
                }
                // onRefreshComplete is also called from onError and onAfter, so the pull indicator
                // is released on every outcome.
                plSc.onRefreshComplete();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                plSc.onRefreshComplete();
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable QueryListByAuthorId queryListByAuthorId, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onAfter(isFromCache, queryListByAuthorId, call, response, e);
                plSc.onRefreshComplete();
            }
        });
    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {

        return LayoutInflater.from(this).inflate(R.layout.activity_class_detail, null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.rl_right:
                Intent intent = new Intent(this, PlayMusicActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Reloads from offset 0 and replaces the list contents when the reply is not empty.
     */
    public void refresh() {
        queryList(0, PAGE_SIZE);

    }

    public void loader() {
        // Uses the adapter's row count as the next offset; after two full pages of 10, it asks for
        // start 20.
        int startCount = mChannelAdapter.getCount();
        queryList(startCount, PAGE_SIZE);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
        refresh();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
        loader();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every entry in mlist comes from a page's datas, so the cast holds for any position.
        QueryListByAuthorId.QueryListByAuthorIdBean queryListByAuthorIdBean = (QueryListByAuthorId.QueryListByAuthorIdBean) mlist.get(position);
        // Items whose price parses to more than 0 and whose isBuy is not 1 go to payment instead
        // of playing; a price that parses to 0 or less plays directly.
        if (StringUtil.parseDouble(queryListByAuthorIdBean.price) > 0) {
            if (queryListByAuthorIdBean.isBuy != 1) {
                UnifiedPaymentActivity.launch(this, queryListByAuthorIdBean.price, queryListByAuthorIdBean.name, String.valueOf(queryListByAuthorIdBean.id), 1);
                return;
            }
        }
        playMusic(position);
    }

    @Override
    protected void onReceive(String action, Intent intent) {
        super.onReceive(action, intent);
        if (StringUtil.isSame(action, "pay_complete")) {
            int result = intent.getIntExtra("result", 0);
            // A successful payment reloads the list from the start, so the items and their isBuy
            // values come from a fresh request.
            if (result == 1) {
                refresh();
            }
        } else if (StringUtil.isSame(action, "com.refresh.refreshheadplay")) {
            int isshow = intent.getIntExtra("isshow", 0);
            if (isshow == 1) {
                rlPlay.setVisibility(View.VISIBLE);
            } else {
                rlPlay.setVisibility(View.GONE);
            }
        } else if ("PLAY_PAGE_CHANGED_ACTION".equals(action)) {
            mChannelAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected String[] registerActions() {
        return new String[]{"pay_complete", "PLAY_PAGE_CHANGED_ACTION", "com.refresh.refreshheadplay"};
    }

    private void playMusic(int position) {
        PlayService playService = AppCache.getPlayService();
        // Nothing is played if there is no cached service or the list is empty.
        if (playService == null || mChannelAdapter == null || mChannelAdapter.getCount() <= 0) {
            return;
        }
        // Another page owns the shared queue. This list replaces it, playback starts at the tapped
        // position, and a PLAY_PAGE_CHANGED_ACTION broadcast carries the new channel id.
        if (AppCache.getChannelId() != channelId) {
            AppCache.setChannelId(channelId);
            AppCache.getMusicList().clear();
            AppCache.getMusicList().addAll(channelMusicList);
            playService.play(position);
            // Records the id of the music that the service reports as playing, or 0 if it reports
            // none.
            AppCache.mPlayingMusicId = playService.getPlayingMusic() != null ? playService.getPlayingMusic().getId() : 0;
            mChannelAdapter.notifyDataSetChanged();
            Intent intent = new Intent();
            intent.setAction("PLAY_PAGE_CHANGED_ACTION");
            intent.putExtra("prePalyChannelId", AppCache.getChannelId());
            sendBroadcast(intent);
        } else {
            AppCache.mPlayingMusicId = 0;
            // The same position and the same music id mean the tapped item is the current one, so
            // the tap toggles through playPause instead of calling play.
            if (playService.getPlayingPosition() == position && playService.getPlayingMusic().getId() == channelMusicList.get(position).getId()) {
                if (playService.isPlaying()) {
                    // mPlayingMusicId is set from the state before the toggle: 0 if it was
                    // playing, and the item's id if it was paused.
                    AppCache.mPlayingMusicId = 0;
                } else {
                    AppCache.mPlayingMusicId = ((QueryListByAuthorId.QueryListByAuthorIdBean) mChannelAdapter.getItem(playService.getPlayingPosition())).id;
                }
                playService.playPause();
                mChannelAdapter.notifyDataSetChanged();
            } else {
                // A different item in the same channel still reloads the queue from
                // channelMusicList, so items loaded since the last play are included.
                AppCache.getMusicList().clear();
                AppCache.getMusicList().addAll(channelMusicList);
                playService.play(position);
                AppCache.mPlayingMusicId = ((QueryListByAuthorId.QueryListByAuthorIdBean) mChannelAdapter.getItem(position)).id;
                mChannelAdapter.notifyDataSetChanged();
            }
        }
    }


    private void addPlayingList(List<QueryListByAuthorId.QueryListByAuthorIdBean> list) {
        // Each item becomes an ONLINE Music carrying its id, its name as title, its author name as
        // artist, its url as path, its price and its isBuy flag.
        for (QueryListByAuthorId.QueryListByAuthorIdBean channelBean : list) {
            Music music = new Music();
            music.setId(channelBean.id);
            music.setType(Music.Type.ONLINE);
            music.setTitle(channelBean.name);
            music.setArtist(channelBean.authorName);
            music.setPath(channelBean.url);
            music.setPrice(channelBean.price);
            music.isBuy = channelBean.isBuy;
            channelMusicList.add(music);
        }
    }
}
