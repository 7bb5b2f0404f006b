/*
 * Shows one audio subject: a header with picture, name, introduction, monthly price and an order
 * button, filled by query(), above a paged item list filled by queryList(). Each page is appended
 * to mlist, which backs ChannelAdapter, and is also converted into Music objects in
 * channelMusicList. The two lists are cleared and appended together, so a list position means the
 * same item in both. Tapping an item either opens payment or hands channelMusicList to the shared
 * PlayService through AppCache. Broadcasts for payment results, play-button visibility and
 * play-page changes reload the data, toggle the play button or redraw the list.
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.android.image.imageloader.ImageLoaderUtil;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.account.AccountManager;
import com.quavivex.lectekfm.adapter.ChannelAdapter;
import com.quavivex.lectekfm.base.AppCache;
import com.quavivex.lectekfm.base.BaseActivity;
import com.quavivex.lectekfm.bean.AudioSubject;
import com.quavivex.lectekfm.bean.AudioSubjectRelation;
import com.quavivex.lectekfm.bean.Music;
import com.quavivex.lectekfm.callback.JsonCallback;
import com.quavivex.lectekfm.service.PlayService;
import com.quavivex.lectekfm.utils.ScrollViewWithListView;
import com.quavivex.lectekfm.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class FenleiDetailActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ScrollView>, AdapterView.OnItemClickListener {
    TextView tvDesc, tvBaoyuePrice, tvLijiOrderView, tv_name;
    RelativeLayout rlPlay;
    PullToRefreshScrollView plSc;
    /**
     * Items requested per page. loader() uses the adapter's count as the next start, so with 20
     * items shown the next request is start=20, count=10.
     */
    int PAGE_SIZE = 10;
    ChannelAdapter mChannelAdapter;
    List<Object> mlist;
    String subjectId;
    ImageView ivPic;
    AudioSubject mAudioSubject;
    /**
     * Marks this screen's list in AppCache. playMusic compares AppCache.getChannelId() with it to
     * decide whether the shared music list must be replaced before playing.
     */
    private int channelId = -200;
    /**
     * Playable copies of the mlist items, kept in the same order. It is cleared only together with
     * mlist, when a page with start 0 arrives.
     */
    private List<Music> channelMusicList = new ArrayList<>();

    /**
     * The subjectId extra is read back by initData() and used in both request URLs.
     */
    public static void launch(Context context, String subjectId) {
        Intent intent = new Intent(context, FenleiDetailActivity.class);
        intent.putExtra("subjectId", subjectId);
        context.startActivity(intent);
    }

    @Override
    protected void onViewCreated(View view, Bundle savedInstanceState) {
        // Must run before refresh() below, because queryList() builds its URL and params from
        // subjectId.
        initData();
        view.findViewById(R.id.rl_back).setOnClickListener(this);
        rlPlay = view.findViewById(R.id.rl_right);
        ImageView iv_right = view.findViewById(R.id.iv_right);
        iv_right.setImageResource(R.mipmap.icon_bofang);
        rlPlay.setOnClickListener(this);

        PlayService playService = AppCache.getPlayService();
        // The play button is shown here only while the service is playing or preparing. Otherwise
        // it keeps its inflated visibility until a "com.refresh.refreshheadplay" broadcast sets
        // it.
        if (playService != null && (playService.isPlaying() || playService.isPreparing())) {
            rlPlay.setVisibility(View.VISIBLE);
        }
        tvLijiOrderView = view.findViewById(R.id.tv_liji_order);
        tvLijiOrderView.setOnClickListener(this);
        TextView tv_title = view.findViewById(R.id.tv_title);
        tv_title.setText("专题");
        ivPic = view.findViewById(R.id.iv_pic);
        tv_name = view.findViewById(R.id.tv_name);
        tvDesc = view.findViewById(R.id.tv_desc);
        tvBaoyuePrice = view.findViewById(R.id.tv_baoyue_price);
        ScrollViewWithListView lv_listView = view.findViewById(R.id.lv_listView);
        mlist = new ArrayList<>();
        mChannelAdapter = new ChannelAdapter(this, mlist);
        lv_listView.setAdapter(mChannelAdapter);
        lv_listView.setOnItemClickListener(this);
        plSc = view.findViewById(R.id.pl_sc);
        // Only pull-up is enabled, so the gesture always ends in onPullUpToRefresh and loads the
        // next page. A first-page reload happens only through refresh() calls.
        plSc.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        plSc.setOnRefreshListener(this);
        // Loads the first page (start 0). The header is loaded separately by query() in onStart.
        refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so the header and its bought state are fetched again whenever the
        // screen becomes visible, for example after returning from payment.
        query();

    }

    private void initData() {
        Intent intent = getIntent();
        subjectId = intent.getStringExtra("subjectId");
    }


    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(this).inflate(R.layout.activity_fenlei_detail, null);
    }

    private void query() {
        OkHttpUtils.get("http://fm.example/api/audio/audioSubject/query/" + subjectId)
                .params("id", subjectId)
                .params("userId", getActiveUserId())
                .execute(new JsonCallback<AudioSubject>(new TypeToken<AudioSubject>() {
                }.getType()) {

                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        // The loading view is shown here and hidden in onResponse, onError and
                        // onAfter, so it is dismissed whichever callbacks run.
                        showLoadingView();
                    }

                    @Override
                    public void onResponse(boolean isFromCache, AudioSubject queryList, Request request, @Nullable Response response) {
                        hideLoadingView();
                        // A null result leaves the header and mAudioSubject as they were. The
                        // order button cannot start payment until this has succeeded once.
                        if (queryList != null) {
                            mAudioSubject = queryList;
                            if (!StringUtil.isEmpty(queryList.pic)) {
                                ImageLoaderUtil.getInstance().displayImage(FenleiDetailActivity.this, queryList.pic, ivPic);
                            }
                            tv_name.setText(queryList.name);
                            tvDesc.setText(queryList.introduction);
                            tvBaoyuePrice.setText("包月：¥" + queryList.price + "/月");
                            // isBuy == 1 greys out and disables the order button. Any other value
                            // re-enables it, so a re-query after payment flips the button state.
                            if (queryList.isBuy == 1) {
                                tvLijiOrderView.setBackgroundResource(R.drawable.huise_corner_bg);
                                tvLijiOrderView.setEnabled(false);
                                tvLijiOrderView.setText("已订购");
                            } else {
                                tvLijiOrderView.setBackgroundResource(R.drawable.red_corner_bg);
                                tvLijiOrderView.setEnabled(true);
                                tvLijiOrderView.setText("立即订购");
                            }
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        hideLoadingView();
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable AudioSubject audioRank, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onAfter(isFromCache, audioRank, call, response, e);
                        hideLoadingView();
                    }
                });
    }

    /**
     * startCount is the offset of the first item and PAGE_SIZE the number of items. Both are sent
     * as string params with the subject and user ids.
     */
    private void queryList(final int startCount, int PAGE_SIZE) {
        OkHttpUtils.get("http://fm.example/api/audio/audioSubjectRelation/queryList/" + subjectId)
                .params("start", String.valueOf(startCount))
                .params("count", String.valueOf(PAGE_SIZE))
                .params("subjectId", subjectId)
                .params("userId", getActiveUserId())
                .execute(new JsonCallback<AudioSubjectRelation>(new TypeToken<AudioSubjectRelation>() {
                }.getType()) {

                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                    }

                    @Override
                    public void onResponse(boolean isFromCache, AudioSubjectRelation queryList, Request request, @Nullable Response response) {
                        // A null or empty page changes nothing. Pulling up past the last item
                        // therefore leaves the list as it is, and a first-page reload that returns
                        // nothing keeps the old items.
                        if (queryList != null && queryList.datas != null && queryList.datas.size() > 0) {
                            // Offset 0 means a fresh first page. Both lists are cleared together
                            // so their positions stay aligned.
                            if (startCount == 0) {
                                mlist.clear();
                                channelMusicList.clear();
                            }
                            mlist.addAll(queryList.datas);
                            mChannelAdapter.notifyDataSetChanged();
                            // Appends the Music copies in the same order that mlist.addAll used,
                            // keeping index i of both lists on the same item.
                            addPlayingList(queryList.datas);
                        }
                        // The pull indicator is also completed in onError and onAfter, so it stops
                        // whatever the outcome.
                        plSc.onRefreshComplete();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        plSc.onRefreshComplete();
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable AudioSubjectRelation audioRank, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onAfter(isFromCache, audioRank, call, response, e);
                        plSc.onRefreshComplete();
                    }
                });
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_liji_order:
                // A signed-out user is sent to login. A signed-in user goes to payment only once
                // mAudioSubject is loaded, with 2 as the last argument; onItemClick passes 1 for a
                // single item.
                if (AccountManager.getInstance().getActiveAccount() == null) {
                    LoginActivity.launch(this);
                } else {
                    if (mAudioSubject != null){
                        UnifiedPaymentActivity.launch(this, mAudioSubject.price, mAudioSubject.name, String.valueOf(mAudioSubject.id), 2);
                    }
                }
                break;
            case R.id.rl_back:
                finish();
                break;
            case R.id.rl_right:
                Intent intent = new Intent(this, PlayMusicActivity.class);
                startActivity(intent);
                break;
        }
    }

    public void refresh() {
        queryList(0, PAGE_SIZE);
    }


    public void loader() {
        // The next offset equals the number of items already shown. For example, 10 items loaded
        // gives start=10.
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
        // The cast holds because queryList() only ever adds AudioSubjectRelationBean objects to
        // mlist.
        AudioSubjectRelation.AudioSubjectRelationBean audioSubjectRelationBean = (AudioSubjectRelation.AudioSubjectRelationBean) mlist.get(position);
        // Payment opens only for a positive price that is not bought. For example, price "1.5"
        // with isBuy 0 opens payment, while price "0" or isBuy 1 plays the item at this position.
        if (StringUtil.parseDouble(audioSubjectRelationBean.price) > 0 && audioSubjectRelationBean.isBuy != 1) {
            UnifiedPaymentActivity.launch(this, audioSubjectRelationBean.price, audioSubjectRelationBean.name, String.valueOf(audioSubjectRelationBean.id), 1);
        } else {
            playMusic(position);
        }
    }

    @Override
    protected void onReceive(String action, Intent intent) {
        super.onReceive(action, intent);
        if (StringUtil.isSame(action, "pay_complete")) {
            // A missing extra defaults to 0 and is treated like the failure value.
            final int code = intent.getIntExtra("result", 0);/*0 失败 1 成功*/
            if (code == 1) {
                // After a successful payment, both the list (from offset 0) and the header are
                // reloaded so their bought flags change.
                refresh();
                query();
            }
        } else if (StringUtil.isSame(action, "com.refresh.refreshheadplay")) {
            // Only 1 shows the play button. Any other value, including a missing extra, hides it.
            int isShow = intent.getIntExtra("isshow", 0);
            if (isShow == 1) {
                rlPlay.setVisibility(View.VISIBLE);
            } else {
                rlPlay.setVisibility(View.GONE);
            }
        } else if ("PLAY_PAGE_CHANGED_ACTION".equals(action)) {
            // Redraws the rows so the playing marker follows AppCache, including after this
            // screen's own broadcast from playMusic.
            mChannelAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected String[] registerActions() {
        // These are the three actions handled in onReceive.
        return new String[]{"pay_complete", "PLAY_PAGE_CHANGED_ACTION", "com.refresh.refreshheadplay"};
    }


    /**
     * position indexes mlist, channelMusicList and the service's play list alike, because the
     * shared list is filled from channelMusicList before each play.
     */
    private void playMusic(int position) {
        PlayService service = AppCache.getPlayService();
        if (service == null) {
            // Nothing happens when no PlayService is running.
            return;
        }
        if (mChannelAdapter != null && mChannelAdapter.getCount() > 0) {
            //播放新的频道
            if (AppCache.getChannelId() != channelId) {
                // The player holds another list. This screen claims the channel, replaces the
                // shared music list with its own copy, plays the tapped position, records the
                // playing id (0 if none), and broadcasts the change with the channel id.
                AppCache.setChannelId(channelId);

                AppCache.getMusicList().clear();
                AppCache.getMusicList().addAll(channelMusicList);
                service.play(position);
                AppCache.mPlayingMusicId = service.getPlayingMusic() != null ? service.getPlayingMusic().getId() : 0;

                mChannelAdapter.notifyDataSetChanged();

                Intent intent = new Intent();
                intent.setAction("PLAY_PAGE_CHANGED_ACTION");
                intent.putExtra("prePalyChannelId", AppCache.getChannelId());
                sendBroadcast(intent);

            } else {
                // From here on the player already holds this channel's list.
                AppCache.mPlayingMusicId = 0;
                //播放列表里是一个频道的
                if (service.getPlayingPosition() == position && service.getPlayingMusic().getId() == channelMusicList.get(position).getId()) {
                    // The tapped item is the one already loaded, so playPause() toggles it.
                    // mPlayingMusicId is set beforehand to the state after the toggle: 0 when
                    // pausing, the item id when resuming.
                    if (service.isPlaying()) {
                        AppCache.mPlayingMusicId = 0;
                    } else {
                        AudioSubjectRelation.AudioSubjectRelationBean channelBean = (AudioSubjectRelation.AudioSubjectRelationBean) mChannelAdapter.getItem(service.getPlayingPosition());
                        AppCache.mPlayingMusicId = channelBean.id;
                    }
                    //点击的是当前播放的歌曲
                    service.playPause();
                    mChannelAdapter.notifyDataSetChanged();
                } else {
                    //重新加载播放列表
                    AppCache.getMusicList().clear();
                    // The shared list is reloaded before playing a different item, so items added
                    // by later pages are included.
                    AppCache.getMusicList().addAll(channelMusicList);
                    //点击的不是当前播放的歌曲
                    service.play(position);
                    AudioSubjectRelation.AudioSubjectRelationBean channelBean = (AudioSubjectRelation.AudioSubjectRelationBean) mChannelAdapter.getItem(position);
                    AppCache.mPlayingMusicId = channelBean.id;
                    mChannelAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds one ONLINE Music per item, carrying its id, name, author, url, price and bought flag,
     * and appends them in list order.
     */
    private void addPlayingList(List<AudioSubjectRelation.AudioSubjectRelationBean> datas) {
        for (AudioSubjectRelation.AudioSubjectRelationBean channelBean : datas) {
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
