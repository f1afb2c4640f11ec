package jp.co.selrolix.moraroid.activity.menu;

import static jp.co.selrolix.moraroid.StandIn.HANAKO;
import static jp.co.selrolix.moraroid.StandIn.TARO;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.buy;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.choosePeriod;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.loaded;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.menuOf;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.minutesAgo;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.queued;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.row;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.rows;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moratouch.R;

/**
 * The rules the purchase history rests on: its month cache, and the re-downloads the queue or the server refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryRulesTest {

    private final AppHost host = new AppHost(false);

    private static String titles(PurchaseHistory2 history) {
        StringBuilder b = new StringBuilder();
        for (String r : rows(history)) {
            b.append(r.replaceAll(".* \\| ([^|]+) \\| [^|]+$", "$1")).append(';');
        }
        return b.toString();
    }

    /** A month fetched once is read from the cache after; the current month is fetched each time; a pull wipes the cache. */
    @Test
    public void fetchedMonthsComeFromTheCacheButTheCurrentMonthAndAPullFetchAgain() {
        loaded(host, host.signInFromLauncher(HANAKO)); // every month fetched into the cache
        buy(HANAKO, 10201, minutesAgo(1));
        buy(HANAKO, 10302, "2024/11/23 10:00:00"); // into a month already cached

        assertEquals("夜明けの灯;", titles(choosePeriod(host, "直近半年購入")));
        PurchaseHistory2 history = choosePeriod(host, "2024年購入");
        assertEquals("Blue Hours;はじまりの街;", titles(history));

        history.onRefresh(); // what pulling the list down does
        PurchaseHistory2 refreshed = (PurchaseHistory2) host.runUntil(() -> host.current() != history, AppHost.TIMEOUT_MS);
        loaded(host, refreshed);
        assertEquals("Harbor Lights;Blue Hours;はじまりの街;", titles(refreshed));
    }

    /** A purchase already in the download queue isn't asked for again; one with no downloads left shows the server's refusal. */
    @Test
    public void aQueuedPurchaseOrOneWithNoDownloadsLeftIsNotQueued() {
        int album = buy(TARO, 10100, minutesAgo(1));
        PurchaseHistory2 history = loaded(host, host.signInFromLauncher(TARO));
        row(history, 0).findViewById(R.id.Download_Btn).performClick();
        host.runUntil(() -> queued(album) > 0, AppHost.TIMEOUT_MS);
        assertEquals(4, queued(album));

        menuOf(host, history, "はじまりの街");
        host.press(history.getString(R.string.DIALOG_BTN_STR_REDOWNLOAD_ALBUM));
        host.waitDialog(history.getString(R.string.PURCHASEHISTORY_REGISTED_DOWNLOAD_LIST));
        assertEquals(4, queued(album));
        host.press(history.getString(R.string.COMMON_STR_OK));

        PurchaseHistory2 year2023 = choosePeriod(host, "2023年購入"); // Taro's 2023 album has no downloads left
        menuOf(host, year2023, "こどものうた");
        host.press(history.getString(R.string.DIALOG_BTN_STR_REDOWNLOAD_ALBUM));
        host.waitDialog(history.getString(R.string.ERR_MSG_DOWNLOAD_NO_SUPPORT));
        assertEquals(0, queued(5101));
    }
}
