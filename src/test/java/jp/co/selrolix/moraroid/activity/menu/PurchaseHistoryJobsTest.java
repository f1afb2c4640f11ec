/*
 * Runs each purchase history screen as its user reaches it: signing in from the launcher, choosing
 * a period, the artist tab, the search, a row's menu, everyone's purchases and a coupon row. A
 * test first records purchases on the server through HistoryScreens.buy or StandIn.admin, then
 * drives the screens and compares the row texts HistoryScreens.rows builds, joined by " | ". Lists
 * fill asynchronously, so each read follows a host.runUntil wait, usually for the fetch flag to
 * clear and rows to appear. HistoryScreens.loaded is used where the whole history must be cached,
 * because the screens that follow read from that cache.
 */
package jp.co.selrolix.moraroid.activity.menu;

import static jp.co.selrolix.moraroid.StandIn.HANAKO;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.buy;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.choose;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.fetching;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.loaded;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.menu;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.menuOf;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.minutesAgo;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.queued;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.row;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.rows;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.searchView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.adapter.PurchaseHistorySearchSuggestionsAdapter;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.db.TablePurchaseHistory;
import jp.co.selrolix.moratouch.R;

/**
 * The purchase history jobs, each as its user reaches it, against the stand-in: by period (the screen a sign-in lands on),
 * the choice of period, by artist, the search, the inquiry form of a row, everyone's purchases, a coupon id shared from a
 * row. Hanako's seed purchases run from 2023/09 to 2025/03; a test buys what it needs in this half year.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryJobsTest {

    /**
     * JUnit 4 creates a new test instance per test method, so each test gets its own fresh
     * AppHost.
     */
    private final AppHost host = new AppHost(false);

    /**
     * The period shown is the text of the period button, which holds the label, three spaces and a
     * down arrow.
     */
    private static String period(PurchaseHistory2 history) {
        return ((Button) history.findViewById(R.id.purchase_date_button)).getText().toString();
    }

    /** Signed in, the app shows this half year's purchases, caches every month; a row's button downloads it again. */
    @Test
    public void signedInTheHistoryShowsThisHalfYearAndARowDownloadsAgain() throws Exception {
        // The album is bought a minute after the single, so with newest first it is the top row.
        String albumDate = minutesAgo(1);
        String singleDate = minutesAgo(2);
        int album = buy(HANAKO, 10100, albumDate);
        int single = buy(HANAKO, 10201, singleDate);
        // Waiting for every month to load is what fills the cache the count below reads.
        PurchaseHistory2 history = loaded(host, host.signInFromLauncher(HANAKO));
        assertEquals("直近半年購入   ▼", period(history));
        // A receipt number is R, then yyMMdd, then a hyphen and the purchase id: characters 2 to 9
        // of yyyy/MM/dd give yy/MM/dd, and dropping the slashes gives yyMMdd.
        assertEquals(Arrays.asList(
                "購入日 " + albumDate + " | レシート番号 R" + albumDate.substring(2, 10).replace("/", "") + "-" + album
                        + " | 東京都で購入 | AAC | アルバム | はじまりの街 | 青木ハルカ",
                "購入日 " + singleDate + " | レシート番号 R" + singleDate.substring(2, 10).replace("/", "") + "-" + single
                        + " | 東京都で購入 | FLAC | シングル | 夜明けの灯 | 青木ハルカ"),
                rows(history));
        // the cache holds the whole history: the six seed purchases and the two new ones
        assertEquals(8, TablePurchaseHistory.selectByKeyword(StaticInfo.getAmsUserId(), "").length);

        // Row 0 is the album; its download button queues that purchase's tracks and nothing of the
        // single.
        row(history, 0).findViewById(R.id.Download_Btn).performClick();
        host.runUntil(() -> queued(album) > 0, AppHost.TIMEOUT_MS);
        assertEquals(4, queued(album)); // the album's four tracks wait in the download queue
        assertEquals(0, queued(single));
    }

    /** The period screen offers the last half year and each year back to 2007; a year shows its purchases. */
    @Test
    public void choosingAPeriodShowsItsPurchases() {
        PurchaseHistory2 history = loaded(host, host.signInFromLauncher(HANAKO));
        // Nothing is bought in this test, so the half-year view shows only its empty-history row.
        assertEquals(Arrays.asList("購入履歴はありません"), rows(history));
        PurchaseHistorySelect select = HistoryScreens.periods(host);
        // The period list fills asynchronously, so rows are read only once they appear.
        host.runUntil(() -> !rows(select).isEmpty(), AppHost.TIMEOUT_MS);
        List<String> periods = rows(select);
        int year = Integer.parseInt(new SimpleDateFormat("yyyy").format(new Date()));
        // For the current year Y, the list holds the half year plus each year from 2007 to Y, that
        // is (Y - 2007 + 1) + 1 = 2 + Y - 2007 entries.
        assertEquals(2 + year - 2007, periods.size());
        assertEquals(Arrays.asList("直近半年購入", year + "年購入", (year - 1) + "年購入"), periods.subList(0, 3));
        assertEquals("2007年購入", periods.get(periods.size() - 1));

        host.tapRow(select, "2024年購入");
        PurchaseHistory2 chosen = loaded(host, host.waitFor(PurchaseHistory2.class));
        // Choosing a period finishes the select screen and opens a new history screen in front.
        assertTrue(select.isFinishing());
        assertEquals("2024年購入   ▼", period(chosen));
        // from the cache, which keeps no purchase area
        assertEquals(Arrays.asList(
                "購入日 2024/11/22 08:30:00 | レシート番号 R241122-5003 | FLAC | シングル | Blue Hours | The Meridian Trio",
                "購入日 2024/03/10 21:14:05 | レシート番号 R240310-5002 | AAC | アルバム | はじまりの街 | 青木ハルカ"),
                rows(chosen));
    }

    /** The artist tab lists the artists of the purchases; an artist shows that artist's purchases. */
    @Test
    public void theArtistTabListsTheArtistsAndOneShowsItsPurchases() {
        PurchaseHistory2 history = loaded(host, host.signInFromLauncher(HANAKO));
        ((TabLayout) history.findViewById(R.id.tab_layout)).getTabAt(PurchaseHistory2.TAB_ARTIST).select();
        // Selecting the artist tab brings up a separate artist screen, which fetches on its own.
        PurchaseHistoryArtist artists = host.waitFor(PurchaseHistoryArtist.class);
        host.runUntil(() -> !fetching(artists) && !rows(artists).isEmpty(), AppHost.TIMEOUT_MS);
        assertEquals(Arrays.asList("青木ハルカ", "風見ソラ", "ミナト楽団", "The Meridian Trio"), rows(artists));

        host.tapRow(artists, "The Meridian Trio");
        PurchaseHistoryArtistDetails details = host.waitFor(PurchaseHistoryArtistDetails.class);
        host.runUntil(() -> !fetching(details) && !rows(details).isEmpty(), AppHost.TIMEOUT_MS);
        // The details screen titles itself with the artist's name in brackets.
        assertTrue(AppHost.texts(details).contains("購入履歴（The Meridian Trio）"));
        assertEquals(Arrays.asList( // from the cache
                "購入日 2025/02/03 19:45:30 | レシート番号 R250203-5005 | AVC | シングル | Live at Harbor Hall | The Meridian Trio",
                "購入日 2024/11/22 08:30:00 | レシート番号 R241122-5003 | FLAC | シングル | Blue Hours | The Meridian Trio"),
                rows(details));
    }

    /** Typing suggests from the cached history; the search shows what matches, and says so when nothing does. */
    @Test
    public void theSearchSuggestsFindsAndSaysWhenNothingMatches() {
        PurchaseHistory2 history = loaded(host, host.signInFromLauncher(HANAKO));
        SearchView search = searchView(history);
        // The view must be expanded before typing; a query set without submitting only asks for
        // suggestions.
        search.setIconified(false);
        search.setQuery("ブル", false);
        host.runUntil(() -> !suggestions(search).isEmpty(), AppHost.TIMEOUT_MS);
        // Only Blue Hours in the cached history matches the typed text, so it is the single
        // suggestion.
        assertEquals(Arrays.asList("Blue Hours"), suggestions(search));

        // Submitting the same text opens the search result screen.
        search.setQuery("ブル", true);
        PurchaseHistorySearch found = host.waitFor(PurchaseHistorySearch.class);
        host.runUntil(() -> !fetching(found) && !rows(found).isEmpty(), AppHost.TIMEOUT_MS);
        assertEquals(Arrays.asList(
                "購入日 2024/11/22 08:30:00 | レシート番号 R241122-5003 | FLAC | シングル | Blue Hours | The Meridian Trio"),
                rows(found));
        // The second search goes through the result screen's own tool-bar search view.
        searchView(found).setQuery("ロック", true);
        assertEquals(Arrays.asList("該当する購入履歴はありません"), rows(found));
    }

    /**
     * Reads the suggestion column of every cursor row; a missing cursor yields an empty list, and
     * the loop ends when moveToPosition finds no further row.
     */
    private static List<String> suggestions(SearchView search) {
        List<String> out = new ArrayList<>();
        Cursor c = search.getSuggestionsAdapter().getCursor();
        for (int i = 0; c != null && c.moveToPosition(i); i++) {
            out.add(c.getString(c.getColumnIndex(PurchaseHistorySearchSuggestionsAdapter.COL_SUGGESTION)));
        }
        return out;
    }

    /** A row's inquiry opens the inquiry form, posted to the configured address with the purchase and the account. */
    @Test
    public void aRowsInquiryPostsTheFormWithThePurchase() {
        String date = minutesAgo(1);
        int album = buy(HANAKO, 10100, date);
        PurchaseHistory2 history = host.signInFromLauncher(HANAKO);
        // Here only the new album row is awaited, not the full month-by-month load.
        host.runUntil(() -> rows(history).toString().contains("はじまりの街"), AppHost.TIMEOUT_MS);
        // The row's menu lists its title first, then the actions in order.
        assertEquals(Arrays.asList("はじまりの街", "曲を選んで再ダウンロード", "アルバムをまとめて再ダウンロード", "購入について問い合わせる", "閉じる"),
                menuOf(host, history, "はじまりの街"));
        host.press("購入について問い合わせる");
        NoticeViewWeb form = host.waitFor(NoticeViewWeb.class);
        host.runUntil(() -> !fetching(history), AppHost.TIMEOUT_MS); // the history stopped fetching as it gave way
        assertTrue(AppHost.texts(form).contains("購入に関するお問い合わせ"));

        // The form page is loaded into the web view as HTML data with a base URL, so the test
        // reads that HTML directly.
        String page = shadowOf((WebView) form.findViewById(R.id.main_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<form enctype=\"application/x-www-form-urlencoded\" method=\"post\" action=\""
                + StandIn.BASE + "/store/inquiry\""));
        Map<String, String> fields = new HashMap<>();
        // Collects each name and value attribute pair; if a name repeats, the later value replaces
        // the earlier one.
        Matcher m = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        // The receipt number is built as in the first test: R, yyMMdd, a hyphen, then the purchase
        // id.
        String[][] expected = {{"User_ID", "M000000101"}, {"Account_Name", "はなこ"}, {"Mail_Address", HANAKO},
            {"Music_Title", "はじまりの街"}, {"Artist_Name", "青木ハルカ"}, {"Purchase_Date", date}, {"Pay_Method", "0101"},
            {"Receipt_No", "R" + date.substring(2, 10).replace("/", "") + "-" + album}, {"Package_No", "10100"},
            {"Label_Code", "L0501"}, {"Migration_Flg", "0"}};
        for (String[] e : expected) {
            // The field name is the assertion message, so a failure names the field that differs.
            assertEquals(e[0], e[1], fields.get(e[0]));
        }
    }

    /** Everyone's purchases, newest first, with the area and price; the filter keeps the albums. */
    @Test
    public void everyonesPurchasesShowNewestFirstAndFilterToAlbums() {
        // Everyone's purchases are opened directly, with no sign-in first.
        PurchaseHistoryEvery every = host.start(PurchaseHistoryEvery.class, null);
        host.runUntil(() -> rows(every).size() > 1, AppHost.TIMEOUT_MS);
        List<String> all = rows(every);
        assertEquals(11, all.size()); // both accounts' purchases
        assertEquals("購入日 2025/03/06 | 大阪府で購入 | シングル | 空色ブースター | 風見ソラ | 配信開始日 2025/03/05 | 660円", all.get(0));
        assertEquals("購入日 2023/08/15 | 大阪府で購入 | アルバム | こどものうた | ミナト楽団 | 配信開始日 2023/08/01 | 1,000円", all.get(10));

        // The filter item opens a single-choice dialog; choosing albums brings up a new screen
        // with the filtered list.
        menu(every).performIdentifierAction(R.id.menu_filter, 0);
        host.runUntil(() -> !AppHost.dialogs(every).isEmpty(), AppHost.TIMEOUT_MS);
        choose("アルバム");
        // It waits for a screen other than the first one and for more than one row on it.
        host.runUntil(() -> host.current() != every && rows(host.current()).size() > 1, AppHost.TIMEOUT_MS);
        StringBuilder albums = new StringBuilder();
        for (String r : rows(host.current())) {
            assertTrue(r, r.contains(" | アルバム | "));
            // In each row, field 0 is the date, field 1 the area, field 2 the type and field 3 the
            // title.
            albums.append(r.split(" \\| ")[3]).append(';');
        }
        // Titles are joined in list order with a trailing semicolon, and a title bought twice
        // appears twice.
        assertEquals("空色ブースター;夜明けの灯;Blue Hours;はじまりの街;こどものうた;こどものうた;", albums.toString());
    }

    /** A point coupon's row shows its id, offers no download; its menu copies the id and hands it on to share. */
    @Test
    public void aCouponRowCopiesItsIdAndSharesIt() {
        String answer = StandIn.admin("purchase", "mail", HANAKO, "materialNo", "19001", "date", minutesAgo(1));
        // The coupon id is taken from the purchaseCouponId field of the server's answer.
        String couponId = answer.replaceAll(".*\"purchaseCouponId\":\"(\\w+)\".*", "$1");
        PurchaseHistory2 history = host.signInFromLauncher(HANAKO);
        host.runUntil(() -> rows(history).toString().contains("ポイントクーポン"), AppHost.TIMEOUT_MS);
        // A coupon row shows its amount, its id and its issuer in place of a format and a title.
        assertTrue(rows(history).get(0), rows(history).get(0).endsWith(
                " | 東京都で購入 | ポイントクーポン 1,000円分 | クーポンID " + couponId + " | ポイントクーポン発行元"));
        assertEquals(Arrays.asList("ポイントクーポン 1,000円分", "クーポンIDをコピー", "購入について問い合わせる", "閉じる"),
                menuOf(host, history, "ポイントクーポン"));

        host.press("クーポンIDをコピー");
        // Copying also sends a share intent out of the app, which host.outside collects.
        host.runUntil(() -> !host.outside().isEmpty(), AppHost.TIMEOUT_MS);
        host.runUntil(() -> !fetching(history), AppHost.TIMEOUT_MS);
        ClipboardManager clipboard = (ClipboardManager) history.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(couponId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("クリップボードにコピーしました", ShadowToast.getTextOfLatestToast());
        // The last intent that went out is the share, carrying the id as plain text.
        Intent share = host.outside().get(host.outside().size() - 1);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(couponId, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
