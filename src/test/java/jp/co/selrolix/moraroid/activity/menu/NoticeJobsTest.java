package jp.co.selrolix.moraroid.activity.menu;

import static jp.co.selrolix.moraroid.AppHost.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.activity.account.AccountSigninInput;
import jp.co.selrolix.moraroid.activity.download.DownloadList;
import jp.co.selrolix.moraroid.activity.music.NewRelease;
import jp.co.selrolix.moraroid.bean.NoticeBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.MoraWebView;
import jp.co.selrolix.moraroid.db.TableNotice;
import jp.co.selrolix.moraroid.util.ColorSetting;
import jp.co.selrolix.moraroid.widget.MoraViewPagerHeader;
import jp.co.selrolix.moratouch.R;

/**
 * The notices, the in-app web pages and the terms of use, reached from the app's start against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeJobsTest {

    /** The list shows the current notices; one opened or swiped to is marked read here and on the server. */
    @Test
    public void noticesOpenInThePagerAndAreMarkedRead() throws Exception {
        AppHost host = new AppHost(false);
        host.signInFromLauncher(StandIn.HANAKO);
        Notice list = host.tapDrawer(R.id.navi_item_notice, Notice.class);
        assertEquals(List.of("ハイレゾ配信はじめました", "アプリの使い方"), titles(host, list)); // the ended one is left out
        assertEquals(List.of(true, true), marks(list));

        tapRow(list, R.id.Notice_ListView, 1);
        NoticeViewText pager = host.waitFor(NoticeViewText.class);
        host.runUntil(() -> pager.findViewById(R.id.viewpager) != null
                && ((ViewPager) pager.findViewById(R.id.viewpager)).getAdapter() != null, AppHost.TIMEOUT_MS);
        ViewPager pages = pager.findViewById(R.id.viewpager);
        assertEquals(1, pages.getCurrentItem());
        assertEquals(List.of(false, true), readFlags());
        assertEquals(List.of(302), StandIn.readNotices(StandIn.HANAKO));
        ViewGroup tabs = (ViewGroup) ((MoraViewPagerHeader) pager.findViewById(R.id.viewpager_header)).getChildAt(0);
        assertEquals(ColorSetting.getTitleTextColor(ColorSetting.ID_SETTING), ((TextView) tabs.getChildAt(0)).getCurrentTextColor());

        pages.setCurrentItem(0); // swiped
        host.runUntil(() -> StandIn.readNotices(StandIn.HANAKO).size() == 2, 10_000);
        assertEquals(List.of(true, true), readFlags());
        assertEquals(List.of(302, 301), StandIn.readNotices(StandIn.HANAKO));
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (((NoticeBean) pages.getChildAt(i).getTag()).id == 301) {
                pages.getChildAt(i).findViewById(R.id.IntentUrl_root).performClick();
            }
        }
        assertEquals(StandIn.BASE + "/store/feature/1002", host.browsed());

        host.back(Notice.class);
        assertEquals(List.of(false, false), marks(list));
    }

    /** Pulling the list down fetches the notices again: a new one shows; with none current, the list says so. */
    @Test
    public void pullingTheNoticeListFetchesItAgain() throws Exception {
        AppHost host = new AppHost(false);
        host.launch(null, AccountSigninInput.class);
        Notice list = host.tapDrawer(R.id.navi_item_notice, Notice.class);
        assertEquals(2, titles(host, list).size());
        int added = new JSONObject(StandIn.admin("notice", "title", "臨時メンテナンス", "context", "明日の朝に行います。")).getInt("id");

        refresh(host, list);
        assertTrue(rowTexts(list, R.id.Title).toString(), rowTexts(list, R.id.Title).contains("臨時メンテナンス"));

        for (int id : new int[] {301, 302, added}) {
            StandIn.admin("notice", "id", String.valueOf(id), "remove", "1");
        }
        refresh(host, list);
        assertEquals(List.of(list.getString(R.string.ERR_MSG_NOT_HAVE_NOTICE)), rowTexts(list, R.id.Err_Msg));
    }

    /** The copyright page opens in the titled web screen with a back button; new-window links go to the browser. */
    @Test
    public void copyrightPageOpensInTheTitledWebScreen() throws Exception {
        AppHost host = new AppHost(false);
        host.launch(null, AccountSigninInput.class);
        NoticeViewWeb page = host.help(4, NoticeViewWeb.class);
        assertEquals("著作権について", ((TextView) page.findViewById(MoraActivity.TOOL_BAR_TITLE_TEXT_VIEW_RES_ID)).getText().toString());
        assertNull(page.findViewById(R.id.navigation_view));
        WebView web = page.findViewById(R.id.main_webview);
        assertEquals(StandIn.BASE + "/store/help/copyright", shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, StandIn.BASE + "/store/help/usage"));
        assertEquals(StandIn.BASE + "/store/help/usage", shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, StandIn.BASE + "/store/help/privacy?target=_blank");
        assertEquals(StandIn.BASE + "/store/help/privacy?target=_blank", host.browsed());
        assertEquals(StandIn.BASE + "/store/help/usage", shadowOf(web).getLastLoadedUrl());
        host.back(HelpMenu.class);
    }

    /** The free-download page opens in the app's web view with the conversion id; app links open the app's screen. */
    @Test
    public void freeDownloadPageOpensInTheWebViewAndHandsAppLinksOn() throws Exception {
        AppHost host = new AppHost(false);
        host.launch(null, AccountSigninInput.class);
        MoraWebView page = host.help(1, MoraWebView.class);
        WebView web = page.findViewById(R.id.main_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(StandIn.BASE + "/store/freedownload?cpid="));

        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, StandIn.BASE + "/store")); // stays in the view
        assertTrue(client.shouldOverrideUrlLoading(web, "mora:///download_list"));
        host.waitFor(DownloadList.class);
    }

    /** The terms-of-use link in the copyright row under the new releases opens the terms in the browser. */
    @Test
    public void termsOfUseInTheCopyrightRowOpenInTheBrowser() throws Exception {
        AppHost host = new AppHost(false);
        host.launch(null, AccountSigninInput.class);
        NewRelease releases = host.start(NewRelease.class, null);
        host.runUntil(() -> shownList(releases) != null && shownList(releases).getAdapter() != null, AppHost.TIMEOUT_MS);
        ListView list = shownList(releases);
        View copyright = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        TextView usage = copyright.findViewById(R.id.Common_Usage);
        assertEquals("利用規約", usage.getText().toString());
        usage.performClick();
        assertEquals(StandIn.BASE + "/store/help/usage", host.browsed());
    }

    /** Pulls the notice list down and runs the app until the list is built again. */
    private static void refresh(AppHost host, Notice list) {
        ListView view = list.findViewById(R.id.Notice_ListView);
        ListAdapter before = view.getAdapter();
        list.onRefresh();
        host.runUntil(() -> view.getAdapter() != before, AppHost.TIMEOUT_MS);
    }

    /** The read flags of the current notices in the local table, in list order. */
    private static List<Boolean> readFlags() throws Exception {
        List<Boolean> flags = new ArrayList<>();
        for (NoticeBean n : TableNotice.select().noticelist) {
            flags.add(n.readFlg);
        }
        return flags;
    }

    /** Whether each row of the notice list shows its unread mark. */
    private static List<Boolean> marks(Notice list) {
        List<Boolean> out = new ArrayList<>();
        ListAdapter rows = ((ListView) list.findViewById(R.id.Notice_ListView)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Drawable mark = ((ImageView) rows.getView(i, null, null).findViewById(R.id.Read_Mark_Icon)).getDrawable();
            out.add(mark != null && mark.getIntrinsicWidth() > 0);
        }
        return out;
    }

    /** The notice titles the list shows, once it is built. */
    private static List<String> titles(AppHost host, Notice list) {
        host.runUntil(() -> !rowTexts(list, R.id.Title).isEmpty(), AppHost.TIMEOUT_MS);
        return rowTexts(list, R.id.Title);
    }

    /** The texts of the view in each row of the notice list, as its adapter makes the rows. */
    private static List<String> rowTexts(Notice list, int id) {
        List<String> out = new ArrayList<>();
        ListAdapter rows = ((ListView) list.findViewById(R.id.Notice_ListView)).getAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            TextView t = rows.getView(i, null, null).findViewById(id);
            if (t != null) {
                out.add(t.getText().toString());
            }
        }
        return out;
    }

    /** The list the screen shows (the new releases page in front). */
    private static ListView shownList(Activity a) {
        ArrayDeque<View> views = new ArrayDeque<>();
        views.add(a.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof ListView && v.isShown()) {
                return (ListView) v;
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    views.add(((ViewGroup) v).getChildAt(i));
                }
            }
        }
        return null;
    }
}
