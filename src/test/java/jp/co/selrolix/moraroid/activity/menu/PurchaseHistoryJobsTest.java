package jp.co.selrolix.moraroid.activity.menu;

import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.HANAKO;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.buy;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.loaded;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.minutesAgo;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.queued;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.row;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.rows;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.signIn;
import static jp.co.selrolix.moraroid.activity.menu.HistoryScreens.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.db.TablePurchaseHistory;
import jp.co.selrolix.moratouch.R;

/**
 * The purchase history by period, the screen a sign-in lands on, and the choice of its period, against the stand-in:
 * Hanako's seed purchases run from 2023/09 to 2025/03; a test buys what it needs in this half year.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryJobsTest {

    private final AppHost host = new AppHost(false);

    @Before
    public void seed() {
        StandIn.reset();
    }

    private static String period(PurchaseHistory2 history) {
        return ((Button) history.findViewById(R.id.purchase_date_button)).getText().toString();
    }

    /** I1: signed in, the app shows this half year's purchases, caches every month; a row's button downloads it again. */
    @Test
    public void signedInTheHistoryShowsThisHalfYearAndARowDownloadsAgain() throws Exception {
        String albumDate = minutesAgo(1);
        String singleDate = minutesAgo(2);
        int album = buy(HANAKO, 10100, albumDate);
        int single = buy(HANAKO, 10201, singleDate);
        PurchaseHistory2 history = loaded(host, signIn(host, HANAKO));
        assertEquals("直近半年購入   ▼", period(history));
        assertEquals(Arrays.asList(
                "購入日 " + albumDate + " | レシート番号 R" + albumDate.substring(2, 10).replace("/", "") + "-" + album
                        + " | 東京都で購入 | AAC | アルバム | はじまりの街 | 青木ハルカ",
                "購入日 " + singleDate + " | レシート番号 R" + singleDate.substring(2, 10).replace("/", "") + "-" + single
                        + " | 東京都で購入 | FLAC | シングル | 夜明けの灯 | 青木ハルカ"),
                rows(history));
        // the cache holds the whole history: the six seed purchases and the two new ones
        assertEquals(8, TablePurchaseHistory.selectByKeyword(StaticInfo.getAmsUserId(), "").length);

        row(history, 0).findViewById(R.id.Download_Btn).performClick();
        host.runUntil(() -> queued(album) > 0, AppHost.TIMEOUT_MS);
        assertEquals(4, queued(album)); // the album's four tracks wait in the download queue
        assertEquals(0, queued(single));
    }

    /** I2: the period screen offers the last half year and each year back to 2007; a year shows its purchases. */
    @Test
    public void choosingAPeriodShowsItsPurchases() {
        PurchaseHistory2 history = loaded(host, signIn(host, HANAKO));
        assertEquals(Arrays.asList("購入履歴はありません"), rows(history));
        history.findViewById(R.id.purchase_date_button).performClick();
        PurchaseHistorySelect select = host.waitFor(PurchaseHistorySelect.class);
        host.follow();
        List<String> periods = rows(select);
        int year = Integer.parseInt(new SimpleDateFormat("yyyy").format(new Date()));
        assertEquals(2 + year - 2007, periods.size());
        assertEquals(Arrays.asList("直近半年購入", year + "年購入", (year - 1) + "年購入"), periods.subList(0, 3));
        assertEquals("2007年購入", periods.get(periods.size() - 1));

        tapRow(select, "2024年購入");
        PurchaseHistory2 chosen = loaded(host, host.waitFor(PurchaseHistory2.class));
        assertTrue(select.isFinishing());
        assertEquals("2024年購入   ▼", period(chosen));
        // these months come from the cache, which keeps no purchase area
        assertEquals(Arrays.asList(
                "購入日 2024/11/22 08:30:00 | レシート番号 R241122-5003 | FLAC | シングル | Blue Hours | The Meridian Trio",
                "購入日 2024/03/10 21:14:05 | レシート番号 R240310-5002 | AAC | アルバム | はじまりの街 | 青木ハルカ"),
                rows(chosen));
    }
}
