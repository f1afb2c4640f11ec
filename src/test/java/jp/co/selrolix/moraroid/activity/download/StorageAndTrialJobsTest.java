package jp.co.selrolix.moraroid.activity.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.preference.PreferenceManager;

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
import jp.co.selrolix.moraroid.activity.account.AccountSigninInput;
import jp.co.selrolix.moraroid.activity.menu.PurchaseHistory2;
import jp.co.selrolix.moraroid.activity.preferences.SelectDataStorageLocation;
import jp.co.selrolix.moraroid.activity.preferences.StorageType;
import jp.co.selrolix.moraroid.activity.preferences.VariousPreferences;
import jp.co.selrolix.moraroid.core.MoraWebView;
import jp.co.selrolix.moratouch.R;

/**
 * Where downloads go and the trial download, as a user reaches them from the app's start, against the stand-in: a
 * document folder picked as the storage location, the trial download from the free-download page, and
 * clearing the download list, which frees the trial download.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageAndTrialJobsTest extends DownloadScreens {

    /** A folder picked in the system's picker becomes the storage location; downloads go into it and play from it. */
    @Test
    public void downloadsGoToTheFolderPickedAsStorageLocation() throws Exception {
        File card = Files.createTempDirectory("card").toFile();
        Uri folder = DeviceDocuments.insert(card, "Music");
        Activity history = signInAndShow(StandIn.HANAKO, "2024年購入");
        Activity settings = host.tapDrawer(R.id.navi_item_setting, VariousPreferences.class);
        host.tapRow(settings, "保存先の選択");
        Activity storage = host.waitFor(SelectDataStorageLocation.class);
        host.tapRow(storage, "フォルダを指定");
        answerPermission(true);
        host.waitUntil(() -> Intent.ACTION_OPEN_DOCUMENT_TREE.equals(host.outside().get(host.outside().size() - 1).getAction()));
        Intent picker = host.outside().get(host.outside().size() - 1);
        shadowOf(storage).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(folder)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals(StorageType.EXTERNAL.name(), PreferenceManager.getDefaultSharedPreferences(storage)
                .getString(storage.getString(R.string.KEY_SELECT_DATA_STORAGE_LOCATION), null));

        host.back();
        host.back();
        redownloadAll(host.waitFor(PurchaseHistory2.class), false);
        host.waitUntil(() -> row(history, ALBUM).contains("ダウンロード完了"));
        assertEquals(ALBUM_FILES, names(new File(card, "Music/" + ALBUM_DIR)));
        assertEquals(List.of(), names(new File(Environment.getExternalStorageDirectory(), ALBUM_DIR)));

        host.waitUntil(() -> queue() == 0);
        tapTrialDownload(openFreeDownloadPage()); // a file in the folder plays as its type
        host.press("いいえ");
        play(trialDownloaded(), "audio/flac");
        assertTrue(new File(card, "Music/Download/mora/青木ハルカ/夜明けの灯/01-夜明けの灯 (Instrumental).flac").exists());
    }

    /** A tap on a track of the free-download page (Help menu) downloads the file into place and offers the player. */
    @Test
    public void theTrialDownloadFromTheFreeDownloadPageSavesTheFile() throws Exception {
        host.launch(null, AccountSigninInput.class);
        Activity page = openFreeDownloadPage();
        tapTrialDownload(page);
        host.press("いいえ"); // the Wi-Fi advice: download over the mobile network
        answerPermission(true);
        Dialog dialog = trialDownloaded();

        File file = new File(Environment.getExternalStorageDirectory(), "Download/mora/青木ハルカ/夜明けの灯/01-夜明けの灯 (Instrumental).flac");
        byte[] body = Files.readAllBytes(file.toPath());
        assertArrayEquals("fLaC".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(body, 4));
        assertEquals(trialFileSize, body.length);
        play(dialog, "audio/flac");
    }

    /**
     * A trial download is refused while downloads wait in the list; once the settings cleared the list, it starts.
     */
    @Test
    public void clearingTheDownloadListEmptiesTheQueueAndFreesTheTrialDownload() throws Exception {
        queueWithoutPermission();
        Activity page = openFreeDownloadPage();
        tapTrialDownload(page);
        List<String> refused = List.of("ダウンロード中のため開始できません。完了してから再度お試しください。", "OK");
        host.waitUntil(() -> AppHost.dialogs(page).contains(refused));
        host.press("OK");

        Activity settings = host.tapDrawer(R.id.navi_item_setting, VariousPreferences.class);
        host.tapRow(settings, "ダウンロードリストの削除");
        host.press("はい");
        host.waitUntil(() -> AppHost.dialogs(settings).contains(List.of("ダウンロードリストを削除しました。", "OK")));
        assertEquals(0, queue());

        host.press("OK");
        host.back();
        tapTrialDownload(host.waitFor(MoraWebView.class));
        host.waitUntil(() -> AppHost.dialogs(page).stream().anyMatch(d -> d.contains("Wi-Fi接続の推奨")));
        assertTrue(AppHost.dialogs(page).stream().noneMatch(d -> d.contains(refused.get(0))));
        host.press("はい"); // the connection panel opens, and the download still starts
        answerPermission(true);
        trialDownloaded();
    }
}
