/*
 * Shows a paged list of channel items in a pull-to-refresh list and fetches each page with a GET
 * request. onViewCreated builds the list, the adapter and the backing list mlist, then loads the
 * first page. Pulling from the end asks for the next page, starting at the number of rows the
 * adapter already holds. Each response is appended to mlist, which the adapter reads, and a start
 * of zero clears it first. Both the success and error paths end the refresh indicator so the list
 * can be pulled again.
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
import android.widget.ListView;
import android.widget.TextView;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.adapter.ChannelAdapter;
import com.quavivex.lectekfm.base.BaseActivity;
import com.quavivex.lectekfm.bean.QueryListByTypeId;
import com.quavivex.lectekfm.callback.JsonCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class MyCollectActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,PullToRefreshBase.OnRefreshListener2<ListView> {

    PullToRefreshListView lvListView;
    ChannelAdapter mChannelAdapter;
    /**
     * Backing list shared with mChannelAdapter; it changes only in the response callback, which
     * then notifies the adapter.
     */
    List<Object> mlist;

    /**
     * Rows asked for per request; sent as the count parameter.
     */
    int PAGE_SIZE = 10;

    public static void launch(Context context) {
        Intent intent = new Intent(context, MyCollectActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.rl_back).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.tv_title)).setText("我的收藏");
        mlist = new ArrayList<>();
        lvListView = view.findViewById(R.id.lv_list);
        mChannelAdapter = new ChannelAdapter(mContext, mlist);
        lvListView.setAdapter(mChannelAdapter);
        lvListView.setOnItemClickListener(this);
        // Only pulling from the end is enabled, so the gesture drives loader for paging, while
        // refresh runs once here at setup.
        lvListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        lvListView.setOnRefreshListener(this);
        refresh();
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
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(this).inflate(R.layout.activity_channel, null);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

    }

    public void refresh() {
        initChannelData(0, PAGE_SIZE);
    }

    public void loader() {
        // The next page starts after the rows already shown: with 10 rows loaded, start is 10 and
        // count is 10, asking for rows 10 to 19.
        int startCount = mChannelAdapter.getCount();
        initChannelData(startCount, PAGE_SIZE);
    }

    /**
     * Sends start and count as string query parameters and parses the body into a list of
     * ChannelBean.
     */
    private void initChannelData(final int startCount, int PAGE_SIZE) {
        String url = "http://api.example:8081/lereader/mp/mpWxResourceMusic/query/list/0";
        OkHttpUtils.get(url).params("start",  startCount + "").params("count", PAGE_SIZE + "").execute(new JsonCallback<List<QueryListByTypeId.ChannelBean>>(new TypeToken<List<QueryListByTypeId.ChannelBean>>() {}.getType()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
            }

            @Override
            public void onResponse(boolean isFromCache, List<QueryListByTypeId.ChannelBean> list, Request request, @Nullable Response response) {
                // A null or empty page changes nothing, so a refresh that returns no rows keeps
                // the old rows on screen.
                if (list != null && list.size() > 0) {
                    // Only a first-page load replaces the contents; later pages are appended.
                    if (startCount == 0) {
                        mlist.clear();
                    }
                    mlist.addAll(list);
                    mChannelAdapter.notifyDataSetChanged();
                }
                // Called whether or not rows arrived, so the pull indicator stops after every
                // response.
                lvListView.onRefreshComplete();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                lvListView.onRefreshComplete();
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable List<QueryListByTypeId.ChannelBean> list, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onAfter(isFromCache, list, call, response, e);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
        }
    }

}
