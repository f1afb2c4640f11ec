/*
 * Drives the ranking screens through AppHost and the StoreScreens helpers, checking each screen's
 * rows, flattened to " | "-joined text, against rankings built from the purchases StandIn holds.
 * Each test starts its own host and opens a screen, either by tapping through MusicTop or with an
 * Intent carrying the extras the screen reads. It then changes tabs and calls waitRows until the
 * reloaded list matches, and only then asserts. A tapped row must open a MusicPackage whose first
 * row names the tapped title. heads cuts rows down to rank and title, and list finds the list view
 * that the older prefecture screens share.
 */
package jp.co.selrolix.moraroid.activity.music;

import static jp.co.selrolix.moraroid.AppHost.texts;
import static jp.co.selrolix.moraroid.activity.music.StoreScreens.find;
import static jp.co.selrolix.moraroid.activity.music.StoreScreens.main;
import static jp.co.selrolix.moraroid.activity.music.StoreScreens.open;
import static jp.co.selrolix.moraroid.activity.music.StoreScreens.row;
import static jp.co.selrolix.moraroid.activity.music.StoreScreens.rows;
import static jp.co.selrolix.moraroid.activity.music.StoreScreens.selectTab;
import static jp.co.selrolix.moraroid.activity.music.StoreScreens.shown;
import static jp.co.selrolix.moraroid.activity.music.StoreScreens.waitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moratouch.R;

/**
 * The rankings against the stand-in, which ranks by the purchases it holds: the ranking screen and its choices,
 * the prefecture rankings and the older prefecture screens that only an intent starts.
 */
@RunWith(RobolectricTestRunner.class)
public class RankingJobsTest {

    /**
     * Expected as the last row of the prefecture genre list.
     */
    private static final String COPYRIGHT = "Copyright (C) ミュージックストア All Rights Reserved.";

    /** The ranking "more" of the top opens the rankings, whose period, kind and genre choices load that ranking. */
    @Test
    public void rankingLoadsTheChosenPeriodKindAndGenre() throws Exception {
        AppHost host = StoreScreens.launch();
        MusicTop top = open(host, MusicTop.class, null);
        selectTab(row(main(top), 1), "ランキング");
        // Row 1 holds the tabs. The tab's content loads after the tap, so the test waits until the
        // single ranking header with its more link reaches row 2.
        waitRows(host, top, r -> r.get(2).startsWith("シングルランキング | もっと見る")); // more than 20 tracks ranked
        row(main(top), 2).findViewById(R.id.ranking_more).performClick();
        Ranking ranking = shown(host, Ranking.class);
        List<String> rows = rows(main(ranking));
        assertEquals("今 | デイリー | ウィークリー | 月間", rows.get(0));
        assertEquals("シングル | アルバム", rows.get(1));
        // The two tab rows, 21 ranked tracks and one trailing row.
        assertEquals(2 + 21 + 1, rows.size()); // every track on sale
        assertEquals("1 | 空色ブースター | 風見ソラ | 配信開始日 2025/03/05 | 660円", rows.get(2));
        // Ranks start at row 2, so row 7 holds rank 6. The monthly choice below moves this track
        // up to rank 2 at row 3.
        assertTrue(rows.get(7).startsWith("6 | 星のスイッチ")); // sold in the last month, not in the last day

        selectTab(row(main(ranking), 0), "月間");
        // waitRows polls until the predicate holds, so the size check sees the monthly list and
        // not the one shown before the tab change.
        rows = waitRows(host, ranking, r -> r.get(3).startsWith("2 | 星のスイッチ"));
        assertEquals(2 + 21 + 1, rows.size());

        selectTab(row(main(ranking), 1), "アルバム");
        // An album price at row 2 shows that the album list has replaced the singles.
        rows = waitRows(host, ranking, r -> r.get(2).endsWith("1,320円"));
        assertEquals(List.of("1 | 空色ブースター", "2 | Blue Hours", "3 | はじまりの街", "4 | こどものうた", "5 | 夜明けの灯", "6 | 小さな組曲"),
                heads(rows.subList(2, 8)));

        // The app-bar tabs choose the genre; list rows 0 and 1 choose the period and the kind.
        selectTab(ranking.findViewById(R.id.app_bar_tab_layout), "ハイレゾ総合");
        // Two tab rows, the two high-resolution albums and one trailing row.
        rows = waitRows(host, ranking, r -> r.size() == 2 + 2 + 1);
        assertEquals(List.of("1 | Blue Hours", "2 | 夜明けの灯"), heads(rows.subList(2, 4)));

        // Row 3 is rank 2, 夜明けの灯, so the package opened must show that title.
        row(main(ranking), 3).performClick();
        MusicPackage pkg = shown(host, MusicPackage.class);
        assertEquals("夜明けの灯", texts(row(main(pkg), 0)).get(0));

        ranking = host.back(Ranking.class);
        selectTab(ranking.findViewById(R.id.app_bar_tab_layout), "ビデオ"); // one kind, its videos
        // The wait also checks that row 1 reads only ビデオ, which proves the kind row has been
        // rebuilt for the video genre.
        rows = waitRows(host, ranking, r -> r.size() == 2 + 1 + 1 && r.get(1).equals("ビデオ"));
        assertEquals("1 | Live at Harbor Hall | The Meridian Trio | 配信開始日 2025/02/01 | 660円", rows.get(2));
    }

    /** The prefecture genre lists each prefecture's top item; a prefecture opens its own ranking. */
    @Test
    public void prefectureRankingOpensThePrefecturesRanking() throws Exception {
        AppHost host = StoreScreens.launch();
        // The prefecture genre extra makes the list show one row per prefecture instead of ranked
        // tracks.
        Intent intent = new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) // as Ranking.start builds it
                .putExtra(Ranking.INTENT_PARAM_GENRE, Ranking.GENRE_ID_PREFECTURE)
                .putExtra(Ranking.INTENT_PARAM_TYPE, Ranking.TYPE_ID_SINGLE)
                .putExtra(Ranking.INTENT_PARAM_PERIOD, Ranking.PERIOD_ID_MONTHLY);
        Ranking ranking = open(host, Ranking.class, intent);
        assertEquals(List.of("今 | デイリー | ウィークリー | 月間", "シングル | アルバム | ビデオ",
                "東京都 | 空色ブースター | 風見ソラ | 配信開始日 2025/03/05 | 660円",
                "大阪府 | 空色ブースター | 風見ソラ | 配信開始日 2025/03/05 | 660円", COPYRIGHT), rows(main(ranking)));

        // find locates the row by its text, so the test does not depend on the order the
        // prefectures come in.
        row(main(ranking), find(main(ranking), "大阪府")).performClick();
        RankingPref pref = shown(host, RankingPref.class);
        assertEquals("大阪府", ((TextView) pref.findViewById(R.id.mora_toolbar_title)).getText().toString());
        List<String> osaka = rows(main(pref));
        // RankingPref has one leading row and no tab rows, so its ranks start at index 1.
        assertEquals(List.of("1 | 空色ブースター", "2 | 星のスイッチ", "3 | Blue Hours"), heads(osaka.subList(1, 4)));
        assertEquals(1 + 8 + 1, osaka.size()); // the tracks bought by accounts in the prefecture

        row(main(pref), 2).performClick();
        MusicPackage pkg = shown(host, MusicPackage.class);
        assertEquals("空色ブースター", texts(row(main(pkg), 0)).get(0));
    }

    /** The older prefecture ranking screens, started by intent, list the prefecture's ranking; a row opens its package. */
    @Test
    public void olderPrefectureRankingScreensListThePrefecture() throws Exception {
        AppHost host = StoreScreens.launch();
        // The same extras, a prefecture number and the monthly period, start all three older
        // screens.
        Intent tokyo = new Intent().putExtra("prefno", 13).putExtra("INTENT_PARAM_PERIOD", Ranking.PERIOD_ID_MONTHLY);
        ListView singles = list(open(host, MusicRankSinglePref.class, tokyo));
        List<String> rows = rows(singles);
        assertEquals(List.of("1 | 空色ブースター", "2 | 夜明けの灯", "3 | 夜明けの灯 (Instrumental)"), heads(rows.subList(1, 4)));
        // One leading row, ten ranked singles and one trailing row.
        assertEquals(1 + 10 + 1, rows.size());
        ListView albums = list(open(host, MusicRankAlbumPref.class, tokyo));
        assertEquals(List.of("1 | 空色ブースター", "2 | 夜明けの灯", "3 | Blue Hours", "4 | はじまりの街", "5 | こどものうた"),
                heads(rows(albums).subList(1, 6)));
        ListView videos = list(open(host, VideoRankPref.class, tokyo));
        assertEquals("1 | Live at Harbor Hall | The Meridian Trio | 配信開始日 2025/02/01 | 660円", rows(videos).get(1));

        // The first back leaves the video screen and the second leaves the album screen, which
        // returns to the single ranking opened first.
        host.back();
        host.back(); // to the single ranking
        singles = list(host.waitFor(MusicRankSinglePref.class));
        // Position 0 is the leading row, so position 2 is rank 2, 夜明けの灯, and that package must
        // open.
        singles.performItemClick(singles.getAdapter().getView(2, null, singles), 2, 2);
        MusicPackage pkg = shown(host, MusicPackage.class);
        assertEquals("夜明けの灯", texts(row(main(pkg), 0)).get(0));
    }

    // -------------------------------------------------------------------------------------------

    private static ListView list(ThreadActivity screen) {
        // All three older prefecture screens are read through this one list id.
        return screen.findViewById(R.id.Rank_Pref_ListView);
    }

    /** Each row's rank and title. */
    private static List<String> heads(List<String> rows) {
        // Splits each row on " | " and keeps the first two fields. For example, "1 | 空色ブースター |
        // 風見ソラ | ..." becomes "1 | 空色ブースター". A row with fewer than two fields makes subList throw.
        return rows.stream().map(r -> String.join(" | ", List.of(r.split(" \\| ")).subList(0, 2))).collect(java.util.stream.Collectors.toList());
    }

}
