package jp.co.selrolix.moraroid.activity.download;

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
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.activity.account.AccountSigninInput;
import jp.co.selrolix.moraroid.activity.download.db.DownloadTrackDao;
import jp.co.selrolix.moraroid.activity.menu.HelpMenu;
import jp.co.selrolix.moraroid.activity.menu.PurchaseHistory2;
import jp.co.selrolix.moraroid.activity.menu.PurchaseHistorySelect;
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
 * What the download job tests do on the device and the screens, from the app's start against the stand-in: sign in and
 * pick a period of the purchase history, tap rows, dialog buttons and drawer items, answer permission requests, tap a
 * link of the free-download page; and what they look at: the download list's DB, the files, notifications, the store.
 */
abstract class DownloadScreens {
    static final long TIMEOUT_MS = AppHost.TIMEOUT_MS;
    static final String ALBUM = "はじまりの街";
    static final List<String> ALBUM_FILES = List.of("01-はじまりの街.m4a", "02-潮風ノート.m4a", "03-灯台.m4a", "04-帰り道.m4a");
    /** Where the app puts the album by default: Download/mora/<package artist>/<package title> on the shared storage. */
    static final String ALBUM_DIR = "Download/mora/青木ハルカ/はじまりの街";

    AppHost host;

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

    int trialFileSize;
    private int answered;

    /** Launches the app, signs in on the sign-in screen and shows the purchases of the period picked in the period list. */
    Activity signInAndShow(String mail, String password, String period) {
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
    void redownloadAll(Activity history, boolean askedForPermission) {
        clickRow(history, ALBUM);
        clickDialog(history, "アルバムをまとめて再ダウンロード");
        if (askedForPermission) {
            answerPermission(true);
        }
    }

    /** Signs in and asks for the album, denying the storage permission: the album waits in the download list. */
    Activity queueWithoutPermission() {
        Activity history = signInAndShow("hanako@example.com", "Hanako2024", "2024年購入");
        clickRow(history, ALBUM);
        clickDialog(history, "アルバムをまとめて再ダウンロード");
        answerPermission(false);
        assertEquals(4, queue());
        return history;
    }

    /** Help (drawer) -> free download: the page in the app's web view. */
    Activity openFreeDownloadPage(Activity from) {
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
    void tapTrialDownload(Activity page) throws Exception {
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
    void answerPermission(boolean grant) {
        runUntil(() -> permissionRequests() > answered);
        answered = permissionRequests();
        host.answerPermissions(grant);
    }

    int permissionRequests() {
        return (int) host.outside().stream().filter(i -> "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())).count();
    }

    /** The device has a music player that opens audio files. */
    static void installPlayer() {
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

    void runUntil(BooleanSupplier condition) {
        host.runUntil(condition, TIMEOUT_MS);
        assertTrue(AppHost.shown(host.current()), condition.getAsBoolean());
    }

    static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The texts the view shows (those of views set visible). */
    static List<String> texts(View v) {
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

    static View find(View v, String text) {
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

    static <T extends View> T byType(View v, Class<T> type) {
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
    static void click(View v) {
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        assertTrue("nothing to tap", v != null);
        v.performClick();
    }

    /** A tap on the row of the screen's list that shows the text (rows the small screen leaves unlaid are built). */
    void clickRow(Activity a, String text) {
        runUntil(() -> rowPosition(a, text) >= 0);
        AbsListView list = byType(a.getWindow().getDecorView(), AbsListView.class);
        int position = rowPosition(a, text);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** The texts of the row of the screen's list that shows the text, as its adapter makes it now. */
    static List<String> row(Activity a, String text) {
        int position = rowPosition(a, text);
        AbsListView list = byType(a.getWindow().getDecorView(), AbsListView.class);
        return position < 0 ? List.of() : texts(list.getAdapter().getView(position, null, list));
    }

    static int rowPosition(Activity a, String text) {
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
    void clickDialog(Activity a, String text) {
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
    void drawer(Activity a, int item) {
        byType(a.getWindow().getDecorView(), NavigationView.class).getMenu().performIdentifierAction(item, 0);
    }
}
