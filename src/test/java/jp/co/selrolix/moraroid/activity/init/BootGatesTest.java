/*
 * Each test gets a fresh AppHost, sets one gate through StandIn.admin, launches the app and
 * asserts the screen, dialog or outside intent it ends on. launch runs the app until the named
 * screen shows. launchAndFollow stops where the app waits. press, follow and outside then drive
 * the app and inspect it. The private network helper calls every NetworkCallback the app has
 * registered, so a connectivity change reaches only screens that are already showing and
 * listening.
 */
package jp.co.selrolix.moraroid.activity.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.activity.account.AccountSigninInput;
import jp.co.selrolix.moraroid.activity.music.MusicPackage;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.player.service.MoraPlayerService;
import jp.co.selrolix.moratouch.R;

/**
 * The start-up and app-level gates: a blocked device and a maintenance window end on the error screen,
 * whose Finish closes the app; an app older than the server's minimum or latest version code gets the update dialogs;
 * the connectivity and headphone watch; the browser store offered on a large screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BootGatesTest {

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost(false);
    }

    @Test
    public void blockedDeviceEndsOnTheErrorScreenWhoseFinishClosesTheApp() {
        // The block filter is set to the Robolectric device's own Build.MODEL, so the running
        // device matches it.
        StandIn.admin("blackDevice", "filterString", Build.MODEL);

        Activity error = host.launch(null, ServiceNotAvailable.class);
        // The recorded path shows that Init handed off to the splash and the splash opened the
        // error screen.
        assertEquals(Arrays.asList("Init", "InitSplash", "ServiceNotAvailable"), host.screens());
        assertEquals(error.getString(R.string.ERR_MSG_DEVICE_CHECK), ((TextView) error.findViewById(R.id.ErrMsg)).getText().toString());

        error.findViewById(R.id.ButtonFinish).performClick();
        assertNull(host.follow()); // the splash below closes too
    }

    @Test
    public void onlyATouchBlockingMaintenanceWindowStopsTheStart() {
        // This entry has touchBlockLevel "1" and no dates, and the launch still reaches sign-in.
        // The next entry has a period and no touchBlockLevel, and it ends on the error screen.
        StandIn.admin("maintenance", "title", "Web only", "touchBlockLevel", "1");
        host.launch(null, AccountSigninInput.class);

        // The period is wide enough to contain the current time, so the window counts as active.
        StandIn.admin("maintenance", "title", "臨時メンテナンス", "content", "ただいま作業中です。",
                "startDate", "2000/01/01 10:00:00", "endDate", "2099/12/31 23:00:00");
        Activity error = host.launch(null, ServiceNotAvailable.class);
        // The message is the title, the content, a blank line, a heading and the period, with the
        // seconds dropped from both ends (10:00:00 becomes 10:00).
        assertEquals("臨時メンテナンス\nただいま作業中です。\n\nメンテナンス期間\n2000/01/01 10:00～2099/12/31 23:00",
                ((TextView) error.findViewById(R.id.ErrMsg)).getText().toString());
    }

    @Test
    public void forcedUpdateOpensTheStoreAndQuits() {
        BootJobsTest.installStore();
        // The test expects the forced dialog, so the app's version code is below the minimum of 2;
        // latestVersionCode 3 is above it as well.
        StandIn.admin("app", "minVersionCode", "2", "latestVersionCode", "3");

        Activity splash = host.launchAndFollow(null);
        assertTrue(splash instanceof InitSplash);
        // dialogs gives each shown dialog's texts as a list of title, message, then buttons; index
        // 0 is the first dialog.
        List<String> dialog = AppHost.dialogs(splash).get(0);
        assertEquals(Arrays.asList("アプリの更新", splash.getString(R.string.COMMON_STR_APP_UPDATE_FORCE_MSG), "終了する", "更新する"), dialog);

        host.press("更新する");
        // Choosing update opens the store and also quits, so no screen is left; the one outside
        // intent is the store page for the app's own package.
        assertNull(host.follow());
        assertEquals("market://details?id=jp.co.selrolix.moratouch", host.outside().get(0).getDataString());
    }

    @Test
    public void recommendedUpdateCanBeLeftForLater() {
        // Only the latest code is raised, so the dialog is the recommending one, which has a later
        // option instead of a quit.
        StandIn.admin("app", "latestVersionCode", "2");

        Activity splash = host.launchAndFollow(null);
        assertEquals(splash.getString(R.string.COMMON_STR_APP_UPDATE_RECOMMEND_MSG), AppHost.dialogs(splash).get(0).get(1));

        host.press("あとで");
        host.waitFor(AccountSigninInput.class);
        // Choosing later starts nothing outside the app.
        assertTrue(host.outside().isEmpty());
    }

    @Test
    public void networkLossShowsTheOfflineScreenUntilTheNetworkComesBack() {
        Activity signin = host.launch(null, AccountSigninInput.class);

        network(false);
        Activity offline = host.waitFor(ServiceNotAvailable.class);
        assertEquals(signin.getString(R.string.ERR_MSG_OFFLINE_NETWORK), ((TextView) offline.findViewById(R.id.ErrMsg)).getText().toString());

        network(true);
        // This is an identity check: the offline screen goes away and the same sign-in instance
        // comes back, not a new one.
        assertTrue(host.waitFor(AccountSigninInput.class) == signin);
    }

    @Test
    public void unpluggedHeadphonesStopThePreviewAndNetworkLossOnAScreenThatCanRetryAsksToRetry() {
        // Every clip reports a 3000 ms duration, so preparing the player succeeds and the preview
        // can reach PLAYER_STATUS_PLAY.
        ShadowMediaPlayer.setMediaInfoProvider(clip -> new ShadowMediaPlayer.MediaInfo(3000, 0)); // the device plays any clip
        host.launch(null, AccountSigninInput.class); // the splash keeps the preview account
        MusicPackage album = host.start(MusicPackage.class, new Intent().putExtra("packageurl", StandIn.BASE + "/contents/data/package/10100/")
                .putExtra("materialno", 10100));
        RecyclerView rows = album.findViewById(R.id.main_recycler_view);
        // The test waits for more than two adapter rows so that position 2 exists before scrolling
        // to it.
        host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 2, AppHost.TIMEOUT_MS);
        rows.scrollToPosition(2); // the first track
        // ListenLayout can be found only once the track row has been laid out after the scroll.
        host.runUntil(() -> album.findViewById(R.id.ListenLayout) != null, AppHost.TIMEOUT_MS);

        album.findViewById(R.id.ListenLayout).performClick(); // its preview
        host.runUntil(() -> album.getMoraPlayerListBean().getStatus() == MoraPlayerService.PLAYER_STATUS_PLAY, AppHost.TIMEOUT_MS);
        host.runUntil(() -> album.findViewById(R.id.Progress_Layout).getVisibility() == View.VISIBLE, AppHost.TIMEOUT_MS);
        // ACTION_AUDIO_BECOMING_NOISY is the system broadcast sent when audio is about to leave
        // the headphones; setPackage delivers it to this app only.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        host.runUntil(() -> album.findViewById(R.id.Progress_Layout).getVisibility() != View.VISIBLE, AppHost.TIMEOUT_MS);
        // The progress bar hiding and the STOP status show that the preview was stopped, not
        // paused.
        assertEquals(MoraPlayerService.PLAYER_STATUS_STOP, album.getMoraPlayerListBean().getStatus());

        // The package screen answers network loss with a retry dialog, where the sign-in screen in
        // the earlier test was replaced by the offline screen.
        network(false);
        host.runUntil(() -> !AppHost.dialogs(album).isEmpty(), AppHost.TIMEOUT_MS);
        assertEquals(Arrays.asList("通信エラー", album.getString(R.string.ERR_MSG_NOT_CONNECT_NETWORK_RETRY_MSG), "終了", "再試行"),
                AppHost.dialogs(album).get(0));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-mdpi")
    public void largeScreenOffersTheBrowserStore() {
        Activity splash = host.launchAndFollow(null);
        // The w800dp-h1280dp qualifier gives a large screen, so the splash's first dialog is the
        // browser offer; it has no title, so the list starts with the message.
        assertEquals(Arrays.asList(splash.getString(R.string.INIT_SPLASH_BROWSER_DIALOG_MSG), "いいえ", "はい"), AppHost.dialogs(splash).get(0));
        host.press("はい");
        assertNull(host.follow());
        // The browser link carries the current conversion id as cpid.
        assertEquals(StandIn.BASE + "/store?cpid=" + StaticInfo.getConversion(), host.outside().get(0).getDataString());

        // A deep link into an app screen reaches sign-in without stopping at the offer dialog.
        host.launch("mora:///web_page?index=purchase_history", AccountSigninInput.class); // an app screen: no offer
    }

    /** The system tells the app's screens the network went away or came back. */
    private static void network(boolean available) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A single Network with id 1 is passed to every callback, for loss and for return alike.
        Network net = ShadowNetwork.newInstance(1);
        // Only callbacks registered at the moment of the call receive the change.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (available) {
                callback.onAvailable(net);
            } else {
                callback.onLost(net);
            }
        }
    }
}
