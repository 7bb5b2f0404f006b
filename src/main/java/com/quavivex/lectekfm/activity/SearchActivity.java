/*
 * Searches audio channels by keyword and shows paged results in a pull-to-refresh list, where
 * tapping a row either plays the item or opens payment. Submitting the key from the keyboard
 * stores it and runs a query from offset zero, and pulling up at the end asks for the next page
 * starting at the current adapter count. Each response is appended to mlist, which backs the
 * adapter, and to channelMusicList, which holds a Music built from each bean in the same order, so
 * an index in one matches the other. playMusic copies that music list into the shared AppCache
 * list and drives the shared PlayService, while a broadcast shows or hides the header play button.
 */
package com.quavivex.lectekfm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.adapter.ChannelAdapter;
import com.quavivex.lectekfm.base.AppCache;
import com.quavivex.lectekfm.base.BaseActivity;
import com.quavivex.lectekfm.bean.Music;
import com.quavivex.lectekfm.bean.QueryListByTypeId;
import com.quavivex.lectekfm.callback.JsonCallback;
import com.quavivex.lectekfm.service.PlayService;
import com.quavivex.lectekfm.utils.ClearEditText;
import com.quavivex.lectekfm.utils.CommonUtil;
import com.quavivex.lectekfm.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class SearchActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {

    /**
     * 搜索话题
     * @param context
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, SearchActivity.class);
        context.startActivity(intent);
    }
    TextView tvLijiOrderView;

    ClearEditText clearEditText;
    PullToRefreshListView lvListView;
    /**
     * Backing list for mChannelAdapter; holds ChannelBean items and is cleared only when a
     * response for offset zero arrives.
     */
    List<Object> mlist;

    ChannelAdapter mChannelAdapter;
    /**
     * Page length for every request; with 20 rows loaded, the next pull-up asks for start 20,
     * count 10.
     */
    int PAGE_SIZE = 10;
    String keyStr;
    RelativeLayout rlPlay;
    /**
     * Id of this screen's playlist, compared with AppCache.getChannelId() in playMusic to tell
     * whether the shared playlist already comes from this search.
     */
    private int channelId = -300;
    private List<Music> channelMusicList = new ArrayList<Music>();//某一个栏目的播放列表

    @Override
    protected void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.rl_back).setOnClickListener(this);

        clearEditText = view.findViewById(R.id.et_keyword);
        lvListView = view.findViewById(R.id.lv_listView);

        mlist = new ArrayList<>();
        mChannelAdapter = new ChannelAdapter(this, mlist);
        lvListView.setAdapter(mChannelAdapter);
        // Only pulling up from the end is enabled, so onPullUpToRefresh drives paging; a new
        // search goes through the editor action instead.
        lvListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        lvListView.setOnRefreshListener(this);
        clearEditText.setOnEditorActionListener(new MyOnEditorActionListener());
        lvListView.setOnItemClickListener(this);

        rlPlay = view.findViewById(R.id.rl_right);
        rlPlay.setOnClickListener(this);
        PlayService playService = AppCache.getPlayService();
        // The play shortcut is shown on entry only if the shared service is already playing or
        // preparing; later changes arrive through onReceive.
        if (playService != null && (playService.isPlaying() || playService.isPreparing()))
        {
            rlPlay.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is reduced by one before indexing mlist, so row 1 maps to mlist[0]; the
        // same index goes to playMusic, which relies on channelMusicList having the same order.
        QueryListByTypeId.ChannelBean bean = (QueryListByTypeId.ChannelBean) mlist.get(position - 1);

        // An item plays when its parsed price is not above zero or isBuy is 1; otherwise payment
        // opens with type 1. For example, price "0" plays, and price "2.5" with isBuy 0 goes to
        // payment.
        if (!(StringUtil.parseDouble(bean.price) > 0) || (bean.isBuy ==1))
        {
            playMusic(position - 1);
        }else {
            UnifiedPaymentActivity.launch(this, bean.price, bean.name, String.valueOf(bean.id), 1);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        refresh();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loader();
    }


    public void refresh() {
        initChannelData(0, PAGE_SIZE);
    }

    public void loader() {
        // The adapter count serves as the next offset, so with 10 rows shown the request asks for
        // rows starting at 10.
        int startCount = mChannelAdapter.getCount();
        initChannelData(startCount, PAGE_SIZE);
    }



    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(this).inflate(R.layout.activity_search, null);
    }

    /**
     * The parameter shadows the field, so the value passed by refresh or loader is what is sent;
     * startCount is final because the callback reads it to choose between replacing and appending.
     */
    private void initChannelData(final int startCount, int PAGE_SIZE) {
        OkHttpUtils.get("http://www.audio-portal.example/api/audio/audio/searchListByKey").
                params("start", startCount +"").
                params("count", PAGE_SIZE + "").
                params("userId", getActiveUserId()).
                params("key", keyStr).
                execute(new JsonCallback<QueryListByTypeId>
                        (new TypeToken<QueryListByTypeId>() {}.getType()) {


                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                    }

                    @Override
                    public void onResponse(boolean isFromCache, QueryListByTypeId queryListByTypeId, Request request, @Nullable Response response) {
                        // A first-page response clears both lists even when it brings no data, so
                        // a search with no results leaves the list empty.
                        if (startCount == 0){
                            mlist.clear();
                            channelMusicList.clear();
                            mChannelAdapter.notifyDataSetChanged();
                        }
                        if (queryListByTypeId != null && queryListByTypeId.datas != null && queryListByTypeId.datas.size() > 0)
                        {
                            mlist.addAll(queryListByTypeId.datas);
                            mChannelAdapter.notifyDataSetChanged();
                            // Appending to channelMusicList in the same step keeps its indices
                            // aligned with mlist.
                            addPlayingList(queryListByTypeId.datas);
                        }
                        // The refresh indicator is stopped here and in onError, so the list can be
                        // pulled again after either outcome.
                        lvListView.onRefreshComplete();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        lvListView.onRefreshComplete();
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable QueryListByTypeId queryListByTypeId, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onAfter(isFromCache, queryListByTypeId, call, response, e);
                    }
                });
    }

    class MyOnEditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            boolean ret = false;
            // Only the keyboard's search action starts a query and returns true to consume it; any
            // other action returns false and is left to default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The key is kept in the field so later page loads reuse the same search text.
                keyStr = clearEditText.getText().toString();
                refresh();
                CommonUtil.hiddenInput(SearchActivity.this, v);
                ret = true;
            }
            return ret;
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_liji_order:
                tvLijiOrderView.setBackgroundResource(R.drawable.huise_corner_bg);
                break;
            case R.id.rl_back:
                finish();
                break;
            case R.id.rl_right:
                // Opening the player also closes this screen.
                Intent intent = new Intent(this, PlayMusicActivity.class);
                startActivity(intent);
                finish();
                break;
            default:
        }
    }


    @Override
    protected void onReceive(String action, Intent intent) {
        super.onReceive(action, intent);
        // The extra isshow set to 1 shows the play shortcut; any other value, including the
        // default 0 when it is missing, hides it.
        if (StringUtil.isSame(action, "com.refresh.refreshheadplay")) {
            if (intent.getIntExtra("isshow", 0) == 1) {

                rlPlay.setVisibility(View.VISIBLE);
            }else {
                rlPlay.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected String[] registerActions() {
        // Lists the one action that onReceive handles.
        return new String[]{"com.refresh.refreshheadplay"};
    }

    /**
     * <p>播放某个栏目的音频</p>
     *
     * @param position 所要播放的音频在该栏目的播放列表中的位置
     */
    private void playMusic(int position) {
        PlayService playService = AppCache.getPlayService();
        // Nothing happens without a running service or when the adapter is empty.
        if (playService != null && mChannelAdapter != null && mChannelAdapter.getCount() > 0) {
            // First play from this search: the shared playlist is replaced by this screen's list,
            // channelId is recorded, and PLAY_PAGE_CHANGED_ACTION is broadcast with the new
            // channel id.
            if (AppCache.getChannelId() != this.channelId) {
                AppCache.setChannelId(channelId);
                AppCache.getMusicList().clear();
                AppCache.getMusicList().addAll(channelMusicList);
                playService.play(position);
                // Stores the id of whatever the service reports as playing, or 0 if it reports
                // nothing.
                AppCache.mPlayingMusicId = playService.getPlayingMusic() == null ? 0 : playService.getPlayingMusic().getId();
                mChannelAdapter.notifyDataSetChanged();
                Intent intent = new Intent();
                intent.setAction("PLAY_PAGE_CHANGED_ACTION");
                intent.putExtra("prePalyChannelId", AppCache.getChannelId());
                sendBroadcast(intent);
            } else {
                AppCache.mPlayingMusicId = 0;
                // Tapping the item already at the playing position with the same music id toggles
                // play and pause. mPlayingMusicId becomes 0 when pausing and the item's id when
                // resuming.
                if (playService.getPlayingPosition() == position && playService.getPlayingMusic().getId() == channelMusicList.get(position).getId()) {
                    if (playService.isPlaying()) {
                        AppCache.mPlayingMusicId = 0;
                    } else {
                        AppCache.mPlayingMusicId = ((QueryListByTypeId.ChannelBean) mChannelAdapter.getItem(playService.getPlayingPosition())).id;
                    }
                    playService.playPause();
                    mChannelAdapter.notifyDataSetChanged();
                } else {
                    // A different item in the same playlist: the shared list is refilled from
                    // channelMusicList, which may have grown through paging, before the new index
                    // is played.
                    AppCache.getMusicList().clear();
                    AppCache.getMusicList().addAll(channelMusicList);
                    playService.play(position);
                    AppCache.mPlayingMusicId = ((QueryListByTypeId.ChannelBean) mChannelAdapter.getItem(position)).id;
                    mChannelAdapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * <p>更新某一栏目的音频播放列表</p>
     *
     * @param list
     */
    private void addPlayingList(List<QueryListByTypeId.ChannelBean> list) {
        // Each bean becomes an online Music with id, title, artist, path, price and purchase flag
        // copied over, appended in the order received.
        for (QueryListByTypeId.ChannelBean bean : list) {
            Music music = new Music();
            music.setId(bean.id);
            music.setType(Music.Type.ONLINE);
            music.setTitle(bean.name);
            music.setArtist(bean.authorName);
            music.setPath(bean.url);
            music.setPrice(bean.price);
            music.isBuy = bean.isBuy;
            channelMusicList.add(music);
        }
    }


}
