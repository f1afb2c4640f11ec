package jp.co.selrolix.moraroid.activity.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.material.tabs.TabLayout;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.activity.music.MusicPackage;
import jp.co.selrolix.moraroid.activity.music.MusicTop;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.MoraWebView;
import jp.co.selrolix.moratouch.R;

/**
 * Keyword search, system search, the search history, an artist's discography and profile, against the
 * stand-in: the store's search box and its suggestions, the web search the keyword leads to, the words the results page
 * records, the discography's tabs, filter and sort, and the error paths of an artist that can't be shown.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    private static final int HARUKA = 1001; // two packages: はじまりの街 (AAC, 2024), 夜明けの灯 (hi-res FLAC, 2025)
    private static final int TRIO = 1002; // Blue Hours (hi-res FLAC, 3 tracks, 2024/11), Live at Harbor Hall (video, 2025/02)
    private static final int HIDDEN = 1004; // its artist page is switched off

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost(false);
        // the device starts WorkManager with the app (its start-up provider); here its work runs at once
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** The store's search box suggests words from the store; a suggestion tapped opens the web search for it. */
    @Test
    public void keywordSearchSuggestsStoreWordsAndOpensTheWebSearch() throws Exception {
        Discography screen = discography(HARUKA);
        SearchView search = (SearchView) field(MoraActivity.class, "mSearchView").get(screen);
        SearchView.SearchAutoComplete box = search.findViewById(androidx.appcompat.R.id.search_src_text);
        search.setIconified(false);
        box.requestFocus();
        search.setQuery("hour", false);
        host.runUntil(() -> box.getAdapter() != null && box.getAdapter().getCount() > 0, AppHost.TIMEOUT_MS);
        assertEquals(Arrays.asList("Blue Hours"), suggestions(box));

        search.setQuery("zzz", false);
        host.runUntil(() -> box.getAdapter().getCount() == 0, AppHost.TIMEOUT_MS);
        search.setQuery("ハー", false); // matches the kana of titles
        host.runUntil(() -> box.getAdapter().getCount() > 0, AppHost.TIMEOUT_MS);
        assertEquals(Arrays.asList("Harbor Lights", "Live at Harbor Hall"), suggestions(box));

        if (!box.isPopupShowing()) {
            box.showDropDown(); // the window has no focus under the host
        }
        ((android.widget.ListPopupWindow) field(AutoCompleteTextView.class, "mPopup").get(box)).performItemClick(1);
        MoraWebView web = host.waitFor(MoraWebView.class);
        assertTrue(loadedUrl(web), loadedUrl(web).startsWith("https://127.0.0.1/store/search?cpid="));
        assertTrue(loadedUrl(web), loadedUrl(web).endsWith("&keyWord=Live%20at%20Harbor%20Hall"));
    }

    /** The system search hands its query to the web search and closes. */
    @Test
    public void systemSearchOpensTheWebSearchAndCloses() {
        host.launch(new Intent(Intent.ACTION_SEARCH).setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(SearchManager.QUERY, "夜明け"));
        MoraWebView web = host.waitFor(MoraWebView.class);
        assertTrue(loadedUrl(web), loadedUrl(web).endsWith("&keyWord=" + android.net.Uri.encode("夜明け")));
        assertEquals(Arrays.asList("Searchable", "MoraWebView"), host.screens());
        back(web);
        host.runUntil(() -> host.current() == null, AppHost.TIMEOUT_MS);
        assertEquals(null, host.current()); // Searchable finished itself
    }

    /**
     * The results page records each searched word; the history screen lists them newest first, a word searched again
     * once, and a word picked is searched again. Back closes the search box the screen opens, then goes to the store top.
     */
    @Test
    public void searchHistoryListsTheRecordedWordsAndSearchesOnePickedAgain() throws Exception {
        SearchInput history = host.start(SearchInput.class, null);
        String none = history.getString(R.string.ERR_MSG_NOT_HAVE_SEARCH_HISTORY);
        host.runUntil(() -> AppHost.texts(history).contains(none), AppHost.TIMEOUT_MS);
        assertTrue(AppHost.texts(history).contains(none));

        for (String word : new String[] {"Blue Hours", "風見", "blue hours"}) {
            host.launch(new Intent(Intent.ACTION_SEARCH).setPackage(RuntimeEnvironment.getApplication().getPackageName())
                    .putExtra(SearchManager.QUERY, word));
            MoraWebView web = host.waitFor(MoraWebView.class);
            runPageScript(web);
            back(web);
            host.runUntil(() -> host.current() == history, AppHost.TIMEOUT_MS);
        }
        assertEquals(host.screens().toString(), history, host.current());
        ListView list = history.findViewById(R.id.Search_ListNavi);
        host.runUntil(() -> list.getChildCount() == 3, AppHost.TIMEOUT_MS);
        assertEquals(Arrays.asList(history.getString(R.string.SEARCHINPUT_HEADER_HISTORY), "blue hours", "風見"), rowTexts(list));

        list.performItemClick(list.getChildAt(2), 2, 2);
        MoraWebView web = host.waitFor(MoraWebView.class);
        assertTrue(loadedUrl(web), loadedUrl(web).endsWith("&keyWord=" + android.net.Uri.encode("風見")));
        back(web);
        host.runUntil(() -> host.current() == history, AppHost.TIMEOUT_MS);
        back(history);
        assertEquals(history, host.runUntil(() -> false, 500)); // the first Back closes the search box the screen opens
        back(history);
        host.waitFor(MusicTop.class);
    }

    /**
     * The discography's tabs list the artist's packages and tracks; the settings tab's filter and sort reload them; a
     * package row opens its page.
     */
    @Test
    public void discographyListsPackagesAndTracksAndFollowsTheFilterAndSortChosen() throws Exception {
        Discography screen = discography(TRIO);
        assertRows(screen, R.id.PackageTitle, "Live at Harbor Hall", "Blue Hours"); // all, newest first
        TabLayout tabs = screen.findViewById(R.id.TabLayout);
        tabs.getTabAt(3).select(); // video
        assertRows(screen, R.id.PackageTitle, "Live at Harbor Hall");
        tabs.getTabAt(4).select(); // tracks
        assertRows(screen, R.id.TrackTitle, "Live at Harbor Hall", "Blue Hours", "Harbor Lights", "Late Train");

        View settings = ((ViewGroup) tabs.getChildAt(0)).getChildAt(5);
        settings.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, AppHost.TIMEOUT_MS);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner filter = dialog.findViewById(R.id.spinnerFilter);
        Spinner sort = dialog.findViewById(R.id.spinnerSort);
        assertEquals(4, filter.getSelectedItemPosition()); // the page shown
        filter.setSelection(4);
        sort.setSelection(2); // title
        host.runUntil(() -> false, 500);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertRows(screen, R.id.TrackTitle, "Late Train", "Live at Harbor Hall", "Blue Hours", "Harbor Lights"); // by reading, last first
        assertEquals(4, ((androidx.viewpager.widget.ViewPager) screen.findViewById(R.id.main_viewpager)).getCurrentItem());

        tabs.getTabAt(0).select();
        assertRows(screen, R.id.PackageTitle, "Live at Harbor Hall", "Blue Hours");
        shownRows(screen).getChildAt(1).findViewById(R.id.RootLayout).performClick(); // a package opens its page
        MusicPackage page = host.waitFor(MusicPackage.class);
        assertEquals(10300, page.getIntent().getIntExtra("materialno", 0));
        assertEquals("https://127.0.0.1/contents/data/package/10300/", page.getIntent().getStringExtra("packageurl"));
    }

    /** The header's menu shows the artist's profile; its close button returns to the discography. */
    @Test
    public void artistProfileShowsTheWholeComment() throws Exception {
        Discography screen = discography(TRIO);
        screen.findViewById(R.id.profile_layout).performClick();
        ListPopupWindow menu = (ListPopupWindow) field(MoraActivity.class, "mListPopupWindow").get(screen);
        host.runUntil(() -> menu.getListView() != null && menu.getListView().getChildCount() > 0, AppHost.TIMEOUT_MS);
        assertEquals(screen.getString(R.string.DIALOG_BTN_STR_SHOW_PROFILE), rowTexts(menu.getListView()).get(0));
        menu.performItemClick(0);
        DiscographyProfile profile = host.waitFor(DiscographyProfile.class);
        TextView comment = profile.findViewById(R.id.ArtistComment);
        assertEquals("ピアノ、ベース、ドラムのジャズ・トリオ。", comment.getText().toString());
        ((Button) profile.findViewById(R.id.profile_close)).performClick();
        assertEquals(screen, host.runUntil(() -> host.current() == screen, AppHost.TIMEOUT_MS));
    }

    /**
     * The artist the discography is for: a material number is resolved to its artist; an artist whose page is switched
     * off, one the store doesn't know and a start with neither number each end in the code's message and close.
     */
    @Test
    public void discographyResolvesAMaterialAndRefusesArtistsItCantShow() throws Exception {
        Discography screen = (Discography) host.launch(new Intent().setClassName(RuntimeEnvironment.getApplication(),
                Discography.class.getName()).putExtra(Discography.EXTRA_MATERIAL_NO, 10202));
        assertRows(screen, R.id.PackageTitle, "夜明けの灯", "はじまりの街");
        assertEquals(HARUKA, screen.mArtistNo);

        String[][] cases = {{"artistNo", String.valueOf(HIDDEN), screen.getString(R.string.ERR_MSG_CAN_NOT_SHOW_ARTIST)},
                {"artistNo", "999", screen.getString(R.string.ERR_MSG_NOT_HAVE_DISCOGRAPHY)},
                {"none", "0", screen.getString(R.string.ERR_MSG_NOT_HAVE_DISCOGRAPHY)}};
        for (String[] c : cases) {
            Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), Discography.class.getName());
            if (!c[0].equals("none")) {
                intent.putExtra(c[0], Integer.parseInt(c[1]));
            }
            Activity shown = host.launch(intent);
            host.runUntil(() -> !AppHost.dialogs(shown).isEmpty(), AppHost.TIMEOUT_MS);
            String dialog = String.join(" ", AppHost.dialogs(shown).get(0));
            assertTrue(c[1] + ": " + dialog, dialog.contains(c[2]));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.runUntil(() -> shown.isFinishing() || shown.isDestroyed(), AppHost.TIMEOUT_MS);
            assertTrue(shown.isFinishing() || shown.isDestroyed());
        }
    }

    // -------------------------------------------------------------------------------------------

    /** The discography as the code starts it (Discography.start). */
    private Discography discography(int artistNo) {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), Discography.class.getName())
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(Discography.EXTRA_ARTIST_NO, artistNo);
        return (Discography) host.launch(intent); // assertRows waits for the rows
    }

    /** The shown discography page lists the given rows and its end mark; the rows on screen show the given texts. */
    private void assertRows(Discography screen, int id, String... expected) {
        host.runUntil(() -> !screen.isRunning() && shownRowsOrNull(screen) != null
                && shownRowsOrNull(screen).getAdapter().getItemCount() == expected.length + 1
                && shownRowsOrNull(screen).getChildCount() > 1, AppHost.TIMEOUT_MS);
        host.runUntil(() -> false, 300); // the rows are laid out
        RecyclerView rows = shownRows(screen);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView t = rows.getChildAt(i).findViewById(id);
            if (t != null) {
                shown.add(t.getText().toString());
            }
        }
        assertEquals(expected.length + 1, rows.getAdapter().getItemCount());
        assertFalse(shown.isEmpty());
        assertEquals(Arrays.asList(expected).subList(0, Math.min(expected.length, shown.size())), shown);
    }

    private static RecyclerView shownRows(Discography screen) {
        RecyclerView rows = shownRowsOrNull(screen);
        if (rows == null) {
            throw new AssertionError("no page shown");
        }
        return rows;
    }

    private static RecyclerView shownRowsOrNull(Discography screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f.getUserVisibleHint() && f.getView() instanceof RecyclerView) {
                return (RecyclerView) f.getView();
            }
        }
        return null;
    }

    /** Back pressed on the screen (key down and up), the app not yet run on. */
    private static void back(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static List<String> suggestions(AutoCompleteTextView box) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < box.getAdapter().getCount(); i++) {
            out.add(box.getAdapter().getItem(i) instanceof android.database.Cursor
                    ? ((android.database.Cursor) box.getAdapter().getItem(i)).getString(1) : null);
        }
        return out;
    }

    private static List<String> rowTexts(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.add(row instanceof TextView ? ((TextView) row).getText().toString() : AppHost.texts(row).get(0));
        }
        return out;
    }


    private static String loadedUrl(MoraWebView screen) {
        return shadowOf((WebView) screen.findViewById(R.id.main_webview)).getLastLoadedUrl();
    }

    /** Plays the web view's engine for the page it loaded: fetches it and hands each alert its scripts make to the app. */
    private void runPageScript(MoraWebView screen) throws Exception {
        WebView view = screen.findViewById(R.id.main_webview);
        String url = shadowOf(view).getLastLoadedUrl();
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher script = Pattern.compile("<script>(.*?)</script>").matcher(page);
        while (script.find()) {
            Matcher alert = Pattern.compile("alert\\('([^']*)'\\)").matcher(script.group(1));
            while (alert.find()) {
                shadowOf(view).getWebChromeClient().onJsAlert(view, url, alert.group(1), new JsResult(r -> { }));
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the app takes the alert on its main thread
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
