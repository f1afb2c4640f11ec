/*
 * Drives the app's menus as a user would, starting from a fresh AppHost in each test: it launches
 * to the sign-in screen or signs in, then triggers drawer items, tool-bar menu items and list
 * rows. It checks each result in one of three ways: the screen that comes up (host.waitFor,
 * host.back), the address handed to the browser (host.browsed) or Robolectric shadows for toasts,
 * pinned shortcuts and the media player. The About test also sets the static ShadowMediaPlayer
 * hooks and waits on the wall clock, because its tap sequence follows the current minute.
 */
package jp.co.selrolix.moraroid.activity.menu;

import static jp.co.selrolix.moraroid.AppHost.drawer;
import static jp.co.selrolix.moraroid.AppHost.loadedUrl;
import static jp.co.selrolix.moraroid.AppHost.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.activity.account.AccountSigninInput;
import jp.co.selrolix.moraroid.activity.download.DownloadList;
import jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackBean;
import jp.co.selrolix.moraroid.activity.download.db.DownloadTrackDao;
import jp.co.selrolix.moraroid.activity.init.InitAction;
import jp.co.selrolix.moraroid.activity.music.MusicTop;
import jp.co.selrolix.moraroid.activity.preferences.SelectDataStorageLocation;
import jp.co.selrolix.moraroid.activity.preferences.VariousPreferences;
import jp.co.selrolix.moraroid.core.MoraWebView;
import jp.co.selrolix.moratouch.R;

/**
 * The drawer, the options menu, help, about, the licences and the settings, reached from the app's start against the
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    /** Signed out: the drawer offers sign-in, each live item opens its screen or page; history asks to sign in. */
    @Test
    public void drawerSignedOutOpensEachItem() throws Exception {
        AppHost host = new AppHost(false);
        // Launched with no data while signed out, the app is expected to end on the sign-in input
        // screen, which launch returns typed.
        AccountSigninInput signIn = host.launch(null, AccountSigninInput.class);
        Menu items = drawer(signIn).getMenu();
        // Signed out, the drawer menu holds the sign-in item and no sign-out item, and the header
        // subtitle that carries the greeting is hidden.
        assertEquals("サインイン", items.findItem(R.id.navi_item_sign_in).getTitle().toString());
        assertNull(items.findItem(R.id.navi_item_sign_out));
        assertEquals(View.INVISIBLE, drawer(signIn).getHeaderView(0).findViewById(R.id.navigation_header_subtitle).getVisibility());

        // Each item is followed by a Back to the sign-in screen, so every drawer tap starts from
        // the same screen.
        host.tapDrawer(R.id.navi_item_help, HelpMenu.class);
        host.back(AccountSigninInput.class);
        host.tapDrawer(R.id.navi_item_notice, Notice.class);
        host.back(AccountSigninInput.class);
        host.tapDrawer(R.id.navi_item_setting, VariousPreferences.class);
        host.back(AccountSigninInput.class);
        host.tapDrawer(R.id.navi_item_download, DownloadList.class);
        host.back(AccountSigninInput.class);
        // The loyalty item opens no screen of its own; it only hands the loyalty help address to
        // the browser.
        drawer(host.current()).getMenu().performIdentifierAction(R.id.navi_item_loyalty, 0);
        assertEquals(StandIn.BASE + "/store/help/loyalty", host.browsed());

        // The screen in front is kept so the wait can notice a new one, since the new screen is
        // again an AccountSigninInput and a type check alone would pass at once.
        Activity before = host.current();
        drawer(before).getMenu().performIdentifierAction(R.id.navi_item_purchase_history, 0);
        host.runUntil(() -> host.current() != before, AppHost.TIMEOUT_MS);
        assertTrue(host.current() instanceof AccountSigninInput);
        // The history screen must never have been created on the way: the history item sends a
        // signed-out user straight to sign-in.
        assertFalse(host.screens().contains("PurchaseHistory2"));

        // The shortcut item pins exactly one shortcut, read back through the shadowed
        // ShortcutManager.
        drawer(host.current()).getMenu().performIdentifierAction(R.id.navi_item_browser_store_shortcut, 0);
        List<ShortcutInfo> pinned = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        Uri store = pinned.get(0).getIntent().getData(); // the web store, marked with the installed version
        assertEquals("https", store.getScheme());
        // The cpid value is passed as the assertion message, so a failure shows what was actually
        // sent.
        assertTrue(store.getQueryParameter("cpid"), store.getQueryParameter("cpid").endsWith(".v.1.0"));
    }

    /** Signed in: the drawer greets the user by nickname and mail, opens the history and signs out, forgetting the login. */
    @Test
    public void drawerSignedInGreetsAndSignsOut() throws Exception {
        AppHost host = new AppHost(false);
        // A sign-in from the launcher lands on the purchase history, so the drawer is read from
        // that screen.
        PurchaseHistory2 history = host.signInFromLauncher(StandIn.HANAKO);
        Menu items = drawer(history).getMenu();
        assertEquals("サインアウト", items.findItem(R.id.navi_item_sign_out).getTitle().toString());
        assertNull(items.findItem(R.id.navi_item_sign_in));
        TextView greeting = drawer(history).getHeaderView(0).findViewById(R.id.navigation_header_subtitle);
        assertEquals(View.VISIBLE, greeting.getVisibility());
        // The greeting ends with the nickname plus the honorific, a line break, then the account's
        // mail.
        assertTrue(greeting.getText().toString(), greeting.getText().toString().endsWith("はなこさん\n" + StandIn.HANAKO));

        // Opening the history from the history starts a new history screen, so the wait compares
        // identity rather than type.
        drawer(history).getMenu().performIdentifierAction(R.id.navi_item_purchase_history, 0);
        host.runUntil(() -> host.current() != history, AppHost.TIMEOUT_MS);
        assertTrue(host.current() instanceof PurchaseHistory2);

        AccountSigninInput signIn = host.tapDrawer(R.id.navi_item_sign_out, AccountSigninInput.class);
        assertEquals("サインアウトしました", ShadowToast.getTextOfLatestToast());
        // Signing out must also clear the login state that InitAction reports, not just change the
        // drawer.
        assertFalse(InitAction.isLoginFinish());
        assertNotNull(drawer(signIn).getMenu().findItem(R.id.navi_item_sign_in));
    }

    /** The options menu of a store screen opens the usage guide, the settings and the help. */
    @Test
    public void optionsMenuOpensGuideSettingsAndHelp() throws Exception {
        AppHost host = new AppHost(false);
        host.launch(null, AccountSigninInput.class);
        // MusicTop is started on top of the sign-in screen the launch left in front.
        MusicTop top = host.start(MusicTop.class, null);
        Menu menu = ((Toolbar) top.findViewById(R.id.mora_toolbar)).getMenu();
        // The tool-bar menu is empty until the screen fills it, so its size is polled before the
        // titles are read.
        host.runUntil(() -> menu.size() > 0, AppHost.TIMEOUT_MS);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        // The titles are checked in menu order: search, usage guide, settings, help.
        assertEquals(List.of("検索", "使い方", "設定", "ヘルプ"), titles);

        menu.performIdentifierAction(R.id.menu_operation, 0);
        MoraWebView guide = host.waitFor(MoraWebView.class);
        // The guide opens in the app's own web view at the operation page, carrying a cpid
        // parameter.
        assertTrue(loadedUrl(guide).startsWith(StandIn.BASE + "/store/operation?cpid="));
        host.back(MusicTop.class);
        menu.performIdentifierAction(R.id.menu_setting, 0);
        host.waitFor(VariousPreferences.class);
        host.back(MusicTop.class);
        menu.performIdentifierAction(R.id.menu_help, 0);
        host.waitFor(HelpMenu.class);
    }

    /** The help rows open the help, privacy and company pages in the browser and the licences in the app. */
    @Test
    public void helpMenuOpensPagesAndLicences() throws Exception {
        AppHost host = new AppHost(false);
        host.launch(null, AccountSigninInput.class);
        HelpMenu help = host.tapDrawer(R.id.navi_item_help, HelpMenu.class);
        // Rows 0, 2 and 3 send help pages to the browser and row 5 opens the licences inside the
        // app; rows 1, 4 and 6 are reached through host.help here and in NoticeJobsTest.
        tapRow(help, R.id.HelpMenu_ListView, 0);
        assertEquals(StandIn.BASE + "/store/help/index", host.browsed()); // the help page the package-URL config names
        tapRow(help, R.id.HelpMenu_ListView, 2);
        assertEquals(StandIn.BASE + "/store/help/privacy", host.browsed());
        tapRow(help, R.id.HelpMenu_ListView, 3);
        assertEquals(StandIn.BASE + "/store/help/profile", host.browsed());

        tapRow(help, R.id.HelpMenu_ListView, 5);
        OpenSourceLicense licences = host.waitFor(OpenSourceLicense.class);
        // Each licence text must hold exactly one link, as the link helper asserts.
        assertEquals("https://github.com/google/material-design-icons", link(licences, R.id.Material_Design_Text));
        assertEquals("https://creativecommons.org/licenses/by/4.0/", link(licences, R.id.Material_Design_CCBY));
        assertEquals("https://www.apache.org/licenses/LICENSE-2.0", link(licences, R.id.picasso));
        host.back(HelpMenu.class);
    }

    /** About shows the version and copyright; the tap-and-volume-key sequence brings the staff roll and its music. */
    @Test
    public void aboutShowsVersionAndHidesTheStaffRoll() throws Exception {
        // Every data source given to a media player is recorded, and each is reported as three
        // minutes long, so playback can start.
        List<DataSource> played = new ArrayList<>();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(180_000, 0);
        });
        // The shadow of each player created is kept, so the test can read its state after the
        // staff roll starts and after it closes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AppHost host = new AppHost(false);
        host.launch(null, AccountSigninInput.class);
        About about = host.help(6, About.class);
        // The version text joins the version name with the build number.
        assertEquals("1.0 (Build 1)", ((TextView) about.findViewById(R.id.About_Version)).getText().toString());
        assertEquals(about.getString(R.string.copyright), ((TextView) about.findViewById(R.id.About_Copyright)).getText().toString());
        View staffRoll = about.findViewById(R.id.About_ButtonStaffroll);
        // The staff-roll button is hidden until the secret sequence is entered.
        assertEquals(View.GONE, staffRoll.getVisibility());

        // Waiting past second 50 keeps the minute from changing between reading it and ending the
        // taps, which would make the digits wrong; the loop sleeps in real time.
        while (Calendar.getInstance().get(Calendar.SECOND) > 50) { // the taps count the current minute's digits
            Thread.sleep(1000);
        }
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        View title = about.findViewById(R.id.About_Title);
        // Each loop taps one more time than its digit: at minute 37 that is 4 taps, volume up,
        // volume down, then 8 taps.
        for (int i = 0; i <= minute / 10; i++) {
            title.performClick();
        }
        about.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        about.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        for (int i = 0; i <= minute % 10; i++) {
            title.performClick();
        }
        assertEquals(View.VISIBLE, staffRoll.getVisibility());

        staffRoll.performClick();
        AboutStaffroll roll = host.waitFor(AboutStaffroll.class);
        // Exactly one source, the theme track, was given to the player, and that player is now
        // started.
        assertEquals(List.of(DataSource.toDataSource(StandIn.BASE + "/store/theme/theme.mp3")), played);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // The credits drawing is called directly at a 480 by 800 size to render the text and art.
        roll.createBitmap(480, 800); // the credits: text and the art they name
        host.back(About.class);
        // Going back from the staff roll to About must release its player, which the shadow
        // reports as END.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    /** The settings clear a download list left waiting or failed, and open the storage location choice. */
    @Test
    public void settingsClearTheDownloadListAndOpenStorageLocation() throws Exception {
        AppHost host = new AppHost(false);
        host.launch(null, AccountSigninInput.class);
        // The table is emptied first so that afterwards it holds only the two rows this test
        // inserts.
        DownloadTrackDao dao = new DownloadTrackDao(RuntimeEnvironment.getApplication(), true);
        try {
            dao.truncate();
            for (int track = 1; track <= 2; track++) {
                DownloadTrackBean bean = new DownloadTrackBean("g1", 0, "はじまりの街", "青木ハルカ", StandIn.BASE + "/dl/" + track,
                        "曲" + track, "青木ハルカ", "", 1, 10, 1, "16", 44100, "2", 200, 1000.0, 1, 1, "u1", track);
                // Track 1 is stored as failed and track 2 as waiting, so the clearing is checked
                // on both states.
                bean.setStatus(track == 1 ? DownloadTrackBean.STATUS_ERROR : DownloadTrackBean.STATUS_WAITING);
                dao.insert(bean);
            }
        } finally {
            dao.close();
        }
        VariousPreferences settings = host.tapDrawer(R.id.navi_item_setting, VariousPreferences.class);
        // Settings row 1 asks to delete the download list: the confirm dialog, a positive press,
        // then a completion dialog.
        tapRow(settings, R.id.Preferences_ListView, 1);
        host.waitDialog(R.string.COMMON_STR_PREF_DELETE_DOWNLOAD_LIST);
        host.press(DialogInterface.BUTTON_POSITIVE);
        host.waitDialog(R.string.COMMON_STR_PREF_DELETE_DOWNLOAD_LIST_COMPLETE);
        // The table is read again through a new DAO, after the confirm step, and must be empty.
        dao = new DownloadTrackDao(RuntimeEnvironment.getApplication(), false);
        try {
            assertEquals(0, dao.getList().size());
        } finally {
            dao.close();
        }
        // The completion dialog is dismissed before the next row is tapped.
        host.press(DialogInterface.BUTTON_POSITIVE);

        tapRow(settings, R.id.Preferences_ListView, 2);
        host.waitFor(SelectDataStorageLocation.class);
        // Back from the storage choice must return the same settings instance, not a recreated
        // one.
        assertSame(settings, host.back(VariousPreferences.class));
    }

    /**
     * Returns the one URL span of the text view, failing if it has none or several.
     */
    private static String link(Activity screen, int id) {
        URLSpan[] spans = ((TextView) screen.findViewById(id)).getUrls();
        assertEquals(1, spans.length);
        return spans[0].getURL();
    }
}
