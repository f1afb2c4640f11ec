/*
 * Drives the payment-method screens reached from the account menu's payment row, with AppHost
 * signing in from the launcher and answering the password screen first. paymentMenu brings the app
 * to AccountPaymentMenu for the given account. paymentMethods opens that menu's first row and
 * waits until a radio button is checked, the sign that the registered methods have arrived.
 * Results are checked on the server through profileOnServer, which signs in again from the stored
 * account. The tests cover choosing a default method, Back reported to a waiting flow through a
 * Messenger, deleting a card, and an account with no card.
 */
package jp.co.selrolix.moraroid.activity.account;

import static jp.co.selrolix.moraroid.StandIn.HANAKO;
import static jp.co.selrolix.moraroid.StandIn.HANAKO_PASSWORD;
import static jp.co.selrolix.moraroid.AppHost.tap;
import static jp.co.selrolix.moraroid.AppHost.tapRow;
import static jp.co.selrolix.moraroid.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.activity.music.MusicTop;
import jp.co.selrolix.moraroid.bean.meta.UserPaymentRegisterParamBean;
import jp.co.selrolix.moraroid.bean.meta.UserReferenceResBean;
import jp.co.selrolix.moraroid.core.Messenger;
import jp.co.selrolix.moraroid.core.PurchaseStoreWebView;
import jp.co.selrolix.moraroid.widget.RadioGroupForLinear;
import jp.co.selrolix.moratouch.R;

/**
 * The payment methods, from the account menu (as the store top's user menu starts it) after a sign-in from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPaymentJobsTest {

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost(false);
    }

    /** Signs in, opens the account menu's payment row and gives the password again. */
    private AccountPaymentMenu paymentMenu(String mail, String password) {
        host.signInFromLauncher(mail);
        // CLEAR_TOP with SINGLE_TOP brings an existing menu to the top rather than stacking a
        // second one.
        host.start(AccountMenu.class, new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // Row 1 is the payment row; it passes through AccountSigninNoMail, where the password is
        // given again.
        tapRow(host.waitFor(AccountMenu.class), R.id.AccountMenu_ListView, 1);
        AccountSigninNoMail s = host.waitFor(AccountSigninNoMail.class);
        type(s, R.id.Password, password);
        tap(s, R.id.ButtonOK);
        return host.waitFor(AccountPaymentMenu.class);
    }

    /** The payment method screen once it has the registered methods from the stand-in. */
    private AccountInputPayment paymentMethods(AccountPaymentMenu menu) {
        tapRow(menu, R.id.AccountMenu_ListView, 0);
        AccountInputPayment p = host.waitFor(AccountInputPayment.class);
        // The checked id stays -1 until a method is checked after loading, so views read earlier
        // would show no selection.
        host.runUntil(() -> ((RadioGroupForLinear) p.findViewById(R.id.radiogroup)).getCheckedRadioButtonId() != -1, AppHost.TIMEOUT_MS);
        return p;
    }

    private static UserReferenceResBean profileOnServer() throws Exception {
        return AccountAction.getUserProfile(AccountAction.signInAuto());
    }

    @Test
    public void aMethodChosenOnThePaymentScreenBecomesTheDefault() throws Exception {
        AccountInputPayment p = paymentMethods(paymentMenu(HANAKO, HANAKO_PASSWORD));
        RadioGroupForLinear methods = p.findViewById(R.id.radiogroup);
        TextView card = p.findViewById(methods.getCheckedRadioButtonId());
        // The seeded account's card is checked first; its label shows the category and the masked
        // number on two lines.
        assertEquals("クレジットカード\nVISA:xxxx-xxxx-xxxx-4242", card.getText().toString());

        // Net cash is picked by clicking its button; Next then leads to the confirmation screen.
        p.findViewById(R.id.payment_method_net_cash).performClick();
        tap(p, R.id.ButtonNext);
        AccountPaymentComfirm c = host.waitFor(AccountPaymentComfirm.class);
        assertEquals(c.getString(R.string.ACCOUNT_PAYMENTMETHOD_NETCASH), ((TextView) c.findViewById(R.id.paymentMethod)).getText().toString());
        tap(c, R.id.ButtonOk);
        host.waitDialog(R.string.COMMON_STR_PAYMENT_REGIST_COMPLETE);
        host.press(DialogInterface.BUTTON_POSITIVE);
        host.waitFor(MusicTop.class);

        UserReferenceResBean server = profileOnServer();
        // The server now reports the new default as raw category and method codes, compared as
        // they stand.
        assertEquals("02", server.defaultPayCategory);
        assertEquals("01", server.defaultPayMethod);
        // Choosing another default does not remove the card: the first registered card still has
        // paymentId 1.
        assertEquals("the card stays registered", 1, server.getRegistedCreditBean()[0].paymentId);
    }

    /** Opened by a flow that waits on a messenger, the screen's Back tells that flow. */
    @Test
    public void backTellsTheFlowThatOpenedTheScreen() {
        paymentMenu(HANAKO, HANAKO_PASSWORD);
        List<Integer> told = new ArrayList<>();
        // The handler records each message's what value; 7, given here, must come back unchanged
        // through the screen.
        Messenger flow = new Messenger(new Handler(Looper.getMainLooper(), m -> told.add(m.what)), 7);
        // The messenger goes in the intent under Messenger's class name as the key.
        host.start(AccountInputPayment.class, new Intent().putExtra(Messenger.class.getName(), flow));
        AccountInputPayment p = host.waitFor(AccountInputPayment.class);
        // Back is pressed only once the methods have loaded, so the screen is fully set up.
        host.runUntil(() -> ((RadioGroupForLinear) p.findViewById(R.id.radiogroup)).getCheckedRadioButtonId() != -1, AppHost.TIMEOUT_MS);
        host.pressBack();
        host.runUntil(() -> !told.isEmpty(), AppHost.TIMEOUT_MS);
        // Exactly one message, carrying the what value given at construction, and the screen is
        // finishing.
        assertEquals(List.of(7), told);
        assertTrue(p.isFinishing());
    }

    @Test
    public void theDeleteConfirmationDeletesTheMethodOnTheServer() throws Exception {
        paymentMenu(HANAKO, HANAKO_PASSWORD);
        UserPaymentRegisterParamBean card = new UserPaymentRegisterParamBean(); // the card as the payment screen gives it
        // paymentId 1 matches the card seeded for this account, so the delete targets it.
        card.paymentId = 1;
        card.payCategory = "01";
        card.payMethod = "01";
        card.cardCompany = "1";
        card.cardNumber = "0000000000004242";
        card.expiryMonth = "08";
        card.expiryYear = "2029";
        card.userName = "HANAKO YAMADA";
        // ACTION_DELETE under the ACTION key opens the confirmation in delete mode, with the card
        // passed under the bean's class name.
        Intent delete = new Intent().putExtra(AccountPaymentComfirm.ACTION, AccountPaymentComfirm.ACTION_DELETE)
                .putExtra(UserPaymentRegisterParamBean.class.getName(), card); // nothing in the app starts the delete mode
        // host.start returns the activity, and waitFor lets it finish setting up before its views
        // are read.
        AccountPaymentComfirm c = host.start(AccountPaymentComfirm.class, delete);
        host.waitFor(AccountPaymentComfirm.class);
        assertEquals(c.getString(R.string.ACCOUNT_INPUT_PAYMENT_DELETE_CONFIRM_TITLE), ((TextView) c.findViewById(R.id.Signin_title)).getText().toString());
        // The confirmation shows only the last four digits of the card number, masking the rest.
        assertEquals("XXXX-XXXX-XXXX-4242", ((TextView) c.findViewById(R.id.CardNumber)).getText().toString());
        tap(c, R.id.ButtonOk);
        host.waitDialog(R.string.COMMON_STR_PAYMENT_DELETE_COMPLETE);

        // With its only card deleted, the account's payment list on the server is empty.
        assertEquals(0, profileOnServer().paymentList.length);
    }

    @Test
    public void withoutACardTheScreenOffersTheStoresCardPageAndNoNext() {
        // An account with no card registered, used to see the no-card layout.
        AccountPaymentMenu menu = paymentMenu("taro@example.com", "Taro2023x");
        AccountInputPayment p = paymentMethods(menu);
        RadioGroupForLinear methods = p.findViewById(R.id.radiogroup);
        // Without a card, the checked entry is the card-registration label.
        assertEquals(p.getString(R.string.ACCOUNT_INPUT_PAYMENT_CREDIT_REGIST),
                ((TextView) p.findViewById(methods.getCheckedRadioButtonId())).getText().toString());
        assertFalse("Next with no card to pay by", p.findViewById(R.id.ButtonNext).isEnabled());
        assertEquals(p.getString(R.string.ACCOUNT_PAYMENT_CARD_REGIST), ((TextView) p.findViewById(R.id.credit_link_btn)).getText().toString());

        // The link opens the store's card page in PurchaseStoreWebView and closes the payment
        // screen.
        tap(p, R.id.credit_link_btn);
        PurchaseStoreWebView w = host.waitFor(PurchaseStoreWebView.class);
        // The page address is passed in the intent_start_url extra.
        assertEquals("https://127.0.0.1/store/app/creditCard", w.getIntent().getStringExtra("intent_start_url"));
        assertTrue("the payment screen closed", p.isFinishing());
    }
}
