package jp.co.selrolix.moraroid.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.List;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.activity.account.AccountSigninInput;
import jp.co.selrolix.moraroid.activity.download.DownloadList;
import jp.co.selrolix.moraroid.activity.menu.CouponBox;
import jp.co.selrolix.moraroid.activity.menu.PurchaseHistory2;
import jp.co.selrolix.moraroid.activity.music.MusicPackage;
import jp.co.selrolix.moraroid.activity.music.MusicTop;
import jp.co.selrolix.moraroid.core.PurchaseStoreWebView;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.db.TableProfile;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moratouch.R;

/**
 * The purchase jobs as their user reaches them: buying from a package screen through the store's buy page (H1), the coupon
 * and point-history pages (H2) and the coupon box (H3), against the stand-in, which answers unpaid unless a test sets it paid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class PurchaseJobsTest {

    private static final String MAIL = "hanako@example.com";
    private static final String PASSWORD = "Hanako2024";

    private AppHost host;

    @Before
    public void setUp() {
        StandIn.start();
        StandIn.reset();
        host = new AppHost(false);
        host.launch(AppHost.launchIntent(null, null));
        host.waitFor(AccountSigninInput.class);
    }

    /** Signs out, as a fresh start of the app would find it. */
    @After
    public void tearDown() throws Exception {
        TableProfile.updateLastLogin(null);
        StaticInfo.setAmsUserId(null);
        MoraHttpController.removeAllCookies();
    }

    /** H1 signed out: Buy asks for the account, then the buy page is posted; unpaid, it offers no download. */
    @Test
    public void buyingSignsInAndPostsTheBuyPageWhichUnpaidOffersNoDownload() throws Exception {
        openPackage(10100);
        click(R.id.Purchase);
        Dialog signIn = waitForDialog(R.id.Login_OK);
        ((TextView) signIn.findViewById(R.id.Login_MailAddress)).setText(MAIL);
        ((TextView) signIn.findViewById(R.id.Login_Password)).setText(PASSWORD);
        signIn.findViewById(R.id.Login_OK).performClick();

        PurchaseStoreWebView store = host.waitFor(PurchaseStoreWebView.class);
        PostingWebView web = posted(store);
        assertEquals(StandIn.BASE + "/store/app/buy", web.getPostedUrl());
        String form = new String(web.getPostedData(), StandardCharsets.UTF_8);
        assertTrue(form, form.contains("morasessionId=" + MoraHttpController.getMoraSessionId()));
        assertTrue(form, form.contains("purchaseList[0].materialNo=10100&purchaseList[0].price=2200"));

        WebPage page = WebPage.post(web.getPostedUrl(), web.getPostedData());
        assertEquals(200, page.status); // no redirect to the download step
        assertTrue(page.body, page.body.contains("お支払いが完了していません"));
        load(store, web.getPostedUrl());
        assertEquals(View.GONE, store.findViewById(R.id.layout_button_result).getVisibility());
    }

    /** H1 signed in and paid: the buy page's StepIn result brings the Download button, which starts the download. */
    @Test
    public void paidPurchaseBringsTheDownloadButtonAndTheDownloadList() throws Exception {
        signIn();
        StandIn.setPaid(true);
        openPackage(10200);
        click(R.id.Purchase);

        PurchaseStoreWebView store = host.waitFor(PurchaseStoreWebView.class);
        PostingWebView web = posted(store);
        WebPage page = WebPage.post(web.getPostedUrl(), web.getPostedData());
        assertEquals(303, page.status);
        assertTrue(page.location, page.location.contains("StepIn=AndroidAppGetDownLoadUrl"));
        load(store, page.location);
        assertEquals(View.VISIBLE, store.findViewById(R.id.layout_button_result).getVisibility());
        assertEquals("ダウンロード", ((TextView) store.findViewById(R.id.button_result)).getText().toString());

        store.findViewById(R.id.button_result).performClick();
        host.waitFor(DownloadList.class);
        host.runUntil(() -> AppHost.texts(host.current()).contains("夜明けの灯"), AppHost.TIMEOUT_MS);
        assertTrue(AppHost.shown(host.current()), AppHost.texts(host.current()).contains("夜明けの灯"));
    }

    /** H2: the user menu's coupon and point-history rows sign in and post the account's session to those store pages. */
    @Test
    public void userMenuOpensTheCouponAndPointHistoryPages() throws Exception {
        signIn();
        host.start(MusicTop.class, null);
        tapRow("クーポン");
        PurchaseStoreWebView store = host.waitFor(PurchaseStoreWebView.class);
        PostingWebView web = posted(store);
        assertEquals(StandIn.BASE + "/store/app/coupon", web.getPostedUrl());
        WebPage page = WebPage.post(web.getPostedUrl(), web.getPostedData());
        assertTrue(page.body, page.body.contains("HARUKA-2025-0001"));

        store.findViewById(R.id.inbrowser_closebtn).performClick();
        host.waitFor(MusicTop.class);
        tapRow("ポイント利用履歴");
        store = host.waitFor(PurchaseStoreWebView.class);
        web = posted(store);
        assertEquals(StandIn.BASE + "/store/app/pointHistory", web.getPostedUrl());
        page = WebPage.post(web.getPostedUrl(), web.getPostedData());
        assertTrue(page.body, page.body.contains("はじまりの街"));
    }

    /**
     * H3 (started by intent, as nothing in the code starts it): the coupon box lists the account's coupons but the expired
     * one, registers a typed coupon id, and a coupon leads to the store's buy page or, for an auth key, to its package.
     */
    @Test
    public void couponBoxListsRegistersAndUsesCoupons() throws Exception {
        signIn();
        CouponBox box = host.start(CouponBox.class, null);
        host.runUntil(() -> AppHost.texts(host.current()).contains("HARUKA-2025-0001"), AppHost.TIMEOUT_MS);
        System.out.println(AppHost.shown(host.current()));
        List<String> texts = AppHost.texts(host.current());
        assertTrue(texts.toString(), texts.contains("夜明けの灯 購入クーポン"));
        assertTrue(texts.toString(), !texts.contains("OLD-2023-0000001"));

        ((TextView) box.findViewById(R.id.Regist_EditText)).setText("SORA-KEY-0000001");
        box.findViewById(R.id.couponRegisterBtn).performClick();
        pressDialogButton("登録が完了しました。", "OK");
        tapRow("作品を見る");
        MusicPackage pkg = host.waitFor(MusicPackage.class);
        host.runUntil(() -> AppHost.texts(host.current()).contains("空色ブースター"), AppHost.TIMEOUT_MS);
        System.out.println(AppHost.shown(host.current()));

        host.current().finish();
        host.waitFor(CouponBox.class);
        tapRow("使う");
        PurchaseStoreWebView store = host.waitFor(PurchaseStoreWebView.class);
        PostingWebView web = posted(store);
        assertEquals(StandIn.BASE + "/store/app/buy", web.getPostedUrl());
        String form = new String(web.getPostedData(), StandardCharsets.UTF_8);
        assertTrue(form, form.contains("purchaseList[0].materialNo=10200"));
    }

    // -------------------------------------------------------------------------------------------

    private void signIn() {
        Activity a = host.current();
        ((TextView) a.findViewById(R.id.MailAddress)).setText(MAIL);
        ((TextView) a.findViewById(R.id.Password)).setText(PASSWORD);
        a.findViewById(R.id.ButtonOK).performClick();
        host.waitFor(PurchaseHistory2.class);
    }

    /** The package screen of a package, as a purchase-history row opens it. */
    private MusicPackage openPackage(int materialNo) {
        Intent intent = new Intent().putExtra(MusicPackage.INTENT_PACKAGE_URL, StandIn.BASE + "/contents/data/package/" + materialNo + "/");
        host.start(MusicPackage.class, intent);
        host.runUntil(() -> host.current().findViewById(R.id.Purchase) != null, AppHost.TIMEOUT_MS);
        return (MusicPackage) host.current();
    }

    /** Taps the list row showing the text, scrolling the screen's lists down to it. */
    private void tapRow(String text) {
        host.runUntil(() -> {
            if (find(host.current().getWindow().getDecorView(), text) != null) {
                return true;
            }
            scrollDown(host.current().getWindow().getDecorView());
            return false;
        }, AppHost.TIMEOUT_MS);
        View row = find(host.current().getWindow().getDecorView(), text);
        assertNotNull("no row " + text + " on\n" + AppHost.shown(host.current()), row);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    private static void scrollDown(View v) {
        if (v instanceof RecyclerView) {
            v.scrollBy(0, Math.max(1, v.getHeight() / 2));
        } else if (v instanceof AbsListView) {
            ((AbsListView) v).scrollListBy(Math.max(1, v.getHeight() / 2));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                scrollDown(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /** Presses the button of the showing dialog that holds the message. */
    private void pressDialogButton(String message, String button) {
        host.runUntil(() -> dialogWith(message) != null, AppHost.TIMEOUT_MS);
        Dialog d = dialogWith(message);
        assertNotNull("no dialog " + message + " on\n" + AppHost.shown(host.current()), d);
        View b = find(d.getWindow().getDecorView(), button);
        assertNotNull("no button " + button, b);
        b.performClick();
    }

    private static Dialog dialogWith(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null && find(d.getWindow().getDecorView(), message) != null) {
                return d;
            }
        }
        return null;
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private void click(int id) {
        View v = host.current().findViewById(id);
        assertNotNull("no view " + id + " on\n" + AppHost.shown(host.current()), v);
        v.performClick();
    }

    private Dialog waitForDialog(int viewId) {
        host.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(viewId) != null;
        }, AppHost.TIMEOUT_MS);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("no dialog on\n" + AppHost.shown(host.current()), d != null && d.isShowing() && d.findViewById(viewId) != null);
        return d;
    }

    /** The store screen's web view once it has posted its form. */
    private PostingWebView posted(PurchaseStoreWebView store) {
        WebView view = (WebView) ((ViewGroup) store.findViewById(R.id.webview_layout)).getChildAt(0);
        PostingWebView web = Shadow.extract(view);
        host.runUntil(() -> web.getPostedUrl() != null, AppHost.TIMEOUT_MS);
        assertNotNull("nothing posted", web.getPostedUrl());
        return web;
    }

    /** What the web view tells the screen when it loads a page. */
    private void load(PurchaseStoreWebView store, String url) {
        WebView view = (WebView) ((ViewGroup) store.findViewById(R.id.webview_layout)).getChildAt(0);
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
    }
}
