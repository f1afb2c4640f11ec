package jp.co.selrolix.moraroid.purchase;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.activity.account.AccountSigninInput;
import jp.co.selrolix.moraroid.activity.menu.PurchaseHistory2;
import jp.co.selrolix.moraroid.activity.music.MusicPackage;
import jp.co.selrolix.moratouch.R;

/** What the purchase tests' user does on the screens the host shows: sign in, open a package, tap, answer dialogs, and the web views' part. */
final class Shopper {

    final AppHost host;

    private Shopper(AppHost host) {
        this.host = host;
    }

    /** The app started from its launcher with the stand-in at its seed: signed out, on the sign-in screen. */
    static Shopper launch() {
        StandIn.start();
        StandIn.reset();
        Shopper user = new Shopper(new AppHost(false));
        user.host.launch(AppHost.launchIntent(null, null));
        user.host.waitFor(AccountSigninInput.class);
        return user;
    }

    static String packageUrl(int materialNo) {
        return StandIn.BASE + "/contents/data/package/" + materialNo + "/";
    }

    /** Signs in on the sign-in screen, which leads to the purchase history. */
    void signIn(String mail, String password) {
        Activity a = host.current();
        ((TextView) a.findViewById(R.id.MailAddress)).setText(mail);
        ((TextView) a.findViewById(R.id.Password)).setText(password);
        a.findViewById(R.id.ButtonOK).performClick();
        host.waitFor(PurchaseHistory2.class);
    }

    /** Signs in on the purchase sign-in dialog. */
    void signInDialog(String mail, String password) {
        Dialog signIn = dialog(R.id.Login_OK, null);
        ((TextView) signIn.findViewById(R.id.Login_MailAddress)).setText(mail);
        ((TextView) signIn.findViewById(R.id.Login_Password)).setText(password);
        signIn.findViewById(R.id.Login_OK).performClick();
    }

    /** The package screen of a package, as a purchase-history row opens it. */
    MusicPackage openPackage(int materialNo) {
        host.start(MusicPackage.class, new Intent().putExtra(MusicPackage.INTENT_PACKAGE_URL, packageUrl(materialNo)));
        host.runUntil(() -> host.current().findViewById(R.id.Purchase) != null, AppHost.TIMEOUT_MS);
        return (MusicPackage) host.current();
    }

    void click(int id) {
        View v = host.current().findViewById(id);
        assertNotNull("no view " + id + " on\n" + AppHost.shown(host.current()), v);
        v.performClick();
    }

    /** Taps the list row showing the text, scrolling the screen's lists down to it. */
    void tapRow(String text) {
        View row = scrollTo(text);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    /** Taps the Buy button of the list row showing the text. */
    void buyRow(String text) {
        View row = scrollTo(text);
        while (row.findViewById(R.id.Purchase) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.Purchase).performClick();
    }

    /** The text view showing the text, once the screen's lists are scrolled down to it. */
    private View scrollTo(String text) {
        host.runUntil(() -> {
            if (find(host.current().getWindow().getDecorView(), text) != null) {
                return true;
            }
            scrollDown(host.current().getWindow().getDecorView());
            return false;
        }, AppHost.TIMEOUT_MS);
        View v = find(host.current().getWindow().getDecorView(), text);
        assertNotNull("no row " + text + " on\n" + AppHost.shown(host.current()), v);
        return v;
    }

    /** The showing dialog that holds the view or the text, once it shows. */
    Dialog dialog(int viewId, String text) {
        host.runUntil(() -> dialogWith(viewId, text) != null, AppHost.TIMEOUT_MS);
        Dialog d = dialogWith(viewId, text);
        assertNotNull("no dialog " + text + " on\n" + AppHost.shown(host.current()), d);
        return d;
    }

    /** Presses the button of the showing dialog that holds the message. */
    void pressDialogButton(String message, String button) {
        View b = find(dialog(0, message).getWindow().getDecorView(), button);
        assertNotNull("no button " + button, b);
        b.performClick();
    }

    /** The web view a screen put into its layout. */
    static WebView webView(Activity screen, int layoutId) {
        return (WebView) ((ViewGroup) screen.findViewById(layoutId)).getChildAt(0);
    }

    /** The web view once the screen has posted its form. */
    PostingWebView posted(WebView view) {
        PostingWebView web = Shadow.extract(view);
        host.runUntil(() -> web.getPostedUrl() != null, AppHost.TIMEOUT_MS);
        assertNotNull("nothing posted", web.getPostedUrl());
        return web;
    }

    /** The URL the web view was last told to load, once it has one starting with the prefix. */
    String loaded(WebView view, String prefix) {
        host.runUntil(() -> String.valueOf(shadowOf(view).getLastLoadedUrl()).startsWith(prefix), AppHost.TIMEOUT_MS);
        String url = shadowOf(view).getLastLoadedUrl();
        assertTrue("loaded " + url + ", not " + prefix + "; on\n" + AppHost.shown(host.current()), String.valueOf(url).startsWith(prefix));
        return url;
    }

    /** What the web view tells the screen when it loads a page. */
    static void load(WebView view, String url) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
    }

    private static Dialog dialogWith(int viewId, String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null
                    && (viewId != 0 ? d.findViewById(viewId) != null : findPart(d.getWindow().getDecorView(), text) != null)) {
                return d;
            }
        }
        return null;
    }

    /** The text view showing exactly the text. */
    static View find(View v, String text) {
        return find(v, text, true);
    }

    /** The text view whose text holds the text (a message may carry its result code after it). */
    static View findPart(View v, String text) {
        return find(v, text, false);
    }

    private static View find(View v, String text, boolean exact) {
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            if (exact ? t.equals(text) : t.contains(text)) {
                return v;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text, exact);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static void scrollDown(View v) {
        if (v instanceof RecyclerView) {
            v.scrollBy(0, Math.max(1, v.getHeight() / 2));
        } else if (v instanceof AbsListView) {
            ((AbsListView) v).scrollListBy(Math.max(1, v.getHeight() / 2));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                scrollDown(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
