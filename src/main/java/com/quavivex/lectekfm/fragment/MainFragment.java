/*
 * Builds the home screen from two independent requests started in initView: a subject list with
 * module "1" fills an image banner, and a channel type list fills a ViewPager with one
 * ChannelFragment per type, tabbed by TabLayout. The banner is sized to the screen width at a 4:9
 * height ratio before any data arrives. A "pay_complete" broadcast with result 1 fetches the
 * banner list again. NetworkImageHolderView renders each banner page with Glide.
 */
package com.quavivex.lectekfm.fragment;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.activity.FenleiDetailActivity;
import com.quavivex.lectekfm.adapter.MainPagerAdapter;
import com.quavivex.lectekfm.base.BaseFragment;
import com.quavivex.lectekfm.bean.AudioType;
import com.quavivex.lectekfm.bean.QueryList;
import com.quavivex.lectekfm.callback.JsonCallback;
import com.quavivex.lectekfm.utils.CommonUtil;
import com.quavivex.lectekfm.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class MainFragment extends BaseFragment {

    private ViewPager main_vp;
    private TabLayout main_tabs;
    MainPagerAdapter mainPagerAdapter;
    View viewLine;
    private ConvenientBanner banner;
    List<String> bookSubjectInfo = new ArrayList<>();
    /**
     * Channel pages, created in initView and filled once per channel response by initViewPager.
     */
    private List<Fragment> fragments;

    @Override
    public void initView(View mView) {
        main_vp = mView.findViewById(R.id.main_vp);
        main_tabs = mView.findViewById(R.id.main_tabs);
        viewLine = mView.findViewById(R.id.view);
        banner = mView.findViewById(R.id.banner);
        int width = CommonUtil.getScreenWidth(mContext);
        // Integer math; for example, a width of 1080 gives a height of 1080 * 4 / 9 = 480.
        int height = width * 4 / 9;
        banner.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        fragments = new ArrayList<Fragment>();
        // The two requests run independently, so the banner and the pager can fill in either
        // order.
        queryList();
        initChannelData();
    }

    @Override
    protected int setLayoutRes() {
        return R.layout.fragment_main;
    }

    private void initViewPager(final List<AudioType.AudioBean> datas) {
        for (int i = 0; i < datas.size(); i++) {
            // One page per channel type, built with that type's id, in the same order as the
            // titles handed to the adapter.
            fragments.add(new ChannelFragment(datas.get(i).id));
        }

        mainPagerAdapter = new MainPagerAdapter(getChildFragmentManager());
        mainPagerAdapter.setTitles(datas);
        mainPagerAdapter.setFragments(fragments);
        main_vp.setAdapter(mainPagerAdapter);
        // The offscreen limit equals the page count, so every channel page is kept alive once it
        // is created.
        main_vp.setOffscreenPageLimit(datas.size());
        // Tabs are generated from the adapter's page titles.
        main_tabs.setupWithViewPager(main_vp);
    }

    private void initBanner(final List<QueryList.QueryListBean> datas) {
        // The divider and banner are made visible here; the response handler hides them when the
        // list is empty.
        viewLine.setVisibility(View.VISIBLE);
        banner.setVisibility(View.VISIBLE);
        banner.setPages(new CBViewHolderCreator<NetworkImageHolderView>() {
            @Override
            public NetworkImageHolderView createHolder() {
                return new NetworkImageHolderView();
            }
        }, datas)
                .setPageIndicator(new int[]{R.mipmap.icon_indicator, R.mipmap.icon_indicator_focused})
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // The position indexes the same list passed to setPages, so the tapped
                        // page opens the detail screen for its own id.
                        QueryList.QueryListBean channelBean = datas.get(position);
                        FenleiDetailActivity.launch(mContext, String.valueOf(channelBean.id));
                    }
                });
    }

    private void queryList() {
        OkHttpUtils.get("http://www.audio.example/lereader/audio/audioSubject/queryList")
                .params("start", "0")
                .params("count", "100")
                .params("module", "1")
                .params("userId", getUserId())
                .execute(new JsonCallback<QueryList>(
                        new TypeToken<QueryList>() {
                        }.getType()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        showLoadingView();
                    }

                    @Override
                    public void onResponse(boolean isFromCache, QueryList queryList, Request request, @Nullable Response response) {
                        // The loading view is hidden in onResponse, onError and onAfter, so every
                        // outcome clears it.
                        hideLoadingView();
                        // A null or empty list hides both the banner and the divider line above
                        // it.
                        if (queryList != null && queryList.datas != null && queryList.datas.size() > 0) {
                            initBanner(queryList.datas);
                        } else {
                            viewLine.setVisibility(View.GONE);
                            banner.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        hideLoadingView();
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable QueryList queryList, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onAfter(isFromCache, queryList, call, response, e);
                        hideLoadingView();
                    }
                });
    }

    private void initChannelData() {
        OkHttpUtils.get("http://www.audio.example/lereader/audio/audioType/queryList")
                .params("start", "0")
                .params("count", "100")
                .execute(new JsonCallback<AudioType>(
                        new TypeToken<AudioType>() {
                        }.getType()) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                    }

                    @Override
                    public void onResponse(boolean isFromCache, AudioType audioType, Request request, @Nullable Response response) {

                        // The pager is built only while the fragment is added to its activity,
                        // because it uses the child fragment manager; empty or null data leaves
                        // the pager empty.
                        if (isAdded() && audioType != null && audioType.datas != null && audioType.datas.size() > 0) {
                            initViewPager(audioType.datas);
                        }

                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable AudioType audioType, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onAfter(isFromCache, audioType, call, response, e);
                    }
                });
    }


    @Override
    protected void onReceive(String action, Intent data) {
        super.onReceive(action, data);
        if (StringUtil.isSame(action, "pay_complete")) {
            int result = data.getIntExtra("result", 0);
            if (result == 1) {
                // Fetches the banner list again; initBanner replaces the banner pages with the new
                // data.
                queryList();
            }
        }
    }

    @Override
    protected String[] registerActions() {
        return new String[]{"pay_complete"};
    }

    /**
     * Each holder creates one ImageView in createView and reuses it for every page it binds.
     */
    public class NetworkImageHolderView implements Holder<QueryList.QueryListBean> {
        private ImageView imageView;

        @Override
        public View createView(Context context) {
            if (imageView == null) {
                imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            return imageView;
        }

        @Override
        public void UpdateUI(Context context, int position, QueryList.QueryListBean data) {
            // The default image is set before Glide starts, so a reused view does not keep showing
            // the previous picture while the new one loads.
            imageView.setImageResource(R.mipmap.icon_default_head_big);
            Glide.with(context).load(data.bigPic).placeholder(R.mipmap.icon_default_head_big).into(imageView);
        }
    }
}
