package jp.co.selrolix.moraroid.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.activity.account.AccountAction;
import jp.co.selrolix.moraroid.activity.account.AuAuthLauncher;
import jp.co.selrolix.moraroid.activity.download.DownloadList;
import jp.co.selrolix.moraroid.bean.PurchaseBean;
import jp.co.selrolix.moraroid.bean.meta.UserPaymentRegisterParamBean;
import jp.co.selrolix.moraroid.bean.meta.UserPaymentRegisterResBean;
import jp.co.selrolix.moraroid.core.AuPurchaseWebView;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.SBMPurchaseWebView;
import jp.co.selrolix.moraroid.core.SpModeAuth;
import jp.co.selrolix.moraroid.core.SpModePurchaseEnd;
import jp.co.selrolix.moraroid.core.SpModePurchaseStart;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.PurchaseWiFiConnect;
import jp.co.selrolix.moratouch.R;

/**
 * The carrier purchase views, which nothing in the code starts: each started by its own starter as the host would
 * start it, and run against the stand-in's plain carrier pages as far as the stand-in's unpaid answer lets it.
 */
public class CarrierPurchaseTest extends ShopperTest {

    private static final String PURCHASE_ERROR = "購入処理でエラーが発生しました。\n購入履歴をご確認ください。";

    @Before
    public void signIn() {
        user.signIn("hanako@example.com", "Hanako2024");
    }

    /** sp-mode: OpenID sign-in, the payment form, back to the store's end step, whose unpaid answer the end screen reports. */
    @Test
    public void spModeSignsInPostsThePaymentAndUnpaidReportsTheEndError() throws Exception {
        carrierPayment("06");
        WebView view = spModePaymentForm(track(10200, 10201));
        assertEquals("[sTerkn, sSpcd, sCptok, sNuidset]", WebPage.inputs(formPage(view)).keySet().toString());
        // the carrier's payment page (its own address, which can't be had here) sends the user back to the store's end step
        shadowOf(view).getWebViewClient().onPageStarted(view, StandIn.BASE + "/meta/SPModePurchaseEndAction.do", null);
        host.waitFor(SpModePurchaseEnd.class);
        user.dialog(0, "購入の完了処理でエラーが発生しました。\n購入履歴をご確認ください。");
    }

    /** sp-mode: the payment page's way back for a cancel or an error (the store's notify step) ends in the cancel message. */
    @Test
    public void spModeCancelOnThePaymentPageIsReported() throws Exception {
        carrierPayment("06");
        WebView view = spModePaymentForm(track(10200, 10201));
        shadowOf(view).getWebViewClient().onPageStarted(view, StandIn.BASE + "/meta/SPModeErrorNotifyAction.do", null);
        user.dialog(0, "決済がキャンセルされました。");
        assertTrue(host.current() instanceof SpModePurchaseStart);
    }

    /**
     * SoftBank, pre-connected earlier (the web view holds the cookie the stand-in's pre-connect page set): OpenID sign-in;
     * the payment's agreement and confirm pages; back to the store's sold step, whose unpaid answer the screen reports.
     */
    @Test
    public void softBankRunsItsPagesAndUnpaidReportsThePaymentError() throws Exception {
        carrierPayment("04");
        WebPage page = WebPage.get(StandIn.BASE + "/store/carrier/sbm/preConnectStart");
        CookieManager.getInstance().setCookie(page.location, page.cookie);
        SBMPurchaseWebView.startActivity(host.current(), track(10200, 10201), AccountAction.signInAuto());
        SBMPurchaseWebView sbm = host.waitFor(SBMPurchaseWebView.class);
        WebView view = Shopper.webView(sbm, R.id.sbmpurchase_layout);
        String openId = formPage(view);
        page = WebPage.post(WebPage.attribute(openId, "action"), WebPage.form(WebPage.inputs(openId)));
        shadowOf(view).getWebViewClient().onPageStarted(view, page.location, null);
        page = WebPage.get(user.loaded(view, StandIn.BASE + "/store/carrier/pay"));
        shadowOf(view).getWebViewClient().onPageStarted(view, page.location, null); // the agreement page
        String confirm = WebPage.attribute(WebPage.get(page.location).body, "href");
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, confirm));
        page = WebPage.get(user.loaded(view, confirm));
        shadowOf(view).getWebViewClient().onPageStarted(view, page.location, null); // back to the sold step
        user.dialog(0, PURCHASE_ERROR);
    }

    /** au: OpenID sign-in and the payment page, each returning through AuAuthLauncher; the unpaid sold step is reported. */
    @Test
    public void auSignsInThroughTheLauncherAndUnpaidReportsThePaymentError() throws Exception {
        carrierPayment("03");
        AuPurchaseWebView.startActivity(host.current(), track(10200, 10201), AccountAction.signInAuto());
        AuPurchaseWebView au = host.waitFor(AuPurchaseWebView.class);
        WebView view = Shopper.webView(au, R.id.webviewFrame);
        String openId = formPage(view);
        WebPage page = WebPage.post(WebPage.attribute(openId, "action"), WebPage.form(WebPage.inputs(openId)));
        // the address au returns to is the app's own, which no server answers: the web view reports it failed
        shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", page.location);
        launched(AuAuthLauncher.class, 1);
        host.waitFor(AuPurchaseWebView.class);
        page = WebPage.get(user.loaded(view, StandIn.BASE + "/store/carrier/pay"));
        shadowOf(view).getWebViewClient().onPageStarted(view, page.location, null);
        launched(AuAuthLauncher.class, 2);
        host.waitFor(AuPurchaseWebView.class);
        user.dialog(0, PURCHASE_ERROR);
    }

    /** sp-mode paid (set by the test), for a purchase that turned Wi-Fi off: the end step asks about Wi-Fi, then downloads. */
    @Test
    public void paidSpModeAsksAboutWiFiAndStartsTheDownload() throws Exception {
        carrierPayment("06");
        StandIn.setPaid(true);
        PurchaseBean bean = track(10200, 10201);
        bean.setConnectWiFiTo3G(true);
        WebView view = spModePaymentForm(bean);
        shadowOf(view).getWebViewClient().onPageStarted(view, StandIn.BASE + "/meta/SPModePurchaseEndAction.do", null);
        host.waitFor(PurchaseWiFiConnect.class);
        user.pressDialogButton("購入した作品をダウンロードします。\nWi-Fiに接続してからダウンロードしますか？", "いいえ");
        host.waitFor(DownloadList.class);
        host.runUntil(() -> AppHost.texts(host.current()).contains("夜明けの灯"), AppHost.TIMEOUT_MS);
        assertTrue(AppHost.shown(host.current()), AppHost.texts(host.current()).contains("夜明けの灯"));
    }

    // -------------------------------------------------------------------------------------------

    /**
     * Starts sp-mode's sign-in screen and runs its OpenID step: the stand-in's sign-in page sends the web view to the page
     * whose input fields the screen's script hands over; returns the web view of the next screen, once it loaded the
     * payment form.
     */
    private WebView spModePaymentForm(PurchaseBean bean) throws Exception {
        SpModeAuth.startActivity(host.current(), bean, AccountAction.signInAuto());
        WebView view = Shopper.webView(host.waitFor(SpModeAuth.class), R.id.spmode_layout);
        String openId = formPage(view);
        WebPage page = WebPage.post(WebPage.attribute(openId, "action"), WebPage.form(WebPage.inputs(openId)));
        shadowOf(view).getWebViewClient().onPageStarted(view, page.location, null);
        assertTrue(shadowOf(view).getLastLoadedUrl(), shadowOf(view).getLastLoadedUrl().startsWith("javascript:"));
        SpModeAuth.MoraAuthJsRelay js = (SpModeAuth.MoraAuthJsRelay) shadowOf(view).getJavascriptInterface("mora_sp_auth_interface");
        for (Map.Entry<String, String> e : WebPage.inputs(WebPage.get(page.location).body).entrySet()) {
            js.setOpPostParamsMap(e.getKey(), e.getValue());
        }
        js.steelEnd();
        view = Shopper.webView(host.waitFor(SpModePurchaseStart.class), R.id.spmode_layout);
        formPage(view);
        return view;
    }

    /** Waits until a screen of the class has been shown the given number of times (it may have closed itself since). */
    private void launched(Class<?> screen, int times) {
        host.runUntil(() -> host.screens().stream().filter(screen.getSimpleName()::equals).count() >= times, AppHost.TIMEOUT_MS);
        assertEquals(host.screens().toString(), times, host.screens().stream().filter(screen.getSimpleName()::equals).count());
    }

    /** Makes a carrier the account's default payment, as the payment screens register it. */
    private static void carrierPayment(String payMethod) throws Exception {
        UserPaymentRegisterParamBean p = new UserPaymentRegisterParamBean();
        p.onlyDefault = UserPaymentRegisterParamBean.ONLY_DEFAULT_OFF;
        p.defaultFlg = "1";
        p.payCategory = "03";
        p.payMethod = payMethod;
        new MoraHttpController(Http.Method.POST, Property.getMapfServer(), Property.getPaymentRegisterDo(), p).getBean(UserPaymentRegisterResBean.class);
    }

    private static PurchaseBean track(int packageNo, int materialNo) throws Exception {
        PurchaseBean bean = new PurchaseBean(Shopper.packageUrl(packageNo), materialNo);
        bean.build();
        return bean;
    }

    /** The HTML the screen loads into its web view (a self-posting form), once it has. */
    private String formPage(WebView view) {
        host.runUntil(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null || shadowOf(view).getLastLoadData() != null, AppHost.TIMEOUT_MS);
        return shadowOf(view).getLastLoadDataWithBaseURL() != null ? shadowOf(view).getLastLoadDataWithBaseURL().data
                : shadowOf(view).getLastLoadData().data;
    }
}
