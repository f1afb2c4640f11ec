package jp.co.selrolix.moraroid.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.FacebookInitProvider;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.activity.account.AccountSigninInput;
import jp.co.selrolix.moraroid.activity.music.MusicPackage;
import jp.co.selrolix.moraroid.activity.music.OtherTell4Friends;
import jp.co.selrolix.moraroid.activity.music.StoreScreens;
import jp.co.selrolix.moratouch.R;

/**
 * Telling a friend by mail from a package page, and the Facebook post, started by intent as nothing in the code starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost(false);
    }

    /**
     * From the package page's share icon, the nickname and message typed go into a mail with the tell-a-friend link,
     * handed to the mail app chooser.
     */
    @Test
    public void tellAFriendHandsTheMailWithTheStoreLinkToTheChooser() {
        host.launch(null, AccountSigninInput.class);
        Intent album = new Intent().putExtra(MusicPackage.INTENT_PACKAGE_URL, StandIn.BASE + "/contents/data/package/10100/");
        MusicPackage pkg = StoreScreens.open(host, MusicPackage.class, album);
        StoreScreens.row(StoreScreens.main(pkg), 0).findViewById(R.id.SNSIcon).performClick();
        OtherTell4Friends screen = host.waitFor(OtherTell4Friends.class);
        host.runUntil(() -> false, 300);
        EditText nick = screen.findViewById(R.id.NickName);
        EditText message = screen.findViewById(R.id.Message);
        nick.setText("はなこ");
        screen.findViewById(R.id.Send_Mail_Button).performClick(); // no message
        host.runUntil(() -> !AppHost.dialogs(screen).isEmpty(), AppHost.TIMEOUT_MS);
        assertTrue(AppHost.dialogs(screen).toString(), AppHost.dialogs(screen).toString().contains(screen.getString(R.string.LAYOUT_VALID_MESSAGE_REQUIRED)));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        message.setText("港町の歌 & 海");
        screen.findViewById(R.id.Send_Mail_Button).performClick(); // the device has no mail app
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, AppHost.TIMEOUT_MS);
        assertEquals("メールを使用できません", ShadowToast.getTextOfLatestToast());
        assertEquals(screen, host.current());

        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("message/rfc822");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, filter);
        screen.findViewById(R.id.Send_Mail_Button).performClick();
        host.runUntil(() -> host.current() == pkg, AppHost.TIMEOUT_MS);
        assertSame(pkg, host.current()); // the screen closes once the chooser is up
        Intent chooser = host.outside().get(host.outside().size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals(app.getString(R.string.COMMON_STR_RECOMMEND_SONG), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("はなこ" + app.getString(R.string.COMMON_STR_WHO_FROM_NOTICE) + "\n港町の歌 & 海\n\n"
                + "https://127.0.0.1/store/tell4friends?F=%E3%81%AF%E3%81%AA%E3%81%93"
                + "&M=%E6%B8%AF%E7%94%BA%E3%81%AE%E6%AD%8C+%26+%E6%B5%B7&N=10100"
                + "&I=https%3A%2F%2F127.0.0.1%2Fcontents%2Fdata%2Fpackage%2F10100%2FpackageMeta.json", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The post logs in through the Facebook SDK with the code's permissions and, once Facebook has answered the login,
     * opens the SDK's share dialog on the link, quote and hashtag the code builds. Facebook's app and servers can't be
     * had: the SDK's background jobs (its server calls) are kept, not run, and the login's answer is given here.
     */
    @Test
    public void facebookPostLogsInThroughTheSdkAndSharesTheLinkTheCodeBuilds() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET); // granted at install, as the manifest asks
        FacebookSdk.setExecutor(job -> { }); // the SDK's background jobs (its server calls) are not run
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
        Robolectric.setupContentProvider(FacebookInitProvider.class, app.getPackageName() + ".FacebookInitProvider"); // the process start
        assertTrue(FacebookSdk.isInitialized());

        String link = "https://127.0.0.1/store/package/10300";
        host.launch(new Intent().setClassName(app, FacebookActivity.class.getName())
                .putExtra("INTENT_PARAM_ARTIST_NAME", "The Meridian Trio").putExtra("INTENT_PARAM_TITLE", "Blue Hours")
                .putExtra("INTENT_PARAM_LINK_URL", link));
        Activity login = host.runUntil(() -> host.current() instanceof com.facebook.FacebookActivity, AppHost.TIMEOUT_MS);
        assertEquals(com.facebook.FacebookActivity.class, login.getClass());
        Intent toFacebook = host.outside().get(host.outside().size() - 1); // the SDK asks Facebook's app to log in
        assertEquals("public_profile,user_friends", toFacebook.getStringExtra("scope"));
        assertEquals(app.getString(R.string.facebook_app_id), toFacebook.getStringExtra("client_id"));

        // Facebook answers: the user has logged in and allowed the permissions
        String user = Base64.encodeToString("{\"user_id\":\"4242\"}".getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        shadowOf(login).receiveResult(toFacebook, Activity.RESULT_OK, new Intent().putExtra("access_token", "TOKEN")
                .putExtra("expires_in", "3600").putExtra("signed_request", "sig." + user)
                .putExtra("granted_scopes", "public_profile,user_friends"));
        Activity share = host.runUntil(() -> host.current() != login && host.current() instanceof com.facebook.FacebookActivity
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), AppHost.TIMEOUT_MS);
        assertEquals(com.facebook.FacebookActivity.class, share.getClass());
        Uri shared = Uri.parse(shadowOf(webViewOf(ShadowDialog.getLatestDialog())).getLastLoadedUrl());
        assertTrue(shared.toString(), shared.getPath().endsWith("/dialog/feed")); // the signed-in share
        assertEquals(link, shared.getQueryParameter("link"));
        assertEquals("The Meridian Trio／Blue Hours", shared.getQueryParameter("quote"));
        assertEquals("#mora", shared.getQueryParameter("hashtag"));

        ShadowDialog.getLatestDialog().cancel(); // the user closes the share dialog
        host.runUntil(() -> host.current() == null, AppHost.TIMEOUT_MS);
        assertNull(host.current()); // the post screen lives for one login and share
    }

    private static WebView webViewOf(Dialog dialog) {
        WebView found = AppHost.byType(dialog.getWindow().getDecorView(), WebView.class);
        if (found == null) {
            throw new AssertionError("no web view in " + dialog);
        }
        return found;
    }

}
