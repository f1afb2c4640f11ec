/*
 * Drives the signed-in store screens through the StoreScreens helpers and checks both sides of
 * each job. One side is the local tables, TableBookmark and TableSearchHistory. The other is the
 * StandIn server, read over HTTP from everyFavorite.json or through StandIn.readNotices. The work
 * runs in the background, so checks poll with host.runUntil up to AppHost.TIMEOUT_MS instead of
 * asserting at once. One test lowers Build.VERSION.SDK_INT to Q for its body and restores it in
 * finally. It then checks that nothing was enqueued in WorkManager under any worker's class name.
 */
package jp.co.selrolix.moraroid.activity.menu;

import static jp.co.selrolix.moraroid.activity.music.StoreScreens.find;
import static jp.co.selrolix.moraroid.activity.music.StoreScreens.main;
import static jp.co.selrolix.moraroid.activity.music.StoreScreens.open;
import static jp.co.selrolix.moraroid.activity.music.StoreScreens.row;
import static jp.co.selrolix.moraroid.activity.music.StoreScreens.rows;
import static jp.co.selrolix.moraroid.activity.music.StoreScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.activity.music.MusicPackage;
import jp.co.selrolix.moraroid.activity.music.MusicTop;
import jp.co.selrolix.moraroid.activity.music.StoreScreens;
import jp.co.selrolix.moraroid.bean.SearchHistoryBean;
import jp.co.selrolix.moraroid.core.MoraWebView;
import jp.co.selrolix.moraroid.db.TableBookmark;
import jp.co.selrolix.moraroid.db.TableSearchHistory;
import jp.co.selrolix.moraroid.widget.FooterLayout;
import jp.co.selrolix.moraroid.worker.AddSearchHistoryWorker;
import jp.co.selrolix.moraroid.worker.FavoriteRegisterWorker;
import jp.co.selrolix.moraroid.worker.InfoAlreadyReadWorker;
import jp.co.selrolix.moratouch.R;

/**
 * Bookmarks and the background work (API 30 and later WorkManager, below it the intent services) against the stand-in:
 * my bookmarks, adding and removing one on the package page and its registration on the server, everyone's
 * favourites, the search-history word and the notice-read mark.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkJobsTest {

    /** The package page's heart bookmarks the package and registers the favourite on the server; again, removes it. */
    @Test
    public void heartAddsTheFavouriteHereAndOnTheServerThenRemovesIt() throws Exception {
        AppHost host = StoreScreens.launchSignedIn();
        MusicPackage pkg = openPackage(host, 10100);
        assertEquals("ブックマークに追加しました", heart(host, pkg));
        // getFavoriteId gives Integer.MIN_VALUE when the package has no bookmark, so any other
        // value means a row was stored.
        assertNotEquals(Integer.MIN_VALUE, TableBookmark.getFavoriteId(10100));
        // newestFavourite gives -1 whenever the JSON cannot be read, so an unreadable or empty
        // answer just keeps the poll going.
        host.runUntil(() -> newestFavourite() == 10100, AppHost.TIMEOUT_MS); // the registration is background work
        JSONObject newest = favourites().getJSONObject(0);
        assertEquals(10100, newest.getInt("materialNo"));
        assertEquals(2, newest.getInt("favoriteKind")); // an audio package
        assertEquals("登録エリア未登録", newest.getString("address")); // no location known

        assertEquals("ブックマークから削除しました", heart(host, pkg));
        // heart has already waited for the removal toast, so the local row is gone by the time
        // this check runs.
        assertEquals(Integer.MIN_VALUE, TableBookmark.getFavoriteId(10100));
    }

    /** The user menu's bookmarks list the bookmarked packages, newest first; sorted by title; one removed. */
    @Test
    public void bookmarksAreListedSortedAndRemoved() throws Exception {
        AppHost host = StoreScreens.launchSignedIn();
        // The packages are bookmarked in the order 10300, 10100, 10400, so the newest-first list
        // shows 10400 first and 10300 last.
        for (int no : new int[] {10300, 10100, 10400}) {
            heart(host, openPackage(host, no));
            Thread.sleep(1000); // registration times a second apart
        }
        MusicTop top = open(host, MusicTop.class, null);
        // The user menu is the RecyclerView nested in the main list's row that holds the "ヘルプ・FAQ"
        // text.
        RecyclerView userMenu = row(main(top), find(main(top), "ヘルプ・FAQ")).findViewById(R.id.RecyclerView);
        row(userMenu, 2).findViewById(R.id.RootLayout).performClick(); // ブックマーク
        Bookmark bookmark = shown(host, Bookmark.class);
        assertEquals(List.of("Live at Harbor Hall", "はじまりの街", "Blue Hours"), titles(bookmark));

        shadowOf(bookmark).clickMenuItem(R.id.menu_sort);
        // A null condition just lets the app run for 500 ms, long enough for the sort dialog to
        // show.
        host.runUntil(null, 500);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Bookmark.SORT_TITLE serves as the child index, the position and the id, so the dialog's
        // choices must be in the order of the sort constants.
        choices.performItemClick(choices.getChildAt(Bookmark.SORT_TITLE), Bookmark.SORT_TITLE, Bookmark.SORT_TITLE);
        // Picking a sort shows a new Bookmark activity, so the test waits for the current screen
        // to change and then takes the new one.
        host.runUntil(() -> host.current() != bookmark, AppHost.TIMEOUT_MS);
        Bookmark byTitle = shown(host, Bookmark.class);
        assertEquals(List.of("はじまりの街", "Blue Hours", "Live at Harbor Hall"), titles(byTitle)); // by title kana

        ListView list = byTitle.findViewById(R.id.Bookmark_ListView);
        // Row 1 in title order is 10300's package; tapping it opens that row's menu.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        menuItem(host, byTitle, "ブックマークから削除");
        host.runUntil(() -> host.current() != byTitle, AppHost.TIMEOUT_MS);
        Bookmark rest = shown(host, Bookmark.class);
        assertEquals(List.of("はじまりの街", "Live at Harbor Hall"), titles(rest));
        // Removing the bookmark from the list also clears the local row for 10300.
        assertEquals(Integer.MIN_VALUE, TableBookmark.getFavoriteId(10300));

        ListView restList = rest.findViewById(R.id.Bookmark_ListView); // a jacket tap selects; the footer's filter ends it
        // A single ACTION_UP at 0,0 on the jacket counts as the tap; a non-null mActionMode shows
        // that selection mode began.
        restList.getAdapter().getView(0, null, restList).findViewById(R.id.CoverArt).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertNotNull(ReflectionHelpers.getField(rest, "mActionMode"));
        ((FooterLayout) rest.findViewById(R.id.Footer)).getChildAt(1).performClick();
        assertNull(ReflectionHelpers.getField(rest, "mActionMode"));
    }

    /** Everyone's favourites come from the stand-in's list, newest first with the area; one is added to mine. */
    @Test
    public void everyonesFavouritesListTheServersAndAddToMine() throws Exception {
        AppHost host = StoreScreens.launchSignedIn();
        BookmarkEvery every = open(host, BookmarkEvery.class, new Intent().putExtra("sortMode", Bookmark.SORT_REGIST_DATE));
        ListView list = every.findViewById(R.id.Bookmark_ListView);
        List<String> rows = rows(list);
        // rows joins each row's texts with " | ".
        assertEquals("登録日 2025/03/05 12:00 | 大阪府で登録 | シングル | 空色ブースター | 風見ソラ | 配信開始日 2025/03/05 | 1,320円", rows.get(0));
        assertTrue(rows.get(2), rows.get(2).startsWith("登録日 2025/02/02 10:00 | 東京都で登録 | The Meridian Trio"));
        assertEquals(4 + 1, rows.size());

        // The row at position 3 is package 10201, which is not yet bookmarked.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        menuItem(host, every, "ブックマークに追加");
        // favouriteId turns any exception into Integer.MIN_VALUE, so the poll also tolerates a
        // table that is not ready yet.
        host.runUntil(() -> favouriteId(10201) != Integer.MIN_VALUE, AppHost.TIMEOUT_MS);
        host.waitUntil(() -> "ブックマークに追加しました".equals(ShadowToast.getTextOfLatestToast())); // once the insert is done
        // The server registration can finish after the local insert, so it is polled separately.
        host.runUntil(() -> newestFavourite() == 10201, AppHost.TIMEOUT_MS);
        assertEquals(10201, favourites().getJSONObject(0).getInt("materialNo")); // registered on the server as well
    }

    /** API 30 and later: a search page's word lands in the search history, a notice read is marked on the server. */
    @Test
    public void searchWordAndNoticeReadRunTheirWork() throws Exception {
        AppHost host = StoreScreens.launchSignedIn();
        addSearchWordFromThePage(host, "青木 ハルカ");
        assertEquals(List.of("青木 ハルカ"), searchWords());
        readFirstNotice(host);
        // The notice opened by readFirstNotice has id 301, and it is the only one marked read for
        // HANAKO.
        assertEquals(List.of(301), StandIn.readNotices(StandIn.HANAKO));
    }

    /** Below API 30: the same work runs in the intent services the app starts there. */
    @Test
    public void belowApi30TheIntentServicesDoTheWork() throws Exception {
        AppHost host = StoreScreens.launchSignedIn();
        // The real SDK_INT is saved so that finally can restore it; otherwise every later test in
        // the same JVM would run as Q.
        int sdk = Build.VERSION.SDK_INT;
        // Q is API 29, one below 30, so the app takes its intent-service path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            heart(host, openPackage(host, 10300));
            host.runUntil(() -> newestFavourite() == 10300, AppHost.TIMEOUT_MS);
            assertEquals(10300, favourites().getJSONObject(0).getInt("materialNo"));

            addSearchWordFromThePage(host, "夜明け");
            // searchWordsQuietly gives an empty list on any exception, so the poll keeps going
            // until the word is stored.
            host.runUntil(() -> !searchWordsQuietly().isEmpty(), AppHost.TIMEOUT_MS);
            assertEquals(List.of("夜明け"), searchWords());

            readFirstNotice(host);
            host.runUntil(() -> !StandIn.readNotices(StandIn.HANAKO).isEmpty(), AppHost.TIMEOUT_MS);
            assertEquals(List.of(301), StandIn.readNotices(StandIn.HANAKO));

            WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());
            for (Class<?> worker : List.of(FavoriteRegisterWorker.class, AddSearchHistoryWorker.class, InfoAlreadyReadWorker.class)) {
                // get() blocks on the query's future; an empty list means no work was tagged with
                // that worker's class name.
                assertEquals(List.of(), work.getWorkInfosByTag(worker.getName()).get()); // none went to WorkManager
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    // -------------------------------------------------------------------------------------------

    private static MusicPackage openPackage(AppHost host, int no) {
        // The package page is opened by its StandIn URL for the given material number.
        return open(host, MusicPackage.class, new Intent().putExtra(MusicPackage.INTENT_PACKAGE_URL, StandIn.packageUrl(no)));
    }

    /** Taps the package page's heart; returns the toast it gives. */
    private static String heart(AppHost host, MusicPackage pkg) {
        // The toast is reset first, so a toast left from an earlier tap cannot end the wait.
        ShadowToast.reset();
        // The heart sits in row 0 of the package page's main list.
        row(main(pkg), 0).findViewById(R.id.FavoriteIcon).performClick();
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, AppHost.TIMEOUT_MS);
        return ShadowToast.getTextOfLatestToast();
    }

    private static int favouriteId(int materialNo) {
        try {
            return TableBookmark.getFavoriteId(materialNo);
        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }

    private static List<String> titles(Bookmark screen) {
        ListView list = screen.findViewById(R.id.Bookmark_ListView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) { // the last row is the copyright
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.Title)).getText().toString());
        }
        return out;
    }

    /** Picks the item of the row menu the screen shows. */
    private static void menuItem(AppHost host, Activity screen, String text) {
        // The popup is read reflectively and is null until the menu shows, so the test polls for
        // it first.
        host.runUntil(() -> ReflectionHelpers.getField(screen, "mListPopupWindow") != null, AppHost.TIMEOUT_MS); // after the double-tap wait
        ListPopupWindow menu = ReflectionHelpers.getField(screen, "mListPopupWindow");
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by any text they contain; the first match is clicked.
            if (AppHost.texts(items.getAdapter().getView(i, null, items)).contains(text)) {
                menu.performItemClick(i);
                return;
            }
        }
        // Failing here names the missing item instead of letting a later assertion fail without
        // context.
        throw new AssertionError("no menu item " + text);
    }

    /** A search page sends <MJI:addSearchHistory:word> by a JavaScript alert to the app's chrome client. */
    private static void addSearchWordFromThePage(AppHost host, String word) throws Exception {
        MoraWebView.startSearch(host.current(), word);
        MoraWebView page = host.waitFor(MoraWebView.class);
        // Uri.encode percent-encodes the word, so the space in "青木 ハルカ" becomes %20 inside the
        // message.
        AppHost.alert(page, "<MJI:addSearchHistory:" + Uri.encode(word) + ":>");
        // The app runs for 500 ms so the word can be handled before the caller checks the history.
        host.runUntil(null, 500);
    }

    /** Opens the first notice of the music top, which marks it read. */
    private static void readFirstNotice(AppHost host) {
        MusicTop top = open(host, MusicTop.class, null);
        // The notice is found in the music top's main list by its title text.
        row(main(top), find(main(top), "ハイレゾ配信はじめました")).performClick();
        host.waitFor(NoticeViewText.class);
        // The app runs one more second so the read mark can reach the server.
        host.runUntil(null, 1000);
    }

    private static List<String> searchWords() throws Exception {
        List<String> out = new ArrayList<>();
        // The words come back in the order that TableSearchHistory.select(10) returns them.
        for (SearchHistoryBean b : TableSearchHistory.select(10)) {
            out.add(b.mSearchWord);
        }
        return out;
    }

    private static List<String> searchWordsQuietly() {
        try {
            return searchWords();
        } catch (Exception e) {
            return List.of();
        }
    }

    /** The stand-in's favourites of everyone, newest first. */
    private static JSONArray favourites() throws Exception {
        // The list is kindList[0].list. An empty string from favouritesQuietly makes the
        // JSONObject constructor throw, and newestFavourite turns that into -1.
        return new JSONObject(favouritesQuietly()).getJSONArray("kindList").getJSONObject(0).getJSONArray("list");
    }

    private static int newestFavourite() {
        try {
            return favourites().getJSONObject(0).getInt("materialNo");
        } catch (Exception e) {
            return -1;
        }
    }

    private static String favouritesQuietly() {
        // The JSON is read over a real HTTP connection to StandIn.BASE, and try-with-resources
        // closes the stream.
        try (InputStream in = new URL(StandIn.BASE + "/contents/data/every/everyFavorite.json").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any read failure gives an empty string, which the callers treat as not ready yet.
            return "";
        }
    }
}
