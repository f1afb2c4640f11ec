package jp.co.selrolix.moraroid.activity.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.activity.download.db.DownloadTrackDao;
import jp.co.selrolix.moraroid.activity.menu.HistoryScreens;
import jp.co.selrolix.moraroid.activity.menu.PurchaseHistory2;
import jp.co.selrolix.moraroid.bean.meta.PurchaseHistoryDownloadHistoryResBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseHistoryResultResBean;
import jp.co.selrolix.moraroid.core.MoraWebView;

/**
 * What the download job tests do on the device and the screens, from the app's start against the stand-in: sign in and
 * pick a period of the purchase history, answer permission requests, tap a link of the free-download page; and what they
 * look at: the download list's DB, the files, notifications, the store.
 */
abstract class DownloadScreens {
    static final String ALBUM = "はじまりの街";
    static final List<String> ALBUM_FILES = List.of("01-はじまりの街.m4a", "02-潮風ノート.m4a", "03-灯台.m4a", "04-帰り道.m4a");
    /** Where the app puts the album by default: Download/mora/<package artist>/<package title> on the shared storage. */
    static final String ALBUM_DIR = "Download/mora/青木ハルカ/はじまりの街";

    AppHost host;

    @Before
    public void setUp() {
        host = new AppHost(false);
    }

    int trialFileSize;
    private int answered;

    /** Launches the app, signs in with the seed account and shows the purchases of the period picked in the period list. */
    Activity signInAndShow(String mail, String period) {
        host.signInFromLauncher(mail);
        return HistoryScreens.choosePeriod(host, period);
    }

    /** "Redownload the album" on the album's row; the storage permission granted when asked. */
    void redownloadAll(Activity history, boolean askedForPermission) {
        host.tapRow(history, ALBUM);
        host.press("アルバムをまとめて再ダウンロード");
        if (askedForPermission) {
            answerPermission(true);
        }
    }

    /** Signs in and asks for the album, denying the storage permission: the album waits in the download list. */
    Activity queueWithoutPermission() {
        Activity history = signInAndShow(StandIn.HANAKO, "2024年購入");
        redownloadAll(history, false);
        answerPermission(false);
        assertEquals(4, queue());
        return history;
    }

    /** Help (drawer of the screen on top) -> free download: the page in the app's web view. */
    Activity openFreeDownloadPage() {
        Activity page = host.help(1, MoraWebView.class);
        host.waitUntil(() -> AppHost.loadedUrl(page) != null);
        return page;
    }

    /**
     * What the web view does when the user taps the page's trial-download link: the page (as the stand-in serves it)
     * alerts its MJI command, which goes to the app's chrome client.
     */
    void tapTrialDownload(Activity page) throws Exception {
        WebView web = AppHost.byType(page.getWindow().getDecorView(), WebView.class);
        String html = AppHost.page(web);
        Matcher link = Pattern.compile("javascript:alert\\('(<MJI:moraTrialDownload:[^']*)'\\)").matcher(html);
        assertTrue(html, link.find());
        trialFileSize = Integer.parseInt(link.group(1).split(":")[7]);
        AppHost.alert(web, link.group(1));
    }

    /** The trial download's dialog, once it says the download is done. */
    Dialog trialDownloaded() {
        Dialog[] shown = new Dialog[1];
        host.waitUntil(() -> (shown[0] = ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()
                && AppHost.texts(d.getWindow().getDecorView()).contains("ダウンロードが完了しました")).findFirst().orElse(null)) != null);
        return shown[0];
    }

    /** Taps the dialog's play button, the device having a music player: the app hands the file on as the type. */
    void play(Dialog dialog, String type) {
        installPlayer();
        AppHost.click(AppHost.find(dialog.getWindow().getDecorView(), "プレイヤーで再生"));
        host.waitUntil(() -> host.outside().stream().anyMatch(i -> type.equals(i.getType())));
    }

    /** The user's answer to the app's next request for a permission. */
    void answerPermission(boolean grant) {
        host.waitUntil(() -> permissionRequests() > answered);
        answered = permissionRequests();
        host.answerPermissions(grant);
    }

    int permissionRequests() {
        return (int) host.outside().stream().filter(i -> "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())).count();
    }

    /** The device has a music player that opens audio files. */
    static void installPlayer() {
        AppHost.installApp("org.example.player/.Play", Intent.ACTION_VIEW, "audio/*");
    }

    /** The tracks in the download list (moradownload.db). */
    static int queue() {
        DownloadTrackDao dao = new DownloadTrackDao(RuntimeEnvironment.getApplication(), false);
        try {
            return dao.getList().size();
        } finally {
            dao.close();
        }
    }

    /** The purchase as the store's purchase history gives it now (the app's own call). */
    static PurchaseHistoryResultResBean purchase(String month, int purchaseId) throws Exception {
        for (PurchaseHistoryResultResBean p : PurchaseHistory2.getPurchaseHistory(1, month).kindList[0].list) {
            if (p.purchaseId == purchaseId) {
                return p;
            }
        }
        throw new AssertionError("no purchase " + purchaseId + " in " + month);
    }

    /** The store's completed-download records of a purchase. */
    static int downloadRecords(int purchaseId) throws Exception {
        int n = 0;
        for (PurchaseHistoryDownloadHistoryResBean d : purchase("2024/03", purchaseId).downloadList) {
            n += d.downloadStatus == 2 ? 1 : 0;
        }
        return n;
    }

    static List<String> notificationTitles() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    static List<String> names(File dir) {
        String[] names = dir.list();
        return names == null ? List.of() : Arrays.stream(names).sorted().collect(Collectors.toList());
    }

    /** The texts of the row of the screen's list that shows the text, as its adapter makes it now. */
    static List<String> row(Activity a, String text) {
        View row = AppHost.row(a, text);
        return row == null ? List.of() : AppHost.texts(row);
    }
}
