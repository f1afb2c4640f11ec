package jp.co.selrolix.moraroid.activity.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.activity.download.db.DownloadTrackDao;
import jp.co.selrolix.moratouch.R;

/**
 * What the purchase history tests do as the user: read the rows of a list screen and open a row's menu, choose a period;
 * and the purchases they make on the stand-in.
 */
public final class HistoryScreens {

    private HistoryScreens() {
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
        return ReflectionHelpers.getField(a, "mIsPurchaseHistoryTask");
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
            out.add(String.join(" | ", AppHost.texts(row(a, i))));
        }
        return out;
    }

    /** The row as the list shows it (its own view, with its listeners). */
    static View row(Activity a, int position) {
        ListView list = a.findViewById(R.id.Bookmark_ListView);
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the row that shows the text and returns the texts of the menu it opens (its title first). */
    static List<String> menuOf(AppHost host, Activity a, String rowText) {
        host.tapRow(a, rowText);
        host.runUntil(() -> !AppHost.dialogs(a).isEmpty(), AppHost.TIMEOUT_MS);
        assertEquals(1, AppHost.dialogs(a).size());
        return AppHost.dialogs(a).get(0);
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

    /**
     * Opens the period screen from the purchase history on top; leaving the history so stops its loading month by month,
     * which signs in again before each month.
     */
    public static PurchaseHistorySelect periods(AppHost host) {
        AppHost.tap(host.waitFor(PurchaseHistory2.class), R.id.purchase_date_button);
        return host.waitFor(PurchaseHistorySelect.class);
    }

    /** Chooses the period with the label on the period screen the history's button opens; returns the history, loaded. */
    public static PurchaseHistory2 choosePeriod(AppHost host, String label) {
        PurchaseHistorySelect select = periods(host);
        host.tapRow(select, label);
        host.runUntil(() -> host.current() instanceof PurchaseHistory2 && host.current() != select, AppHost.TIMEOUT_MS);
        return loaded(host, (PurchaseHistory2) host.current());
    }
}
