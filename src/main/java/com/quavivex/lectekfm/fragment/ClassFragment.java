/*
 * Shows one paged, pull-to-refresh list in two modes: anchors when current is 0 and subjects when
 * current is 1. Both adapters share the list mlist, and select() swaps which adapter is attached,
 * empties the list and reloads. Pulling down fetches the first page at start 0, and pulling up
 * fetches the next page starting at the attached adapter's count. Each response handler checks
 * current so that a page from the other mode is dropped, appends to or replaces mlist, and ends
 * the list's refresh animation.
 */
package com.quavivex.lectekfm.fragment;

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
import com.quavivex.lectekfm.activity.ClassDetailActivity;
import com.quavivex.lectekfm.activity.FenleiDetailActivity;
import com.quavivex.lectekfm.adapter.ClassZhuanTiAdapt;
import com.quavivex.lectekfm.adapter.ClassZhuboAdapt;
import com.quavivex.lectekfm.base.BaseLoadStatusFragment;
import com.quavivex.lectekfm.bean.AudioAuthor;
import com.quavivex.lectekfm.bean.QueryList;
import com.quavivex.lectekfm.callback.JsonCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class ClassFragment extends BaseLoadStatusFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener {


    /**
     * Pull-to-refresh list; every response and error callback calls onRefreshComplete on it, so
     * the pull indicator stops even when a page is dropped.
     */
    PullToRefreshListView lvListView;

    /**
     * Rows asked for per request; sent as the "count" parameter.
     */
    int PAGE_SIZE = 10;
    /**
     * Mode flag set by select() and read by refresh(), loader(), the response handlers and
     * onItemClick(); any value other than 1 takes the anchor path in refresh() and loader().
     */
    int current = 0;

    /**
     * Holds beans of either mode's type, hence Object; only the attached adapter's type is
     * expected after a switch.
     */
    List<Object> mlist;
    ClassZhuboAdapt mClassZhuboAdapter;
    ClassZhuanTiAdapt mClassZhuanTiAdapt;
    TextView tvZhubo;
    TextView tvZhuanti;

    @Override
    protected void initView(View view) {
        mlist = new ArrayList<>();
        lvListView = view.findViewById(R.id.lv_list);
        // Both adapters wrap the same list, so a change to mlist followed by notifyDataSetChanged
        // on the attached adapter is all a page load needs.
        mClassZhuboAdapter = new ClassZhuboAdapt(mContext, mlist);
        mClassZhuanTiAdapt = new ClassZhuanTiAdapt(mContext, mlist);
        // Starts on the anchor adapter, matching the initial current of 0.
        lvListView.setAdapter(mClassZhuboAdapter);
        lvListView.setOnItemClickListener(this);
        // BOTH enables pull-down and pull-up, which arrive at onPullDownToRefresh and
        // onPullUpToRefresh through the listener set next.
        lvListView.setMode(PullToRefreshBase.Mode.BOTH);
        lvListView.setOnRefreshListener(this);
        // The first load starts before the tab views are looked up; refresh() touches neither of
        // them.
        refresh();

        tvZhubo = view.findViewById(R.id.tv_zhubo);
        tvZhuanti = view.findViewById(R.id.tv_zhuanti);
        tvZhubo.setOnClickListener(this);
        tvZhuanti.setOnClickListener(this);

    }

    @Override
    protected View onCustomCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(mContext).inflate(R.layout.fragment_class, null);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        refresh();

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loader();
    }

    /**
     * Reload from start 0. Old rows stay visible until a non-empty first page arrives, because the
     * handler clears mlist only at that point.
     */
    public void refresh() {
        if (current == 1) {
            queryList(0, PAGE_SIZE);
        } else {
            queryAnchors(0, PAGE_SIZE);
        }

    }

    /**
     * The next offset is the attached adapter's row count. For example, after two full pages the
     * count is 20, so the request sends start=20 and count=10.
     */
    public void loader() {
        if (current == 1) {
            int startCount = mClassZhuanTiAdapt.getCount();
            queryList(startCount, PAGE_SIZE);
        } else {
            int startCount = mClassZhuboAdapter.getCount();
            queryAnchors(startCount, PAGE_SIZE);
        }
    }

    /**
     * Retries only when a network is available: it switches back to the contents state and reloads
     * the first page of the current mode.
     */
    @Override
    protected void retryLoad() {
        if (isNetwork()) {
            setLoadingState(STATE_CONTENTS);
            refresh();
        }
    }



    /**
     * The PAGE_SIZE parameter shadows the field; callers pass the field. Numbers are sent as
     * strings.
     */
    private void queryAnchors(final int startCount, int PAGE_SIZE) {
        OkHttpUtils.get("http://www.audio.example/lereader/audio/audioAuthor/queryList")
                .params("userId", getUserId())
                .params("start", startCount + "")
                .params("count", PAGE_SIZE + "")
                .execute(new JsonCallback<AudioAuthor>(
                        new TypeToken<AudioAuthor>() {
                        }.getType()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        // Only anchor requests show the loading view; onAfter hides it once the
                        // call ends.
                        showLoadingView();
                    }

                    @Override
                    public void onResponse(boolean isFromCache, AudioAuthor audioAuthor, Request request, @Nullable Response response) {
                        if (current == 1) {
                            // The user switched to subjects while this page was loading; it no longer
                            // belongs to the list.
                            lvListView.onRefreshComplete();
                            return;
                        }
                        if (audioAuthor != null && audioAuthor.datas != null && audioAuthor.datas.size() > 0) {
                            // Start 0 replaces the list, so a pull-down refresh does not duplicate
                            // rows; any later start appends.
                            if (startCount == 0) {
                                mlist.clear();
                            }
                            mlist.addAll(audioAuthor.datas);
                            mClassZhuboAdapter.notifyDataSetChanged();
                        } else {
                            if (startCount == 0) {
                                // The empty state is used only when the first page comes back
                                // empty. An empty later page just means there is nothing more to
                                // load.
                                setLoadingState(STATE_EMPTY);
                            }
                        }
                        lvListView.onRefreshComplete();
                    }


                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        lvListView.onRefreshComplete();
                        // Only a timeout on the first page switches to the timeout state. Other
                        // errors, or errors on later pages, leave the current view as it is.
                        if (startCount == 0 && isTimeOut(e)) {
                            setLoadingState(STATE_TIMEOUT);
                        }
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable AudioAuthor audioAuthor, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onAfter(isFromCache, audioAuthor, call, response, e);
                        // Runs after either onResponse or onError, so the loading view is hidden
                        // on both paths.
                        hideLoadingView();
                    }

                });
    }

    /**
     * Subject requests send module "0" and set neither a loading view nor an empty or timeout
     * state; a failure only ends the refresh animation.
     */
    private void queryList(final int startCount, int PAGE_SIZE) {
        OkHttpUtils.get("http://www.audio.example/lereader/audio/audioSubject/queryList")
                .params("start", String.valueOf(startCount))
                .params("count", String.valueOf(PAGE_SIZE))
                .params("module", "0")
                .params("userId", getUserId())
                .execute(new JsonCallback<QueryList>(
                        new TypeToken<QueryList>() {
                        }.getType()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                    }

                    @Override
                    public void onResponse(boolean isFromCache, QueryList queryList, Request request, @Nullable Response response) {
                        // A page that arrives after a switch back to anchors is dropped.
                        if (current == 1 && queryList != null && queryList.datas != null && queryList.datas.size() > 0) {
                            // The same replace-or-append rule as for anchors: start 0 clears the
                            // list first.
                            if (startCount == 0) {
                                mlist.clear();
                            }
                            mlist.addAll(queryList.datas);
                            mClassZhuanTiAdapt.notifyDataSetChanged();
                        }
                        lvListView.onRefreshComplete();
                    }
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        lvListView.onRefreshComplete();
                    }
                    @Override
                    public void onAfter(boolean isFromCache, @Nullable QueryList queryList, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onAfter(isFromCache, queryList, call, response, e);
                        lvListView.onRefreshComplete();
                    }

                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the pull-to-refresh list counts its header as position 0
        if (current == 0) {
            // The list is emptied at each mode switch and takes only pages of the current mode, so
            // its beans are of this mode's type.
            AudioAuthor.AudioAuthorBean bean = (AudioAuthor.AudioAuthorBean) mlist.get(position - 1);
            ClassDetailActivity.launch(mContext, String.valueOf(bean.id));
        } else {
            QueryList.QueryListBean bean = (QueryList.QueryListBean) mlist.get(position - 1);
            FenleiDetailActivity.launch(mContext, String.valueOf(bean.id));
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping a tab switches the mode; other view ids are ignored.
        switch (v.getId()) {
            case R.id.tv_zhubo:
                select(0);
                break;
            case R.id.tv_zhuanti:
                select(1);
                break;
        }
    }

    /**
     * The parameter shadows the field and is stored first, so refresh() picks the matching
     * endpoint. Both tabs are greyed, then the chosen one is highlighted. Tapping the active tab
     * again also clears the list and reloads. A value other than 0 or 1 only stores current and
     * greys both tabs.
     */
    public void select(int current) {
        this.current = current;
        tvZhubo.setTextColor(getResources().getColor(R.color.color_afafaf));
        tvZhuanti.setTextColor(getResources().getColor(R.color.color_afafaf));
        switch (current) {
            case 0:
                tvZhubo.setTextColor(getResources().getColor(R.color.color_f02e53));
                // The shared list is emptied so no row of the other type stays under this adapter
                // until refresh() brings the first page.
                mlist.clear();
                // The adapter is attached after the list is cleared, so it starts with no rows.
                lvListView.setAdapter(mClassZhuboAdapter);
                refresh();
                break;
            case 1:
                mlist.clear();
                lvListView.setAdapter(mClassZhuanTiAdapt);
                tvZhuanti.setTextColor(getResources().getColor(R.color.color_f02e53));
                // Loads the first subject page at start 0 with the same page size.
                refresh();
                break;
        }
    }

}
