/*
 * Lists one channel's audio items in a paged list that loads more on pull-up, and plays or sells
 * an item on tap. Pages come from an HTTP query keyed by start offset, count, user and channel id.
 * Each response is appended both to the adapter's bean list and to a parallel Music list, so the
 * same index refers to one item in each. A tap on a paid, unbought item opens the payment screen;
 * otherwise playMusic hands the Music list to the shared PlayService. Broadcasts for payment
 * completion and play changes trigger a reload or a redraw.
 */
package com.quavivex.lectekfm.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.activity.UnifiedPaymentActivity;
import com.quavivex.lectekfm.adapter.ChannelAdapter;
import com.quavivex.lectekfm.base.AppCache;
import com.quavivex.lectekfm.base.BaseLoadStatusFragment;
import com.quavivex.lectekfm.bean.Music;
import com.quavivex.lectekfm.bean.QueryListByTypeId;
import com.quavivex.lectekfm.callback.JsonCallback;
import com.quavivex.lectekfm.service.PlayService;
import com.quavivex.lectekfm.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class ChannelFragment extends BaseLoadStatusFragment implements AdapterView.OnItemClickListener
        , PullToRefreshBase.OnRefreshListener2<ListView> {

    Activity activity;
    PullToRefreshListView lvListView;

    ChannelAdapter mBaseListAdapter;
    private int channelId;
    /**
     * Page size used by both refresh and loader; the parameter of the same name in initChannelData
     * shadows it.
     */
    int PAGE_SIZE = 10;
    private List<Object> channelBeanList = new ArrayList<>();
    /**
     * Kept index-aligned with channelBeanList, because playService.play takes a list position from
     * the adapter.
     */
    private List<Music> channelMusicList = new ArrayList<>();

    /**
     * The no-argument constructor leaves channelId at 0, so queries then use typeId 0.
     */
    public ChannelFragment(){
    }

    @SuppressLint("ValidFragment")
    public ChannelFragment(int channelId) {
        this.channelId = channelId;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void initView(View view) {
        lvListView = view.findViewById(R.id.lv_list);
        mBaseListAdapter = new ChannelAdapter(activity, channelBeanList);
        lvListView.setAdapter(mBaseListAdapter);
        lvListView.setOnItemClickListener(this);
        lvListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        lvListView.setOnRefreshListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // 显示给用户，有用数据(有一些数据是需要显示给用户的时候才能看到)
        if (getUserVisibleHint()) {
            refresh();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // setUserVisibleHint can run before onAttach, while activity is still null; the check
        // skips loading then, and onStart loads later if the fragment is visible.
        if(isVisibleToUser && activity != null) {
            refresh();
        }
    }

    @Override
    protected View onCustomCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return LayoutInflater.from(mContext).inflate(R.layout.fragment_channel, null);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        refresh();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loader();
    }

    @Override
    protected void retryLoad() {
        // Without a network the error state stays; otherwise the content state is restored before
        // reloading from offset 0.
        if(isNetwork()) {
            setLoadingState(STATE_CONTENTS);
            refresh();
        }
    }

    public void refresh() {
        initChannelData(0, PAGE_SIZE);
    }

    public void loader() {
        // The adapter count is the next offset: after two full pages of 10, the request starts at
        // 20.
        int startCount = mBaseListAdapter.getCount();
        initChannelData(startCount, PAGE_SIZE);
    }

    private void initChannelData(final int startCount, int PAGE_SIZE){
        OkHttpUtils.get("https://fm.example/audio/audio/queryListByTypeId").params("start", startCount + "")
                .params("count", PAGE_SIZE + "")
                .params("userId", getUserId())
                .params("userId", getUserId())
                .params("typeId", String.valueOf(channelId))
                .execute(new JsonCallback<QueryListByTypeId>(new TypeToken<QueryListByTypeId>() {
                }.getType()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                showLoadingView();
            }

            @Override
            public void onResponse(boolean isFromCache, QueryListByTypeId queryListByTypeId, Request request, @Nullable Response response) {
                // The pull indicator is reset on every response, including empty ones.
                lvListView.onRefreshComplete();
                // A null or empty page leaves the current rows in place; only an empty first page
                // (start 0) shows the empty state.
                if (queryListByTypeId != null && queryListByTypeId.datas != null && queryListByTypeId.datas.size() > 0) {
                    // Offset 0 means a refresh, so both lists are cleared before appending, which
                    // keeps them aligned and free of duplicates.
                    if(startCount == 0) {
                        channelBeanList.clear();
                        channelMusicList.clear();
                    }
                    channelBeanList.addAll(queryListByTypeId.datas);
                    addPlayingList(queryListByTypeId.datas);
                    //更新页面
                    mBaseListAdapter.notifyDataSetChanged();
                } else {
                    // 请求数据为空
                    if(startCount == 0) {
                        setLoadingState(STATE_EMPTY);
                    }
                }
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                lvListView.onRefreshComplete();
                // A timeout shows the timeout state only for a first page; a failed load-more just
                // ends the pull.
                if (startCount == 0 && isTimeOut(e)) {
                    setLoadingState(STATE_TIMEOUT);
                }
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable QueryListByTypeId queryListByTypeId, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onAfter(isFromCache, queryListByTypeId, call, response, e);
                // Hides the loading view that onBefore showed once the request ends.
                hideLoadingView();
            }
        });
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The code treats row 1 as the first item, so position 1 reads index 0 of channelBeanList.
        QueryListByTypeId.ChannelBean channelBean = (QueryListByTypeId.ChannelBean) channelBeanList.get(position - 1);
        // A positive price with isBuy other than 1 counts as unbought: price "2.5" with isBuy 0
        // opens payment with the item's name and id, while isBuy 1 plays directly.
        if (StringUtil.parseDouble(channelBean.price) > 0 && channelBean.isBuy != 1) {
            UnifiedPaymentActivity.launch(mContext, channelBean.price,
                    channelBean.name, String.valueOf(channelBean.id), 1);
        } else {
            playMusic(position - 1);
        }
    }

    @Override
    protected void onReceive(String action, Intent intent) {
        super.onReceive(action, intent);
        if (StringUtil.isSame(action, "pay_complete")) {
            int result = intent.getIntExtra("result", 0);
            // Only a result of 1 reloads from offset 0, which updates the paid item's isBuy; a
            // missing extra reads as 0 and is ignored.
            if (result == 1) {
                //支付成功
                refresh();
            }
        } else if ("PLAY_PAGE_CHANGED_ACTION".equals(action)) {
            // Redraws the rows so they reflect the new playing state.
            mBaseListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected String[] registerActions() {
        return new String[]{ "pay_complete", "PLAY_PAGE_CHANGED_ACTION"};
    }

    private void playMusic(int position){
        PlayService playService = AppCache.getPlayService();
        if (playService != null && mBaseListAdapter != null && mBaseListAdapter.getCount() > 0) {
            // Switching channels replaces the shared AppCache music list with this channel's list
            // before playing, and records the new channel id.
            if(AppCache.getChannelId() != channelId) {
                AppCache.setChannelId(channelId);
                AppCache.getMusicList().clear();
                AppCache.getMusicList().addAll(channelMusicList);
                playService.play(position);
                // Falls back to 0 when PlayService reports no playing music.
                AppCache.mPlayingMusicId = playService.getPlayingMusic() != null?playService.getPlayingMusic().getId():0;
                mBaseListAdapter.notifyDataSetChanged();

                //广播 AppCache
                Intent intent = new Intent();
                intent.setAction("PLAY_PAGE_CHANGED_ACTION");
                // The extra carries the channel id just set above; this fragment also receives the
                // broadcast and redraws.
                intent.putExtra("prePalyChannelId", AppCache.getChannelId());
                sendBroadcast(intent);
            } else {
                AppCache.mPlayingMusicId = 0;
                // Tapping the current item toggles play and pause, and mPlayingMusicId is set for
                // the state after the toggle: 0 if it was playing, the item's id if it was paused.
                if (playService.getPlayingPosition() == position) {

                    //更新列表数据
                    if(playService.isPlaying()) {
                        AppCache.mPlayingMusicId = 0;
                    } else {
                        AppCache.mPlayingMusicId = ((QueryListByTypeId.ChannelBean)mBaseListAdapter.getItem(playService.getPlayingPosition())).id;
                    }
                    playService.playPause();
                    mBaseListAdapter.notifyDataSetChanged();
                } else {
                    // A different item in the same channel reloads the shared list, which may have
                    // grown through paging, and then plays the new position.
                    AppCache.getMusicList().clear();
                    AppCache.getMusicList().addAll(channelMusicList);
                    playService.play(position);
                    AppCache.mPlayingMusicId = ((QueryListByTypeId.ChannelBean)mBaseListAdapter.getItem(position)).id;
                    mBaseListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void addPlayingList(List<QueryListByTypeId.ChannelBean> list){
        // Each bean becomes an online Music item with the same id, title, artist, url, price and
        // purchase flag, appended in order.
        for (QueryListByTypeId.ChannelBean channelBean:list) {
            Music music=new Music();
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
