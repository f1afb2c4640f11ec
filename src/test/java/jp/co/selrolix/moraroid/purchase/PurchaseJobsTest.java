package jp.co.selrolix.moraroid.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.activity.account.AccountSigninInput;
import jp.co.selrolix.moraroid.activity.download.DownloadList;
import jp.co.selrolix.moraroid.activity.menu.CouponBox;
import jp.co.selrolix.moraroid.activity.music.MusicPackage;
import jp.co.selrolix.moraroid.activity.music.MusicTop;
import jp.co.selrolix.moraroid.core.PurchaseStoreWebView;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.widget.NewVideoPlayer;
import jp.co.selrolix.moraroid.widget.PurchaseConfirm;
import jp.co.selrolix.moratouch.R;

/**
 * The purchase jobs as their user reaches them: buying from a package screen through the store's buy page, the coupon
 * and point-history pages, the coupon box and the older purchase confirm screen with its preview, against the
 * stand-in, which answers unpaid unless a test sets it paid.
 */
public class PurchaseJobsTest extends ShopperTest {

    private static final String MAIL = "hanako@example.com";
    private static final String PASSWORD = "Hanako2024";

    /** Signed out: Buy asks for the account, then the buy page is posted; unpaid, it offers no download. */
    @Test
    public void buyingSignsInAndPostsTheBuyPageWhichUnpaidOffersNoDownload() throws Exception {
        user.openPackage(10100);
        user.click(R.id.Purchase);
        user.signInDialog(MAIL, PASSWORD);

        PurchaseStoreWebView store = host.waitFor(PurchaseStoreWebView.class);
        PostingWebView web = user.posted(view(store));
        assertEquals(StandIn.BASE + "/store/app/buy", web.getPostedUrl());
        String form = new String(web.getPostedData(), StandardCharsets.UTF_8);
        assertTrue(form, form.contains("morasessionId=" + MoraHttpController.getMoraSessionId()));
        assertTrue(form, form.contains("purchaseList[0].materialNo=10100&purchaseList[0].price=2200"));

        WebPage page = WebPage.post(web.getPostedUrl(), web.getPostedData());
        assertEquals(200, page.status); // no redirect to the download step
        assertTrue(page.body, page.body.contains("お支払いが完了していません"));
        Shopper.load(view(store), web.getPostedUrl());
        assertEquals(View.GONE, store.findViewById(R.id.layout_button_result).getVisibility());
    }

    /** Signed in and paid: the buy page's StepIn result brings the Download button, which starts the download. */
    @Test
    public void paidPurchaseBringsTheDownloadButtonAndTheDownloadList() throws Exception {
        user.signIn(MAIL, PASSWORD);
        StandIn.setPaid(true);
        user.openPackage(10200);
        user.click(R.id.Purchase);

        PurchaseStoreWebView store = host.waitFor(PurchaseStoreWebView.class);
        PostingWebView web = user.posted(view(store));
        WebPage page = WebPage.post(web.getPostedUrl(), web.getPostedData());
        assertEquals(303, page.status);
        assertTrue(page.location, page.location.contains("StepIn=AndroidAppGetDownLoadUrl"));
        Shopper.load(view(store), page.location);
        assertEquals(View.VISIBLE, store.findViewById(R.id.layout_button_result).getVisibility());
        assertEquals("ダウンロード", ((TextView) store.findViewById(R.id.button_result)).getText().toString());

        store.findViewById(R.id.button_result).performClick();
        host.waitFor(DownloadList.class);
        host.runUntil(() -> AppHost.texts(host.current()).contains("夜明けの灯"), AppHost.TIMEOUT_MS);
        assertTrue(AppHost.shown(host.current()), AppHost.texts(host.current()).contains("夜明けの灯"));
    }

    /** The user menu's coupon and point-history rows sign in and post the account's session to those store pages. */
    @Test
    public void userMenuOpensTheCouponAndPointHistoryPages() throws Exception {
        user.signIn(MAIL, PASSWORD);
        host.start(MusicTop.class, null);
        user.tapRow("クーポン");
        PurchaseStoreWebView store = host.waitFor(PurchaseStoreWebView.class);
        PostingWebView web = user.posted(view(store));
        assertEquals(StandIn.BASE + "/store/app/coupon", web.getPostedUrl());
        WebPage page = WebPage.post(web.getPostedUrl(), web.getPostedData());
        assertTrue(page.body, page.body.contains("HARUKA-2025-0001"));

        store.findViewById(R.id.inbrowser_closebtn).performClick();
        host.waitFor(MusicTop.class);
        user.tapRow("ポイント利用履歴");
        store = host.waitFor(PurchaseStoreWebView.class);
        web = user.posted(view(store));
        assertEquals(StandIn.BASE + "/store/app/pointHistory", web.getPostedUrl());
        page = WebPage.post(web.getPostedUrl(), web.getPostedData());
        assertTrue(page.body, page.body.contains("はじまりの街"));
    }

    /**
     * Started by intent, as nothing in the code starts it: the coupon box lists the account's coupons but the expired
     * one, registers a typed coupon id, and a coupon leads to the store's buy page or, for an auth key, to its package.
     */
    @Test
    public void couponBoxListsRegistersAndUsesCoupons() throws Exception {
        user.signIn(MAIL, PASSWORD);
        CouponBox box = host.start(CouponBox.class, null);
        host.runUntil(() -> AppHost.texts(host.current()).contains("HARUKA-2025-0001"), AppHost.TIMEOUT_MS);
        List<String> texts = AppHost.texts(host.current());
        assertTrue(texts.toString(), texts.contains("夜明けの灯 購入クーポン"));
        assertTrue(texts.toString(), !texts.contains("OLD-2023-0000001"));

        ((TextView) box.findViewById(R.id.Regist_EditText)).setText("SORA-KEY-0000001");
        box.findViewById(R.id.couponRegisterBtn).performClick();
        user.pressDialogButton("登録が完了しました。", "OK");
        user.tapRow("作品を見る");
        host.waitFor(MusicPackage.class);
        host.runUntil(() -> AppHost.texts(host.current()).contains("空色ブースター"), AppHost.TIMEOUT_MS);
        assertTrue(AppHost.shown(host.current()), AppHost.texts(host.current()).contains("空色ブースター"));

        host.current().finish();
        host.waitFor(CouponBox.class);
        user.tapRow("使う");
        PurchaseStoreWebView store = host.waitFor(PurchaseStoreWebView.class);
        PostingWebView web = user.posted(view(store));
        assertEquals(StandIn.BASE + "/store/app/buy", web.getPostedUrl());
        String form = new String(web.getPostedData(), StandardCharsets.UTF_8);
        assertTrue(form, form.contains("purchaseList[0].materialNo=10200"));
    }

    /**
     * Started by intent, as only a second copy and an older ranking screen start it: the confirm screen offers the
     * account's usable coupons, and Buy with one chosen goes on to the store's buy page.
     */
    @Test
    public void purchaseConfirmOffersTheCouponsAndBuys() throws Exception {
        user.signIn(MAIL, PASSWORD);
        PurchaseConfirm.start(host.current(), Shopper.packageUrl(10200), 10201, false);
        PurchaseConfirm confirm = host.waitFor(PurchaseConfirm.class);
        host.runUntil(() -> ((TextView) confirm.findViewById(R.id.Title)).getText().length() > 0, AppHost.TIMEOUT_MS);
        ViewGroup coupons = confirm.findViewById(R.id.CouponGroup);
        assertEquals(2, coupons.getChildCount()); // "don't use" and the one usable coupon
        ((RadioButton) coupons.getChildAt(1)).performClick();
        confirm.findViewById(R.id.Btn_purcahse).performClick();

        PurchaseStoreWebView store = host.waitFor(PurchaseStoreWebView.class);
        String form = new String(user.posted(view(store)).getPostedData(), StandardCharsets.UTF_8);
        assertTrue(form, form.contains("purchaseList[0].materialNo=10201"));
    }

    /** A video's preview from the confirm screen plays the stand-in's listen URL full screen and closes when it ends. */
    @Test
    public void purchaseConfirmPlaysAVideoPreviewFullScreen() throws Exception {
        PurchaseConfirm.start(host.current(), Shopper.packageUrl(10400), 10401, true);
        NewVideoPlayer player = host.waitFor(NewVideoPlayer.class);
        assertEquals(StandIn.BASE + "/contents/listen/10401.mp4", player.getIntent().getStringExtra(NewVideoPlayer.INTENT_LISTEN_URL));
        VideoView video = player.findViewById(R.id.newVideo);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        host.runUntil(() -> !(host.current() instanceof NewVideoPlayer), AppHost.TIMEOUT_MS);
        assertTrue(host.screens().toString(), host.current() instanceof AccountSigninInput);
    }

    private static WebView view(PurchaseStoreWebView store) {
        return Shopper.webView(store, R.id.webview_layout);
    }
}
