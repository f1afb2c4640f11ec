package jp.co.selrolix.moraroid.activity.music;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.activity.account.AccountSigninInput;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moratouch.R;

/**
 * What the store, bookmark, player, search and analytics job tests share: the app started from its launcher; and the rows
 * of the recycler and list screens as the user scrolls them.
 */
public final class StoreScreens {

    private StoreScreens() {
    }

    /** The host, with the app launched and on its sign-in screen. */
    public static AppHost launch() {
        AppHost host = new AppHost(false);
        host.launch(null, AccountSigninInput.class);
        return host;
    }

    /** The host, launched and signed in as hanako on the sign-in screen (which goes on to the purchase history). */
    public static AppHost launchSignedIn() {
        AppHost host = launch();
        host.signIn(StandIn.HANAKO);
        return host;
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

    public static RecyclerView main(Activity a) {
        return a.findViewById(R.id.main_recycler_view);
    }

    /** The top's user menu, as its row of the main list is bound now. */
    public static RecyclerView userMenu(MusicTop top) {
        RecyclerView rv = main(top);
        for (int i = rv.getAdapter().getItemCount() - 1; i >= 0; i--) {
            View v = row(rv, i).findViewById(R.id.RecyclerView);
            if (v != null) {
                return (RecyclerView) v;
            }
        }
        throw new AssertionError("no user menu");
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
            out.add(String.join(" | ", AppHost.texts(row(rv, i))));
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
            out.add(String.join(" | ", AppHost.texts(lv.getAdapter().getView(i, null, lv))));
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

    /** The list the discography shows on its page in front (the pager keeps the pages beside it too), or null. */
    public static RecyclerView shownPage(FragmentActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f.getUserVisibleHint() && f.getView() instanceof RecyclerView) {
                return (RecyclerView) f.getView();
            }
        }
        return null;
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
