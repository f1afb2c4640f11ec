package jp.co.selrolix.moraroid.webstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.activity.account.AccountAction;
import jp.co.selrolix.moraroid.activity.account.AccountSigninInput;
import jp.co.selrolix.moraroid.activity.download.DownloadList;
import jp.co.selrolix.moraroid.activity.download.utils.DownloadUtils;
import jp.co.selrolix.moraroid.activity.menu.About;
import jp.co.selrolix.moraroid.activity.menu.OpenSourceLicense;
import jp.co.selrolix.moraroid.bean.meta.PurchaseRequestResBean;
import jp.co.selrolix.moraroid.bean.meta.SigninParamBean;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.widget.VideoPlayer;
import jp.co.selrolix.moratouch.R;

/**
 * The tablet web store (WebStoreView, WebStoreOtherMenu, WebStoreVideoView), started by intent as the phone build never
 * does: the store pages it loads and the StepIn hooks it takes out of them, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WebStoreJobsTest {

    private static final String STORE = "https://127.0.0.1/store";

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost(false);
        StandIn.reset();
        // the device plays any clip it is given: 7 s, ready at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(7000, 0));
    }

    @After
    public void tearDown() {
        ShadowMediaPlayer.resetStaticState();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("guiType").commit();
    }

    /** The store view opens the store top; its menu opens the history, my-menu and help pages, the downloads and the other menu. */
    @Test
    public void storeViewLoadsTheStoreAndItsMenuPages() {
        // a tablet, as the tablet build stored it (this build always stores the phone's GUI type): the other menu needs it
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("guiType", Property.GUI_TYPE_TABLET).commit();
        WebStoreView store = (WebStoreView) host.launch(new Intent().setClassName(RuntimeEnvironment.getApplication(), WebStoreView.class.getName()));
        assertEquals(STORE, loaded(store));
        int[] items = {R.id.menu_web_store_history, R.id.menu_web_store_my_menu, R.id.menu_web_store_help};
        String[] paths = {"/history", "/mymenu", "/help/index"};
        for (int i = 0; i < items.length; i++) {
            Activity before = host.current();
            shadowOf(before).clickMenuItem(items[i]);
            assertEquals(STORE + paths[i], loaded(host.runUntil(() -> host.current() != before, AppHost.TIMEOUT_MS)));
        }
        Activity help = host.current();
        shadowOf(help).clickMenuItem(R.id.menu_web_store_top);
        assertEquals(STORE, loaded(host.runUntil(() -> host.current() != help, AppHost.TIMEOUT_MS)));

        shadowOf(host.current()).clickMenuItem(R.id.menu_web_store_other_menu);
        WebStoreOtherMenu other = host.waitFor(WebStoreOtherMenu.class);
        ListView rows = other.findViewById(R.id.Other_ListView);
        host.runUntil(() -> rows.getChildCount() == 3, AppHost.TIMEOUT_MS);
        assertEquals(3, rows.getAdapter().getCount());
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        back(host.waitFor(OpenSourceLicense.class));
        host.runUntil(() -> host.current() == other, AppHost.TIMEOUT_MS);
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        back(host.waitFor(About.class));
        host.runUntil(() -> host.current() == other, AppHost.TIMEOUT_MS);
        shadowOf(other).clickMenuItem(R.id.menu_web_store_download);
        host.waitFor(DownloadList.class);
    }

    /**
     * A store page's listen step plays the preview the stand-in gives for the material in the listen bar (a video in
     * the video player); its download step hands the page's session to the app and opens the download list.
     */
    @Test
    public void storeViewPlaysListenStepsAndStartsDownloadSteps() throws Exception {
        host.launch(AppHost.launchIntent(null, null)); // the store is opened from the app's start
        host.waitFor(AccountSigninInput.class);
        WebStoreView store = (WebStoreView) host.launch(new Intent().setClassName(RuntimeEnvironment.getApplication(), WebStoreView.class.getName()));
        WebView page = store.findViewById(R.id.main_webview);

        assertTrue(step(page, STORE + "/package/10100?StepIn=AndroidAppListenDownload&materialNo=10102&mediaFlg=1&title="
                + enc("潮風ノート") + "&artistName=" + enc("青木ハルカ") + "&imageUrl=" + enc("https://127.0.0.1/contents/data/package/10100/jacket_s.png")));
        host.runUntil(() -> store.findViewById(R.id.music_listen_layout).getVisibility() == View.VISIBLE, AppHost.TIMEOUT_MS);
        assertEquals("潮風ノート", ((TextView) store.findViewById(R.id.music_listen_title)).getText().toString());
        assertEquals("青木ハルカ", ((TextView) store.findViewById(R.id.music_listen_artist_name)).getText().toString());
        assertEquals("00:07", ((TextView) store.findViewById(R.id.music_listen_time_max)).getText().toString());
        MediaPlayer player = (MediaPlayer) field(WebStoreView.class, "mMediaPlayer").get(null);
        assertEquals(DataSource.toDataSource("https://127.0.0.1/contents/listen/10102.wav"), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        store.findViewById(R.id.music_listen_close).performClick();
        assertEquals(View.GONE, store.findViewById(R.id.music_listen_layout).getVisibility());

        assertTrue(step(page, STORE + "/package/10400?StepIn=AndroidAppListenDownload&materialNo=10401&mediaFlg=2&title=Live"
                + "&artistName=Meridian&imageUrl=x"));
        back(host.waitFor(VideoPlayer.class));
        host.runUntil(() -> host.current() == store, AppHost.TIMEOUT_MS);

        // a purchase the store page re-downloads: a ticket for the signed-in session
        SigninParamBean typed = new SigninParamBean();
        typed.mailAddress = "hanako@example.com";
        typed.password = "Hanako2024";
        AccountAction.signIn(typed, false);
        String session = MoraHttpController.getMoraCookie().getValue();
        PurchaseRequestResBean ticket = DownloadUtils.sendRedownloadRequest(5003);
        MoraHttpController.removeAllCookies();
        assertTrue(step(page, STORE + "/history?StepIn=AndroidAppGetDownLoadUrlFromRedownload&downloadUrlId=" + ticket.downloadUrlId
                + "&waitTime=" + ticket.waitTime + "&morasessionId=" + session));
        host.waitFor(DownloadList.class);
        assertEquals(session, MoraHttpController.getMoraCookie().getValue());
    }

    /** A carrier payment step ends in the code's error message; a step from a page off the store is not taken. */
    @Test
    public void storeViewRefusesCarrierStepsAndStepsFromOtherSites() {
        WebStoreView store = (WebStoreView) host.launch(new Intent().setClassName(RuntimeEnvironment.getApplication(), WebStoreView.class.getName()));
        WebView page = store.findViewById(R.id.main_webview);
        assertTrue(step(page, STORE + "/app/buy?StepIn=AndroidAppPayCategoryCarrier&payCategory=03&payMethod=03"));
        host.runUntil(() -> AppHost.dialogs(store).toString().contains(store.getString(R.string.ERR_MSG_SYSTEM_INTERNAL)), AppHost.TIMEOUT_MS);
        assertTrue(AppHost.dialogs(store).toString(), AppHost.dialogs(store).toString().contains(store.getString(R.string.ERR_MSG_SYSTEM_INTERNAL)));

        page.loadUrl("https://example.org/page");
        assertFalse(step(page, "https://example.org/next?StepIn=AndroidAppListenDownload&materialNo=10102&mediaFlg=1"));
        host.runUntil(() -> false, 1000);
        assertEquals(View.GONE, store.findViewById(R.id.music_listen_layout).getVisibility());
    }

    /** The video view plays the clip it is given with its title and closes at a touch; without a clip it says so. */
    @Test
    public void videoViewPlaysTheClipAndClosesAtATouch() {
        Activity video = host.launch(new Intent().setClassName(RuntimeEnvironment.getApplication(), WebStoreVideoView.class.getName())
                .putExtra(WebStoreVideoView.INTENT_LISTEN_URL, "https://127.0.0.1/contents/listen/10401.mp4")
                .putExtra(WebStoreVideoView.INTENT_LISTEN_TITLE, "Live at Harbor Hall")
                .putExtra(WebStoreVideoView.INTENT_LISTEN_ARTIST, "The Meridian Trio"));
        host.runUntil(() -> ((TextView) video.findViewById(R.id.video_listen_title)).getText().length() > 0, AppHost.TIMEOUT_MS);
        assertEquals("Live at Harbor Hall", ((TextView) video.findViewById(R.id.video_listen_title)).getText().toString());
        assertEquals("The Meridian Trio", ((TextView) video.findViewById(R.id.video_listen_artist_name)).getText().toString());
        video.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        host.runUntil(() -> video.isFinishing() || video.isDestroyed(), AppHost.TIMEOUT_MS);
        assertTrue(video.isFinishing() || video.isDestroyed());

        Activity none = host.launch(new Intent().setClassName(RuntimeEnvironment.getApplication(), WebStoreVideoView.class.getName()));
        host.runUntil(() -> !AppHost.dialogs(none).isEmpty(), AppHost.TIMEOUT_MS);
        assertTrue(AppHost.dialogs(none).toString(), AppHost.dialogs(none).toString().contains(none.getString(R.string.ERR_MSG_NOT_PLAY)));
    }

    // -------------------------------------------------------------------------------------------

    private static String loaded(Activity store) {
        return shadowOf((WebView) store.findViewById(R.id.main_webview)).getLastLoadedUrl();
    }

    /** Back pressed on the screen (key down and up), the app not yet run on. */
    private static void back(Activity screen) {
        screen.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
    }

    /** A link the user follows on the page: whether the store view took it as its own step. */
    private static boolean step(WebView page, String url) {
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
