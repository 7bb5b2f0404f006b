/*
 * Launches the app and drives its home screen through views looked up by id. startHome starts the
 * main activity and waits until the view pager has an adapter and page 0's list holds ten item
 * rows. The helpers then reach each channel page's list through the pager's FragmentPagerAdapter.
 * The tests check tab titles, row texts and tag icons, the banner opening a subject screen,
 * pull-up paging to the end of a type, the empty and timeout looks with tap-to-retry, and the
 * bottom bar swapping fragments in the content frame. activity and pager are set per test, so the
 * helpers only work after startHome or startApp has run.
 */
package com.quavivex.lectekfm;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavivex.lectekfm.account.AccountManager;
import com.quavivex.lectekfm.activity.FenleiDetailActivity;
import com.quavivex.lectekfm.activity.LoginActivity;
import com.quavivex.lectekfm.activity.MainActivity;
import com.quavivex.lectekfm.bean.Account;
import com.quavivex.lectekfm.fragment.ChannelFragment;
import com.quavivex.lectekfm.fragment.ClassFragment;
import com.quavivex.lectekfm.fragment.MainFragment;
import com.quavivex.lectekfm.fragment.MeFragment;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The home tab from the start: banner, one channel list per audio type, paging, its looks, the bottom bar. */
public class HomeTabTest extends AppTest {

    /**
     * Set at the start of each test by startHome or startApp; content, selectTab and the
     * bottom-bar clicks read it.
     */
    private MainActivity activity;
    /**
     * Set only by startHome; channel, list and rows all dereference it, so they fail in a test
     * that used startApp alone.
     */
    private ViewPager pager;

    /** Starts the app and waits for the tabs and the first channel's first page. */
    private void startHome() throws Exception {
        activity = startApp();
        pager = (ViewPager) activity.findViewById(R.id.main_vp);
        // Waiting for exactly ten rows means channel 0's first page has arrived. rows gives -1
        // while the fragment has no view or the list has no adapter, so the wait keeps polling
        // instead of failing early.
        waitUntil(() -> pager.getAdapter() != null && rows(0) == 10);
    }

    private ChannelFragment channel(int page) {
        // The page's item is cast to ChannelFragment, so this fails with a cast error on any pager
        // page that is not a channel list.
        return (ChannelFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(page);
    }

    private ListView list(int page) {
        View root = channel(page).getView();
        // Null while the page's fragment has not built its view yet. The one-argument list
        // inherited from AppTest then turns the lv_list view into the ListView.
        return root == null ? null : list(root.findViewById(R.id.lv_list));
    }

    /** Adapter rows of a channel's list (the header row left out). */
    private int rows(int page) {
        ListView list = list(page);
        // The adapter count includes the header row, so one is taken off: a first page of ten
        // items gives an adapter count of 11 and a result of 10.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount() - 1;
    }

    /** Texts of one row as the list draws it (positions start at 1, after the header). */
    private List<String> row(int page, int position) {
        // Position 1 is the first item because the header takes position 0.
        return row(list(page), position);
    }

    private int tagOf(int page, int position) {
        ListView list = list(page);
        // Builds a fresh row view from the adapter instead of reading an on-screen child, so rows
        // scrolled out of sight can still be checked.
        View row = list.getAdapter().getView(position, null, list);
        // resIdOf gives the drawable's resource id, which the tests compare with the free and paid
        // tag icons.
        return resIdOf((ImageView) row.findViewById(R.id.iv_tag));
    }

    /** Scrolls the list to its end and drags it up past three touch slops. */
    private void pullUp(int page) {
        // Goes through the list's parent because that pull-to-refresh wrapper, not the inner
        // ListView, reacts to the drag.
        pull((View) list(page).getParent(), true);
    }

    private void selectTab(int page) {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.main_tabs);
        // The tests rely on the tab selection moving the pager, so that page's fragment builds its
        // view and starts its load.
        tabs.getTabAt(page).select();
    }

    @Test
    public void homeShowsBannerAndOneChannelPerTypeAndBannerTapOpensSubject() throws Exception {
        startHome();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.main_tabs);
        // One tab per audio type, in type order.
        assertEquals(Arrays.asList("有声小说", "相声评书", "儿童故事", "历史人文"), texts(tabs));
        // first page of type 1: free and paid items with their anchors, labels and tags
        assertEquals(Arrays.asList("星河旅人 第01集", "主播：", "周远", "免费播放"), row(0, 1));
        // Item 1 is free and carries the free tag; item 4 is paid, shows its discount price and
        // carries the paid tag.
        assertEquals(R.mipmap.icon_mianfei, tagOf(0, 1));
        assertEquals(Arrays.asList("星河旅人 第04集", "主播：", "周远", "优惠价：¥14"), row(0, 4));
        assertEquals(R.mipmap.icon_shoufei, tagOf(0, 4));

        ConvenientBanner banner = (ConvenientBanner) activity.findViewById(R.id.banner);
        // The banner's first child is its inner ViewPager, through which its pages are read.
        ViewPager bannerPager = (ViewPager) banner.getChildAt(0);
        waitUntil(() -> bannerPager.getAdapter() != null);
        assertEquals(2, bannerPager.getAdapter().getCount());
        // The test pages to item 1 and then clicks child 1. The subject screen this opens must
        // carry subjectId 6, and its content arrives asynchronously, hence the wait that follows.
        bannerPager.setCurrentItem(1);
        bannerPager.getChildAt(1).performClick();
        FenleiDetailActivity detail = next(activity, FenleiDetailActivity.class);
        assertEquals("6", detail.getIntent().getStringExtra("subjectId"));
        waitUntil(() -> texts(detail.getWindow().getDecorView()).contains("新人推荐"));
    }

    @Test
    public void pullingUpLoadsTheNextTen() throws Exception {
        startHome();
        // Each pull loads the next ten: 10 rows become 20, ending at the second title's episode 8.
        // A third pull brings only 3 more, giving 23, which is all of this type's items.
        pullUp(0);
        waitUntil(() -> rows(0) == 20);
        assertEquals("星河旅人 第11集", row(0, 11).get(0));
        assertEquals("雾城秘闻 第08集", row(0, 20).get(0));
        pullUp(0);
        waitUntil(() -> rows(0) == 23);
        assertEquals("雾城秘闻 第11集", row(0, 23).get(0));
        // past the end: the list stays, with no empty look
        pullUp(0);
        // Once the wrapper stops refreshing, the last pull has come back with nothing new.
        PullToRefreshListView ptr = (PullToRefreshListView) list(0).getParent();
        waitUntil(() -> !ptr.isRefreshing());
        assertEquals(23, rows(0));
        // lv_base is the overlay used for both the empty and the timeout looks. An empty later
        // page must not show it while earlier rows exist.
        assertEquals(View.GONE, channel(0).getView().findViewById(R.id.lv_base).getVisibility());
    }

    @Test
    public void typeWithNoItemsShowsEmptyLook() throws Exception {
        startHome();
        // Tab index 3 is the fourth type, which has no items.
        selectTab(3);
        View root = channel(3).getView();
        waitUntil(() -> root.findViewById(R.id.lv_base).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("暂无数据"), texts(root));
    }

    @Test
    public void refusedFirstPageShowsTimeoutLookAndTapRetries() throws Exception {
        startHome();
        int closed;
        // Binding port 0 takes a free port, and closing it at once leaves that port with no
        // listener, so connections to it are refused rather than left hanging.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Set after startHome, so channel 0 has already loaded from the real server and only tab
        // 1's first load goes to the refused port.
        System.setProperty("api.host", "http://127.0.0.1:" + closed);
        selectTab(1);
        View root = channel(1).getView();
        View look = root.findViewById(R.id.lv_base);
        waitUntil(() -> look.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("加载超时，点击重试"), texts(root));

        // Restoring the server address before the tap lets the retry succeed. The second type has
        // five items, and the overlay hides again.
        System.setProperty("api.host", server.baseUrl());
        look.performClick();
        waitUntil(() -> rows(1) == 5 && look.getVisibility() == View.GONE);
        assertEquals("茶馆闲话 第1回", row(1, 1).get(0));
    }

    @Test
    public void bottomBarSwitchesHomeCategoryAndMe() throws Exception {
        // startApp alone is enough here because the pager is not used.
        activity = startApp();
        activity.findViewById(R.id.ly_class).performClick();
        // Lets queued main-thread work run so the fragment swap has been committed before content
        // reads the frame.
        idle(100);
        assertTrue(content() instanceof ClassFragment);
        // me with nobody logged in: the login screen, the category tab stays
        activity.findViewById(R.id.ly_my).performClick();
        idle(100);
        next(activity, LoginActivity.class);
        assertTrue(content() instanceof ClassFragment);
        activity.findViewById(R.id.ly_tuijian).performClick();
        settle();
        assertTrue(content() instanceof MainFragment);

        Account account = new Account();
        account.setUserId("1001");
        account.setNickname("听众甲");
        // Logs in directly through AccountManager, skipping the login screen, so the next tap on
        // the me entry shows MeFragment instead of opening login.
        AccountManager.getInstance().login(account);
        activity.findViewById(R.id.ly_my).performClick();
        idle(100);
        assertTrue(content() instanceof MeFragment);
        // The search button is hidden while the me tab is showing.
        assertEquals(View.GONE, activity.findViewById(R.id.ly_search).getVisibility());
        assertTrue(texts(content().getView()).contains("听众甲"));
    }

    private Fragment content() {
        // Whatever fragment currently fills fl_content, the frame the bottom bar switches.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_content);
    }
}
