package jp.co.selrolix.moraroid.activity.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.activity.menu.PurchaseHistory2;
import jp.co.selrolix.moraroid.activity.menu.PurchaseHistorySelect;
import jp.co.selrolix.moratouch.R;

/**
 * What the account job tests do on the screens: type, tap, answer dialogs, and sign in from the launcher.
 */
final class AccountScreens {

    static final String MAIL = "hanako@example.com";
    static final String PASSWORD = "Hanako2024";

    private AccountScreens() {
    }

    /**
     * A host (the app as a new process) on the stand-in's seed data, without the account screens' state an earlier test
     * of this JVM left in AccountAction.
     */
    static AppHost host() {
        try {
            for (Field f : AccountAction.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == int.class ? (Object) 0 : null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        AppHost host = new AppHost(false);
        StandIn.reset();
        return host;
    }

    /** Launches the app (no account stored: the sign-in screen) and signs in with the mail and password. */
    static PurchaseHistory2 signIn(AppHost host, String mail, String password) {
        host.launch(AppHost.launchIntent(null, null));
        AccountSigninInput s = host.waitFor(AccountSigninInput.class);
        type(s, R.id.MailAddress, mail);
        type(s, R.id.Password, password);
        tap(s, R.id.ButtonOK);
        return host.waitFor(PurchaseHistory2.class);
    }

    /**
     * Leaves the purchase history for its period choice: that stops its loading month by month, which signs in again
     * before each month.
     */
    static void leaveHistory(AppHost host, PurchaseHistory2 h) {
        tap(h, R.id.purchase_date_button);
        host.waitFor(PurchaseHistorySelect.class);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void tap(Activity a, int id) {
        assertTrue("enabled: " + a.getResources().getResourceEntryName(id), a.findViewById(id).isEnabled());
        a.findViewById(id).performClick();
    }

    /** Taps the row of the screen's list. */
    static void tapRow(Activity a, int listId, int position) {
        ListView list = a.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /** The texts of the dialogs the screen on top shows, joined. */
    static String dialogText(AppHost host) {
        StringBuilder b = new StringBuilder();
        for (List<String> d : AppHost.dialogs(host.current())) {
            b.append(String.join(" | ", d)).append('\n');
        }
        return b.toString();
    }

    /** Runs the app until a dialog shows the text of the string resource; fails with what shows otherwise. */
    static void waitDialog(AppHost host, int stringId) {
        String text = host.current().getString(stringId);
        host.runUntil(() -> host.current() != null && dialogText(host).contains(text), AppHost.TIMEOUT_MS);
        assertTrue("no dialog with " + text + " on\n" + AppHost.shown(host.current()) + AppHost.loggedExceptions(), dialogText(host).contains(text));
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog shown last. */
    static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("a dialog shows", d != null && d.isShowing());
        ((AlertDialog) d).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through the main looper
    }
}
