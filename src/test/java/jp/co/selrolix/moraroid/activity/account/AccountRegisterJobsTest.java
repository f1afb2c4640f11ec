/*
 * Walks through creating an account on the three registration screens, profile, market info and
 * confirmation, reached from a signed-out store top's user menu. profile() brings the app there,
 * fill types the five profile fields, and refused checks that Next stays on the screen with a
 * given error dialog. The success test checks the device tables, the saved ID and the server's
 * profile. It also checks that the same MusicTop instance now shows the account's user menu. The
 * other test runs the profile screen's refusals one after another on the same screen.
 */
package jp.co.selrolix.moraroid.activity.account;

import static jp.co.selrolix.moraroid.StandIn.HANAKO;
import static jp.co.selrolix.moraroid.AppHost.tap;
import static jp.co.selrolix.moraroid.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.activity.music.MusicTop;
import jp.co.selrolix.moraroid.activity.music.StoreScreens;
import jp.co.selrolix.moraroid.bean.meta.UserReferenceResBean;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.db.TableAccount;
import jp.co.selrolix.moraroid.db.TableProfile;
import jp.co.selrolix.moratouch.R;

/**
 * Creating an account, from the store top's user menu's button (nothing else starts it) after the launch lands on the
 * sign-in screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRegisterJobsTest {

    private static final String NEW_MAIL = "new.user@example.com";

    private AppHost host;
    private MusicTop top;

    @Before
    public void setUp() {
        host = new AppHost(false);
    }

    /** The profile screen as the user menu's button opens it, signed out. */
    private AccountInputProfile profile() {
        // Launching to the sign-in screen leaves the app signed out, so the user menu offers the
        // add-account button.
        host.launch(null, AccountSigninInput.class);
        top = StoreScreens.open(host, MusicTop.class, new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)); // as <MJI:top:> opens it
        // Row 2 of the signed-out user menu holds the add-account button.
        StoreScreens.row(StoreScreens.userMenu(top), 2).findViewById(R.id.ButtonAccountAdd).performClick();
        return host.waitFor(AccountInputProfile.class);
    }

    private static void fill(AccountInputProfile p, String mail, String mailAgain, String password, String passwordAgain) {
        type(p, R.id.NickName, "しんき");
        type(p, R.id.MailAddress, mail);
        type(p, R.id.MailAddressConfirm, mailAgain);
        type(p, R.id.Password, password);
        type(p, R.id.PasswordConfirm, passwordAgain);
    }

    @Test
    public void anAccountCreatedOnTheScreensIsRegisteredAndSignedIn() throws Exception {
        AccountInputProfile p = profile();
        fill(p, NEW_MAIL, NEW_MAIL, "Newuser123", "Newuser123");
        tap(p, R.id.ButtonNext);

        AccountInputMarketInfo m = host.waitFor(AccountInputMarketInfo.class);
        // The birth spinner has a selected item once the screen has finished setting up, and the
        // selections below must come after that.
        host.runUntil(() -> ((Spinner) m.findViewById(R.id.BirthYear)).getSelectedItem() != null, AppHost.TIMEOUT_MS); // set up
        ((Spinner) m.findViewById(R.id.Area)).setSelection(13);
        ((Spinner) m.findViewById(R.id.Sex)).setSelection(1);
        long now = SystemClock.uptimeMillis();
        // The birth field opens its date dialog on a touch-up, not on a click, so an ACTION_UP
        // event at this instant is dispatched.
        m.findViewById(R.id.BirthYear).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        host.waitDialog(R.string.ACCOUNT_COMMON_BIRTHYEAR);
        host.press(DialogInterface.BUTTON_POSITIVE); // the calendar's date
        tap(m, R.id.ButtonNext);

        // The confirmation echoes the entries: area index 13 reads as 東京都, sex index 1 as 男性, and
        // the birth date is the dialog's default.
        AccountInputComfirm c = host.waitFor(AccountInputComfirm.class);
        assertEquals(NEW_MAIL, ((TextView) c.findViewById(R.id.MailAddress)).getText().toString());
        assertEquals("東京都", ((TextView) c.findViewById(R.id.Pref)).getText().toString());
        assertEquals("1980/01/01", ((TextView) c.findViewById(R.id.BirthYear)).getText().toString());
        assertEquals("男性", ((TextView) c.findViewById(R.id.Sex)).getText().toString());
        tap(c, R.id.ButtonOk_nopay);
        host.waitDialog(R.string.COMMON_STR_ACCOUNT_REGIST_COMPLETE_REGIST);
        host.press(DialogInterface.BUTTON_POSITIVE); // on to the payment methods
        host.waitFor(AccountPaymentMenu.class);

        // Registering also signed in: the new id is both the current and the last-login user, and
        // the mail and password are stored on the device.
        String id = StaticInfo.getAmsUserId();
        assertEquals(id, TableProfile.getLastLoginUser());
        assertEquals(NEW_MAIL, TableAccount.getMailAddress(id));
        assertEquals("Newuser123", TableAccount.getPassword(id));
        // The mail is also saved as the account ID, as with the save-ID option on the sign-in
        // screen.
        assertEquals(NEW_MAIL, Property.getSavedAccountID());
        // The server profile holds the screens' choices as codes, such as "13" for the area and
        // "1" for the sex.
        UserReferenceResBean server = AccountAction.getUserProfile(AccountAction.signInAuto());
        assertEquals(id, server.moraUserId);
        assertEquals("しんき", server.nickName);
        assertEquals("13", server.prefectureCode);
        assertEquals("1980/01/01", server.birthDate);
        assertEquals("1", server.gender);

        assertSame(top, host.back(MusicTop.class)); // the payment menu's Back: the same top, whose user menu is the account's now
        List<String> menu = StoreScreens.rows(StoreScreens.userMenu(top));
        // The signed-in menu has the account entry at row 1 and purchase history at row 3, where
        // the signed-out menu had the add button at row 2.
        assertTrue(menu.toString(), menu.get(1).startsWith("アカウント") && menu.get(3).startsWith("購入履歴"));
    }

    @Test
    public void theProfileScreenRefusesMismatchesAShortPasswordAndATakenMail() {
        AccountInputProfile p = profile();
        // Each call retypes every field and leaves the screen in place, so no case depends on the
        // inputs of the one before.
        refused(p, NEW_MAIL, "new.user@example.org", "Newuser123", "Newuser123", R.string.ERR_MSG_WRONG_CONFIRM_MAILADDRESS);
        refused(p, NEW_MAIL, NEW_MAIL, "Newuser123", "Newuser124", R.string.ERR_MSG_WRONG_CONFIRM_PASSWORD);
        refused(p, NEW_MAIL, NEW_MAIL, "New1", "New1", R.string.ERR_MSG_INVALID_PASSWORD_LENGTH);
        // The seeded account's address is already taken, so registering it again is refused.
        refused(p, HANAKO, HANAKO, "Newuser123", "Newuser123", R.string.ERR_MSG_MAILADDRESS_ISEXIST);
        assertTrue(host.current() instanceof AccountInputProfile);
    }

    /** Next with these inputs stays on the screen with the message. */
    private void refused(AccountInputProfile p, String mail, String mailAgain, String password, String passwordAgain, int message) {
        fill(p, mail, mailAgain, password, passwordAgain);
        tap(p, R.id.ButtonNext);
        host.waitDialog(message);
        host.press(DialogInterface.BUTTON_POSITIVE);
    }
}
