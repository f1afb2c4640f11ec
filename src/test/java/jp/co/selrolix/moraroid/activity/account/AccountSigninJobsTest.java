/*
 * Covers signing in from the launcher and its refusals, signing out with a saved ID and the
 * password reminder, and a stored login that no longer matches the server before the purchase
 * history. Each test starts from a fresh AppHost, and signed-in tests use host.signInFromLauncher,
 * which ends on PurchaseHistory2. Device state is checked through StaticInfo, TableProfile,
 * TableAccount and the session cookie, and screen state through dialogs and toasts. The last test
 * shows the password window: a purchase right after sign-in asks for nothing. Once the window is
 * ended, a sign-in dialog must be answered before the purchase history opens.
 */
package jp.co.selrolix.moraroid.activity.account;

import static jp.co.selrolix.moraroid.StandIn.HANAKO;
import static jp.co.selrolix.moraroid.StandIn.HANAKO_PASSWORD;
import static jp.co.selrolix.moraroid.AppHost.tap;
import static jp.co.selrolix.moraroid.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.activity.menu.HistoryScreens;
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
        host = new AppHost(false);
    }

    @Test
    public void signInStoresTheAccountAndSessionAndOpensThePurchaseHistory() throws Exception {
        PurchaseHistory2 h = host.signInFromLauncher(HANAKO);

        String id = StaticInfo.getAmsUserId();
        // The seeded account's user id.
        assertEquals("M000000101", id);
        assertEquals(id, TableProfile.getLastLoginUser());
        assertEquals(HANAKO, TableAccount.getMailAddress(id));
        assertEquals(HANAKO_PASSWORD, TableAccount.getPassword(id));
        assertEquals("はなこ", TableAccount.getNickName(id));
        assertNotNull("MORASESSIONID", MoraHttpController.getMoraCookie());
        // A toast confirms the sign-in.
        assertEquals(h.getString(R.string.COMMON_STR_SIGN_IN), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInRefusesEmptyFieldsAWrongPasswordAndAnUnknownMail() throws Exception {
        AccountSigninInput s = host.launch(null, AccountSigninInput.class);
        // OK stays disabled until a password is typed.
        assertFalse("OK without a password", s.findViewById(R.id.ButtonOK).isEnabled());
        type(s, R.id.Password, HANAKO_PASSWORD);
        // With a password but no mail address, OK is enabled, and tapping it shows the
        // mail-required dialog.
        tap(s, R.id.ButtonOK);
        host.waitDialog(R.string.LAYOUT_VALID_MAIL_REQUIRED);
        host.press(DialogInterface.BUTTON_POSITIVE);

        type(s, R.id.MailAddress, HANAKO);
        type(s, R.id.Password, "Hanako2025");
        tap(s, R.id.ButtonOK);
        // Read again from the host rather than reusing s; a wrong password empties the password
        // field, which disables OK again.
        s = host.waitFor(AccountSigninInput.class);
        host.waitDialog(R.string.ERR_MSG_WRONG_PASSWORD);
        assertEquals("", ((TextView) s.findViewById(R.id.Password)).getText().toString());
        assertFalse(s.findViewById(R.id.ButtonOK).isEnabled());
        host.press(DialogInterface.BUTTON_POSITIVE);

        type(s, R.id.MailAddress, "nobody@example.com");
        type(s, R.id.Password, HANAKO_PASSWORD);
        tap(s, R.id.ButtonOK);
        // An address the server does not know gets its own message.
        host.waitDialog(R.string.ERR_MSG_NOT_REGIST_MAILADDRESS);

        assertTrue(host.current() instanceof AccountSigninInput);
        // None of the refused attempts stored a login or a session cookie.
        assertNull(TableProfile.getLastLoginUser());
        assertNull(MoraHttpController.getMoraCookie());
    }

    @Test
    public void forgotPasswordAfterASignOutOpensTheStoresReminderForTheSavedMailAddress() throws Exception {
        AccountSigninInput s = host.launch(null, AccountSigninInput.class);
        ((android.widget.CheckBox) s.findViewById(R.id.save_id_checkbox)).setChecked(true);
        // With save ID checked, the mail address survives the sign-out below.
        type(s, R.id.MailAddress, HANAKO);
        type(s, R.id.Password, HANAKO_PASSWORD);
        tap(s, R.id.ButtonOK);
        host.waitFor(PurchaseHistory2.class);
        // Signing out from the drawer lands on the sign-in screen with the saved address filled
        // in.
        s = host.tapDrawer(R.id.navi_item_sign_out, AccountSigninInput.class);
        assertNull("signed out", TableProfile.getLastLoginUser());
        assertEquals("the saved ID", HANAKO, ((TextView) s.findViewById(R.id.MailAddress)).getText().toString());

        tap(s, R.id.password_forgotten_text);
        // The reminder opens in the browser with the saved address percent-encoded as a query
        // parameter.
        assertEquals("https://127.0.0.1/store/app/passwordRemind?mailAddress=hanako%40example.com", host.browsed());
    }

    @Test
    public void aPasswordChangedElsewhereWipesTheStoredLoginBeforeThePurchaseHistory() throws Exception {
        PurchaseHistory2 h = host.signInFromLauncher(HANAKO);
        // As in the menu's password test, the history periods are loaded before the stored
        // password is altered.
        HistoryScreens.periods(host);
        TableAccount.updatePassword(StaticInfo.getAmsUserId(), "Hanako2023"); // no longer the account's password

        // Opening the purchase history from the drawer triggers the automatic re-sign-in with the
        // stored, now wrong, password.
        AppHost.drawer(h).getMenu().performIdentifierAction(R.id.navi_item_purchase_history, 0);
        host.waitDialog(R.string.ERR_AUTO_SIGNIN_UNMATCH_PASS);
        // A second dialog shows the error code string.
        host.waitDialog("EH1011203");
        // The stored login is already wiped while the dialog waits for an answer.
        assertNull(TableProfile.getLastLoginUser());
        assertNull(StaticInfo.getAmsUserId());
        host.press(DialogInterface.BUTTON_POSITIVE);
        // Answering leads to the sign-in screen.
        host.waitFor(AccountSigninInput.class);
    }

    @Test
    public void anAccountUnsubscribedElsewhereIsDeletedFromTheDeviceBeforeThePurchaseHistory() throws Exception {
        PurchaseHistory2 h = host.signInFromLauncher(HANAKO);
        HistoryScreens.periods(host);
        String id = StaticInfo.getAmsUserId();
        UnsubscribeParamBean elsewhere = new UnsubscribeParamBean();
        elsewhere.password = HANAKO_PASSWORD;
        // Unsubscribes on the server directly with this device's session, leaving the device
        // tables untouched.
        new MoraHttpController(Http.Method.POST, Property.getMapfServer(), Property.getUnsubscribeDo(), elsewhere)
                .getBean(UnsubscribeResBean.class);

        AppHost.drawer(h).getMenu().performIdentifierAction(R.id.navi_item_purchase_history, 0);
        // The re-sign-in finds the account removed, deletes it from the device and shows the
        // no-account message.
        host.waitDialog(R.string.ERR_MSG_NOT_ACCOUNT_SERVICE);
        assertNull(TableAccount.getMailAddress(id));
        assertNull(TableProfile.getLastLoginUser());
    }

    @Test
    public void aPurchaseSignsInSilentlyInsideThePasswordWindowAndAsksForThePasswordOutsideIt() throws Exception {
        PurchaseHistory2 h = host.signInFromLauncher(HANAKO);
        // The sign-in from the launcher opened the window.
        assertFalse("the sign-in opened the window", AccountAction.isFinishPasswordInvalidTime());
        // Inside the window, beforePurchase goes straight to the store web view without asking for
        // the password.
        h.beforePurchase(new Messenger(new SignInHandler(SignInHandler.NEXT_ACTION_ID_POINT_HISTORY_ACTIVITY), 0), null);
        PurchaseStoreWebView w = host.waitFor(PurchaseStoreWebView.class);
        // No dialog is shown on the web view.
        assertEquals("no sign-in asked", List.of(), AppHost.dialogs(w));

        AccountAction.setPassWordInvalidEndTime(true); // the window has run out
        w.beforePurchase(new Messenger(new SignInHandler(SignInHandler.NEXT_ACTION_ID_PURCHASE_HISTORY_ACTIVITY), 0), null);
        // A wrong password in the sign-in dialog shows a toast and keeps the dialog open with the
        // mail address filled in.
        host.signInDialog(HANAKO, "Hanako2025");
        host.runUntil(() -> h.getString(R.string.ERR_MSG_WRONG_PASSWORD).equals(ShadowToast.getTextOfLatestToast()), AppHost.TIMEOUT_MS);
        assertEquals(HANAKO, ((TextView) host.dialogWith(R.id.Login_Password).findViewById(R.id.Login_MailAddress)).getText().toString());
        // The correct password signs in, reopens the window and goes on to the purchase history,
        // the next action the handler was given.
        host.signInDialog(HANAKO, HANAKO_PASSWORD);

        host.waitFor(PurchaseHistory2.class);
        assertFalse("the window is open again", AccountAction.isFinishPasswordInvalidTime());
    }
}
