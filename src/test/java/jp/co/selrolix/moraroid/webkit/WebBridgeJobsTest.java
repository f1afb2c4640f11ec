/*
 * Drives the app's web views with alert messages of the form <MJI:command:args:> and checks the
 * screens, dialogs, outside intents and database rows each command produces. A fresh AppHost per
 * test records every screen started, by name and in order, and the assertions index into that
 * record. page() opens the store in a new MoraWebView each time. shows() polls until a screen's
 * texts include a string. The start-up notice tests follow the routing after the notice closes,
 * times out or is muted. The last test feeds the web view's client a link in the app's own scheme
 * and follows it through IntentLauncher to the download list.
 */
package jp.co.selrolix.moraroid.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.activity.account.AccountSigninInput;
import jp.co.selrolix.moraroid.activity.download.DownloadList;
import jp.co.selrolix.moraroid.activity.init.BootJobsTest;
import jp.co.selrolix.moraroid.activity.music.MusicPackage;
import jp.co.selrolix.moraroid.activity.music.MusicTop;
import jp.co.selrolix.moraroid.activity.search.Discography;
import jp.co.selrolix.moraroid.core.MoraWebView;
import jp.co.selrolix.moraroid.core.MoraWebViewNotice;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.db.TableMoraWebViewNotice;
import jp.co.selrolix.moraroid.db.TableSearchHistory;
import jp.co.selrolix.moratouch.R;

/**
 * The web-to-app bridge: the <MJI:…:> alerts a store page sends to the app's web views, the start-up
 * notice they close and mute, and the app's own-scheme links that come back through IntentLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeJobsTest {

    /**
     * Recreated in setUp, so the screen record starts empty in each test.
     */
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost(false);
    }

    /** A store page in the app's web view, as the app's screens open one. */
    private MoraWebView page() {
        // Each call starts a new MoraWebView, so a test that alerts several pages adds a screen
        // per call.
        return host.start(MoraWebView.class, new Intent().putExtra(MoraWebView.INTENT_START_URL, StandIn.BASE + "/store"));
    }

    /** Runs the app until the screen shows the text. */
    private void shows(Activity a, String text) {
        // The separate assertion reports the texts actually on screen if the wait ends without
        // finding the text.
        host.runUntil(() -> AppHost.texts(a).contains(text), AppHost.TIMEOUT_MS);
        assertTrue(text + " not in " + AppHost.texts(a), AppHost.texts(a).contains(text));
    }

    @Test
    public void pageCommandsOpenTheStoreScreens() {
        AppHost.alert(page(), "<MJI:top:>");
        host.waitFor(MusicTop.class);
        assertEquals(Arrays.asList("MoraWebView", "MusicTop"), host.screens()); // the page closes
        // Waits 500 ms to confirm that nothing beyond the store top opens.
        host.runUntil(() -> host.screens().size() > 2, 500);
        assertEquals(2, host.screens().size());

        // The URL field is encoded because its raw colons would split the command's
        // colon-separated fields.
        AppHost.alert(page(), "<MJI:package:" + Uri.encode(StandIn.BASE + "/contents/data/package/10100/") + ":10100:>");
        shows(host.waitFor(MusicPackage.class), "はじまりの街");

        AppHost.alert(page(), "<MJI:artist:1001:>");
        shows(host.waitFor(Discography.class), "港町出身のシンガーソングライター。");
    }

    @Test
    public void pageCommandsActOnThePage() throws Exception {
        BootJobsTest.installStore();
        MoraWebView page = page();

        AppHost.alert(page, "<MJI:addSearchHistory:" + Uri.encode("青木 ハルカ") + ":>");
        // The history row is written asynchronously, so the test polls before comparing.
        host.runUntil(() -> !history().isEmpty(), AppHost.TIMEOUT_MS);
        assertEquals("青木 ハルカ", history());

        AppHost.alert(page, "<MJI:googlePlay:" + Uri.encode("歌詞アプリ") + ":" + Uri.encode("歌詞を表示します") + ":"
                + Uri.encode("入手する") + ":lyrics.app:>");
        host.runUntil(() -> !AppHost.dialogs(page).isEmpty(), AppHost.TIMEOUT_MS);
        // The four fields become title, message and positive button, with a fixed close button
        // placed before the positive one. The last field, the app id, is not shown.
        assertEquals(Arrays.asList(Arrays.asList("歌詞アプリ", "歌詞を表示します", "閉じる", "入手する")), AppHost.dialogs(page));
        host.press("入手する");
        host.runUntil(() -> !host.outside().isEmpty(), AppHost.TIMEOUT_MS);
        // The positive button hands the store listing for the given app id to an outside app.
        assertEquals("market://details?id=lyrics.app", host.outside().get(0).getDataString());

        AppHost.alert(page, "<MJI:openBrowser:" + Uri.encode(StandIn.BASE + "/store/feature/1002?x=1") + ":>");
        // The check is size above one because the googlePlay intent is already first in the list.
        host.runUntil(() -> host.outside().size() > 1, AppHost.TIMEOUT_MS);
        assertEquals(StandIn.BASE + "/store/feature/1002?x=1", host.outside().get(1).getDataString());

        // An unknown command brings up the app-update dialog rather than being ignored.
        AppHost.alert(page, "<MJI:playVideo:1:>"); // a command this app does not know
        host.runUntil(() -> !AppHost.dialogs(page).isEmpty(), AppHost.TIMEOUT_MS);
        assertEquals(Arrays.asList("アプリの更新", page.getString(R.string.DIALOG_BTN_STR_APP_UPDATE_MSG), "閉じる", "更新する"),
                AppHost.dialogs(page).get(0));

        AppHost.alert(page, "<MJI:exit:>");
        // exit finishes the page itself, leaving no current screen and opening no other.
        host.runUntil(() -> host.current() == null, AppHost.TIMEOUT_MS);
        assertNull(host.current());
        assertEquals(Arrays.asList("MoraWebView"), host.screens());
    }

    @Test
    public void startUpNoticeGoesOnToTheRoutingAndCanBeMuted() throws Exception {
        // The returned id lets the test read this notice's mute flag later.
        long id = StandIn.addNotice("新機能のお知らせ", true);

        MoraWebViewNotice notice = host.launch(null, MoraWebViewNotice.class);
        // The notice page carries the current conversion id as its cpid parameter.
        assertEquals(StandIn.BASE + "/store/app/notice?cpid=" + StaticInfo.getConversion(),
                shadowOf((WebView) notice.findViewById(R.id.main_webview)).getLastLoadedUrl());
        notice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Backing out of the notice continues the start-up routing to the sign-in screen, and the
        // notice is not muted.
        host.runUntil(() -> host.screens().size() == 4, AppHost.TIMEOUT_MS);
        assertEquals(Arrays.asList("Init", "InitSplash", "MoraWebViewNotice", "AccountSigninInput"), host.screens());
        assertFalse(TableMoraWebViewNotice.getNotDisplayFlag(id));

        notice = host.launch(null, MoraWebViewNotice.class); // shown again; its page starts loading, never ends
        WebView view = notice.findViewById(R.id.main_webview);
        // Robolectric's web view fires no page callbacks, so the start is signalled by hand, and
        // no finish ever follows.
        shadowOf(view).getWebViewClient().onPageStarted(view, shadowOf(view).getLastLoadedUrl(), null);
        host.runUntil(() -> host.screens().size() == 8, AppHost.TIMEOUT_MS); // after 10 s
        // The same four-screen route repeats after the earlier four entries.
        assertEquals(Arrays.asList("Init", "InitSplash", "MoraWebViewNotice", "AccountSigninInput"), host.screens().subList(4, 8));

        notice = host.launch(null, MoraWebViewNotice.class);
        // The true flag and the notice id mark this notice as not to be shown again; the close
        // link then continues the routing.
        AppHost.alert(notice, "<MJI:notNoticeDisplayNext:true:" + id + ":>"); // the page's two links
        AppHost.alert(notice, "<MJI:closeNotice:>");
        host.follow();
        assertEquals(Arrays.asList("Init", "InitSplash", "MoraWebViewNotice", "AccountSigninInput"), host.screens().subList(8, 12));
        assertEquals(12, host.screens().size());
        // The mute link has stored the flag for this notice.
        assertTrue(TableMoraWebViewNotice.getNotDisplayFlag(id));

        host.launch(null, AccountSigninInput.class);
        // With the notice muted, the launch goes from splash straight to sign-in and skips the
        // notice screen.
        assertEquals(Arrays.asList("Init", "InitSplash", "AccountSigninInput"), host.screens().subList(12, 15));
    }

    @Test
    public void ownSchemeLinkInAPageComesBackThroughIntentLauncher() {
        MoraWebView page = page();
        WebView view = page.findViewById(R.id.main_webview);
        // true means the web view does not load the link itself. The app routes it through
        // IntentLauncher and the splash to the download list, and the cpid parameter becomes the
        // conversion id.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mora:///download_list?cpid=web_link"));
        host.waitFor(DownloadList.class);
        assertEquals(Arrays.asList("MoraWebView", "IntentLauncher", "InitSplash", "DownloadList"), host.screens());
        assertEquals("web_link", StaticInfo.getConversion());
    }

    private static String history() {
        // The checked exception from select is wrapped as unchecked so history() can be called
        // from the polling lambda and the assertion. An empty table reads as the empty string.
        try {
            return TableSearchHistory.select(0).isEmpty() ? "" : TableSearchHistory.select(0).get(0).mSearchWord;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
