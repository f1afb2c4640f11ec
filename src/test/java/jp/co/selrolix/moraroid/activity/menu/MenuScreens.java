package jp.co.selrolix.moraroid.activity.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.material.navigation.NavigationView;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.activity.account.AccountSigninInput;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.db.DBController;
import jp.co.selrolix.moraroid.db.DBUtil;
import jp.co.selrolix.moraroid.db.TableNotice;
import jp.co.selrolix.moraroid.db.TableVersion;
import jp.co.selrolix.moratouch.R;

/**
 * What the menu job tests do on the device and the screens: a phone with a browser, launch, sign in, tap drawer items,
 * list rows and dialog buttons.
 */
final class MenuScreens {

    static final String MAIL = "hanako@example.com";
    static final String PASSWORD = "Hanako2024";

    private MenuScreens() {
    }

    /**
     * A host on the stand-in's seed data, as on a fresh install (no account, no cached notices, no session cookie left
     * by an earlier test in this JVM), on a phone that is touched (no view holds the key focus), has a browser and
     * starts WorkManager with the app.
     */
    static AppHost host() throws Exception {
        AppHost host = new AppHost(false);
        StandIn.reset();
        if (CookieHandler.getDefault() instanceof CookieManager) {
            ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        }
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        Application app = RuntimeEnvironment.getApplication();
        StaticInfo.setBaseContext(app);
        MoraActivity.initialize(app);
        DBUtil.deleteAccount();
        DBController.getWriteDB().delete(TableVersion.NAME, null, null);
        DBController.getWriteDB().delete(TableNotice.NAME, null, null);
        // the device starts WorkManager with the app (its start-up provider); here its work runs at once
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        return host;
    }

    /** Launches the app from its launcher icon; with no account stored it lands on the sign-in screen. */
    static AccountSigninInput launch(AppHost host) {
        host.launch(AppHost.launchIntent(null, null));
        return host.waitFor(AccountSigninInput.class);
    }

    /** Signs in on the sign-in screen with the seed account; lands on the purchase history. */
    static PurchaseHistory2 signIn(AppHost host, AccountSigninInput screen) {
        ((TextView) screen.findViewById(R.id.MailAddress)).setText(MAIL);
        ((TextView) screen.findViewById(R.id.Password)).setText(PASSWORD);
        screen.findViewById(R.id.ButtonOK).performClick();
        return host.waitFor(PurchaseHistory2.class);
    }

    /** The screen's navigation drawer. */
    static NavigationView drawer(Activity screen) {
        return screen.findViewById(R.id.navigation_view);
    }

    /** Taps the drawer item and runs the app until the screen is on top. */
    static <T extends Activity> T drawer(AppHost host, int item, Class<T> screen) {
        drawer(host.current()).getMenu().performIdentifierAction(item, 0);
        return host.waitFor(screen);
    }

    /** Launches the app, opens the help from the drawer and taps its row; runs the app until the screen is on top. */
    static <T extends Activity> T fromHelp(AppHost host, int row, Class<T> screen) {
        launch(host);
        tapRow(drawer(host, R.id.navi_item_help, HelpMenu.class), R.id.HelpMenu_ListView, row);
        return host.waitFor(screen);
    }

    /** Presses Back and runs the app until the screen is on top. */
    static <T extends Activity> T back(AppHost host, Class<T> to) {
        Activity a = host.current();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.runUntil(() -> host.current() != a && to.isInstance(host.current()), AppHost.TIMEOUT_MS);
        return host.waitFor(to);
    }

    /** Taps the row of the screen's list (the row as its adapter makes it). */
    static void tapRow(Activity a, int listId, int position) {
        ListView list = a.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /** Runs the app until it hands a page to the browser; returns the page's URL. */
    static String browsed(AppHost host) {
        int before = host.outside().size();
        host.runUntil(() -> host.outside().size() > before, 10_000);
        assertTrue("nothing handed to the browser; now:\n" + AppHost.shown(host.current()), host.outside().size() > before);
        Intent i = host.outside().get(host.outside().size() - 1);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    /** The texts of the dialogs showing, joined. */
    static String dialogText() {
        StringBuilder b = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) {
                collect(d.getWindow().getDecorView(), b);
                b.append('\n');
            }
        }
        return b.toString();
    }

    /** Runs the app until a dialog shows the text of the string resource. */
    static void waitDialog(AppHost host, int stringId) {
        String text = host.current().getString(stringId);
        host.runUntil(() -> dialogText().contains(text), AppHost.TIMEOUT_MS);
        assertTrue("no dialog with " + text + " on\n" + AppHost.shown(host.current()) + dialogText(), dialogText().contains(text));
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog shown last. */
    static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("a dialog shows", d != null && d.isShowing());
        ((AlertDialog) d).getButton(which).performClick();
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView) {
            b.append(((TextView) v).getText()).append(" | ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), b);
            }
        }
    }
}
