/*
 * Drives the account menu through AppHost as a user would: it opens the menu as the store top's
 * user menu does, taps rows, types into fields and answers dialogs, then checks what reached the
 * device tables and the server. Rows are addressed by position. Rows 0 and 1 first show
 * AccountSigninNoMail for the password, and open relies on that to type the password only there.
 * The first test opens the menu signed out and then signs in from the launcher; every other test
 * signs in from the launcher first. Server results are read with profileOnServer, which signs in
 * again from the stored account.
 */
package jp.co.selrolix.moraroid.activity.account;

import static jp.co.selrolix.moraroid.StandIn.HANAKO;
import static jp.co.selrolix.moraroid.StandIn.HANAKO_PASSWORD;
import static jp.co.selrolix.moraroid.AppHost.tap;
import static jp.co.selrolix.moraroid.AppHost.tapRow;
import static jp.co.selrolix.moraroid.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.activity.menu.HistoryScreens;
import jp.co.selrolix.moraroid.activity.music.MusicTop;
import jp.co.selrolix.moraroid.bean.meta.SigninParamBean;
import jp.co.selrolix.moraroid.bean.meta.UserReferenceResBean;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.db.TableAccount;
import jp.co.selrolix.moratouch.R;

/**
 * The account menu and the screens it opens, as the store top's user menu starts it (nothing else does), after a sign-in
 * from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountMenuJobsTest {

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost(false);
    }

    /** The account menu as the user menu's Account row opens it. */
    private AccountMenu accountMenu() {
        // CLEAR_TOP with SINGLE_TOP brings a menu already in the stack to the top instead of
        // stacking another, so calling this repeatedly in a loop still leaves one menu.
        host.start(AccountMenu.class, new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        return host.waitFor(AccountMenu.class);
    }

    /** Opens the menu's row and, where it asks for the password first, gives it. */
    private <T extends Activity> T open(int row, Class<T> screen) {
        tapRow(accountMenu(), R.id.AccountMenu_ListView, row);
        // Rows 0 (profile) and 1 (payment) pass through AccountSigninNoMail first; rows 2 to 4
        // open their screen directly, and that screen takes the password itself.
        if (row <= 1) {
            AccountSigninNoMail s = host.waitFor(AccountSigninNoMail.class);
            type(s, R.id.Password, HANAKO_PASSWORD);
            tap(s, R.id.ButtonOK);
        }
        return host.waitFor(screen);
    }

    /** The profile the stand-in gives the signed-in account now. */
    private static UserReferenceResBean profileOnServer() throws Exception {
        // Signs in again from the stored account, so the profile comes fresh from the server
        // rather than from the device tables.
        return AccountAction.getUserProfile(AccountAction.signInAuto());
    }

    @Test
    public void theMenuOpensEachRowsScreenOnlyWhenSignedIn() {
        // Launching to the sign-in screen without signing in leaves the app signed out for the
        // first tap.
        host.launch(null, AccountSigninInput.class);
        tapRow(accountMenu(), R.id.AccountMenu_ListView, 0);
        // Signed out, tapping row 0 shows the need-to-sign-in dialog, and the menu stays in front.
        host.waitDialog(R.string.ERR_MSG_NEED_FOR_SIGNIN_STR);
        assertTrue(host.current() instanceof AccountMenu);
        host.press(DialogInterface.BUTTON_POSITIVE);

        host.signInFromLauncher(HANAKO);
        // Expected screen for each row index, paired with the nextActivity extra it must carry:
        // the password screen of rows 0 and 1 names where it goes after the password, and the
        // other rows carry no extra.
        Class<?>[] screens = {AccountSigninNoMail.class, AccountSigninNoMail.class, AccountResetPassword.class,
                AccountMailMagazine.class, AccountDelExplain.class};
        Class<?>[] next = {AccountInputProfile.class, AccountPaymentMenu.class, null, null, null};
        for (int row = 0; row < screens.length; row++) {
            tapRow(accountMenu(), R.id.AccountMenu_ListView, row);
            Activity a = host.waitFor(screens[row].asSubclass(Activity.class));
            // A null expectation means the extra is absent, since getStringExtra then returns
            // null.
            assertEquals(next[row] == null ? null : next[row].getName(), a.getIntent().getStringExtra("nextActivity"));
        }
    }

    @Test
    public void theProfileChangeAsksForThePasswordAndReachesTheServer() throws Exception {
        host.signInFromLauncher(HANAKO);
        tapRow(accountMenu(), R.id.AccountMenu_ListView, 0);
        AccountSigninNoMail s = host.waitFor(AccountSigninNoMail.class);
        // The password screen shows the signed-in account's mail address, so only the password is
        // typed.
        assertEquals(HANAKO, ((TextView) s.findViewById(R.id.MailAddress)).getText().toString());
        type(s, R.id.Password, "Hanako2025");
        tap(s, R.id.ButtonOK);
        // After the wrong-password dialog the user is still on AccountSigninNoMail, as the next
        // waitFor checks.
        host.waitDialog(R.string.ERR_MSG_WRONG_PASSWORD);
        host.press(DialogInterface.BUTTON_POSITIVE);
        s = host.waitFor(AccountSigninNoMail.class);
        type(s, R.id.Password, HANAKO_PASSWORD);
        tap(s, R.id.ButtonOK);

        AccountInputProfile p = host.waitFor(AccountInputProfile.class);
        // Waits for the profile to load from the server; the nickname field shows the seeded
        // nickname once it has.
        host.runUntil(() -> "はなこ".equals(((TextView) p.findViewById(R.id.NickName)).getText().toString()), AppHost.TIMEOUT_MS);
        // When changing a profile, the password field is hidden, so the password cannot change
        // here; the server check at the end confirms it stayed the same.
        assertEquals(View.GONE, p.findViewById(R.id.Password).getVisibility());
        type(p, R.id.NickName, "はなちゃん");
        tap(p, R.id.ButtonNext);
        AccountInputMarketInfo m = host.waitFor(AccountInputMarketInfo.class);
        // The birth spinner shows the seeded birth date once the market-info screen has loaded the
        // profile.
        host.runUntil(() -> "1990/05/12".equals(((android.widget.Spinner) m.findViewById(R.id.BirthYear)).getSelectedItem()), AppHost.TIMEOUT_MS);
        tap(m, R.id.ButtonNext);
        AccountInputComfirm c = host.waitFor(AccountInputComfirm.class);
        assertEquals("はなちゃん", ((TextView) c.findViewById(R.id.NickName)).getText().toString());
        assertEquals("東京都", ((TextView) c.findViewById(R.id.Pref)).getText().toString());
        assertEquals("1990/05/12", ((TextView) c.findViewById(R.id.BirthYear)).getText().toString());
        // The no-payment OK button submits the change; the completion dialog then leads back to
        // MusicTop.
        tap(c, R.id.ButtonOk_nopay);
        host.waitDialog(R.string.COMMON_STR_ACCOUNT_REGIST_COMPLETE_UPDATE);
        host.press(DialogInterface.BUTTON_POSITIVE);
        host.waitFor(MusicTop.class);

        // The device copy of the nickname is updated as well as the server's.
        assertEquals("はなちゃん", TableAccount.getNickName(StaticInfo.getAmsUserId()));
        UserReferenceResBean server = profileOnServer();
        assertEquals("はなちゃん", server.nickName);
        assertEquals("13", server.prefectureCode);
        assertEquals("1990/05/12", server.birthDate);
        assertEquals(HANAKO_PASSWORD, server.password);
    }

    @Test
    public void theMailMagazineSettingIsStoredOnTheServer() throws Exception {
        host.signInFromLauncher(HANAKO);
        // Row 3 takes the password on the mail magazine screen itself, so open types nothing on
        // the way.
        AccountMailMagazine m = open(3, AccountMailMagazine.class);
        type(m, R.id.Password, HANAKO_PASSWORD);
        tap(m, R.id.ButtonOK);
        host.waitDialog(R.string.ACCOUNT_MAIL_MAGAZINE_DIALOG_TITLE);
        android.widget.ListView items = ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        // The server records this choice as "0", as checked below.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1); // off
        // The screen finishes after the choice is sent, so the test waits on isFinishing rather
        // than on a dialog.
        host.runUntil(m::isFinishing, AppHost.TIMEOUT_MS);

        assertTrue(m.isFinishing());
        assertEquals("0", profileOnServer().mailMagazine);
    }

    @Test
    public void thePasswordChangeNeedsTheCurrentPasswordAndKeepsTheAutoSignIn() throws Exception {
        host.signInFromLauncher(HANAKO);
        HistoryScreens.periods(host); // not signing in again while the password changes
        AccountResetPassword r = open(2, AccountResetPassword.class);
        assertEquals(HANAKO, ((TextView) r.findViewById(R.id.MailAddress)).getText().toString());
        type(r, R.id.CurPassword, HANAKO_PASSWORD);
        type(r, R.id.Password, "Hanako2026");
        // The confirmation differs from the new password while the current password is right, so
        // this mismatch has its own message.
        type(r, R.id.PasswordConfirm, "Hanako2027");
        tap(r, R.id.ButtonOK);
        host.waitDialog(R.string.ERR_MSG_WRONG_CONFIRM_PASSWORD);
        host.press(DialogInterface.BUTTON_POSITIVE);

        // A new password containing the whole mail address is refused with a message of its own.
        type(r, R.id.Password, HANAKO + "9");
        type(r, R.id.PasswordConfirm, HANAKO + "9");
        tap(r, R.id.ButtonOK);
        host.waitDialog(R.string.ERR_MSG_PASSWORD_INCLUDE_MAILADDRESS);
        host.press(DialogInterface.BUTTON_POSITIVE);

        // With the new password now acceptable, a wrong current password is refused.
        type(r, R.id.CurPassword, "Hanako2025");
        type(r, R.id.Password, "example"); // a part of the address is allowed
        type(r, R.id.PasswordConfirm, "example");
        tap(r, R.id.ButtonOK);
        host.waitDialog(R.string.ERR_MSG_ISNOT_CURRENT_PASSWORD);
        host.press(DialogInterface.BUTTON_POSITIVE);

        // Only the current password is retyped; the new and confirmation fields still hold the
        // accepted value.
        type(r, R.id.CurPassword, HANAKO_PASSWORD);
        tap(r, R.id.ButtonOK);
        host.waitDialog(R.string.reset_password_complete);

        // The device's stored password follows the change.
        assertEquals("example", TableAccount.getPassword(StaticInfo.getAmsUserId()));
        assertEquals("example", profileOnServer().password); // the auto sign-in uses the new one
    }

    @Test
    public void deletingTheAccountUnsubscribesAndWipesTheDevice() throws Exception {
        host.signInFromLauncher(HANAKO);
        String id = StaticInfo.getAmsUserId();
        // Row 4 opens the explanation screen, which takes the password before the confirmation
        // screen.
        AccountDelExplain e = open(4, AccountDelExplain.class);
        type(e, R.id.Password, HANAKO_PASSWORD);
        tap(e, R.id.ButtonOK);
        AccountDelComfirm c = host.waitFor(AccountDelComfirm.class);
        assertEquals(HANAKO, ((TextView) c.findViewById(R.id.MailAddress)).getText().toString());
        // The confirmation's OK unsubscribes; by the time the finish screen shows, the device
        // records are gone, as checked below.
        tap(c, R.id.ButtonOK);
        AccountDelFinish f = host.waitFor(AccountDelFinish.class);
        assertEquals(HANAKO, ((TextView) f.findViewById(R.id.MailAddress)).getText().toString());

        assertNull(TableAccount.getMailAddress(id));
        assertNull(StaticInfo.getAmsUserId());
        SigninParamBean again = new SigninParamBean();
        again.mailAddress = HANAKO;
        again.password = HANAKO_PASSWORD;
        try {
            // A fresh sign-in with the old credentials must fail with the removed-account kind.
            AccountAction.signIn(again, false);
            throw new AssertionError("signed in to a deleted account");
        } catch (jp.co.selrolix.moraroid.net.MAPFException removed) {
            assertEquals(jp.co.selrolix.moraroid.net.ResultCode.KIND_HTK_REMOVED_ACCOUNT_1011, jp.co.selrolix.moraroid.net.ResultCode.getKind(removed));
        }
        tap(f, R.id.ButtonOK);
        // The finish screen's OK closes the app; the last screen name the host recorded is
        // MusicTop.
        host.runUntil(() -> host.current() == null, AppHost.TIMEOUT_MS);
        assertEquals("MusicTop", host.screens().get(host.screens().size() - 1));
        assertNull("the app has closed", host.current());
    }
}
