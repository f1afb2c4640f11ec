package jp.co.selrolix.moraroid.activity.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.activity.account.AccountSigninInput;
import jp.co.selrolix.moraroid.activity.download.db.DownloadTrackDao;
import jp.co.selrolix.moratouch.R;

/**
 * What the purchase history tests do as the user: sign in from the launcher, read and tap the rows of a list screen,
 * press a button of a dialog, choose a period; and the purchases they make on the stand-in.
 */
final class HistoryScreens {

    static final String HANAKO = "hanako@example.com";
    static final String TARO = "taro@example.com";

    private HistoryScreens() {
    }

    /** Launches the app, signs in on the sign-in screen it reaches and returns the purchase history it lands on. */
    static PurchaseHistory2 signIn(AppHost host, String mail) {
        host.launch(AppHost.launchIntent(null, null));
        AccountSigninInput in = host.waitFor(AccountSigninInput.class);
        ((EditText) in.findViewById(R.id.MailAddress)).setText(mail);
        ((EditText) in.findViewById(R.id.Password)).setText(HANAKO.equals(mail) ? "Hanako2024" : "Taro2023x");
        in.findViewById(R.id.ButtonOK).performClick();
        return host.waitFor(PurchaseHistory2.class);
    }

    /**
     * Runs the app until the history has fetched every month (its progress bar full) and shown them: the cache then holds
     * the whole history, and no fetch goes on behind the test's back (leaving the screen by Back doesn't stop it).
     */
    static PurchaseHistory2 loaded(AppHost host, PurchaseHistory2 history) {
        ProgressBar months = history.findViewById(R.id.ProgressBarHorizontal);
        host.runUntil(() -> months.getProgress() == months.getMax() && !fetching(history), AppHost.TIMEOUT_MS);
        assertEquals("every month fetched", months.getMax(), months.getProgress());
        return history;
    }

    /** Whether the purchase history screen's fetch task (each of the four has one) is under way. */
    static boolean fetching(Activity a) {
        try {
            Field f = a.getClass().getDeclaredField("mIsPurchaseHistoryTask");
            f.setAccessible(true);
            return f.getBoolean(a);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The date and time some minutes ago as the stand-in takes a purchase date. */
    static String minutesAgo(int minutes) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis() - minutes * 60_000L));
    }

    /** A purchase of the account on the stand-in on the date given; returns its purchase id. */
    static int buy(String mail, int materialNo, String date) {
        String answer = StandIn.admin("purchase", "mail", mail, "materialNo", String.valueOf(materialNo), "date", date);
        return Integer.parseInt(answer.replaceAll(".*\"purchaseId\":(\\d+).*", "$1"));
    }

    /** How many tracks of the purchase wait in the app's download queue. */
    static int queued(int purchaseId) {
        DownloadTrackDao queue = new DownloadTrackDao(RuntimeEnvironment.getApplication(), false);
        try {
            return queue.getListByPurchaseId(purchaseId).size();
        } finally {
            queue.close();
        }
    }

    /** The texts of each row of the screen's list, " | " between them. */
    static List<String> rows(Activity a) {
        ListView list = a.findViewById(R.id.Bookmark_ListView);
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getAdapter().getView(i, null, list), texts);
            out.add(String.join(" | ", texts));
        }
        return out;
    }

    /** The row as the list shows it (its own view, with its listeners). */
    static View row(Activity a, int position) {
        ListView list = a.findViewById(R.id.Bookmark_ListView);
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the row that shows the text. */
    static void tapRow(Activity a, String text) {
        ListView list = a.findViewById(R.id.Bookmark_ListView);
        List<String> rows = rows(a);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                list.performItemClick(row(a, i), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        fail("no row shows " + text + ": " + rows);
    }

    /** Runs the app until the screen shows a dialog with the text; returns that dialog's texts. */
    static List<String> dialog(AppHost host, Activity a, String text) {
        host.runUntil(() -> AppHost.dialogs(a).stream().anyMatch(d -> d.contains(text)), AppHost.TIMEOUT_MS);
        for (List<String> d : AppHost.dialogs(a)) {
            if (d.contains(text)) {
                return d;
            }
        }
        throw new AssertionError("no dialog shows " + text + ": " + AppHost.dialogs(a));
    }

    /** Taps the row that shows the text and returns the texts of the menu it opens (its title first). */
    static List<String> menuOf(AppHost host, Activity a, String rowText) {
        tapRow(a, rowText);
        host.runUntil(() -> !AppHost.dialogs(a).isEmpty(), AppHost.TIMEOUT_MS);
        assertEquals(1, AppHost.dialogs(a).size());
        return AppHost.dialogs(a).get(0);
    }

    /** Presses the button with the text in the dialog showing. */
    static void press(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View b = d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
            if (b != null) {
                assertTrue(b.performClick());
                return;
            }
        }
        fail("no dialog shows " + text);
    }

    /** Chooses the item with the text in the single-choice dialog showing. */
    static void choose(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) {
                ListView list = ((AlertDialog) d).getListView();
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                        return;
                    }
                }
            }
        }
        fail("no choice " + text);
    }

    /** The menu of the screen's tool bar. */
    static Menu menu(Activity a) {
        return ((Toolbar) a.findViewById(R.id.mora_toolbar)).getMenu();
    }

    /** The search view of the screen's tool bar. */
    static SearchView searchView(Activity a) {
        return (SearchView) menu(a).findItem(R.id.menu_search_view).getActionView();
    }

    /** Chooses the period with the label on the period screen the history's button opens; returns the history, loaded. */
    static PurchaseHistory2 choosePeriod(AppHost host, String label) {
        host.current().findViewById(R.id.purchase_date_button).performClick();
        PurchaseHistorySelect select = host.waitFor(PurchaseHistorySelect.class);
        host.runUntil(() -> !rows(select).isEmpty(), AppHost.TIMEOUT_MS);
        tapRow(select, label);
        host.runUntil(() -> host.current() instanceof PurchaseHistory2 && host.current() != select, AppHost.TIMEOUT_MS);
        return loaded(host, (PurchaseHistory2) host.current());
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
