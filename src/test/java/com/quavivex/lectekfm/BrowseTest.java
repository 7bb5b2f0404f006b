/*
 * Drives the category, anchor, subject, search, collection and dialog screens through taps, pulls
 * and typed searches against the local API server, and checks rows, started intents and the play
 * service. Most tests call startApp, then reach a screen through the helpers at the end:
 * openCategoryTab waits for four anchor rows, and openAnchor and openSubject tap a row and wait
 * for ten items. The category, search and collection lists have a header at position 0, so their
 * counts subtract one and their rows start at 1. Some tests empty the server's private seed lists
 * by reflection, or slow its replies with setDelayMillis, to reach empty and late-reply cases.
 */
package com.quavivex.lectekfm;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivex.lectekfm.activity.ClassDetailActivity;
import com.quavivex.lectekfm.activity.FenleiDetailActivity;
import com.quavivex.lectekfm.activity.LoginActivity;
import com.quavivex.lectekfm.activity.MainActivity;
import com.quavivex.lectekfm.activity.MyCollectActivity;
import com.quavivex.lectekfm.activity.PlayMusicActivity;
import com.quavivex.lectekfm.activity.SearchActivity;
import com.quavivex.lectekfm.activity.UnifiedPaymentActivity;
import com.quavivex.lectekfm.apistub.PaidByTest;
import com.quavivex.lectekfm.dialog.CommonDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Category tab, anchor and subject detail, search, my collection and the confirm dialog. */
public class BrowseTest extends AppTest {
    @Test
    public void categoryTabListsAnchorsAndSubjectsPagesAndOpensDetails() throws Exception {
        MainActivity main = startApp();
        final ListView list = openCategoryTab(main);
        // Row 1 is the first anchor: name, description and item count.
        assertEquals(Arrays.asList("周远", "科幻小说主播，声音沉稳", "共12条"), row(list, 1));
        // pulling down reloads from 0 and replaces; pulling up asks from the list's size (4: nothing more)
        pull(main.findViewById(R.id.lv_list), false);
        // Each pull is settled before the next, so the pull up starts from a finished reload.
        settle();
        pull(main.findViewById(R.id.lv_list), true);
        settle();
        // Still four rows after both pulls (five minus the header): the reload replaced the rows
        // and the pull up added none.
        assertEquals(4, list.getAdapter().getCount() - 1);
        // position 1 is the first anchor: the header row takes position 0
        tap(list, 1);
        // The anchor id travels as a String extra, not an int.
        assertEquals("1", shadowOf(main).getNextStartedActivity().getStringExtra("authorId"));

        main.findViewById(R.id.tv_zhuanti).performClick();
        // The count check keeps row(list, 1) from asking the adapter for a position it lacks while
        // the list is still empty.
        waitUntil(() -> list.getAdapter().getCount() > 1 && row(list, 1).contains("星河旅人全集"));
        assertEquals(Arrays.asList("雾城秘闻合集", "相声评书精选", "睡前故事包"),
                Arrays.asList(row(list, 2).get(0), row(list, 3).get(0), row(list, 4).get(0)));
        tap(list, 2);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FenleiDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The second subject row carries subjectId "2".
        assertEquals("2", intent.getStringExtra("subjectId"));

        // an empty first page of anchors shows the empty look
        Object seed = field(server, "seed");
        ((List<?>) field(seed, "anchors")).clear();
        // With the anchors cleared, switching back to anchors reloads the first page, which now
        // comes back empty.
        main.findViewById(R.id.tv_zhubo).performClick();
        final TextView empty = (TextView) main.findViewById(R.id.lv_base);
        // lv_base is the empty-state TextView, shown only when no rows came back.
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("暂无数据", empty.getText().toString());
    }

    @Test
    public void switchingAnchorsAndSubjectsShowsOnlyTheNewModesRows() throws Exception {
        MainActivity main = startApp();
        final ListView list = openCategoryTab(main);
        // subjects asked for slowly, anchors again at once: the late subject page is not taken
        server.setDelayMillis(1500);
        main.findViewById(R.id.tv_zhuanti).performClick();
        // A thread named api-stub in TIMED_WAITING is taken as the sign that the subject request
        // is being held by the delay, so the anchors click below really overtakes it.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("api-stub") && t.getState() == Thread.State.TIMED_WAITING));
        // The delay is cleared first so the anchors reply arrives before the held subject page.
        server.setDelayMillis(0);
        main.findViewById(R.id.tv_zhubo).performClick();
        // settle also waits out the late subject reply, so the assertions see the list after it
        // arrived.
        settle();
        assertEquals(Arrays.asList("周远", "科幻小说主播，声音沉稳", "共12条"), row(list, 1));
        assertEquals(4, list.getAdapter().getCount() - 1);
        // no subjects: the anchors do not stay under the subject list
        ((List<?>) field(field(server, "seed"), "subjects")).clear();
        main.findViewById(R.id.tv_zhuanti).performClick();
        settle();
        // Zero rows beyond the header: the empty subject page replaced the anchor rows.
        assertEquals(0, list.getAdapter().getCount() - 1);
    }

    @Test
    public void leavingHomeBeforeItsRepliesArriveShowsTheCategoryTab() throws Exception {
        // An 800 ms delay and launch instead of startApp: the category tab is opened while the
        // home requests are still unanswered.
        server.setDelayMillis(800);
        ListView list = openCategoryTab(launch());
        settle();
        assertEquals(Arrays.asList("周远", "科幻小说主播，声音沉稳", "共12条"), row(list, 1));
    }

    @Test
    public void anchorDetailShowsAnchorPagesItemsPlaysFreeAndOffersPaid() throws Exception {
        MainActivity main = startApp();
        ClassDetailActivity detail = openAnchor(main);
        List<String> texts = texts(detail.getWindow().getDecorView());
        assertTrue(texts.containsAll(Arrays.asList("主播", "主播：周远", "科幻小说主播，声音沉稳")));
        final ListView items = (ListView) detail.findViewById(R.id.lv_listView);
        // No header in this list: row 0 is the first item, shown as free.
        assertEquals(Arrays.asList("星河旅人 第01集", "主播：", "周远", "免费播放"), row(items, 0));
        // Row 3 is the first paid item, at its discounted price of 14.
        assertEquals(Arrays.asList("星河旅人 第04集", "主播：", "周远", "优惠价：¥14"), row(items, 3));
        pull(detail.findViewById(R.id.pl_sc), true);
        // The pull up fetches the second page: 10 + 2 = 12 items.
        waitUntil(() -> items.getAdapter().getCount() == 12);
        assertEquals("星河旅人 第12集", row(items, 11).get(0));

        // Registers the clip before the tap so the shadowed player can prepare item 101.
        media(101);
        int[] redraws = redraws(items);
        tap(items, 0);
        assertEquals(101, playService.getPlayingMusic().getId());
        idle(10);
        // The tap itself causes one change; after idle lets the play broadcast run, the count is
        // still 1.
        assertEquals("not again for its own broadcast", 1, redraws[0]);
        tap(items, 3);
        Intent pay = shadowOf(detail).getNextStartedActivity();
        assertEquals(UnifiedPaymentActivity.class.getName(), pay.getComponent().getClassName());
        // A single item is paid with type 1; the subject order below uses type 2.
        assertEquals(Arrays.asList("14", "星河旅人 第04集", "104", 1), Arrays.asList(pay.getStringExtra("money"),
                pay.getStringExtra("title"), pay.getStringExtra("id"), pay.getIntExtra("type", 0)));
    }

    @Test
    public void afterBuyingAnItemTheAnchorListReloadsAndATapAfterTheNextPagePlaysTheTappedItem() throws Exception {
        MainActivity main = startApp();
        login(openLogin(main), PHONE, "secret1");
        // The balance is set on the server directly, enough for both purchases in this test.
        PaidByTest.setBalance(server, server.userId(PHONE), 2800);
        // item 111 (second page of anchor 1) bought earlier, through search
        main.findViewById(R.id.ly_search).performClick();
        SearchActivity search = next(main, SearchActivity.class);
        final ListView found = list(search.findViewById(R.id.lv_listView));
        search(search, "星河旅人 第11集");
        // A single search result, item 111, is bought first through the search screen.
        waitUntil(() -> found.getAdapter().getCount() - 1 == 1);
        tap(found, 1);
        pay(next(search, UnifiedPaymentActivity.class));

        ClassDetailActivity detail = openAnchor(main);
        final ListView items = (ListView) detail.findViewById(R.id.lv_listView);
        // Row 3 is item 104, unpaid, so the tap opens the payment screen.
        tap(items, 3);
        pay(next(detail, UnifiedPaymentActivity.class));
        waitUntil(() -> row(items, 3).contains("已购买"));
        // After the purchase the list reloads only the first page, 10 items, so item 111 is not
        // loaded yet.
        assertEquals(10, items.getAdapter().getCount());
        pull(detail.findViewById(R.id.pl_sc), true);
        waitUntil(() -> items.getAdapter().getCount() == 12);
        media(111);
        // Position 10 is item 111 from the second page, already bought, so the tap plays it
        // instead of asking for payment.
        tap(items, 10);
        assertEquals(111, playService.getPlayingMusic().getId());
    }

    @Test
    public void firstRowOfAnotherAnchorOrSubjectPlaysItsItemInsteadOfPausing() throws Exception {
        MainActivity main = startApp();
        media(101);
        media(113);
        // Tapping the first row of anchor 1 starts item 101.
        tap((ListView) openAnchor(main).findViewById(R.id.lv_listView), 0);
        secondRowsFirstItemPlays(main, ClassDetailActivity.class);
        tap((ListView) openSubject(main).findViewById(R.id.lv_listView), 0);
        // The first row of subject 1 is item 101 as well, already playing from before.
        assertEquals(101, playService.getPlayingMusic().getId());
        secondRowsFirstItemPlays(main, FenleiDetailActivity.class);
    }

    @Test
    public void subjectDetailShowsHeaderItemsAndOrderNeedsLogin() throws Exception {
        MainActivity main = startApp();
        FenleiDetailActivity detail = openSubject(main);
        List<String> texts = texts(detail.getWindow().getDecorView());
        assertTrue(texts.containsAll(Arrays.asList("专题", "星河旅人全集", "一艘飞船与十二个星球", "包月：¥26/月", "立即订购")));
        final ListView items = (ListView) detail.findViewById(R.id.lv_listView);
        assertEquals(10, items.getAdapter().getCount());
        pull(detail.findViewById(R.id.pl_sc), true);
        waitUntil(() -> items.getAdapter().getCount() == 12);
        // Position 4 is item 105, unpaid, which opens payment even while logged out.
        tap(items, 4);
        assertEquals("105", next(detail, UnifiedPaymentActivity.class).getIntent().getStringExtra("id"));
        detail.findViewById(R.id.tv_liji_order).performClick();
        // Ordering while logged out opens the login screen; next throws if it does not start
        // within 10 s.
        next(detail, LoginActivity.class);
    }

    @Test
    public void buyingASubjectMarksItOrderedAndItsItemsBought() throws Exception {
        MainActivity main = startApp();
        login(openLogin(main), PHONE, "secret1");
        PaidByTest.setBalance(server, server.userId(PHONE), 2600);
        FenleiDetailActivity detail = openSubject(main);
        final TextView order = (TextView) detail.findViewById(R.id.tv_liji_order);
        // The order button is enabled before the purchase and disabled once ordered.
        assertTrue(order.isEnabled());
        order.performClick();
        UnifiedPaymentActivity payment = next(detail, UnifiedPaymentActivity.class);
        assertEquals(2, payment.getIntent().getIntExtra("type", 0));
        pay(payment);
        waitUntil(() -> "已订购".equals(order.getText().toString()));
        assertFalse(order.isEnabled());
        final ListView items = (ListView) detail.findViewById(R.id.lv_listView);
        // Buying the subject also marks its items bought after the list reloads.
        waitUntil(() -> row(items, 3).contains("已购买"));
    }

    @Test
    public void searchFromHomeBarListsPagesPlaysAndOpensNowPlaying() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.ly_search).performClick();
        SearchActivity search = next(main, SearchActivity.class);
        final ListView list = list(search.findViewById(R.id.lv_listView));
        search(search, "没有这个");
        settle();
        // A keyword with no match leaves only the header.
        assertEquals(0, list.getAdapter().getCount() - 1);

        search(search, "星河");
        waitUntil(() -> list.getAdapter().getCount() - 1 == 10);
        pull(search.findViewById(R.id.lv_listView), true);
        waitUntil(() -> list.getAdapter().getCount() - 1 == 12);
        assertEquals("星河旅人 第12集", row(list, 12).get(0));

        View play = search.findViewById(R.id.rl_right);
        // The now-playing button stays hidden until something plays.
        assertEquals(View.GONE, play.getVisibility());
        media(101);
        tap(list, 1);
        assertEquals(101, playService.getPlayingMusic().getId());
        idle(10);
        // The button shows only after idle lets the play state reach the screen.
        assertEquals(View.VISIBLE, play.getVisibility());
        tap(list, 4);
        // Row 4 is item 104, unpaid, so the tap opens payment instead of playing.
        assertEquals("104", next(search, UnifiedPaymentActivity.class).getIntent().getStringExtra("id"));
        // a new search: its first row, where 101 plays, plays its own item; one with no result empties the list
        search(search, "雾城");
        // Waits for the new results, whose row 1 differs from the row 1 that was playing.
        waitUntil(() -> row(list, 1).contains("雾城秘闻 第01集"));
        media(113);
        tap(list, 1);
        idle(10);
        // Row 1 of the new search starts its own item, 113, and does not pause 101.
        assertTrue(playService.isPlaying());
        assertEquals(113, playService.getPlayingMusic().getId());
        search(search, "没有这个");
        settle();
        // A search with no result empties the list again, header only.
        assertEquals(0, list.getAdapter().getCount() - 1);
        play.performClick();
        Intent nowPlaying = shadowOf(search).getNextStartedActivity();
        assertEquals(PlayMusicActivity.class.getName(), nowPlaying.getComponent().getClassName());
        // Opening now-playing from search also finishes the search screen.
        assertTrue(search.isFinishing());
    }

    @Test
    public void myCollectionListsTenAPageFromMyTab() throws Exception {
        MainActivity main = startApp();
        login(openLogin(main), PHONE, "secret1");
        // Logged in, the my tab opens in place; idle lets the tab switch run before the collect
        // button is tapped.
        main.findViewById(R.id.ly_my).performClick();
        idle(10);
        main.findViewById(R.id.tv_collect).performClick();
        MyCollectActivity collect = next(main, MyCollectActivity.class);
        final ListView list = list(collect.findViewById(R.id.lv_list));
        waitUntil(() -> list.getAdapter().getCount() - 1 == 10);
        assertEquals("星河旅人 第01集", row(list, 1).get(0));
        pull(collect.findViewById(R.id.lv_list), true);
        waitUntil(() -> list.getAdapter().getCount() - 1 == 12);
        // Row 11 comes from the second page, loaded by the pull up.
        assertEquals("小熊晚安故事 2", row(list, 11).get(0));
    }

    @Test
    public void commonDialogConfirmsCancelsAndOneButtonFormCannotBeCancelled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // calls[0] counts confirms and calls[1] counts cancels.
        final int[] calls = new int[2];
        CommonDialog.ConfirmListener confirm = () -> calls[0]++;
        CommonDialog dialog = new CommonDialog(activity, confirm, () -> calls[1]++, "确定删除吗？");
        dialog.show();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("确定删除吗？"));
        dialog.findViewById(R.id.confirm_btn).performClick();
        // Confirming dismisses the dialog.
        assertFalse(dialog.isShowing());

        dialog = new CommonDialog(activity, confirm, () -> calls[1]++, "再想想？");
        dialog.show();
        dialog.findViewById(R.id.cancel_btn).performClick();
        assertFalse(dialog.isShowing());
        // Each button ran only its own listener, once.
        assertEquals("[1, 1]", Arrays.toString(calls));

        // The three-argument form has no cancel listener: a single-button dialog.
        dialog = new CommonDialog(activity, confirm, "知道了");
        dialog.show();
        assertEquals(View.GONE, dialog.findViewById(R.id.cancel_btn).getVisibility());
        dialog.onBackPressed();
        // Back does not dismiss the single-button form.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertFalse(dialog.isShowing());
        // Only the confirm count rose, to 2.
        assertEquals("[2, 1]", Arrays.toString(calls));
    }

    // ---- helpers ----

    private ListView openCategoryTab(MainActivity main) throws Exception {
        main.findViewById(R.id.ly_class).performClick();
        // idle lets the tab switch run before the list is looked up.
        idle(10);
        final ListView list = list(main.findViewById(R.id.lv_list));
        // Four anchor rows beyond the header mean the first page has arrived.
        waitUntil(() -> list.getAdapter().getCount() - 1 == 4);
        return list;
    }

    private ClassDetailActivity openAnchor(MainActivity main) throws Exception {
        tap(openCategoryTab(main), 1);
        ClassDetailActivity detail = next(main, ClassDetailActivity.class);
        final ListView items = (ListView) detail.findViewById(R.id.lv_listView);
        // Both the first ten items and the anchor header text must be shown before tests read
        // either.
        waitUntil(() -> items.getAdapter().getCount() == 10
                && texts(detail.getWindow().getDecorView()).contains("主播：周远"));
        return detail;
    }

    private FenleiDetailActivity openSubject(MainActivity main) throws Exception {
        final ListView list = openCategoryTab(main);
        main.findViewById(R.id.tv_zhuanti).performClick();
        waitUntil(() -> list.getAdapter().getCount() > 1 && row(list, 1).contains("星河旅人全集"));
        tap(list, 1);
        FenleiDetailActivity detail = next(main, FenleiDetailActivity.class);
        final ListView items = (ListView) detail.findViewById(R.id.lv_listView);
        waitUntil(() -> items.getAdapter().getCount() == 10
                && texts(detail.getWindow().getDecorView()).contains("包月：¥26/月"));
        return detail;
    }

    /** Opens the category list's second row as this screen and taps its first item, which must then play (113). */
    private void secondRowsFirstItemPlays(MainActivity main, Class<? extends Activity> screen) throws Exception {
        // Row 2 is the second anchor or the second subject, whichever mode the category list is
        // in.
        tap(list(main.findViewById(R.id.lv_list)), 2);
        final ListView items = (ListView) next(main, screen).findViewById(R.id.lv_listView);
        waitUntil(() -> items.getAdapter().getCount() == 10);
        tap(items, 0);
        idle(10);
        assertTrue(playService.isPlaying());
        assertEquals(113, playService.getPlayingMusic().getId());
    }

    /** Pays with 乐豆 (the default choice) and waits for the payment screen to close. */
    private static void pay(final UnifiedPaymentActivity payment) throws Exception {
        payment.findViewById(R.id.tv_pay_ok).performClick();
        // The payment screen finishing is taken as the payment having completed.
        waitUntil(payment::isFinishing);
    }

    private static void search(SearchActivity search, String key) {
        EditText keyword = (EditText) search.findViewById(R.id.et_keyword);
        keyword.setText(key);
        // Sending IME_ACTION_SEARCH runs the field's editor-action listener as the keyboard's
        // search key would.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static void media(int itemId) {
        // Registers a 60000 ms clip with no preparation delay for the URL built from the item id.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.example/audio/" + itemId + ".mp3"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, so inherited fields are not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
