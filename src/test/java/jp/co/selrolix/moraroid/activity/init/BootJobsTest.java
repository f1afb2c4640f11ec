package jp.co.selrolix.moraroid.activity.init;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.activity.account.AccountSigninInput;
import jp.co.selrolix.moraroid.activity.menu.PurchaseHistory2;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.db.DBController;
import jp.co.selrolix.moraroid.db.TableNotice;

/**
 * Start-up jobs: the launch and its attribution, the splash's routing (also of the app's own deep links
 * through IntentLauncher), and the web notice shown until the user asks not to see it again.
 */
@RunWith(RobolectricTestRunner.class)
public class BootJobsTest {

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost(false);
    }

    @Test
    public void launchFromATrackOrAMediaFileSearchesForItAndSetsItsConversion() {
        host.start(Init.class, new Intent().putExtra("artist", "Band").putExtra("track", "Song"));
        InitSplash splash = splash();
        // The splash gets a SearchInput data string and one artist extra that puts the track
        // before the artist ("Song" + " " + "Band" gives "Song Band").
        assertEquals("SearchInput", splash.getIntent().getDataString());
        assertEquals("Song Band", splash.getIntent().getStringExtra("artist"));
        assertEquals("app_trackid", StaticInfo.getConversion());
        assertEquals("Song Band", host.waitFor(AccountSigninInput.class).getIntent().getStringExtra("artist"));

        // The provider is registered only before the second launch, so the first launch works from
        // its extras alone.
        Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY); // the device's media store
        host.start(Init.class, new Intent().setData(Uri.parse("content://media/external/audio/media/7")));
        // The row's TITLE "Night Walk" and ARTIST "Moonlit" are joined title first, as in the
        // extras case.
        assertEquals("Night Walk Moonlit", splash().getIntent().getStringExtra("artist"));
        assertEquals("app_infinite", StaticInfo.getConversion());
        host.waitFor(AccountSigninInput.class);

        // reached counts the screens seen so far, so the sublist holds only this launch's screens.
        int reached = host.screens().size();
        // With EXIT_INTENT_FOR_FINISH set, the artist and track extras lead to no search.
        host.start(Init.class, new Intent().putExtra("EXIT_INTENT_FOR_FINISH", true).putExtra("artist", "A").putExtra("track", "T"));
        host.follow();
        assertEquals(Arrays.asList("Init"), host.screens().subList(reached, host.screens().size())); // no splash, no search
    }

    @Test
    public void ownDeepLinkGoesThroughTheSplashToTheSignedInHome() {
        // The user signs in first, so the deep link lands on that user's purchase history.
        host.signInFromLauncher(StandIn.HANAKO);
        host.follow(); // its history loaded

        int reached = host.screens().size();
        // The link's cpid and vid query parameters become the conversion and visitor ids.
        host.launch("mora:///web_page?index=purchase_history&cpid=mail_0412&vid=v77", PurchaseHistory2.class);
        assertEquals(Arrays.asList("IntentLauncher", "InitSplash", "PurchaseHistory2"), host.screens().subList(reached, reached + 3));
        assertEquals("mail_0412", StaticInfo.getConversion());
        assertEquals("v77", StaticInfo.getVisitorID());
    }

    @Test
    public void splashFetchesACachedListAgainOnlyWhenItsVersionGrows() throws Exception {
        // With no versions stored, the first launch fetches the notices 301 and 302.
        host.launch(null, AccountSigninInput.class); // no versions kept: every list is fetched
        assertEquals(Arrays.asList(301, 302), noticeIds());
        // Removing 302 directly makes a refetch visible: it comes back only if the list is
        // downloaded again.
        DBController.getWriteDB().delete(TableNotice.NAME, TableNotice.COL_NOTICE_ID + " = 302", null);

        host.launch(null, AccountSigninInput.class);
        // The version is unchanged, so 302 stays missing.
        assertEquals(Arrays.asList(301), noticeIds()); // the same version: the kept list is used

        // addNotice returns the new notice's id. The third launch then refetches, bringing back
        // 302 and adding the new id.
        int added = (int) StandIn.addNotice("臨時のお知らせ", false);
        host.launch(null, AccountSigninInput.class);
        assertEquals(Arrays.asList(301, 302, added), noticeIds());
    }

    private static List<Integer> noticeIds() throws Exception {
        List<Integer> ids = new ArrayList<>();
        // try-with-resources closes the cursor; ascending order makes the comparison independent
        // of insert order.
        try (Cursor c = DBController.getReadDB().rawQuery("select noticeID from t_notice order by noticeID", null)) {
            while (c.moveToNext()) {
                ids.add(c.getInt(0));
            }
        }
        return ids;
    }

    // -------------------------------------------------------------------------------------------

    /** Runs the app until the splash shows. */
    private InitSplash splash() {
        // Fails after AppHost.TIMEOUT_MS if the splash never becomes the current screen.
        host.runUntil(() -> host.current() instanceof InitSplash, AppHost.TIMEOUT_MS);
        return (InitSplash) host.current();
    }

    /** Puts an app store on the device: it opens market:// links. */
    public static void installStore() {
        // The store is registered for ACTION_VIEW with the market scheme.
        AppHost.installApp("store.app/.Details", Intent.ACTION_VIEW, null, "market");
    }

    /** The device's media store, holding one audio file. */
    public static class MediaFiles extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The URI, projection, selection and sort order are ignored, so every query gets the
            // same one-row cursor.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.TITLE});
            c.addRow(new Object[] {"Moonlit", "Night Walk"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any URI.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts, deletes and updates change nothing: insert gives null, and delete and
            // update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
