/*
 * Drives the store's browsing screens through AppHost and the StoreScreens helpers, checking each
 * screen's rows, flattened to " | "-joined text, against the catalogue StandIn serves. Each test
 * starts its own host and opens MusicTop, then reaches NewRelease or MusicPackage by tapping, or
 * opens a screen directly with an Intent. Choosing a genre in the NewRelease spinner replaces the
 * screen, so the tests wait until host.current() changes and fetch the new instance with shown
 * before reading it. StandIn.admin switches a request failure on and returns a string that the
 * last new-release case compares before and after a wait. lists gathers the list of each pager
 * page whose fragment view exists.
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
import static jp.co.selrolix.moraroid.activity.music.StoreScreens.userMenu;
import static jp.co.selrolix.moraroid.activity.music.StoreScreens.waitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.activity.account.AccountInputProfile;
import jp.co.selrolix.moraroid.activity.account.AccountMenu;
import jp.co.selrolix.moraroid.activity.menu.Bookmark;
import jp.co.selrolix.moratouch.R;

/**
 * The store's browsing jobs against the stand-in: the music top by genre and its user menu, the new releases
 * and the package page.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

    /** The top shows the stand-in's lists of the chosen genre; a banner and a package row open their package. */
    @Test
    public void musicTopShowsEachGenresListsAndOpensWhatIsTapped() throws Exception {
        AppHost host = StoreScreens.launch();
        MusicTop top = open(host, MusicTop.class, new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)); // as <MJI:top:> opens it
        List<String> rows = rows(main(top));
        // indexOf gives -1 when the header is missing. The check requires it past row 0 and prints
        // every row when it fails.
        int pickup = rows.indexOf("ピックアップ 音楽 | もっと見る");
        assertTrue(rows.toString(), pickup > 0);
        assertTrue(rows.get(pickup + 1), rows.get(pickup + 1).startsWith("空色ブースター | 風見ソラ | 配信開始日 2025/03/05"));
        assertTrue(rows.contains("ネクストブレイク 音楽"));
        assertTrue(rows.contains("ハイレゾ配信はじめました | ハイレゾ音源の配信を開始しました。 | 2025/01/10"));
        // Rows are joined into one string so a notice's text is caught anywhere in a row, not only
        // as a whole row.
        assertFalse(rows.toString().contains("年末年始のお知らせ")); // a notice whose window has ended

        RecyclerView banners = row(main(top), 0).findViewById(R.id.RecyclerView);
        // Only the first banner child is tapped. The assertion accepts any of three titles, so it
        // does not depend on which banner the adapter places first.
        banners.getChildAt(0).findViewById(R.id.RootLayout).performClick();
        MusicPackage banner = shown(host, MusicPackage.class);
        assertTrue(List.of("空色ブースター", "Live at Harbor Hall", "夜明けの灯").contains(texts(row(main(banner), 0)).get(0)));
        host.back(MusicTop.class);

        selectTab(top.findViewById(R.id.app_bar_tab_layout), "ハイレゾ");
        // After the genre tab changes, the wait holds until the high-resolution pickup header
        // appears; the two rows under it are then its first items.
        rows = waitRows(host, top, r -> r.contains("ピックアップ ハイレゾ | もっと見る"));
        pickup = rows.indexOf("ピックアップ ハイレゾ | もっと見る");
        assertTrue(rows.get(pickup + 1).startsWith("夜明けの灯 | 青木ハルカ"));
        assertTrue(rows.get(pickup + 2).startsWith("Blue Hours | The Meridian Trio"));
        // 空色ブースター must appear nowhere in the high-resolution genre's rows.
        assertFalse(rows.toString().contains("空色ブースター"));

        row(main(top), find(main(top), "Blue Hours")).performClick();
        MusicPackage pkg = shown(host, MusicPackage.class);
        assertEquals("Blue Hours", texts(row(main(pkg), 0)).get(0));
    }

    /** Signed out the user menu offers sign-in and a new account, signed in the account's own screens. */
    @Test
    public void userMenuFollowsTheSignInState() throws Exception {
        AppHost host = StoreScreens.launch();
        MusicTop top = open(host, MusicTop.class, null);
        RecyclerView menu = userMenu(top);
        assertEquals(List.of("ヘルプ・FAQ | 使い方やよくある質問を確認できます", "サインイン | お持ちのアカウントでサインインします", "アカウント新規登録"),
                rows(menu));
        row(menu, 0).findViewById(R.id.RootLayout).performClick(); // help does nothing
        // runUntil with no condition serves here as a plain 500 ms wait, after which the same top
        // must still be current.
        host.runUntil(null, 500);
        assertSame(top, host.current());
        row(menu, 2).findViewById(R.id.ButtonAccountAdd).performClick();
        host.waitFor(AccountInputProfile.class);
        top = host.back(MusicTop.class);
        // Row 1, sign-in, starts the flow that host.signIn then completes for HANAKO.
        row(userMenu(top), 1).findViewById(R.id.RootLayout).performClick();
        host.signIn(StandIn.HANAKO);

        // The top is opened again so that the user menu read below reflects the signed-in state.
        top = open(host, MusicTop.class, null);
        menu = userMenu(top);
        List<String> titles = rows(menu);
        // Six entries when signed in, against three when signed out. Rows 1 to 3 are checked only
        // by prefix because their text continues after the title.
        assertEquals(6, titles.size());
        assertTrue(titles.get(1).startsWith("アカウント"));
        assertTrue(titles.get(2).startsWith("ブックマーク"));
        assertTrue(titles.get(3).startsWith("購入履歴"));
        row(menu, 1).findViewById(R.id.RootLayout).performClick();
        host.waitFor(AccountMenu.class);
        top = host.back(MusicTop.class);
        row(userMenu(top), 2).findViewById(R.id.RootLayout).performClick();
        host.waitFor(Bookmark.class);
    }

    /**
     * The pickup "more" of the top opens the new releases paged by release date; the genre choice and a row work, and
     * a remaining file that fails is asked for once.
     */
    @Test
    public void newReleasesListTheGenrePagedByDate() throws Exception {
        AppHost host = StoreScreens.launch();
        MusicTop top = open(host, MusicTop.class, null);
        // find picks the pickup header row, and its More button opens the new releases.
        row(main(top), find(main(top), "ピックアップ 音楽")).findViewById(R.id.More).performClick();
        NewRelease japan = shown(host, NewRelease.class);
        ViewPager pages = japan.findViewById(R.id.pager);
        // The page count reaches 2 only once the second file has been read. Reading titles earlier
        // would see a single page.
        host.runUntil(() -> pages.getAdapter().getCount() == 2, AppHost.TIMEOUT_MS); // the second file, read in the background
        assertEquals(List.of("2025/01/15", "2024/03/06"), List.of(pages.getAdapter().getPageTitle(0), pages.getAdapter().getPageTitle(1)));
        // Both page fragments must have views before lists can return two lists.
        host.runUntil(() -> lists(pages).size() == 2, AppHost.TIMEOUT_MS);
        // lists returns the lists in the fragment manager's order, so a set is compared to avoid
        // depending on page order.
        assertEquals(Set.of("FLAC | 夜明けの灯 | 青木ハルカ | 配信開始日 2025/01/15 | ハイレゾ配信のシングル。", "AAC | はじまりの街 | 青木ハルカ | 配信開始日 2024/03/06 | 1stアルバム。"),
                lists(pages).stream().map(l -> rows(l).get(0)).collect(Collectors.toSet()));

        ((Spinner) japan.findViewById(R.id.mora_toolbar_spinner)).setSelection(NewRelease.GENRE_ID_INTERNATIONAL);
        // A new genre replaces the activity, so the test waits until the current screen is no
        // longer japan.
        host.runUntil(() -> host.current() != japan, AppHost.TIMEOUT_MS);
        NewRelease international = shown(host, NewRelease.class);
        ViewPager intlPages = international.findViewById(R.id.pager);
        host.runUntil(() -> lists(intlPages).size() == 2, AppHost.TIMEOUT_MS);
        // The page is picked by the text of its first row rather than by its position.
        ListView list = lists(intlPages).stream().filter(l -> rows(l).get(0).startsWith("AVC | Live at Harbor Hall")).findFirst().get();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        MusicPackage pkg = shown(host, MusicPackage.class);
        assertEquals("Live at Harbor Hall", texts(row(main(pkg), 0)).get(0));

        // From here every request for this file fails, so the high-resolution pager can hold only
        // the first file's page.
        StandIn.admin("fail", "path", "newRelease_hrs_0002.json"); // a remaining file the server keeps failing
        ((Spinner) host.back(NewRelease.class).findViewById(R.id.mora_toolbar_spinner)).setSelection(NewRelease.GENRE_ID_HIGHRESO);
        host.runUntil(() -> host.current() != international, AppHost.TIMEOUT_MS);
        NewRelease highReso = shown(host, NewRelease.class);
        // A one-second wait gives the background read time to fail before the page count is
        // checked.
        host.runUntil(null, 1000);
        assertEquals(1, ((ViewPager) highReso.findViewById(R.id.pager)).getAdapter().getCount()); // the first file's date
        // The failure record is read once, then again after two more seconds. An equal result
        // means no further failing request for the file was made in between.
        String failed = StandIn.admin("fail");
        host.runUntil(null, 2000);
        assertEquals("not asked for again and again", failed, StandIn.admin("fail"));
    }

    /** The package page shows tracks, formats and prices, opens the lyrics its label allows and its recommendations. */
    @Test
    public void packagePageShowsTracksLyricsAndRecommendations() throws Exception {
        AppHost host = StoreScreens.launch();
        MusicTop top = open(host, MusicTop.class, null);
        row(main(top), find(main(top), "はじまりの街")).performClick();
        MusicPackage pkg = shown(host, MusicPackage.class);
        List<String> rows = rows(main(pkg));
        // Row 0 is the header with format, track count, release date, total size and album price.
        // Rows 2 to 5 are the four tracks.
        assertEquals("はじまりの街 | AAC-LC 320kbps | 全4曲 | 2024年3月6日配信 | 合計 1.0MB | アルバムを購入\n2,200円", rows.get(0));
        assertEquals("1 | はじまりの街 | 青木ハルカ | 再生時間 0:07 | 0.3MB | AAC-LC 320kbps | 255円", rows.get(2));
        assertEquals("4 | 帰り道 | 青木ハルカ | 再生時間 0:05 | 0.2MB | AAC-LC 320kbps | 255円", rows.get(5));
        assertTrue(rows.contains("ハーバー音楽出版"));
        assertTrue(rows.contains("青木ハルカの作品一覧"));
        // Row 2 is track 1 and row 4 is track 3.
        assertEquals(View.VISIBLE, row(main(pkg), 2).findViewById(R.id.LyricsOpen).getVisibility()); // the label shows lyrics
        assertEquals(View.GONE, row(main(pkg), 4).findViewById(R.id.LyricsOpen).getVisibility()); // a track without lyrics

        row(main(pkg), 2).findViewById(R.id.LyricsOpen).performClick();
        // Opening the lyrics expands track 1's row in place. The wait holds until row 2 contains
        // the lyricist credit.
        String lyrics = waitRows(host, pkg, r -> r.get(2).contains("作詞")).get(2);
        assertTrue(lyrics, lyrics.startsWith("1 | はじまりの街 | 青木ハルカ | 再生時間 0:07 | 0.3MB | AAC-LC 320kbps | 255円 | 作詞:青木ハルカ\n作曲:青木ハルカ"));
        assertTrue(lyrics, lyrics.endsWith("坂の上から 海が見えた\nはじまりの街 風が吹く"));

        // The recommendation strip sits in the row found by this title and artist text, and its
        // first card is tapped.
        RecyclerView recommended = row(main(pkg), find(main(pkg), "夜明けの灯 | 青木ハルカ")).findViewById(R.id.RecyclerView);
        recommended.getChildAt(0).findViewById(R.id.RootLayout).performClick();
        // The new package screen replaces pkg, so the test waits until pkg is no longer current.
        host.runUntil(() -> host.current() != pkg, AppHost.TIMEOUT_MS);
        MusicPackage other = shown(host, MusicPackage.class);
        assertEquals("夜明けの灯", texts(row(main(other), 0)).get(0));

        // The package is opened straight from its URL under StandIn.BASE instead of by a tap.
        Intent sora = new Intent().putExtra(MusicPackage.INTENT_PACKAGE_URL, StandIn.BASE + "/contents/data/package/10500/");
        MusicPackage notAllowed = open(host, MusicPackage.class, sora); // its label shows no lyrics, though the track has them
        // Row 2 holds the first track here too, so the same index is checked for the hidden lyrics
        // button.
        assertTrue(rows(main(notAllowed)).get(2).startsWith("1 | 空色ブースター"));
        assertEquals(View.GONE, row(main(notAllowed), 2).findViewById(R.id.LyricsOpen).getVisibility());
    }

    // -------------------------------------------------------------------------------------------

    /** The lists of the pager's pages. */
    private static List<ListView> lists(ViewPager pager) {
        List<ListView> out = new ArrayList<>();
        // Walks every fragment the activity holds, which includes the pager's pages.
        for (Fragment f : ((FragmentActivity) pager.getContext()).getSupportFragmentManager().getFragments()) {
            // Fragments without a view yet are skipped, so the result grows as the pager creates
            // pages; callers poll its size instead of reading it once.
            if (f.getView() != null) {
                out.add(f.getView().findViewById(R.id.NewRelease_ListView));
            }
        }
        return out;
    }

}
