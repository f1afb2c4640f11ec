package jp.co.selrolix.moraroid.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.activity.account.AccountSigninInput;
import jp.co.selrolix.moraroid.activity.menu.CouponBox;
import jp.co.selrolix.moraroid.bean.meta.CouponParamBean;
import jp.co.selrolix.moraroid.bean.meta.CouponRegisterResBean;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.PurchaseStoreWebView;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moratouch.R;

/** The rules the purchase jobs rest on: coupon-only and auth-key products, the purchase sign-in dialog's errors, and the coupon box's. */
public class PurchaseRulesTest extends ShopperTest {

    /**
     * A track sold with a coupon only asks to be bought with a coupon and opens the coupon page; a package sold to holders of its auth
     * key opens the coupon page for an account without the key, the buy page for one with it.
     */
    @Test
    public void couponOnlyAndAuthKeyProductsLeadToTheCouponPageUnlessTheKeyIsHeld() throws Exception {
        user.signIn("hanako@example.com", "Hanako2024");
        user.openPackage(10600);
        user.buyRow("おやすみのうた");
        user.pressDialogButton("この作品はクーポンでのみ購入できます。", "購入する");
        assertEquals(StandIn.BASE + "/store/app/coupon", storePage());

        user.openPackage(10500);
        user.click(R.id.Purchase);
        user.pressDialogButton("この作品の購入には認証キーのクーポンが必要です。", "はい");
        assertEquals(StandIn.BASE + "/store/app/coupon", storePage());

        CouponParamBean key = new CouponParamBean();
        key.couponId = "SORA-KEY-0000001";
        new MoraHttpController(Http.Method.POST, Property.getMapfServer(), Property.getCouponRegisterDo(), key).getBean(CouponRegisterResBean.class);
        user.openPackage(10500);
        user.click(R.id.Purchase);
        assertEquals(StandIn.BASE + "/store/app/buy", storePage());
    }

    /** The purchase sign-in dialog comes back with the mail kept after a wrong password and after an unknown mail, saying which. */
    @Test
    public void purchaseSignInDialogReopensOnAWrongPasswordOrAnUnknownMail() {
        user.openPackage(10100);
        user.click(R.id.Purchase);
        user.signInDialog("hanako@example.com", "Wrong2024");
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, AppHost.TIMEOUT_MS);
        assertEquals("パスワードが正しくありません。", ShadowToast.getTextOfLatestToast());
        Dialog again = user.dialog(R.id.Login_OK, null);
        assertEquals("hanako@example.com", ((TextView) again.findViewById(R.id.Login_MailAddress)).getText().toString());

        user.signInDialog("nobody@example.com", "Hanako2024");
        host.runUntil(() -> !"パスワードが正しくありません。".equals(ShadowToast.getTextOfLatestToast()), AppHost.TIMEOUT_MS);
        assertEquals("このメールアドレスは登録されていません。", ShadowToast.getTextOfLatestToast());
        again = user.dialog(R.id.Login_OK, null);
        assertEquals("nobody@example.com", ((TextView) again.findViewById(R.id.Login_MailAddress)).getText().toString());
    }

    /** The coupon box closes when signed out; signed in, it says why an unknown, an expired or an already registered coupon is refused. */
    @Test
    public void couponBoxSaysWhyACouponIsRefused() {
        host.start(CouponBox.class, null);
        host.runUntil(() -> !(host.current() instanceof CouponBox), AppHost.TIMEOUT_MS);
        assertTrue(host.current() instanceof AccountSigninInput);

        user.signIn("taro@example.com", "Taro2023x");
        host.start(CouponBox.class, null);
        register("NOSUCH-COUPON-01", "このクーポンは現在ご利用いただけません。");
        register("OLD-2023-0000001", "このクーポンは有効期限が切れています。");
        register("SORA-KEY-0000001", "登録が完了しました。");
        register("SORA-KEY-0000001", "このクーポンはすでに登録されています。");
    }

    // -------------------------------------------------------------------------------------------

    /**
     * Types the coupon id into the coupon box and registers it; the answer must say the message. The answer is closed with
     * its button if it is still up (a player-status update from an earlier screen may close the app's current dialog).
     */
    private void register(String couponId, String message) {
        CouponBox box = host.waitFor(CouponBox.class);
        host.runUntil(() -> ((ListView) box.findViewById(R.id.Coupon_ListView)).getAdapter() != null, AppHost.TIMEOUT_MS);
        int shown = ShadowDialog.getShownDialogs().size();
        ((TextView) box.findViewById(R.id.Regist_EditText)).setText(couponId);
        box.findViewById(R.id.couponRegisterBtn).performClick();
        host.runUntil(() -> answer(shown, message) != null, AppHost.TIMEOUT_MS);
        Dialog d = answer(shown, message);
        assertTrue("no answer " + message + " on\n" + AppHost.shown(host.current()), d != null);
        if (d.isShowing()) {
            Shopper.find(d.getWindow().getDecorView(), message.startsWith("登録") ? "OK" : "はい").performClick();
        }
    }

    /** A dialog shown since the count was taken that says the message. */
    private static Dialog answer(int since, String message) {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (Dialog d : all.subList(Math.min(since, all.size()), all.size())) {
            if (d.getWindow() != null && Shopper.findPart(d.getWindow().getDecorView(), message) != null) {
                return d;
            }
        }
        return null;
    }

    /** The page the store screen posts to, once it has; then the screen is closed. */
    private String storePage() {
        PurchaseStoreWebView store = host.waitFor(PurchaseStoreWebView.class);
        String url = user.posted(Shopper.webView(store, R.id.webview_layout)).getPostedUrl();
        store.findViewById(R.id.inbrowser_closebtn).performClick();
        host.runUntil(() -> !(host.current() instanceof PurchaseStoreWebView), AppHost.TIMEOUT_MS);
        return url;
    }
}
