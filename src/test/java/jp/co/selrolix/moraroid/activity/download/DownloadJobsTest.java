package jp.co.selrolix.moraroid.activity.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.activity.menu.PurchaseHistory2;
import jp.co.selrolix.moraroid.activity.music.StoreScreens;
import jp.co.selrolix.moraroid.bean.meta.PurchaseHistoryResultResBean;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moratouch.R;

/**
 * The download jobs as a user reaches them from the app's start, against the stand-in: re-downloading from the
 * purchase history through the download service, the download list, choosing tracks, the resume prompt;
 * then what the downloads do when the store has no downloads left or forgets a file.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest extends DownloadScreens {

    /** "Redownload the album" on a purchase-history row queues its tracks in the download service, which fetches them. */
    @Test
    public void redownloadingAnAlbumPutsItsTracksInPlaceAndReportsThemToTheStore() throws Exception {
        Activity history = signInAndShow(StandIn.HANAKO, "2024年購入");
        int before = downloadRecords(5002);
        redownloadAll(history, true);
        host.waitUntil(() -> row(history, ALBUM).contains("ダウンロード完了"));
        host.waitUntil(() -> queue() == 0 && notificationTitles().contains("ダウンロード完了"));

        File dir = new File(Environment.getExternalStorageDirectory(), ALBUM_DIR);
        assertEquals(ALBUM_FILES, names(dir));
        for (String name : ALBUM_FILES) { // what the server sent: an MP4 container, its head unmasked again
            assertArrayEquals(name, "ftyp".getBytes(StandardCharsets.US_ASCII),
                    Arrays.copyOfRange(Files.readAllBytes(new File(dir, name).toPath()), 4, 8));
        }
        PurchaseHistoryResultResBean purchase = purchase("2024/03", 5002);
        assertEquals(9, purchase.remainDownload);
        assertEquals(before + 4, downloadRecords(5002));
    }

    /** The list, opened from the mora:///download_list link, shows the waiting album; a tap retries it; then the player. */
    @Test
    public void theDownloadListRetriesTheWaitingAlbumAndOpensThePlayer() throws Exception {
        queueWithoutPermission();
        host.launch(AppHost.launchIntent("mora:///download_list", null));
        Activity list = host.waitFor(DownloadList.class);
        host.waitUntil(() -> AppHost.texts(list).contains("状態：待機中\nタップして再試行"));
        assertTrue(AppHost.texts(list).contains(ALBUM));

        host.tapRow(list, ALBUM);
        answerPermission(true);
        host.waitUntil(() -> AppHost.texts(list).contains("ダウンロードが完了しました"));
        assertEquals(ALBUM_FILES, names(new File(Environment.getExternalStorageDirectory(), ALBUM_DIR)));

        installPlayer();
        list.findViewById(R.id.btn_media_player).performClick();
        host.waitFor(PurchaseHistory2.class);
        Intent play = host.outside().get(host.outside().size() - 1);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/m4a", play.getType());
    }

    /**
     * "Choose tracks" opens the track list of the purchase; only the chosen tracks are fetched, a hi-res album's
     * over mobile data once the Wi-Fi advice is answered.
     */
    @Test
    public void choosingATrackDownloadsOnlyThatTrack() throws Exception {
        StandIn.admin("purchase", "mail", StandIn.HANAKO, "materialNo", "10300", "date", "2024/12/15 10:00:00"); // a hi-res album
        Activity history = signInAndShow(StandIn.HANAKO, "2024年購入");
        host.tapRow(history, ALBUM);
        host.press("曲を選んで再ダウンロード");
        Activity select = host.waitFor(DownloadSelect.class);
        host.waitUntil(() -> AppHost.texts(select).contains("全4曲"));
        AppHost.click(AppHost.find(select.getWindow().getDecorView(), "潮風ノート"));
        select.findViewById(R.id.download).performClick();
        answerPermission(true);
        host.waitFor(PurchaseHistory2.class);
        host.waitUntil(() -> row(history, ALBUM).contains("ダウンロード完了"));

        assertEquals(List.of("02-潮風ノート.m4a"), names(new File(Environment.getExternalStorageDirectory(), ALBUM_DIR)));
        assertEquals(9, purchase("2024/03", 5002).remainDownload);

        shadowOf(history.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO); // taken back in the settings
        host.tapRow(history, "Blue Hours"); // the hi-res album, the newest purchase of the year
        host.press("曲を選んで再ダウンロード");
        Activity hires = host.waitFor(DownloadSelect.class);
        host.waitUntil(() -> AppHost.texts(hires).contains("全3曲"));
        RecyclerView tracks = hires.findViewById(R.id.main_recycler_view); // the album, a border, its tracks
        AppHost.click(AppHost.find(StoreScreens.row(tracks, 3), "Harbor Lights"));
        AppHost.click(AppHost.find(StoreScreens.row(tracks, 4), "Late Train"));
        hires.findViewById(R.id.download).performClick();
        answerPermission(true);
        host.press("いいえ"); // the Wi-Fi advice: download over the mobile network
        host.waitFor(PurchaseHistory2.class);
        host.waitUntil(() -> row(history, "Blue Hours").contains("ダウンロード完了"));
        assertEquals(List.of("02-Harbor Lights.flac", "03-Late Train.flac"),
                names(new File(Environment.getExternalStorageDirectory(), "Download/mora/The Meridian Trio/Blue Hours")));
    }

    /** After a restart with downloads waiting, the purchase history offers the download list. */
    @Test
    public void aRestartWithWaitingDownloadsOffersTheDownloadList() throws Exception {
        queueWithoutPermission();
        StaticInfo.setCheckDownloadList(false); // a new process: the check runs once per process
        host.launch(AppHost.launchIntent(null, null));
        Activity history = host.waitFor(PurchaseHistory2.class);
        List<String> prompt = List.of("ダウンロード中", "ダウンロードを開始しました。\nダウンロードリストを表示しますか？", "閉じる", "表示する");
        host.waitUntil(() -> AppHost.dialogs(history).contains(prompt));
        host.press("表示する");
        Activity list = host.waitFor(DownloadList.class);
        host.waitUntil(() -> AppHost.texts(list).contains(ALBUM));
    }

    /** A purchase with no downloads left: the store refuses the re-download, the app says so and queues nothing. */
    @Test
    public void aPurchaseWithNoDownloadsLeftIsRefused() throws Exception {
        Activity history = signInAndShow(StandIn.TARO, "2023年購入");
        host.tapRow(history, "こどものうた");
        host.press("アルバムをまとめて再ダウンロード");
        String refused = history.getString(R.string.ERR_MSG_DOWNLOAD_NO_SUPPORT);
        host.waitUntil(() -> AppHost.dialogs(history).stream().anyMatch(d -> d.contains(refused)));
        assertEquals(0, queue());
    }

    /**
     * A file the store no longer has: the download fails as fatal (900), the error is notified, and a tap on the
     * list's row removes the album.
     */
    @Test
    public void aFileTheStoreNoLongerHasFailsAndIsRemovedFromTheList() throws Exception {
        queueWithoutPermission();
        StandIn.reset(); // the store forgets the tickets and their files
        host.launch(AppHost.launchIntent("mora:///download_list", null));
        Activity list = host.waitFor(DownloadList.class);
        host.waitUntil(() -> AppHost.texts(list).contains(ALBUM));
        host.tapRow(list, ALBUM);
        answerPermission(true);
        host.waitUntil(() -> AppHost.texts(list).contains("状態：エラー（ダウンロードできません）\nタップして削除"));
        host.waitUntil(() -> notificationTitles().contains("ダウンロードエラー"));
        assertEquals(List.of(), names(new File(Environment.getExternalStorageDirectory(), ALBUM_DIR)));

        host.tapRow(list, ALBUM);
        host.press("OK");
        host.waitUntil(() -> !AppHost.texts(list).contains(ALBUM));
        assertEquals(0, queue());
    }
}
