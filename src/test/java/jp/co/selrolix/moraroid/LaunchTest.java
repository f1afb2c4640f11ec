package jp.co.selrolix.moraroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.selrolix.moraroid.activity.account.AccountSigninInput;
import jp.co.selrolix.moraroid.activity.download.DownloadList;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.db.DBController;
import jp.co.selrolix.moraroid.db.DBUtil;
import jp.co.selrolix.moraroid.db.TableBanner;
import jp.co.selrolix.moraroid.db.TableFeature;
import jp.co.selrolix.moraroid.db.TableMaterial;
import jp.co.selrolix.moraroid.db.TableNextBreak;
import jp.co.selrolix.moraroid.db.TableNotice;
import jp.co.selrolix.moraroid.db.TablePickup;
import jp.co.selrolix.moraroid.db.TableVersion;

/**
 * Starts the app as a user would, from its launcher, and prints each screen it reaches with the texts it shows.
 * Options (system properties, through Maven): -Dlaunch.uri=mora:///download_list -Dlaunch.extras=key=value,...
 * Without options it is the start path's test: with no account stored and no cached data, the launcher goes through
 * the splash (which fills the caches from the stand-in) to the sign-in screen; the /download_list deep link to the
 * download list.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** The caches the splash fills: t_version file ids (pickup, banner, notice, feature, maintenance, black device, next break). */
    private static final List<Integer> FILE_IDS = Arrays.asList(0, 8, 16, 17, 27, 28, 31);
    private static final String[] CACHES = {TablePickup.NAME, TableMaterial.NAME, TableBanner.NAME, TableNotice.NAME,
            TableFeature.NAME, TableNextBreak.NAME};

    @Test
    public void start() throws Exception {
        String uri = System.getProperty("launch.uri");
        String extras = System.getProperty("launch.extras");
        AppHost host = new AppHost(true);
        if (uri != null || extras != null) {
            launch(host, uri, extras);
            assertNotNull(host.current());
            return;
        }
        StandIn.reset();
        forgetAccountAndCaches();

        launch(host, null, null);
        host.waitFor(AccountSigninInput.class);
        assertEquals(Arrays.asList("Init", "InitSplash", "AccountSigninInput"), host.screens());
        assertEquals(new HashSet<>(FILE_IDS), cachedFileIds());
        for (String table : CACHES) {
            assertTrue(table, count(table) > 0);
        }
        assertEquals("listen", Property.getListenId()); // the package-URL config's preview account

        launch(host, "mora:///download_list", null);
        host.waitFor(DownloadList.class);
        assertEquals(Arrays.asList("IntentLauncher", "InitSplash", "DownloadList"), host.screens().subList(3, 6));
    }

    private static void launch(AppHost host, String uri, String extras) {
        System.out.println("launch " + (uri == null ? "MAIN/LAUNCHER" : uri) + (extras == null ? "" : " extras " + extras));
        host.launch(AppHost.launchIntent(uri, extras(extras)));
        host.follow();
        host.printOnce(host.current());
        AppHost.loggedExceptions().forEach(e -> System.out.println("   logged: " + e));
    }

    private static Map<String, String> extras(String list) {
        Map<String, String> m = new LinkedHashMap<>();
        if (list != null && !list.isEmpty()) {
            for (String kv : list.split(",")) {
                int eq = kv.indexOf('=');
                m.put(eq < 0 ? kv : kv.substring(0, eq), eq < 0 ? "" : kv.substring(eq + 1));
            }
        }
        return m;
    }

    /** As on a fresh install: the local DB (which outlives a test in this JVM) holds no account and no cached data. */
    private static void forgetAccountAndCaches() throws Exception {
        StaticInfo.setBaseContext(RuntimeEnvironment.getApplication());
        MoraActivity.initialize(RuntimeEnvironment.getApplication()); // Property, log and DB, as the first screen sets them
        DBUtil.deleteAccount();
        DBController.getWriteDB().delete(TableVersion.NAME, null, null);
        for (String table : CACHES) {
            DBController.getWriteDB().delete(table, null, null);
        }
    }

    private static Set<Integer> cachedFileIds() throws Exception {
        Set<Integer> ids = new HashSet<>();
        try (Cursor c = DBController.getReadDB().rawQuery("select fileId from " + TableVersion.NAME, null)) {
            while (c.moveToNext()) {
                ids.add(c.getInt(0));
            }
        }
        return ids;
    }

    private static int count(String table) throws Exception {
        try (Cursor c = DBController.selectAll(table)) {
            return c.getCount();
        }
    }
}
