package jp.co.selrolix.moraroid.activity.music;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.activity.account.AccountSigninInput;
import jp.co.selrolix.moraroid.activity.menu.PurchaseHistory2;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.db.DBController;
import jp.co.selrolix.moraroid.db.DBUtil;
import jp.co.selrolix.moraroid.db.TableBookmark;
import jp.co.selrolix.moraroid.db.TableNotice;
import jp.co.selrolix.moraroid.db.TableSearchHistory;
import jp.co.selrolix.moraroid.db.TableVersion;
import jp.co.selrolix.moratouch.R;

/**
 * What the store, bookmark and player job tests share: the app started from its launcher on a fresh stand-in and a
 * local DB without account, bookmarks, search words or cached data files (the DB outlives a test in this JVM); WorkManager as the
 * work-testing library runs it here (the startup provider that sets it up on a device does not run under Robolectric);
 * sign-in through the sign-in screen; and the rows of the recycler and list screens as the user scrolls them.
 */
public final class StoreScreens {

    public static final String HANAKO = "hanako@example.com";

    private StoreScreens() {
    }

    /** The host, with the app launched and on its sign-in screen. */
    public static AppHost launch() throws Exception {
        AppHost host = new AppHost(false);
        StandIn.reset();
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        StaticInfo.setBaseContext(RuntimeEnvironment.getApplication());
        MoraActivity.initialize(RuntimeEnvironment.getApplication());
        DBUtil.deleteAccount();
        for (String table : new String[] {TableBookmark.NAME, TableSearchHistory.NAME, TableVersion.NAME, TableNotice.NAME}) {
            DBController.getWriteDB().delete(table, null, null); // the splash fetches the notices again, none read
        }
        host.launch(AppHost.launchIntent(null, null));
        host.waitFor(AccountSigninInput.class);
        return host;
    }

    /** The host, launched and signed in as hanako on the sign-in screen (which goes on to the purchase history). */
    public static AppHost launchSignedIn() throws Exception {
        AppHost host = launch();
        signIn(host);
        return host;
    }

    public static void signIn(AppHost host) {
        Activity a = host.waitFor(AccountSigninInput.class);
        ((EditText) a.findViewById(R.id.MailAddress)).setText(HANAKO);
        ((EditText) a.findViewById(R.id.Password)).setText("Hanako2024");
        a.findViewById(R.id.ButtonOK).performClick();
        host.waitFor(PurchaseHistory2.class);
    }

    /** Starts the screen by an explicit intent, as the code that opens it builds one, and waits until it shows its data. */
    public static <T extends ThreadActivity> T open(AppHost host, Class<T> screen, Intent intent) {
        host.start(screen, intent);
        return shown(host, screen);
    }

    /** Runs the app until the screen is on top with its data loaded (its thread done, its list filled). */
    public static <T extends ThreadActivity> T shown(AppHost host, Class<T> screen) {
        host.runUntil(() -> screen.isInstance(host.current()) && !((ThreadActivity) host.current()).isRunning()
                && filled(host.current()), AppHost.TIMEOUT_MS);
        T a = host.waitFor(screen);
        host.runUntil(null, 500); // what the rows post
        return a;
    }

    private static boolean filled(Activity a) {
        RecyclerView rv = a.findViewById(R.id.main_recycler_view);
        ListView lv = a.findViewById(R.id.Bookmark_ListView);
        return (rv == null || rv.getAdapter() != null) && (lv == null || lv.getAdapter() != null);
    }

    /** Presses Back and runs the app until the given screen is on top (screens with a moving banner are never still). */
    public static <T extends Activity> T back(AppHost host, Class<T> to) {
        Activity a = host.current();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.runUntil(() -> to.isInstance(host.current()), AppHost.TIMEOUT_MS);
        return host.waitFor(to);
    }

    public static RecyclerView main(Activity a) {
        return a.findViewById(R.id.main_recycler_view);
    }

    /** The row at the position, scrolled into view and laid out. */
    public static View row(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        assertTrue("row " + position, h != null);
        return h.itemView;
    }

    /** The texts of each row, one string per row (texts joined by " | "), as the user sees them scrolling down. */
    public static List<String> rows(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            out.add(String.join(" | ", texts(row(rv, i))));
        }
        return out;
    }

    /** Runs the app until the rows of the screen's list meet the condition; returns those rows. */
    @SuppressWarnings("unchecked")
    public static List<String> waitRows(AppHost host, Activity screen, Predicate<List<String>> until) {
        List<String>[] last = new List[] {List.of()};
        host.runUntil(() -> {
            if (main(screen).getAdapter() == null) {
                return false;
            }
            last[0] = rows(main(screen)); // read once: a row read again is bound again
            return until.test(last[0]);
        }, AppHost.TIMEOUT_MS);
        assertTrue(last[0].toString(), until.test(last[0]));
        return last[0];
    }

    /** The texts of each row of a list screen. */
    public static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            out.add(String.join(" | ", texts(lv.getAdapter().getView(i, null, lv))));
        }
        return out;
    }

    /** The position of the first row whose texts begin with the given ones. */
    public static int find(RecyclerView rv, String start) {
        List<String> all = rows(rv);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).startsWith(start)) {
                return i;
            }
        }
        throw new AssertionError("no row " + start + " in " + all);
    }

    /** The visible texts of a view and its children, in order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString().trim());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Selects the tab with the given text in the tab strip of the view. */
    public static void selectTab(View in, String text) {
        TabLayout tabs = in instanceof TabLayout ? (TabLayout) in : in.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (text.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
                return;
            }
        }
        throw new AssertionError("no tab " + text);
    }
}
