package jp.co.selrolix.moraroid.appmeasurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.activity.account.AccountAction;
import jp.co.selrolix.moraroid.activity.account.AccountSigninInput;
import jp.co.selrolix.moraroid.activity.search.Discography;
import jp.co.selrolix.moraroid.bean.meta.SigninParamBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.MoraWebView;
import jp.co.selrolix.moraroid.core.PurchaseStoreWebView;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.widget.VideoPlayer;
import jp.co.selrolix.moratouch.R;

/**
 * Analytics, the terminal log and the conversion and visitor ids: the beacons the analytics stand-in
 * (stubs/adobe) logs, the log lines the stand-in server receives, and the ids on the requests and web URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost(false);
        MLog.update(0); // the process keeps the interval of an earlier sign-in
        StandIn.reset();
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @After
    public void tearDown() {
        MLog.update(0); // the interval a sign-in set is the process's: later tests start without it
        StandIn.reset();
    }

    /**
     * The launch beacon carries the launch's conversion id and names its visitor id; the conversion id rides on
     * the favourite the user registers and on the web search. A later plain launch is a repeat launch of the same kept
     * visitor.
     */
    @Test
    public void launchCarriesItsConversionAndVisitorIdsToTheBeaconRequestsAndWebPages() throws Exception {
        host.launch(AppHost.launchIntent("mora:///purchase_history?cpid=CP1&vid=VIS1", null));
        host.waitFor(AccountSigninInput.class);
        assertTrue(analytics().toString(), analytics().contains("setVisitorIdentifier VIS1"));
        String launch = lastBeacon("/splash");
        assertTrue(launch, launch.contains("&&v0=CP1") && launch.contains("&&events=event31,event32")
                && launch.contains("&&c13=Android:/splash"));

        Discography artist = (Discography) host.launch(new Intent().setClassName(RuntimeEnvironment.getApplication(),
                Discography.class.getName()).putExtra(Discography.EXTRA_ARTIST_NO, 1001));
        host.runUntil(() -> !artist.isRunning() && artist.findViewById(R.id.TabLayout) != null, AppHost.TIMEOUT_MS);
        artist.findViewById(R.id.profile_layout).performClick();
        ListPopupWindow menu = (ListPopupWindow) field(MoraActivity.class, "mListPopupWindow").get(artist);
        host.runUntil(() -> menu.getListView() != null && menu.getListView().getChildCount() > 1, AppHost.TIMEOUT_MS);
        menu.performItemClick(1); // add to bookmarks
        host.runUntil(() -> StandIn.admin("favourites").contains("\"conversion\":\"CP1\""), AppHost.TIMEOUT_MS);
        String favourites = StandIn.admin("favourites");
        assertTrue(favourites, favourites.contains("\"artistNo\":1001") && favourites.contains("\"conversion\":\"CP1\""));

        host.launch(new Intent(Intent.ACTION_SEARCH).setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(SearchManager.QUERY, "Blue"));
        MoraWebView web = host.waitFor(MoraWebView.class);
        assertEquals("https://127.0.0.1/store/search?cpid=CP1&keyWord=Blue",
                shadowOf((WebView) web.findViewById(R.id.main_webview)).getLastLoadedUrl());

        host.launch(AppHost.launchIntent(null, null));
        host.waitFor(AccountSigninInput.class);
        List<String> all = analytics();
        assertTrue(all.get(all.size() - 2), all.get(all.size() - 2).matches("setVisitorIdentifier [0-9a-f-]{36}")); // the kept UUID
        String repeat = lastBeacon("/splash");
        assertTrue(repeat, java.util.regex.Pattern.compile("&&events=event31(, |\\})").matcher(repeat).find());
        assertFalse(repeat, repeat.contains("&&v0=CP1"));
    }

    /** A preview from the discography and a purchase the web store completes each send their beacon with its data. */
    @Test
    public void listenAndPurchaseBeaconsCarryTheirData() throws Exception {
        Discography artist = (Discography) host.launch(new Intent().setClassName(RuntimeEnvironment.getApplication(),
                Discography.class.getName()).putExtra(Discography.EXTRA_ARTIST_NO, 1002));
        host.runUntil(() -> !artist.isRunning() && artist.findViewById(R.id.TabLayout) != null
                && ((TabLayout) artist.findViewById(R.id.TabLayout)).getTabCount() > 4, AppHost.TIMEOUT_MS);
        ((TabLayout) artist.findViewById(R.id.TabLayout)).getTabAt(4).select(); // tracks: the video first
        host.runUntil(() -> shownRows(artist).getAdapter().getItemCount() == 5 && shownRows(artist).getChildCount() > 0, AppHost.TIMEOUT_MS);
        shownRows(artist).getChildAt(0).findViewById(R.id.Listen_Layout).performClick();
        host.waitFor(VideoPlayer.class);
        String listen = lastBeacon("/artist/1002/list");
        assertTrue(listen, listen.contains("&&products=;10401;;;;eVar29=The Meridian Trio") && listen.contains("&&v25=10401")
                && listen.contains("&&events=event4") && listen.contains("&&c45=/artist/1002/"));

        // the web store's buy page, paid (only a test may switch billing to paid), sends the app its download step
        SigninParamBean typed = new SigninParamBean();
        typed.mailAddress = "hanako@example.com";
        typed.password = "Hanako2024";
        AccountAction.signIn(typed, false);
        StandIn.setPaid(true);
        String step = buy(MoraHttpController.getMoraCookie().getValue(), 10302);
        PurchaseStoreWebView store = (PurchaseStoreWebView) host.launch(new Intent().setClassName(RuntimeEnvironment.getApplication(),
                PurchaseStoreWebView.class.getName()).putExtra("intent_start_url", "https://127.0.0.1/store/app/buy"));
        WebView page = (WebView) ((ViewGroup) store.findViewById(R.id.webview_layout)).getChildAt(0);
        host.runUntil(() -> !store.isRunning() && shadowOf(page).getWebViewClient() != null, AppHost.TIMEOUT_MS);
        shadowOf(page).getWebViewClient().onPageStarted(page, step, null);
        host.runUntil(() -> analytics().stream().anyMatch(b -> b.startsWith("trackState /appdownload ")), AppHost.TIMEOUT_MS);
        assertEquals(View.VISIBLE, store.findViewById(R.id.layout_button_result).getVisibility());
        String purchase = lastBeacon("/appdownload");
        String purchaseId = android.net.Uri.parse(step).getQueryParameter("purchaseId");
        assertTrue(purchase, purchase.contains("&&products=;10302;1;550;;eVar29=The Meridian Trio")
                && purchase.contains("&&purchaseID=" + purchaseId) && purchase.contains("&&events=purchase"));
    }

    /**
     * With no interval an error is posted at once and other lines are not; a sign-in that brings an interval has
     * every line kept and posted when the interval is up.
     */
    @Test
    public void terminalLogIsPostedAsTheIntervalSays() throws Exception {
        MLog.d("a line before the error");
        host.launch(new Intent().setClassName(RuntimeEnvironment.getApplication(), Discography.class.getName())
                .putExtra(Discography.EXTRA_ARTIST_NO, 999)); // no such artist: an error
        host.runUntil(() -> StandIn.admin("terminalLog").contains("Artist is not found artistNo:999"), AppHost.TIMEOUT_MS);
        String lines = StandIn.admin("terminalLog");
        assertTrue(lines, lines.contains(" 6 ") && lines.contains("[ERROR]") && lines.contains("Artist is not found artistNo:999"));
        assertFalse(lines, lines.contains("a line before the error"));

        SigninParamBean typed = new SigninParamBean();
        typed.mailAddress = "taro@example.com"; // his account sets a 60 s interval
        typed.password = "Taro2023x";
        AccountAction.signIn(typed, false);
        MLog.d("after sign-in");
        host.runUntil(() -> false, 1000);
        assertFalse(StandIn.admin("terminalLog").contains("after sign-in"));
        ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
        host.runUntil(() -> StandIn.admin("terminalLog").contains("after sign-in"), AppHost.TIMEOUT_MS);
        assertTrue(StandIn.admin("terminalLog").contains("[DEBUG]"));
    }

    /** The log kind setting sends the lines to logcat, to the log file, to both or nowhere. */
    @Test
    public void logLinesGoWhereTheLogKindSays() throws Exception {
        File file = new File("/sdcard/moratouch/mora.log");
        boolean hadDir = file.getParentFile().exists();
        try {
            for (int kind = 0; kind <= 3; kind++) {
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                        .putInt(RuntimeEnvironment.getApplication().getString(R.string.KEY_LOG_KIND), kind).commit();
                host.launch(new Intent().setClassName(RuntimeEnvironment.getApplication(), Discography.class.getName())
                        .putExtra(Discography.EXTRA_ARTIST_NO, 1001)); // a screen takes the kind when it is created
                Files.deleteIfExists(file.toPath());
                ShadowLog.clear();
                String line = "kind " + kind;
                MLog.i(line);
                boolean logcat = ShadowLog.getLogs().stream().anyMatch(l -> l.msg.endsWith(line));
                boolean written = file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("kind " + kind);
                assertEquals("kind " + kind + " to logcat", (kind & 1) != 0, logcat);
                assertEquals("kind " + kind + " to the file", (kind & 2) != 0, written);
            }
        } finally {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .remove(RuntimeEnvironment.getApplication().getString(R.string.KEY_LOG_KIND)).commit();
            MLog.setLogKind(MLog.LOG_KIND_LOGCAT); // the setting's default, so the process writes no more to the file
            Files.deleteIfExists(file.toPath());
            if (!hadDir) {
                file.getParentFile().delete();
                file.getParentFile().getParentFile().delete();
            }
        }
    }

    // -------------------------------------------------------------------------------------------

    /** What the analytics stand-in was given, in order. */
    private static List<String> analytics() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsStandIn")) {
            out.add(item.msg);
        }
        return out;
    }

    private static String lastBeacon(String screen) {
        List<String> all = analytics();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).startsWith("trackState " + screen + " ")) {
                return all.get(i);
            }
        }
        throw new AssertionError("no beacon for " + screen + " in " + all);
    }

    private static RecyclerView shownRows(Discography screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f.getUserVisibleHint() && f.getView() instanceof RecyclerView) {
                return (RecyclerView) f.getView();
            }
        }
        throw new AssertionError("no page shown");
    }

    /** Posts the web store's buy form for the session and item as the app's web view does; returns where it sends the page. */
    private static String buy(String session, int materialNo) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1/store/app/buy").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(("portalId=LG0203&morasessionId=" + session + "&purchaseList[0].materialNo=" + materialNo).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(303, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
