/*
 * Runs the paying flows end to end against the test server: buying an item with 乐豆 from the home
 * list, ordering a subject by carrier page or by 乐豆, the VIP screen's state and plans, VIP payment
 * attempts, and the polling order check. It also checks the 乐豆 price text, carrier-row visibility
 * and PayResult parsing on their own. Before each test, the static instance and activity fields of
 * both VIP pay classes are cleared by reflection. Balances and VIP orders are set on the server
 * through PaidByTest and direct http calls, then the screens are driven by clicks and waited on
 * until the server's answers appear. unified and vipPay build a payment screen straight from an
 * intent, with no list or login before it.
 */
package com.quavivex.lectekfm;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavivex.lectekfm.activity.FenleiDetailActivity;
import com.quavivex.lectekfm.activity.LoginActivity;
import com.quavivex.lectekfm.activity.MainActivity;
import com.quavivex.lectekfm.activity.OpenVipActivity;
import com.quavivex.lectekfm.activity.PayActivity;
import com.quavivex.lectekfm.activity.UnifiedPaymentActivity;
import com.quavivex.lectekfm.activity.WebActivity;
import com.quavivex.lectekfm.apistub.PaidByTest;
import com.quavivex.lectekfm.pay.PayResult;
import com.quavivex.lectekfm.pay.PayUtil;
import com.quavivex.lectekfm.pay.VipAliThirdPay;
import com.quavivex.lectekfm.pay.VipWeChatPay;
import com.quavivex.lectekfm.utils.StringUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Paying: 乐豆 purchases, VIP state and plans, VIP payment, carrier pages, order check. */
public class PayingTest extends AppTest {
    /**
     * The login account shared by the logged-in tests and the direct user lookup in the
     * order-check test.
     */
    private static final String PHONE = "13800000007";

    @Before
    public void resetPaySingletons() throws Exception {
        // setStatic writes the named static fields by reflection. Nulling the held instance and
        // activity means no pay object from an earlier test is reused.
        for (Class<?> type : new Class<?>[]{VipAliThirdPay.class, VipWeChatPay.class}) {
            setStatic(type, "mInstance", null);
            setStatic(type, "mActivity", null);
        }
    }

    @Test
    @Config(qualifiers = "h1600dp") // tall enough to show the list's fourth row
    public void buysPaidItemFromHomeListWithLedou() throws Exception {
        // The tall-screen qualifier above makes the list lay out its fourth item row as a real
        // child, which performItemClick needs.
        MainActivity main = startApp();
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_vp);
        // Waiting for the fourth item's title means the first page is in and that row is laid out.
        waitUntil(() -> texts(pager).contains("星河旅人 第04集"));
        ListView list = ((PullToRefreshListView) pager.findViewById(R.id.lv_list)).getRefreshableView();
        // With the header at position 0, items 101 to 104 take positions 1 to 4, so this clicks
        // the paid item 104.
        list.performItemClick(list.getChildAt(4), 4, 0); // header row first, then items 101..104
        UnifiedPaymentActivity pay = next(main, UnifiedPaymentActivity.class);
        List<String> shown = texts(pay.getWindow().getDecorView());
        // A price of 14 shows as 1400 乐豆, a hundred per unit of price.
        assertTrue(shown.toString(), shown.containsAll(List.of("星河旅人 第04集", "14", "或消耗乐豆：1400个")));

        click(pay, R.id.tv_pay_ok); // logged out: pay opens login
        // The login screen opens on top of pay, and pay stays underneath it. login returns the new
        // user's id, which is needed to set the balance.
        String userId = login(next(pay, LoginActivity.class), PHONE, "abc123");
        // 1399 is one short of the 1400 needed, so paying fails with the not-enough toast, the
        // screen stays open and the balance is unchanged.
        PaidByTest.setBalance(server, userId, 1399);
        click(pay, R.id.tv_pay_ok);
        waitUntil(() -> "乐豆余额不足，请充值".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pay.isFinishing());
        assertTrue(http("/app/user/" + userId).contains("\"balance\":1399"));

        // Exactly 1400 is enough: the screen finishes, the success toast shows, and the balance
        // drops to 0.
        PaidByTest.setBalance(server, userId, 1400);
        click(pay, R.id.tv_pay_ok);
        waitUntil(pay::isFinishing);
        assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> texts(list).contains("已购买")); // pay_complete refreshed the list
        assertTrue(http("/app/user/" + userId).contains("\"balance\":0"));
    }

    @Test
    public void ordersSubjectFromBannerByCarrierOrLedou() throws Exception {
        String userId = login(null, PHONE, "abc123");
        MainActivity main = startApp();
        // The banner's first child holds its page views, and page 0 is the subject 5 entry.
        ViewGroup bannerPages = (ViewGroup) ((ViewGroup) main.findViewById(R.id.banner)).getChildAt(0);
        waitUntil(() -> bannerPages.getChildCount() > 0);
        bannerPages.getChildAt(0).performClick();
        FenleiDetailActivity detail = next(main, FenleiDetailActivity.class); // subject 5, price 14
        // the subject's own reply (its monthly price) must be in before 立即订购 can order it
        waitUntil(() -> texts(detail.getWindow().getDecorView()).containsAll(List.of("包月：¥14/月", "立即订购", "优惠价：¥19")));

        // Ordering the subject at price 14 opens the unified pay screen.
        click(detail, R.id.tv_liji_order);
        UnifiedPaymentActivity pay = next(detail, UnifiedPaymentActivity.class);
        // With the carrier row chosen, paying opens a web page named after the price with the
        // subject id, and the pay screen closes.
        click(pay, R.id.ly_dianxin);
        click(pay, R.id.tv_pay_ok);
        WebActivity web = next(pay, WebActivity.class);
        assertEquals("http://pay.audio-portal.example:8082/yxby14/index.html?objId=5",
                shadowOf((WebView) web.findViewById(R.id.wv_content)).getLastLoadedUrl());
        assertTrue(pay.isFinishing());

        // With 1400 乐豆 the subject can be ordered. The detail screen then shows it as ordered,
        // drops its discount price line and disables the order button.
        PaidByTest.setBalance(server, userId, 1400);
        click(detail, R.id.tv_liji_order);
        UnifiedPaymentActivity pay2 = next(detail, UnifiedPaymentActivity.class);
        click(pay2, R.id.tv_pay_ok);
        waitUntil(() -> texts(detail.getWindow().getDecorView()).contains("已订购"));
        waitUntil(() -> texts(detail.getWindow().getDecorView()).stream().noneMatch(t -> t.startsWith("优惠价")));
        assertTrue(pay2.isFinishing());
        assertFalse(detail.findViewById(R.id.tv_liji_order).isEnabled());
    }

    @Test
    public void ledouCountIsPriceTimesHundred() {
        // The count is the price times 100 and must come out exact for decimals: 26 gives 2600,
        // 19.9 gives 1990 and 2.3 gives 230. The type does not change the count.
        assertEquals("或消耗乐豆：2600个", text(unified("26", 2), R.id.tv_xiaochu_ledou));
        assertEquals("或消耗乐豆：1990个", text(unified("19.9", 1), R.id.tv_xiaochu_ledou));
        assertEquals("或消耗乐豆：230个", text(unified("2.3", 1), R.id.tv_xiaochu_ledou));
    }

    @Test
    public void carrierRowsShowOnlyAtTheirPrices() {
        // For a subject (type 2) the carrier row is hidden at 19. At 26 it shows and leads to the
        // page for that price with id 7.
        assertEquals(View.GONE, unified("19", 2).findViewById(R.id.ly_dianxin).getVisibility());
        UnifiedPaymentActivity pay = unified("26", 2);
        click(pay, R.id.ly_dianxin);
        click(pay, R.id.tv_pay_ok);
        assertEquals("http://pay.audio-portal.example:8082/yxby26/index.html?objId=7", startedUrl(pay));
        UnifiedPaymentActivity item = unified("14", 1); // an item: the row shows, pay stays with 乐豆
        click(item, R.id.ly_dianxin);
        click(item, R.id.tv_pay_ok);
        // The item's pay goes the 乐豆 way, which asks for login because nobody is logged in.
        next(item, LoginActivity.class);

        // The VIP pay screen hides its carrier option at 14. At 19 and 26 it offers it, each
        // leading to that price's page for subject 2.
        assertEquals(View.GONE, vipPay("14").findViewById(R.id.rb_dianxin_pay).getVisibility());
        for (String price : new String[]{"19", "26"}) {
            PayActivity vipPay = vipPay(price);
            ((RadioButton) vipPay.findViewById(R.id.rb_dianxin_pay)).setChecked(true);
            click(vipPay, R.id.tv_ok_pay);
            assertEquals("http://pay.example:8082/yxby" + price + "/index.html?&objId=2", startedUrl(vipPay));
        }
    }

    @Test
    public void payResultReadsAlipayResultStrings() {
        // Each field is read from between the braces after its key. result keeps its inner quotes
        // and braces, and an empty brace pair gives an empty string.
        PayResult paid = new PayResult("resultStatus={9000};memo={};result={partner=\"2088\"&success=\"true\"&sign={a}}");
        assertEquals("9000", paid.getResultStatus());
        assertEquals("partner=\"2088\"&success=\"true\"&sign={a}", paid.getResult());
        PayResult cancelled = new PayResult("resultStatus={6001};memo={操作已经取消。};result={}");
        assertEquals("6001", cancelled.getResultStatus());
        assertEquals("", cancelled.getResult());
    }

    @Test
    public void vipScreenShowsStateAndPlans() throws Exception {
        String userId = login(null, PHONE, "abc123");
        MainActivity main = startApp();
        OpenVipActivity vip = openVip(main);
        // Before any order, the screen shows the no-VIP tag, the invitation sentence and the tip
        // line.
        assertEquals(R.mipmap.icon_no_vip, resIdOf(vip, R.id.iv_tag));
        assertEquals("开通VIP会员，全站海量音频在线免费听", text(vip, R.id.tv_end_date));
        assertEquals(View.VISIBLE, vip.findViewById(R.id.tv_tishi).getVisibility());
        List<String> plans = texts(vip.findViewById(R.id.ly_content));
        assertTrue(plans.toString(), plans.containsAll(List.of("VIP包月（30天）", "19", "VIP包季（90天）", "26")));
        // One open button per plan, and there are two plans.
        assertEquals(2, plans.stream().filter("开通"::equals).count());

        planButton(vip, 1).performClick();
        // peek leaves the intent queued, so next can still take it and start the pay screen.
        Intent toPay = shadowOf(vip).peekNextStartedActivity();
        PayActivity pay = next(vip, PayActivity.class);
        assertEquals("2", toPay.getStringExtra("subjectId"));
        assertTrue(texts(pay.getWindow().getDecorView()).containsAll(List.of("VIP订购", "26")));

        // Places a VIP order straight on the server and then marks it paid, which makes the
        // account a member.
        http("/reader/vip/vipOrder/vipDownOrder", "userId", userId, "calObj", "1");
        PaidByTest.payOrder(server, server.lastOrderId()); // a 30-day term from now
        vip = openVip(main);
        // The expected end is now plus 30 days of 86,400,000 ms each, in the same year-month-day
        // pattern the screen uses.
        String end = new SimpleDateFormat("yyyy年MM月dd日").format(System.currentTimeMillis() + 30 * 86400000L);
        TextView endDate = (TextView) vip.findViewById(R.id.tv_end_date);
        waitUntil(() -> endDate.getText().toString().equals("您的会员于" + end + "到期"));
        assertEquals(R.mipmap.icon_already_vip, resIdOf(vip, R.id.iv_tag));
        assertEquals(View.GONE, vip.findViewById(R.id.tv_tishi).getVisibility());
        Spanned span = (Spanned) endDate.getText();
        ForegroundColorSpan color = span.getSpans(0, span.length(), ForegroundColorSpan.class)[0];
        // The colour covers just the date. The sentence's five-character prefix 您的会员于 comes first,
        // so the span runs from 5 to 5 plus the date's length.
        assertEquals(5, span.getSpanStart(color));
        assertEquals(5 + end.length(), span.getSpanEnd(color));
        assertEquals(vip.getResources().getColor(R.color.color_f02e53), color.getForegroundColor());
        // a date not in the sentence leaves it whole and uncoloured
        Spanned plain = StringUtil.setColorSpannable(vip.getResources(), endDate.getText().toString(), "2000年01月01日", R.color.color_f02e53);
        assertEquals(endDate.getText().toString(), plain.toString());
        assertEquals(0, plain.getSpans(0, plain.length(), ForegroundColorSpan.class).length);
        // For a member, the first plan's button reads 续费 instead of 开通.
        assertEquals("续费", ((TextView) planButton(vip, 0)).getText().toString());
    }

    @Test
    public void vipPlaysPaidItemWithoutBuying() throws Exception {
        // Every media source reports a 10000 ms length and a 100 ms preparation delay, so the
        // player can prepare and start without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        String userId = login(null, PHONE, "abc123");
        http("/reader/vip/vipOrder/vipDownOrder", "userId", userId, "calObj", "1");
        PaidByTest.payOrder(server, server.lastOrderId());
        MainActivity main = startApp();
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_vp);
        waitUntil(() -> texts(pager).contains("星河旅人 第01集"));
        tap(list(pager.findViewById(R.id.lv_list)), 4); // header row first: item 104, price 14
        // After a short idle, the play service is playing item 104 with no payment screen in
        // between, because the account is a member.
        idle(200);
        assertTrue(playService.isPlaying());
        assertEquals("星河旅人 第04集", playService.getPlayingMusic().getTitle());
    }

    @Test
    public void vipPaymentByAlipayOrWeChatStaysUnpaid() throws Exception {
        String userId = login(null, PHONE, "abc123");
        MainActivity main = startApp();
        OpenVipActivity vip = openVip(main);
        // Plan 0 is the 19 plan, where the carrier option is visible.
        planButton(vip, 0).performClick();
        PayActivity pay = next(vip, PayActivity.class);
        assertEquals(View.VISIBLE, pay.findViewById(R.id.rb_dianxin_pay).getVisibility()); // price 19

        // Drains every queued started intent, including the permission request made when the
        // screen starts, so the null check below sees only what the click starts.
        while (shadowOf(pay).getNextStartedActivity() != null) { } // the start's permission request
        click(pay, R.id.tv_ok_pay); // no pay way chosen
        idle(500);
        // With no way checked, no order is placed and nothing is started.
        assertNull(server.lastOrderId());
        assertNull(shadowOf(pay).getNextStartedActivity());

        ((RadioButton) pay.findViewById(R.id.rb_aliPay)).setChecked(true);
        // With rb_aliPay checked, an order is made but the pay fails: a failure toast shows,
        // pay_complete is broadcast with result 0, and the screen stays open.
        click(pay, R.id.tv_ok_pay);
        waitUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        String aliOrder = server.lastOrderId();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                "pay_complete".equals(i.getAction()) && i.getIntExtra("result", -1) == 0));
        assertFalse(pay.isFinishing());

        ((RadioButton) pay.findViewById(R.id.rb_wechatPay)).setChecked(true);
        click(pay, R.id.tv_ok_pay);
        // A new order id, different from the first, shows that the second way placed its own
        // order.
        waitUntil(() -> server.lastOrderId() != null && !server.lastOrderId().equals(aliOrder));
        // Both orders stay unpaid on the server, the account is still not a member, and the VIP
        // screen keeps the no-VIP tag.
        for (String order : new String[]{aliOrder, server.lastOrderId()}) {
            assertTrue(http("/gdcdreader/pay/recharge/query/order/" + order).contains("未支付"));
        }
        assertEquals("false", http("/reader/vip/vipUser/isVip/" + userId));
        assertEquals(R.mipmap.icon_no_vip, resIdOf(vip, R.id.iv_tag));
    }

    @Test
    public void checkOrderReportsPaidAtOnceAndUnpaidAfterThirdCheck() throws Exception {
        // The reply's digits are the user id, so deleting every non-digit leaves just the id.
        String userId = http("/reader/user", "account", PHONE, "password", "x").replaceAll("\\D", "");
        http("/reader/vip/vipOrder/vipDownOrder", "userId", userId, "calObj", "1");
        // The first order is marked paid; the second, read later through lastOrderId, stays
        // unpaid.
        String paidOrder = server.lastOrderId();
        http("/reader/vip/vipOrder/vipDownOrder", "userId", userId, "calObj", "1");
        PaidByTest.payOrder(server, paidOrder);
        List<String> paid = new CopyOnWriteArrayList<>(), unpaid = new CopyOnWriteArrayList<>();
        // Counts down once per callback, so each check has to report once for the wait to end.
        CountDownLatch done = new CountDownLatch(2);
        PayUtil.checkOrder(paidOrder, (ok, status) -> { paid.add(ok + " " + status); done.countDown(); });
        Thread.sleep(1000); // a paid order that kept polling would report again before the unpaid one ends
        PayUtil.checkOrder(server.lastOrderId(), (ok, status) -> { unpaid.add(ok + " " + status); done.countDown(); });
        // Within 25 seconds the paid order reports true with status 1, and the unpaid one reports
        // false with status 0 after its last check. Each list must hold exactly one report.
        assertTrue(done.await(25, TimeUnit.SECONDS));
        assertEquals(List.of("true 1"), paid);
        assertEquals(List.of("false 0"), unpaid);
    }

    // ---- helpers ----

    /** Me tab, then its VIP entry; waits for the plans. */
    private OpenVipActivity openVip(MainActivity main) throws Exception {
        // Opens the me tab first, since the VIP entry is part of it. The idle lets the tab swap
        // finish before the entry is clicked.
        click(main, R.id.ly_my);
        idle(100);
        click(main, R.id.tv_my_huiyuan);
        OpenVipActivity vip = next(main, OpenVipActivity.class);
        // The plans are in once the content row holds two children, one per plan.
        waitUntil(() -> ((ViewGroup) vip.findViewById(R.id.ly_content)).getChildCount() == 2);
        return vip;
    }

    private static View planButton(OpenVipActivity vip, int index) {
        // Each plan row has its own open or renew button under tv_open_xufei.
        return ((ViewGroup) vip.findViewById(R.id.ly_content)).getChildAt(index).findViewById(R.id.tv_open_xufei);
    }

    private static UnifiedPaymentActivity unified(String price, int type) {
        // money, title, id and type are the extras the screen reads. In these tests type 1 stands
        // for an item and type 2 for a subject.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnifiedPaymentActivity.class)
                .putExtra("money", price).putExtra("title", "T").putExtra("id", "7").putExtra("type", type);
        // setup runs create, start and resume, so the views are ready to click.
        return Robolectric.buildActivity(UnifiedPaymentActivity.class, intent).setup().get();
    }

    private static PayActivity vipPay(String price) {
        // A VIP pay screen for subject 2 at the given price, built without the VIP screen before
        // it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class)
                .putExtra("subjectName", "VIP订购").putExtra("subjectId", "2").putExtra("price", price);
        return Robolectric.buildActivity(PayActivity.class, intent).setup().get();
    }

    private static String startedUrl(Activity from) {
        // Reads the url extra of the WebActivity the screen started, without loading that page.
        return next(from, WebActivity.class).getIntent().getStringExtra("url");
    }

    private static int resIdOf(Activity activity, int id) {
        // Resource id of the image view's drawable, for comparing with the tag icons.
        return resIdOf((ImageView) activity.findViewById(id));
    }
}
