/*
 * Tests AccountAction's static account operations directly, without the screens: sign-in, auto
 * sign-in from the stored account, registration and password change, unsubscribe, and the purchase
 * password window. setUp resets AppHost and builds a bare MoraActivity so the app's static setup
 * runs. It also clears the session cookie, the last-login user and the current user id, so each
 * test starts signed out whatever an earlier test did. signInAsTheScreenDoes replays the sign-in
 * screen's calls in their order, and kindOf turns a failure into its ResultCode kind so the error
 * tests compare kinds, not messages. Results are read from TableAccount, TableProfile, StaticInfo
 * and the session cookie.
 */
package jp.co.selrolix.moraroid.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.activity.menu.PurchaseHistory2;
import jp.co.selrolix.moraroid.bean.meta.SigninParamBean;
import jp.co.selrolix.moraroid.bean.meta.SigninResBean;
import jp.co.selrolix.moraroid.bean.meta.UserReferenceResBean;
import jp.co.selrolix.moraroid.bean.meta.UserRegisterParamBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.db.TableAccount;
import jp.co.selrolix.moraroid.db.TableProfile;
import jp.co.selrolix.moraroid.net.MAPFException;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.net.ResultCode;

/**
 * The account rules the sign-in, registration, password and unsubscribe screens rest on, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountActionTest {

    private static final String MAIL = "hanako@example.com";
    private static final String PASSWORD = "Hanako2024";

    /** The screen AccountAction starts the next one from (StaticInfo's base activity). */
    public static class Screen extends MoraActivity {
        /**
         * Empty so that creating the activity runs only MoraActivity's own setup; the tests use it
         * as the screen whose started intents are inspected, not for any layout.
         */
        @Override
        public void customOnCreate() {
        }
    }

    private Screen screen;

    @Before
    public void setUp() throws Exception {
        new AppHost(false); // the stand-in at its seed data, and the app as a new process (no earlier test's database)
        screen = Robolectric.buildActivity(Screen.class).create().get(); // also sets up Property, the DB and StaticInfo
        // Cleared together with the next two lines so that each test begins with no session
        // cookie, no last-login user and no current user id.
        MoraHttpController.removeAllCookies();
        TableProfile.updateLastLogin(null);
        StaticInfo.setAmsUserId(null);
    }

    /** What AccountSigninInput does with the typed mail and password. */
    private SigninResBean signInAsTheScreenDoes(String mail, String password) throws Exception {
        SigninParamBean typed = new SigninParamBean();
        typed.mailAddress = mail;
        typed.password = password;
        // The false second argument is the one the sign-in screen passes; a refused sign-in throws
        // here, and the wrong-password test then finds no current user id.
        SigninResBean res = AccountAction.signIn(typed, false);
        UserReferenceResBean profile = AccountAction.getUserProfile(res);
        // Set before exitAccountToPurchaseHistory because the tests expect that call to leave the
        // typed password in TableAccount, the user id in StaticInfo, and PurchaseHistory2 started.
        profile.password = password;
        AccountAction.exitAccountToPurchaseHistory(profile);
        return res;
    }

    /**
     * Any exception other than MAPFException fails the test with its own text, so an unexpected
     * error is not mistaken for a refused sign-in.
     */
    private static int kindOf(Exception e) {
        assertTrue(e.toString(), e instanceof MAPFException);
        return ResultCode.getKind((MAPFException) e);
    }

    @Test
    public void signInStoresTheAccountAndSessionAndAutoSignInUsesThem() throws Exception {
        SigninResBean res = signInAsTheScreenDoes(MAIL, PASSWORD);

        // The response's moraUserId is the key into TableAccount, and it must match both the
        // last-login user and StaticInfo's current id.
        String id = res.moraUserId;
        assertEquals(MAIL, TableAccount.getMailAddress(id));
        assertEquals(PASSWORD, TableAccount.getPassword(id));
        assertEquals(id, TableProfile.getLastLoginUser());
        assertEquals(id, StaticInfo.getAmsUserId());
        assertNotNull("MORASESSIONID", MoraHttpController.getMoraCookie());
        // Robolectric records the intent instead of starting it; this checks that the exit step
        // opened PurchaseHistory2.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PurchaseHistory2.class.getName(), next.getComponent().getClassName());

        // the purchase-history pages sign in again from the stored account, on a fresh session
        MoraHttpController.removeAllCookies();
        // With the cookie cleared, the new session can only come from signInAuto, which has only
        // the stored mail and password to sign in with.
        assertEquals(id, AccountAction.signInAuto().moraUserId);
        assertNotNull(MoraHttpController.getMoraCookie());
    }

    @Test
    public void wrongPasswordGivesTheWrongPasswordKindAndAStaleStoredPasswordTheAutoSignInKind() throws Exception {
        try {
            // A password other than the seeded one; the screen maps the resulting kind, not the
            // message text, to its dialog.
            signInAsTheScreenDoes(MAIL, "Hanako2025");
            fail("signed in with a wrong password");
        } catch (Exception e) {
            // AccountSigninInput shows ERR_MSG_WRONG_PASSWORD for this kind of a sign-in response
            assertEquals(ResultCode.KIND_HTK_DIFFERENT_PASSWORD, kindOf(e));
            // The exception carries the parsed sign-in response, so a caller can still read the
            // refused response.
            assertTrue(((MAPFException) e).getBaseResBean() instanceof SigninResBean);
        }
        assertNull(StaticInfo.getAmsUserId());

        String id = signInAsTheScreenDoes(MAIL, PASSWORD).moraUserId;
        // Only the device copy changes; the server keeps the real password, so signInAuto sends
        // one the server rejects.
        TableAccount.updatePassword(id, "Hanako2023"); // changed elsewhere since
        try {
            AccountAction.signInAuto();
            fail("auto sign-in with a stale password");
        } catch (Exception e) {
            // MoraActivity wipes the stored login and asks to sign in again for this kind
            assertEquals(ResultCode.KIND_APP_AUTO_SIGNIN_UNMATCH_PASS, kindOf(e));
        }
    }

    @Test
    public void registrationSignsInAndAPasswordChangeKeepsAutoSignInWorking() throws Exception {
        UserRegisterParamBean bean = new UserRegisterParamBean();
        // A register value of "1" creates the account; the password change below calls the same
        // register with "2".
        bean.register = "1";
        bean.mailAddress = "new.user@example.com";
        bean.password = "Newuser123";
        bean.nickName = "しんき";
        bean.prefectureCode = "13";
        bean.gender = "1";
        bean.birthDate = "2000/01/02";
        AccountAction.register(bean);

        // No sign-in call is made, yet registering must leave a current user id, the last-login
        // user and the stored password.
        String id = StaticInfo.getAmsUserId();
        assertNotNull("signed in after registering", id);
        assertEquals(id, TableProfile.getLastLoginUser());
        assertEquals("Newuser123", TableAccount.getPassword(id));

        // AccountResetPassword: the current password signs in, the profile goes back with the new one
        SigninParamBean current = new SigninParamBean();
        current.mailAddress = TableAccount.getMailAddress(id);
        current.password = "Newuser123";
        // Signing in with the current password is what lets getUserProfile return the profile the
        // change is built from.
        UserReferenceResBean profile = AccountAction.getUserProfile(AccountAction.signIn(current, false));
        profile.password = "Changed456";
        // The register bean is built from the profile that carries the new password; only its
        // register value is set after this.
        UserRegisterParamBean change = AccountAction.getUserRegisterBean(profile);
        change.register = "2";
        AccountAction.register(change);

        // The device copy follows the change, so auto sign-in on a cleared session still succeeds
        // with the new password.
        assertEquals("Changed456", TableAccount.getPassword(id));
        MoraHttpController.removeAllCookies();
        assertEquals(id, AccountAction.signInAuto().moraUserId);
    }

    @Test
    public void unsubscribeRemovesTheStoredAccountAndTheServerAccount() throws Exception {
        String id = signInAsTheScreenDoes(MAIL, PASSWORD).moraUserId;

        // Called while signed in from the line above; afterwards both the device records and the
        // server account must be gone.
        AccountAction.deleteAccount();

        assertNull(TableAccount.getMailAddress(id));
        assertNull(TableProfile.getLastLoginUser());
        assertNull(StaticInfo.getAmsUserId());
        try {
            signInAsTheScreenDoes(MAIL, PASSWORD);
            fail("signed in to an unsubscribed account");
        } catch (Exception e) {
            // The server now answers this address with the removed-account kind, not with a
            // wrong-password or unknown-address kind.
            assertEquals(ResultCode.KIND_HTK_REMOVED_ACCOUNT_1011, kindOf(e));
        }
    }

    @Test
    public void purchasesAskForThePasswordOnlyOutsideTheWindowOpenedByASignIn() {
        // The argument picks where the window ends: after false, isFinishPasswordInvalidTime
        // reports false (window open); after true, it reports true (window over).
        AccountAction.setPassWordInvalidEndTime(false);
        assertFalse(AccountAction.isFinishPasswordInvalidTime());
        AccountAction.setPassWordInvalidEndTime(true);
        assertTrue(AccountAction.isFinishPasswordInvalidTime());
    }
}
