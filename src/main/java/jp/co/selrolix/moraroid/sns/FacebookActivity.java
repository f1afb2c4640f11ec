/*
 * Starts a Facebook login and, once it succeeds, opens a share dialog for a link quoted as
 * artist／title with the #mora hashtag. The static start method packs the three strings into the
 * launching Intent, and threadOnCreateInit reads them back and creates one CallbackManager shared
 * by the login and share callbacks. Facebook hands results back through onActivityResult, which
 * forwards them to that manager. Every login or share outcome ends in finish(), so the activity
 * lives only for one share attempt.
 */
package jp.co.selrolix.moraroid.sns;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;

import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.util.MLog;

/**
 * Facebookへのログインと投稿を行うActivity
 */
public class FacebookActivity extends ThreadActivity {

	private static final String INTENT_PARAM_LINK_URL    = "INTENT_PARAM_LINK_URL";
	private static final String INTENT_PARAM_ARTIST_NAME = "INTENT_PARAM_ARTIST_NAME";
	private static final String INTENT_PARAM_TITLE = "INTENT_PARAM_TITLE";

	/**
	 * The three strings travel as Intent extras under the keys above and are read back in
	 * threadOnCreateInit.
	 */
	public static void start(Context context, String artistName, String title, String linkUrl) {
		Intent intent = new Intent(context, FacebookActivity.class);
		intent.putExtra(INTENT_PARAM_ARTIST_NAME, artistName);
		intent.putExtra(INTENT_PARAM_TITLE, title);
		intent.putExtra(INTENT_PARAM_LINK_URL, linkUrl);
		context.startActivity(intent);
	}

	private String mLinkUrl;
	private String mArtistName;
	private String mTitle;

	private CallbackManager callbackManager;
	private ShareDialog shareDialog;

	//－－－－－－ ThreadActivity ↓－－－－－－//

	@Override
	public void threadOnCreateInit() throws Exception {
		// These values are only used later, inside the login success callback, when the link
		// content is built.
		mLinkUrl = getIntent().getStringExtra(INTENT_PARAM_LINK_URL);
		mArtistName = getIntent().getStringExtra(INTENT_PARAM_ARTIST_NAME);
		mTitle = getIntent().getStringExtra(INTENT_PARAM_TITLE);

		// Both registerCallback calls below use this one manager, so forwarding each activity
		// result to it reaches whichever flow is active.
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);

		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						MLog.d("LoginManager onSuccess");
						// If link content can't be shown, the activity finishes without sharing.
						// Otherwise, for artist "A" and title "B" the quote becomes "A／B", with a
						// full-width slash.
						if (ShareDialog.canShow(ShareLinkContent.class)) {
							// 投稿する内容
							ShareLinkContent linkContent = new ShareLinkContent.Builder()
									.setContentUrl(Uri.parse(mLinkUrl))
									.setQuote(mArtistName + "／" + mTitle)
									.setShareHashtag(new ShareHashtag.Builder().setHashtag("#mora").build())
									.build();

							// 投稿ダイアログを開始
							shareDialog.show(linkContent);
						} else {
							// ShareDialogが表示できない場合は終了する
							MLog.d("ShareDialog.canShow() false");
							finish();
						}
					}

					@Override
					public void onCancel() {
						MLog.d("LoginManager onCancel");
						finish();
					}

					@Override
					public void onError(FacebookException e) {
						MLog.e("LoginManager onError", e);
						finish();
					}
				});

		// Login results arrive later through onActivityResult, so the share callback registered
		// below is in place before any share result.
		LoginManager.getInstance().logInWithReadPermissions(
				this, Arrays.asList("public_profile", "user_friends"));

		// Success, cancel and error all close the activity, so it never stays open after the
		// dialog.
		shareDialog.registerCallback(callbackManager,
				new FacebookCallback<Sharer.Result>() {

					public void onSuccess(Sharer.Result result) {
						MLog.d("shareDialog onSuccess");
						finish();
					}

					public void onCancel() {
						MLog.d("shareDialog onCancel");
						finish();
					}

					public void onError(FacebookException error) {
						MLog.e("shareDialog onError", error);
						finish();
					}
				});
	}

	/**
	 * callbackManager is set in threadOnCreateInit, so that must have run before any result is
	 * forwarded here. Without forwarding, no login or share callback would fire.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MLog.d("Facebook onActivityResult resultCode" + resultCode);

		// 結果をFacebook SDKのコールバックに渡す
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void threadOnCreate() throws Exception {

	}

	@Override
	public void threadFinishListener() throws Exception {

	}

//－－－－－－ ThreadActivity ↑－－－－－－//

}
