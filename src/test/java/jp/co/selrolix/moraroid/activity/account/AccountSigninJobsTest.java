package jp.co.selrolix.moraroid.activity.account;

import static jp.co.selrolix.moraroid.activity.account.AccountScreens.MAIL;
import static jp.co.selrolix.moraroid.activity.account.AccountScreens.PASSWORD;
import static jp.co.selrolix.moraroid.activity.account.AccountScreens.dialogText;
import static jp.co.selrolix.moraroid.activity.account.AccountScreens.leaveHistory;
import static jp.co.selrolix.moraroid.activity.account.AccountScreens.press;
import static jp.co.selrolix.moraroid.activity.account.AccountScreens.signIn;
import static jp.co.selrolix.moraroid.activity.account.AccountScreens.tap;
import static jp.co.selrolix.moraroid.activity.account.AccountScreens.type;
import static jp.co.selrolix.moraroid.activity.account.AccountScreens.waitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.activity.menu.PurchaseHistory2;
import jp.co.selrolix.moraroid.bean.meta.UnsubscribeParamBean;
import jp.co.selrolix.moraroid.bean.meta.UnsubscribeResBean;
import jp.co.selrolix.moraroid.core.Messenger;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.PurchaseStoreWebView;
import jp.co.selrolix.moraroid.core.SignInHandler;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.db.TableAccount;
import jp.co.selrolix.moraroid.db.TableProfile;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moratouch.R;

/**
 * Signing in and out, the password reminder, and the automatic re-sign-in before the purchase history, from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSigninJobsTest {

    private AppHost host;

    @Before
    public void setUp() {
        host = AccountScreens.host();
    }

    @Test
    public void signInStoresTheAccountAndSessionAndOpensThePurchaseHistory() throws Exception {
        PurchaseHistory2 h = signIn(host, MAIL, PASSWORD);

        String id = StaticInfo.getAmsUserId();
        assertEquals("M000000101", id);
        assertEquals(id, TableProfile.getLastLoginUser());
        assertEquals(MAIL, TableAccount.getMailAddress(id));
        assertEquals(PASSWORD, TableAccount.getPassword(id));
        assertEquals("はなこ", TableAccount.getNickName(id));
        assertNotNull("MORASESSIONID", MoraHttpController.getMoraCookie());
        assertEquals(h.getString(R.string.COMMON_STR_SIGN_IN), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInRefusesEmptyFieldsAWrongPasswordAndAnUnknownMail() throws Exception {
        host.launch(AppHost.launchIntent(null, null));
        AccountSigninInput s = host.waitFor(AccountSigninInput.class);
        assertFalse("OK without a password", s.findViewById(R.id.ButtonOK).isEnabled());
        type(s, R.id.Password, PASSWORD);
        tap(s, R.id.ButtonOK);
        waitDialog(host, R.string.LAYOUT_VALID_MAIL_REQUIRED);
        press(DialogInterface.BUTTON_POSITIVE);

        type(s, R.id.MailAddress, MAIL);
        type(s, R.id.Password, "Hanako2025");
        tap(s, R.id.ButtonOK);
        s = host.waitFor(AccountSigninInput.class);
        waitDialog(host, R.string.ERR_MSG_WRONG_PASSWORD);
        assertEquals("", ((TextView) s.findViewById(R.id.Password)).getText().toString());
        assertFalse(s.findViewById(R.id.ButtonOK).isEnabled());
        press(DialogInterface.BUTTON_POSITIVE);

        type(s, R.id.MailAddress, "nobody@example.com");
        type(s, R.id.Password, PASSWORD);
        tap(s, R.id.ButtonOK);
        waitDialog(host, R.string.ERR_MSG_NOT_REGIST_MAILADDRESS);

        assertTrue(host.current() instanceof AccountSigninInput);
        assertNull(TableProfile.getLastLoginUser());
        assertNull(MoraHttpController.getMoraCookie());
    }

    @Test
    public void forgotPasswordAfterASignOutOpensTheStoresReminderForTheSavedMailAddress() throws Exception {
        host.launch(AppHost.launchIntent(null, null));
        AccountSigninInput s = host.waitFor(AccountSigninInput.class);
        ((android.widget.CheckBox) s.findViewById(R.id.save_id_checkbox)).setChecked(true);
        type(s, R.id.MailAddress, MAIL);
        type(s, R.id.Password, PASSWORD);
        tap(s, R.id.ButtonOK);
        PurchaseHistory2 h = host.waitFor(PurchaseHistory2.class);
        ((NavigationView) h.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.navi_item_sign_out, 0);
        s = host.waitFor(AccountSigninInput.class);
        assertNull("signed out", TableProfile.getLastLoginUser());
        assertEquals("the saved ID", MAIL, ((TextView) s.findViewById(R.id.MailAddress)).getText().toString());

        tap(s, R.id.password_forgotten_text);
        host.runUntil(() -> !host.outside().isEmpty(), AppHost.TIMEOUT_MS);

        Intent browser = host.outside().get(host.outside().size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://127.0.0.1/store/app/passwordRemind?mailAddress=hanako%40example.com", browser.getDataString());
    }

    @Test
    public void aPasswordChangedElsewhereWipesTheStoredLoginBeforeThePurchaseHistory() throws Exception {
        PurchaseHistory2 h = signIn(host, MAIL, PASSWORD);
        leaveHistory(host, h);
        TableAccount.updatePassword(StaticInfo.getAmsUserId(), "Hanako2023"); // no longer the account's password

        ((NavigationView) h.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.navi_item_purchase_history, 0);
        waitDialog(host, R.string.ERR_AUTO_SIGNIN_UNMATCH_PASS);
        assertTrue(dialogText(host), dialogText(host).contains("EH1011203"));
        assertNull(TableProfile.getLastLoginUser());
        assertNull(StaticInfo.getAmsUserId());
        press(DialogInterface.BUTTON_POSITIVE);
        host.waitFor(AccountSigninInput.class);
    }

    @Test
    public void anAccountUnsubscribedElsewhereIsDeletedFromTheDeviceBeforeThePurchaseHistory() throws Exception {
        PurchaseHistory2 h = signIn(host, MAIL, PASSWORD);
        leaveHistory(host, h);
        String id = StaticInfo.getAmsUserId();
        UnsubscribeParamBean elsewhere = new UnsubscribeParamBean();
        elsewhere.password = PASSWORD;
        new MoraHttpController(Http.Method.POST, Property.getMapfServer(), Property.getUnsubscribeDo(), elsewhere)
                .getBean(UnsubscribeResBean.class);

        ((NavigationView) h.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.navi_item_purchase_history, 0);
        waitDialog(host, R.string.ERR_MSG_NOT_ACCOUNT_SERVICE);
        assertNull(TableAccount.getMailAddress(id));
        assertNull(TableProfile.getLastLoginUser());
    }

    @Test
    public void aPurchaseSignsInSilentlyInsideThePasswordWindowAndAsksForThePasswordOutsideIt() throws Exception {
        PurchaseHistory2 h = signIn(host, MAIL, PASSWORD);
        assertFalse("the sign-in opened the window", AccountAction.isFinishPasswordInvalidTime());
        h.beforePurchase(new Messenger(new SignInHandler(SignInHandler.NEXT_ACTION_ID_POINT_HISTORY_ACTIVITY), 0), null);
        PurchaseStoreWebView w = host.waitFor(PurchaseStoreWebView.class);
        assertEquals("no sign-in asked", "", dialogText(host));

        AccountAction.setPassWordInvalidEndTime(true); // the window has run out
        w.beforePurchase(new Messenger(new SignInHandler(SignInHandler.NEXT_ACTION_ID_PURCHASE_HISTORY_ACTIVITY), 0), null);
        Dialog d = signInDialog();
        enter(d, R.id.Login_MailAddress, MAIL);
        enter(d, R.id.Login_Password, "Hanako2025");
        d.findViewById(R.id.Login_OK).performClick();
        host.runUntil(() -> h.getString(R.string.ERR_MSG_WRONG_PASSWORD).equals(ShadowToast.getTextOfLatestToast()), AppHost.TIMEOUT_MS);
        d = signInDialog();
        assertEquals(MAIL, ((TextView) d.findViewById(R.id.Login_MailAddress)).getText().toString());
        enter(d, R.id.Login_Password, PASSWORD);
        d.findViewById(R.id.Login_OK).performClick();

        host.waitFor(PurchaseHistory2.class);
        assertFalse("the window is open again", AccountAction.isFinishPasswordInvalidTime());
    }

    /** Runs the app until the sign-in dialog shows. */
    private Dialog signInDialog() {
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.Login_Password) != null, AppHost.TIMEOUT_MS);
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("the sign-in dialog", d.findViewById(R.id.Login_Password));
        return d;
    }

    private static void enter(Dialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }
}
