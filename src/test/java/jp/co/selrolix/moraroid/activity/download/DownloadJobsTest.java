package jp.co.selrolix.moraroid.activity.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.activity.account.AccountSigninInput;
import jp.co.selrolix.moraroid.activity.download.db.DownloadTrackDao;
import jp.co.selrolix.moraroid.activity.menu.HelpMenu;
import jp.co.selrolix.moraroid.activity.menu.PurchaseHistory2;
import jp.co.selrolix.moraroid.activity.menu.PurchaseHistorySelect;
import jp.co.selrolix.moraroid.activity.preferences.SelectDataStorageLocation;
import jp.co.selrolix.moraroid.activity.preferences.StorageType;
import jp.co.selrolix.moraroid.activity.preferences.VariousPreferences;
import jp.co.selrolix.moraroid.bean.meta.PurchaseHistoryDownloadHistoryResBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseHistoryResultResBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.MoraWebView;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.db.DBController;
import jp.co.selrolix.moraroid.db.DBUtil;
import jp.co.selrolix.moraroid.db.TablePurchaseHistory;
import jp.co.selrolix.moraroid.db.TablePurchaseHistoryMonth;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moratouch.R;

/**
 * The download jobs as a user reaches them from the app's start, against the stand-in: re-downloading from the
 * purchase history through the download service (J1), the download list (J2), choosing tracks (J3), a document
 * tree as the storage location (J4), the trial download from the free-download page (J5), the resume prompt (J6),
 * clearing the list (J7); then what the downloads do when the store has no downloads left or forgets a file.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    private static final long TIMEOUT_MS = AppHost.TIMEOUT_MS;
    private static final String ALBUM = "はじまりの街";
    private static final List<String> ALBUM_FILES = List.of("01-はじまりの街.m4a", "02-潮風ノート.m4a", "03-灯台.m4a", "04-帰り道.m4a");
    /** Where the app puts the album by default: Download/mora/<package artist>/<package title> on the shared storage. */
    private static final String ALBUM_DIR = "Download/mora/青木ハルカ/はじまりの街";

    private AppHost host;

    /**
     * The stand-in on its seed data; the app as on a fresh install in a new process: no account, no purchase history
     * cached, no session cookie, no cached paths (the app's DB and statics outlive a test in this JVM).
     */
    @Before
    public void setUp() throws Exception {
        host = new AppHost(false);
        StandIn.reset();
        Application app = RuntimeEnvironment.getApplication();
        StaticInfo.setBaseContext(app);
        MoraActivity.initialize(app);
        MoraHttpController.removeAllCookies();
        DBUtil.deleteAccount();
        DBController.getWriteDB().delete(TablePurchaseHistory.NAME, null, null);
        DBController.getWriteDB().delete(TablePurchaseHistoryMonth.NAME, null, null);
        StaticInfo.setCheckDownloadList(false);
        Field roots = FileProvider.class.getDeclaredField("sCache"); // the file provider's roots, in an earlier test's storage
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** J1: "redownload the album" on a purchase-history row queues its tracks in the download service, which fetches them. */
    @Test
    public void redownloadingAnAlbumPutsItsTracksInPlaceAndReportsThemToTheStore() throws Exception {
        Activity history = signInAndShow("hanako@example.com", "Hanako2024", "2024年購入");
        int before = downloadRecords(5002);
        redownloadAll(history, true);
        runUntil(() -> row(history, ALBUM).contains("ダウンロード完了"));
        runUntil(() -> queue() == 0 && notificationTitles().contains("ダウンロード完了"));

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

    /** J2: the list, opened from the mora:///download_list link, shows the waiting album; a tap retries it; then the player. */
    @Test
    public void theDownloadListRetriesTheWaitingAlbumAndOpensThePlayer() throws Exception {
        queueWithoutPermission();
        host.launch(AppHost.launchIntent("mora:///download_list", null));
        Activity list = host.waitFor(DownloadList.class);
        runUntil(() -> texts(list).contains("状態：待機中\nタップして再試行"));
        assertTrue(texts(list).contains(ALBUM));

        clickRow(list, ALBUM);
        answerPermission(true);
        runUntil(() -> texts(list).contains("ダウンロードが完了しました"));
        assertEquals(ALBUM_FILES, names(new File(Environment.getExternalStorageDirectory(), ALBUM_DIR)));

        installPlayer();
        list.findViewById(R.id.btn_media_player).performClick();
        host.waitFor(PurchaseHistory2.class);
        Intent play = host.outside().get(host.outside().size() - 1);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/m4a", play.getType());
    }

    /** J3: "choose tracks" opens the track list of the purchase; only the chosen track is fetched. */
    @Test
    public void choosingATrackDownloadsOnlyThatTrack() throws Exception {
        Activity history = signInAndShow("hanako@example.com", "Hanako2024", "2024年購入");
        clickRow(history, ALBUM);
        clickDialog(history, "曲を選んで再ダウンロード");
        Activity select = host.waitFor(DownloadSelect.class);
        runUntil(() -> texts(select).contains("全4曲"));
        click(find(select.getWindow().getDecorView(), "潮風ノート"));
        select.findViewById(R.id.download).performClick();
        answerPermission(true);
        host.waitFor(PurchaseHistory2.class);
        runUntil(() -> row(history, ALBUM).contains("ダウンロード完了"));

        assertEquals(List.of("02-潮風ノート.m4a"), names(new File(Environment.getExternalStorageDirectory(), ALBUM_DIR)));
        assertEquals(9, purchase("2024/03", 5002).remainDownload);
    }

    /** J4: a folder picked in the system's picker becomes the storage location; downloads go into it. */
    @Test
    public void downloadsGoToTheFolderPickedAsStorageLocation() throws Exception {
        File card = Files.createTempDirectory("card").toFile();
        Uri folder = DeviceDocuments.insert(card, "Music");
        Activity history = signInAndShow("hanako@example.com", "Hanako2024", "2024年購入");
        drawer(history, R.id.navi_item_setting);
        Activity settings = host.waitFor(VariousPreferences.class);
        clickRow(settings, "保存先の選択");
        Activity storage = host.waitFor(SelectDataStorageLocation.class);
        clickRow(storage, "フォルダを指定");
        answerPermission(true);
        runUntil(() -> Intent.ACTION_OPEN_DOCUMENT_TREE.equals(host.outside().get(host.outside().size() - 1).getAction()));
        Intent picker = host.outside().get(host.outside().size() - 1);
        shadowOf(storage).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(folder)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals(StorageType.EXTERNAL.name(), PreferenceManager.getDefaultSharedPreferences(storage)
                .getString(storage.getString(R.string.KEY_SELECT_DATA_STORAGE_LOCATION), null));

        host.back();
        host.back();
        redownloadAll(host.waitFor(PurchaseHistory2.class), false);
        runUntil(() -> row(history, ALBUM).contains("ダウンロード完了"));
        assertEquals(ALBUM_FILES, names(new File(card, "Music/" + ALBUM_DIR)));
        assertEquals(List.of(), names(new File(Environment.getExternalStorageDirectory(), ALBUM_DIR)));
    }

    /** J5: a tap on a track of the free-download page (Help menu) downloads the file into place and offers the player. */
    @Test
    public void theTrialDownloadFromTheFreeDownloadPageSavesTheFile() throws Exception {
        host.launch(AppHost.launchIntent(null, null));
        Activity page = openFreeDownloadPage(host.waitFor(AccountSigninInput.class));
        tapTrialDownload(page);
        clickDialog(page, "いいえ"); // the Wi-Fi advice: download over the mobile network
        answerPermission(true);
        Dialog dialog = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && texts(d.getWindow().getDecorView()).contains("夜明けの灯 (Instrumental)")).findFirst().get();
        runUntil(() -> texts(dialog.getWindow().getDecorView()).contains("ダウンロードが完了しました"));

        File file = new File(Environment.getExternalStorageDirectory(), "Download/mora/青木ハルカ/夜明けの灯/01-夜明けの灯 (Instrumental).flac");
        byte[] body = Files.readAllBytes(file.toPath());
        assertArrayEquals("fLaC".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(body, 4));
        assertEquals(trialFileSize, body.length);
        installPlayer();
        click(find(dialog.getWindow().getDecorView(), "プレイヤーで再生"));
        runUntil(() -> host.outside().stream().anyMatch(i -> "audio/flac".equals(i.getType())));
    }

    /** J6: after a restart with downloads waiting, the purchase history offers the download list. */
    @Test
    public void aRestartWithWaitingDownloadsOffersTheDownloadList() throws Exception {
        queueWithoutPermission();
        StaticInfo.setCheckDownloadList(false); // a new process: the check runs once per process
        host.launch(AppHost.launchIntent(null, null));
        Activity history = host.waitFor(PurchaseHistory2.class);
        List<String> prompt = List.of("ダウンロード中", "ダウンロードを開始しました。\nダウンロードリストを表示しますか？", "閉じる", "表示する");
        runUntil(() -> AppHost.dialogs(history).contains(prompt));
        clickDialog(history, "表示する");
        Activity list = host.waitFor(DownloadList.class);
        runUntil(() -> texts(list).contains(ALBUM));
    }

    /**
     * J7: a trial download is refused while downloads wait in the list; once the settings cleared the list, it starts.
     */
    @Test
    public void clearingTheDownloadListEmptiesTheQueueAndFreesTheTrialDownload() throws Exception {
        Activity history = queueWithoutPermission();
        Activity page = openFreeDownloadPage(history);
        tapTrialDownload(page);
        List<String> refused = List.of("ダウンロード中のため開始できません。完了してから再度お試しください。", "OK");
        runUntil(() -> AppHost.dialogs(page).contains(refused));
        clickDialog(page, "OK");

        drawer(page, R.id.navi_item_setting);
        Activity settings = host.waitFor(VariousPreferences.class);
        clickRow(settings, "ダウンロードリストの削除");
        clickDialog(settings, "はい");
        runUntil(() -> AppHost.dialogs(settings).contains(List.of("ダウンロードリストを削除しました。", "OK")));
        assertEquals(0, queue());

        clickDialog(settings, "OK");
        host.back();
        tapTrialDownload(host.waitFor(MoraWebView.class));
        runUntil(() -> AppHost.dialogs(page).stream().anyMatch(d -> d.contains("Wi-Fi接続の推奨")));
        assertTrue(AppHost.dialogs(page).stream().noneMatch(d -> d.contains(refused.get(0))));
    }

    /** A purchase with no downloads left: the store refuses the re-download, the app says so and queues nothing. */
    @Test
    public void aPurchaseWithNoDownloadsLeftIsRefused() throws Exception {
        Activity history = signInAndShow("taro@example.com", "Taro2023x", "2023年購入");
        clickRow(history, "こどものうた");
        clickDialog(history, "アルバムをまとめて再ダウンロード");
        String refused = history.getString(R.string.ERR_MSG_DOWNLOAD_NO_SUPPORT);
        runUntil(() -> AppHost.dialogs(history).stream().anyMatch(d -> d.contains(refused)));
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
        runUntil(() -> texts(list).contains(ALBUM));
        clickRow(list, ALBUM);
        answerPermission(true);
        runUntil(() -> texts(list).contains("状態：エラー（ダウンロードできません）\nタップして削除"));
        runUntil(() -> notificationTitles().contains("ダウンロードエラー"));
        assertEquals(List.of(), names(new File(Environment.getExternalStorageDirectory(), ALBUM_DIR)));

        clickRow(list, ALBUM);
        clickDialog(list, "OK");
        runUntil(() -> !texts(list).contains(ALBUM));
        assertEquals(0, queue());
    }

    // -------------------------------------------------------------------------------------------

    private int trialFileSize;
    private int answered;

    /** Launches the app, signs in on the sign-in screen and shows the purchases of the period picked in the period list. */
    private Activity signInAndShow(String mail, String password, String period) {
        host.launch(AppHost.launchIntent(null, null));
        Activity signIn = host.waitFor(AccountSigninInput.class);
        ((EditText) signIn.findViewById(R.id.MailAddress)).setText(mail);
        ((EditText) signIn.findViewById(R.id.Password)).setText(password);
        signIn.findViewById(R.id.ButtonOK).performClick();
        host.waitFor(PurchaseHistory2.class).findViewById(R.id.purchase_date_button).performClick();
        clickRow(host.waitFor(PurchaseHistorySelect.class), period);
        Activity history = host.waitFor(PurchaseHistory2.class);
        host.follow();
        return history;
    }

    /** "Redownload the album" on the album's row; the storage permission granted when asked. */
    private void redownloadAll(Activity history, boolean askedForPermission) {
        clickRow(history, ALBUM);
        clickDialog(history, "アルバムをまとめて再ダウンロード");
        if (askedForPermission) {
            answerPermission(true);
        }
    }

    /** Signs in and asks for the album, denying the storage permission: the album waits in the download list. */
    private Activity queueWithoutPermission() {
        Activity history = signInAndShow("hanako@example.com", "Hanako2024", "2024年購入");
        clickRow(history, ALBUM);
        clickDialog(history, "アルバムをまとめて再ダウンロード");
        answerPermission(false);
        assertEquals(4, queue());
        return history;
    }

    /** Help (drawer) -> free download: the page in the app's web view. */
    private Activity openFreeDownloadPage(Activity from) {
        drawer(from, R.id.navi_item_help);
        Activity help = host.waitFor(HelpMenu.class);
        clickRow(help, "無料ダウンロード");
        Activity page = host.waitFor(MoraWebView.class);
        runUntil(() -> shadowOf(byType(page.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl() != null);
        return page;
    }

    /**
     * What the web view does when the user taps the page's trial-download link: the page (as the stand-in serves it)
     * alerts its MJI command, which goes to the app's chrome client.
     */
    private void tapTrialDownload(Activity page) throws Exception {
        WebView web = byType(page.getWindow().getDecorView(), WebView.class);
        String url = shadowOf(web).getLastLoadedUrl();
        String html;
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("javascript:alert\\('(<MJI:moraTrialDownload:[^']*)'\\)").matcher(html);
        assertTrue(html, link.find());
        trialFileSize = Integer.parseInt(link.group(1).split(":")[7]);
        shadowOf(web).getWebChromeClient().onJsAlert(web, url, link.group(1), new JsResult(result -> { }));
    }

    /** The user's answer to the app's next request for a permission. */
    private void answerPermission(boolean grant) {
        runUntil(() -> permissionRequests() > answered);
        answered = permissionRequests();
        host.answerPermissions(grant);
    }

    private int permissionRequests() {
        return (int) host.outside().stream().filter(i -> "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())).count();
    }

    /** The device has a music player that opens audio files. */
    private static void installPlayer() {
        ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("audio/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(player, filter);
    }

    /** The tracks in the download list (moradownload.db). */
    private static int queue() {
        DownloadTrackDao dao = new DownloadTrackDao(RuntimeEnvironment.getApplication(), false);
        try {
            return dao.getList().size();
        } finally {
            dao.close();
        }
    }

    /** The purchase as the store's purchase history gives it now (the app's own call). */
    private static PurchaseHistoryResultResBean purchase(String month, int purchaseId) throws Exception {
        for (PurchaseHistoryResultResBean p : PurchaseHistory2.getPurchaseHistory(1, month).kindList[0].list) {
            if (p.purchaseId == purchaseId) {
                return p;
            }
        }
        throw new AssertionError("no purchase " + purchaseId + " in " + month);
    }

    /** The store's completed-download records of a purchase. */
    private static int downloadRecords(int purchaseId) throws Exception {
        int n = 0;
        for (PurchaseHistoryDownloadHistoryResBean d : purchase("2024/03", purchaseId).downloadList) {
            n += d.downloadStatus == 2 ? 1 : 0;
        }
        return n;
    }

    private static List<String> notificationTitles() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    private static List<String> names(File dir) {
        String[] names = dir.list();
        return names == null ? List.of() : Arrays.stream(names).sorted().collect(Collectors.toList());
    }

    private void runUntil(BooleanSupplier condition) {
        host.runUntil(condition, TIMEOUT_MS);
        assertTrue(AppHost.shown(host.current()), condition.getAsBoolean());
    }

    private static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The texts the view shows (those of views set visible). */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (v instanceof TextView) {
            out.add(String.valueOf(((TextView) v).getText()).trim());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends View> T byType(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = byType(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A tap on the view, or on the nearest of its parents that takes taps. */
    private static void click(View v) {
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        assertTrue("nothing to tap", v != null);
        v.performClick();
    }

    /** A tap on the row of the screen's list that shows the text (rows the small screen leaves unlaid are built). */
    private void clickRow(Activity a, String text) {
        runUntil(() -> rowPosition(a, text) >= 0);
        AbsListView list = byType(a.getWindow().getDecorView(), AbsListView.class);
        int position = rowPosition(a, text);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** The texts of the row of the screen's list that shows the text, as its adapter makes it now. */
    private static List<String> row(Activity a, String text) {
        int position = rowPosition(a, text);
        AbsListView list = byType(a.getWindow().getDecorView(), AbsListView.class);
        return position < 0 ? List.of() : texts(list.getAdapter().getView(position, null, list));
    }

    private static int rowPosition(Activity a, String text) {
        AbsListView list = byType(a.getWindow().getDecorView(), AbsListView.class);
        Adapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (find(adapter.getView(i, null, list), text) != null) {
                return i;
            }
        }
        return -1;
    }

    /** A tap on the button of the screen's dialog that shows the text. */
    private void clickDialog(Activity a, String text) {
        runUntil(() -> AppHost.dialogs(a).stream().anyMatch(d -> d.contains(text)));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            View button = c == a && d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
            if (button != null) {
                click(button);
                return;
            }
        }
    }

    /** A tap on the drawer's item. */
    private void drawer(Activity a, int item) {
        byType(a.getWindow().getDecorView(), NavigationView.class).getMenu().performIdentifierAction(item, 0);
    }
}
