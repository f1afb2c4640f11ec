/*
 * Runs the app's launch screen: it shows a web or static splash, works out which web notice to
 * show, and in tablet browser mode hands off to the device browser before any loading.
 * threadOnCreate then loads version data, checks the device and maintenance state, and refreshes
 * cached store data in one database transaction, reporting progress through updateStatus.
 * threadFinishListener reads the flags threadOnCreate left to show an error, open the notice
 * screen or call goNextActivity, which maps the launch URI path to the next screen or store URL.
 * The splash callbacks and the notice screen's result feed back through mIsGoNext and
 * onActivityResult.
 */
package jp.co.selrolix.moraroid.activity.init;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import jp.co.selrolix.moraroid.activity.account.AccountSigninInput;
import jp.co.selrolix.moraroid.activity.download.DownloadList;
import jp.co.selrolix.moraroid.activity.menu.PurchaseHistory2;
import jp.co.selrolix.moraroid.activity.music.MusicAction;
import jp.co.selrolix.moraroid.appmeasurement.AppMeasurementControl;
import jp.co.selrolix.moraroid.bean.BannerListBean;
import jp.co.selrolix.moraroid.bean.FeatureListBean;
import jp.co.selrolix.moraroid.bean.MaintenanceBean;
import jp.co.selrolix.moraroid.bean.MaterialBean;
import jp.co.selrolix.moraroid.bean.NextBreakListBean;
import jp.co.selrolix.moraroid.bean.NoticeListBean;
import jp.co.selrolix.moraroid.bean.PickupListBean;
import jp.co.selrolix.moraroid.bean.VersionBean;
import jp.co.selrolix.moraroid.bean.meta.WebViewNoticeBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.MoraWebViewNotice;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.db.DBController;
import jp.co.selrolix.moraroid.db.DBUtil;
import jp.co.selrolix.moraroid.db.TableBanner;
import jp.co.selrolix.moraroid.db.TableFeature;
import jp.co.selrolix.moraroid.db.TableMaterial;
import jp.co.selrolix.moraroid.db.TableMoraWebViewNotice;
import jp.co.selrolix.moraroid.db.TableNextBreak;
import jp.co.selrolix.moraroid.db.TableNotice;
import jp.co.selrolix.moraroid.db.TablePickup;
import jp.co.selrolix.moraroid.db.TableVersion;
import jp.co.selrolix.moraroid.fragment.dialog.AlertDialogFragment;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MAPFException;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.net.ResultCode;
import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.util.Base64Converter;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.StopWatch;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.webkit.MjiWebChromeClient;
import jp.co.selrolix.moraroid.webstore.WebStoreAction;
import jp.co.selrolix.moraroid.webstore.WebStoreView;
import jp.co.selrolix.moraroid.xml.BlogXmlParser;
import jp.co.selrolix.moratouch.R;

/**
 * <dl>
 * <dt>Application実行時に、最初に呼び出されるActivityクラス。環境情報設定、キャッシュ更新などを行い、次の画面へ遷移する。</dt>
 * <dt>処理中の状況はステータス表示用テキストに表示する。</dt>
 * <dd>{@link ThreadActivity}クラスを継承</dd>
 * </dl>
 */
public class InitSplash extends ThreadActivity {

	/** バージョン表示用ログタグ */
	public static final String LOGTAG_V100 = "ver_1.0.0:";

	/** リクエストコード：アンドロイド起動時 */
	public static final int REQUEST_CODE_ANDROID = 0;

	/** リクエストコード：タブレット起動時 */
	public static final int REQUEST_CODE_TABLET = 1;

	/**
	 * 起動Intent
	 */
	private Intent mLaunchIntent;

	/**
	 * Status line written only on the main thread by the Runnable that updateStatus posts.
	 */
	private TextView statusView;

	/** タブレットモード */
	public static boolean isTabletMode;
	/** 表示するWebViewNoticeID */
	private long mWebViewNoticeIdJson = -2;
	/** 遷移する許可 */
	private boolean mIsGoNext = false;
	/** 背景ビュー */
	private FrameLayout mSplashLayoutStatic;
	/**
	 * Holds the web splash; threadOnCreate reads its visibility to decide whether to wait for the
	 * page to load.
	 */
	private FrameLayout mSplashLayoutWeb;

	/** INTENT_PARAM_プレフィクス
	 * <p>Intentパラメーター連結時のプレフィクス
	 */
	private static final String INTENT_PARAM_PREFIX = "INTENT_PARAM_";

	/**
	 * INTENT_PARAM_BROWSER_DIALOG_CONFIRMED
	 * <p>INTENTパラメーター：ブラウザー切り替えダイアログ表示確認
	 */
	private static final String INTENT_PARAM_BROWSER_DIALOG_CONFIRMED = INTENT_PARAM_PREFIX + "BROWSER_DIALOG_CONFIRMED";

	/**
	 * INTENT_PARAM_IS_BROWSER_MODE
	 * <p>INTENTパラメーター：ブラウザーモード判定
	 */
	private static final String INTENT_PARAM_IS_BROWSER_MODE = INTENT_PARAM_PREFIX + "IS_BROWSER_MODE";

	/**
	 * Carries the resolved notice ID into a restarted copy of this activity, so the restart can
	 * skip the network fetch.
	 */
	private static final String INTENT_PARAM_WEBVIEW_NOTICE_ID_JSON = INTENT_PARAM_PREFIX + "WEBVIEW_NOTICE_ID_JSON";

	/**
	 * 動作対象外端末フラグ
	 */
	private boolean isBlackDevice = false;

	/**
	 * メンテナンス情報
	 */
	private MaintenanceBean maintenanceBean;

	/**
	 * メンテナンスフラグ
	 */
	private boolean isMaintenance = false;

	/**
	 * キーダウン時キーコード
	 */
	private int userKeyCode;

	/**
	 * Bound to the main looper, so updateStatus can be called from the worker thread and still
	 * touch the view.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Static, so the posted Runnable shows whatever text was set last when it runs, not when it
	 * was posted.
	 */
	private static String status;

	/** 起動Intentで指定されたアーティスト名 */
	private static String strArtist = "";

	/**
	 * Takes nothing; all setup happens in threadOnCreateInit.
	 */
	public InitSplash() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The request code tells which flow opened the notice screen; only RESULT_OK continues,
		// any other result leaves this screen where it is.
		switch (requestCode) {
			case REQUEST_CODE_ANDROID:
				if (Activity.RESULT_OK == resultCode) {
					try {
						// Normal flow: the notice screen closed, so routing resumes with the
						// launch intent saved in threadFinishListener.
						goNextActivity(this, mLaunchIntent.getData(), mLaunchIntent);
					} catch (Exception e) {
						doException(e);
					}
				}
				break;
			case REQUEST_CODE_TABLET:
				if (Activity.RESULT_OK == resultCode) {
					// Tablet browser flow: after the notice, the store opens in the external
					// browser and this screen closes.
					startDefaultBrowser();
					finish();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Empty on purpose here; orientation is instead locked in threadOnCreateInit to the one the
	 * device has at launch.
	 */
	@Override
	protected void setScreenOrientation() {
	}

	@Override
	public void threadOnCreateInit() throws Exception {

		MLog.d(LOGTAG_V100 + "InitSplash threadOnCreateInit() start------->");
		// 処理時間の計測
		StopWatch.init("threadOnCreateInit");

		setContentView(R.layout.init_splash);

		/**
		 * 遷移前画像View設定(背景画像)
		 */
		mSplashLayoutStatic = (FrameLayout) findViewById(R.id.splash_layout_static);
		mSplashLayoutWeb = (FrameLayout) findViewById(R.id.splash_layout_web);

		// GUI type "0" selects the web splash; any other value shows the static layout.
		if ("0".equals(Property.getGuiType())) {
			mSplashLayoutWeb.setVisibility(View.VISIBLE);
			mSplashLayoutStatic.setVisibility(View.GONE);
			/**
			 * WebClient設定
			 */
			WebView webView = (WebView) findViewById(R.id.splash_webview);
			webView.loadUrl(Property.getSplashUrl());
			String nowUA = webView.getSettings().getUserAgentString();
			// Appends the app's own user agent suffix to the WebView default, so the splash page
			// can tell it is loaded from the app.
			webView.getSettings().setUserAgentString(nowUA + AndroidUtil.getMoraUAStr());
			MLog.d("setWebViewSetting() UA:" + webView.getSettings().getUserAgentString());
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setBuiltInZoomControls(false);
			// These two clients set mIsGoNext, which ends the wait at the end of threadOnCreate.
			webView.setWebChromeClient(new MyWebChromeClien(this));
			webView.setWebViewClient(new MyWebViewClient());
		} else {
			mSplashLayoutStatic.setVisibility(View.VISIBLE);
			mSplashLayoutWeb.setVisibility(View.GONE);
		}

		/**
		 * 画面の向きを動的に変更
		 */
		Configuration config = getResources().getConfiguration();

		// Locks the screen to its current orientation, so rotating during loading does not
		// recreate the activity mid-update.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// ステータス表示用テキスト
		statusView = (TextView) findViewById(R.id.Init_Information);
		// ランチャー環境表示
		String environment_string = Property.getEnvironmentString();
		// The environment label shows only when the property string is non-empty.
		if (0 < environment_string.length()) {
			TextView environmentText = (TextView) findViewById(R.id.EnvironmentMode);
			environmentText.setText(environment_string);
			environmentText.setVisibility(View.VISIBLE);
		}

		mRetryType = 1;
		// プログレスダイアログを表示しない
		setShowProgressDialog(false);

		// Notice ID sentinels: -2 means not yet known, -1 means the fetch failed; only other
		// values name a notice to show.
		final Intent intent = getIntent();
		mWebViewNoticeIdJson = intent.getLongExtra(INTENT_PARAM_WEBVIEW_NOTICE_ID_JSON, -2);
		// Written by the fetch thread and read by the loop below, so an AtomicLong is used for
		// safe cross-thread visibility.
		final AtomicLong noticeId = new AtomicLong(-2);
		// A restarted copy gets the ID from its intent and skips the fetch entirely.
		if (mWebViewNoticeIdJson == -2) {
			// GET取得
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Any failure, including a missing bean, stores -1 so the wait below ends
						// early.
						String uri = Property.getMapfServer();
						String path = Property.getWebViewNoticeJson();
						WebViewNoticeBean webViewNoticeBean = new MoraHttpController(Http.Method.GET, uri, path, null).getBean(WebViewNoticeBean.class);
						noticeId.set(webViewNoticeBean.webViewNoticeId);
					} catch (Exception e) {
						noticeId.set(-1);
					}
				}
			}).start();
		}
		try {
			// Waits at most nine rounds of 300 ms, about 2.7 s, and stops as soon as the thread
			// has stored a value.
			for (int i = 1; i < 10 && mWebViewNoticeIdJson == -2 && noticeId.get() == -2; i++) {
				Thread.sleep(300);
			}
		} catch (Exception e) {

		}
		// If the fetch is still running after the wait, the ID stays -2 and no notice is shown; a
		// late result is ignored.
		if (mWebViewNoticeIdJson == -2) {
			mWebViewNoticeIdJson = noticeId.get();
		}

		// タブレットブラウザーの確認
		if (Property.isTablet(this) && !isNativeGuiIntent()) {
			// The dialog and browser handling are skipped when the launch URI names a screen with
			// a native view, such as the download list.
			boolean dialogConfirmed = intent.getBooleanExtra(INTENT_PARAM_BROWSER_DIALOG_CONFIRMED,
					false);
			boolean isBrowserMode = intent.getBooleanExtra(INTENT_PARAM_IS_BROWSER_MODE,
					Property.getBrowserMode());

			if (!dialogConfirmed) {
				// Shown only when the property asks for it; the choice is applied by restarting
				// this activity with the confirmed flag set, so the dialog does not come back.
				if (Property.isShowBrowserModeDialog()) {
					// ブラウザーモード変更確認ダイアログ表示
					isTabletMode = false;
					// Marks the activity for finishing so the loading thread's work does not
					// proceed while the dialog is up.
					setFinish(true);
					showAlertDialog(0, null, getString(R.string.INIT_SPLASH_BROWSER_DIALOG_MSG),
							getString(R.string.COMMON_STR_OK_JP), getString(R.string.COMMON_STR_NO_JP),
							false, new AlertDialogFragment.AlertDialogListener() {

								@Override
								public void onAlertDialogPositiveClick() {
									// ブラウザーモードに変更してActivity再起動
									isTabletMode = true;
									Intent intent = getIntent();
									intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									intent.putExtra(INTENT_PARAM_BROWSER_DIALOG_CONFIRMED, true);
									intent.putExtra(INTENT_PARAM_IS_BROWSER_MODE, true);
									// Only the browser-mode restart passes the notice ID, so that
									// restart does not fetch it again; the other two restarts
									// fetch it anew.
									intent.putExtra(INTENT_PARAM_WEBVIEW_NOTICE_ID_JSON, mWebViewNoticeIdJson);
									startActivity(intent);
									finish();
								}

								@Override
								public void onAlertDialogNegativeClick() {
									// アプリモードで再起動
									Intent intent = getIntent();
									intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									intent.putExtra(INTENT_PARAM_BROWSER_DIALOG_CONFIRMED, true);
									intent.putExtra(INTENT_PARAM_IS_BROWSER_MODE, false);
									startActivity(intent);
									finish();
								}

								@Override
								public void onAlertDialogCancel() {
									// アプリモードで再起動
									Intent intent = getIntent();
									intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									intent.putExtra(INTENT_PARAM_BROWSER_DIALOG_CONFIRMED, true);
									intent.putExtra(INTENT_PARAM_IS_BROWSER_MODE, false);
									startActivity(intent);
									finish();
								}

							});
					// Returns before any loading; the activity now waits for a dialog answer.
					return;
				}

				// ダイアログ非表示の場合はプロパティの内容を利用
				isBrowserMode = Property.getBrowserMode();
			}

			// In browser mode the store opens in the external browser, either at once or after the
			// notice screen returns through onActivityResult.
			if (isBrowserMode) {
				// ブラウザーでの画面遷移
				setFinish(true);

				// WebViewNotice閲覧
				boolean notDisplayFlag = false;
				try {
					notDisplayFlag = TableMoraWebViewNotice.getNotDisplayFlag(mWebViewNoticeIdJson);
				} catch (Exception e) {
					MLog.e("InitSplash.threadOnCreateInit() getNotDisplayFlag error:" + e.getMessage(), e);
				}
				// A notice opens only when the table does not mark it hidden and the ID is real,
				// not -1 or -2; a failed table lookup counts as not hidden.
				if (!notDisplayFlag && mWebViewNoticeIdJson != -1 && mWebViewNoticeIdJson != -2) {
					mLaunchIntent = intent;
					startWebViewNotice(REQUEST_CODE_TABLET, false);
				} else {
					startDefaultBrowser();
					finish();
				}
			}
		}
	}

	/**
	 * ネイティブ画面で開くページであればtrue
	 *
	 * @return true:ネイティブ画面 / false:ネイティブ画面では無い
	 */
	private boolean isNativeGuiIntent() {
		Intent intent = getIntent();
		Uri uri = intent.getData();
		MLog.d("isNativeGuiIntent uri:" + uri);
		if (uri != null) {
			// Only "/web_page" is compared case-insensitively; the other paths must match exactly.
			String id = uri.getPath();
			// Example: a URI with path "/web_page" and query index=purchase_history is treated as
			// "/purchase_history" and returns true.
			if (id.toLowerCase().equals("/web_page")) {
				String index = uri.getQueryParameter("index");
				if ("purchase_history".equals(index)) {
					id = "/purchase_history";
				}
			}

			if ("/download_list".equals(id)) {
				return true;
			}

			if ("/purchase_history".equals(id)) {
				return true;
			}
		}

		return false;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * ブラウザ起動
	 */
	private void startDefaultBrowser() {

		// Starts from the store top URL; a launch URI can replace it with a search URL or a page
		// URL.
		String nextUrl = Property.getStoreTopUrlHttp();
		// ブラウザーで遷移画面を取得
		try {
			Intent intent = getIntent();
			// Uriデータ抽出
			Uri uri = intent.getData();
			if (uri != null) {
				// 画面情報用ID特定
				String id = uri.getPath();
				// For "SearchInput", the search keyword is the "artist" extra, URL-encoded.
				if (id.equals("SearchInput")) {
					nextUrl = Property.getSearchUrl() + "?keyWord=" + Uri.encode(getIntent().getStringExtra("artist"));
				} else if(id.equals("/web_page")){
					// The "url" query value replaces the store top only when it is present and
					// non-empty.
					String querystring = uri.getQueryParameter("url");
					if(querystring != null && querystring.length()>0){
						nextUrl = querystring;
					}
				}
			}

			// The conversion ID goes after "?" when the URL has no query yet, otherwise after "&";
			// e.g. "/a" becomes "/a?cpid=X" and "/a?b=1" becomes "/a?b=1&cpid=X".
			Uri n = Uri.parse(nextUrl);
			if(n.getQuery() == null){
				nextUrl += "?cpid="+StaticInfo.getConversion();
			}else{
				nextUrl += "&cpid="+StaticInfo.getConversion();
			}
		} catch (Exception e) {
			// On any error the URL built so far is still opened below.
			MLog.e("goNextActivity error:" + e.getMessage());
		}

		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(nextUrl)));
	}

	/**
	 *
	 * 更新(UpDate)処理(スレッド内で起動)
	 *
	 */
	@Override
	public void threadOnCreate() throws Exception {
		// ------------------------------------------------------------
		// @@ 初期化関連 @@
		//  バージョン情報処理
		// ------------------------------------------------------------

		StopWatch.lap("InitAction.checkModel");

		// Runs first so the shortcut is set up even when a later check ends the load early.
		createShortCut();

		// バージョン情報取得
		VersionBean versionBean = InitAction.getVersion();
		// バージョン情報設定
		StaticInfo.setVersionBean(versionBean);
		// GUIタイプ設定
		Property.setGuiType(this);
		// パッケージURL取得
		InitAction.getPackageURLConfig(getApplicationContext(), true, true);

		/**
		 * タブレットストア判定
		 */
		if (WebStoreAction.isTablet(getApplicationContext())) {
			StopWatch.report();
			return;
		}

		/**
		 * 動作確認端末判定
		 */
		isBlackDevice = InitAction.checkModel(versionBean.blackDevice);

		// The flag, like isMaintenance below, is read by threadFinishListener to show the matching
		// error instead of routing on.
		if (isBlackDevice) {
			return;
		}

		/**
		 * メンテナンス情報取得
		 */
		maintenanceBean = InitAction.checkMaintenance(versionBean.maintenance);

		// A non-null bean means maintenance is in effect; the cache update is skipped.
		if (maintenanceBean != null) {
			isMaintenance = true;
			return;
		}

		// A failed blog list fetch is logged and does not stop the launch.
		try {
			// ブログ一覧の取得
			StaticInfo.setBlogListBean(BlogXmlParser.parse());
		} catch (Exception e) {
			MLog.e("threadOnCreate error:" + e.getMessage(), e);
		}

		StopWatch.lap("Starting download service");

		// ------------------------------------------------------------
		// @@ キャッシュ関連 @@
		//  キャッシュを更新する
		//　内部ＤＢにアクセスする
		// ------------------------------------------------------------
		MLog.update(0);
		StopWatch.lap("InitAction.upDateCache");
		// Throws on failure after rolling back its transaction, so the error reaches the thread's
		// own handling.
		upDateCache();
		StopWatch.report();

		// Webスプラッシュ表示中は読み込み完了を待つ
		if (mSplashLayoutWeb.getVisibility() == View.VISIBLE) {
			try {
				for (int i = 1; i < 10 && !mIsGoNext; i++) {
					Thread.sleep(300);
				}
				Thread.sleep(1000);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * 端末のKeyが押された時のイベント
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Kept so threadFinishListener can skip routing if the user backed out during loading.
		this.userKeyCode = keyCode;
		if (userKeyCode == KeyEvent.KEYCODE_BACK) {
			// Back always exits the app from this screen; the event still goes on to the
			// superclass.
			super.exitApplicationAliveService();
			Property.setNeedExitApplication(true);
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 *
	 * 更新(UpDate)処理(終了: 終了時のリスナー)
	 */
	@Override
	public void threadFinishListener() throws Exception {
		// ----------------------------------------
		// 動作対象外端末
		// ----------------------------------------
		if (isBlackDevice) {
			// Ends with an error screen; the flag was set in threadOnCreate.
			super.showErrActivityDead(getString(R.string.ERR_MSG_DEVICE_CHECK), true, null);
			return;
		}

		if (isMaintenance) {
			try {
				// Dates are cut to their first 16 characters; a missing field or a shorter string
				// throws and falls to the generic server error below.
				Object[] errMsgParam = {
						maintenanceBean.title,
						maintenanceBean.content,
						maintenanceBean.startDate.substring(0, 16),
						maintenanceBean.endDate.substring(0, 16)
				};
				super.showErrActivityDead(
						getString(R.string.ERR_MSG_SYSTEM_MAINTENANCE_LAUNCH, errMsgParam), true, null);
				return;
			} catch (Exception e) {
				showErrActivityDead(getString(R.string.ERR_MSG_SORRY_SERVER), true, null);
				return;
			}
		}

		// 起動インテントを取得する
		mLaunchIntent = getIntent();
		
		/** キャッシュは正常に完了したので、起動フラグを立てておく */
		StaticInfo.setInitCompleteFlag(true);

		// The back key already finished this activity, so no next screen is opened.
		if (userKeyCode == KeyEvent.KEYCODE_BACK) {
			return;
		}

		// アーティスト名を一時的に格納する
		strArtist = this.getIntent().getStringExtra("artist");
		Util.L("*** INIT SPLASH INTENT URI : " + mLaunchIntent.getData());

		// WebViewNotice閲覧
		boolean notDisplayFlag = false;
		try {
			notDisplayFlag = TableMoraWebViewNotice.getNotDisplayFlag(mWebViewNoticeIdJson);
		} catch (Exception e) {
			MLog.e("InitSplash.threadFinishListener() getNotDisplayFlag error:" + e.getMessage(), e);
		}
		// Same rule as in browser mode: a real, not-hidden notice opens first, and
		// onActivityResult resumes routing when it closes.
		if (!notDisplayFlag && mWebViewNoticeIdJson != -1 && mWebViewNoticeIdJson != -2) {
			startWebViewNotice(REQUEST_CODE_ANDROID, false);
		} else {
			// 各画面に遷移する
			goNextActivity(this, mLaunchIntent.getData(), getIntent());
		}
	}

	@Override
	public boolean doMAPFExceptionDialog(MAPFException e) {
		MLog.i("InitSplash doMapfException");
		// Returns true for every other error kind; only a password mismatch is handled here.
		if (ResultCode.getKind(e) != ResultCode.KIND_HTK_DIFFERENT_PASSWORD) {
			return true;
		}
		// アカウント情報を削除してエラー表示
		try {
			// The account is removed inside a transaction; a failure there is only logged and the
			// error screen still shows.
			DBController.transaction();
			DBUtil.deleteAccount();
			DBController.commit();
		} catch (Exception deleteException) {
			MLog.e("delete account error", deleteException);
		}
		// Returns false after showing its own error screen.
		showErrActivityDead(getString(R.string.ERR_MSG_NOT_ACCOUNT_SERVICE), true, e);
		return false;
	}

	/**
	 * <dl>
	 * <dt>【説明】</dt>
	 * <dt>起動URIに応じて次の画面へ遷移する</dt>
	 * </dl>
	 *
	 * @param activity
	 * @param intentUri
	 * @param intent
	 */
	public static void goNextActivity(Activity activity, Uri intentUri, Intent intent)
			throws Exception {
		MLog.i("InitSplash Intent.uri:" + intentUri);

		String id = "";
		// Tablet store clients always end in the web store view with a URL built from the launch
		// URI; other devices open a native screen.
		if (WebStoreAction.isTablet(activity.getApplicationContext())) {
			// ブラウザーで遷移画面を取得
			String nextUrl = Property.getStoreTopUrlHttp();
			try {
				// Uriデータ抽出
				Uri uri = intentUri;
				if (uri != null) {
					// 画面情報用ID特定
					id = uri.getPath();
					// The download list opens natively even on a tablet, without building a store
					// URL.
					if (id.equals("/download_list")) {
						MLog.d("InitSplash DOWNLOAD_LIST_BOOST");
						StaticInfo.setCheckDownloadList(true);
						DownloadList.start(activity, Intent.FLAG_ACTIVITY_SINGLE_TOP, true);
						activity.finish();
						return;
					}
					MLog.i("InitSplash Intent id:" + id);
					if (id.equals("SearchInput")) {
						// 検索画面へ遷移
						nextUrl = Property.getSearchUrl() + "?keyWord=" + Uri.encode(strArtist);
					} else if(id.equals("/web_page")){
						String querystring = uri.getQueryParameter("url");
						// Only a page of the store's own site opens here; any other link keeps the top.
						if(querystring != null && querystring.length()>0
								&& querystring.matches("(?i)https?://.*")
								&& Uri.parse(Property.getStoreTopUrlHttp()).getHost().equals(Uri.parse(querystring).getHost())){
							nextUrl = querystring;
						}
					}

				}
				// The conversion ID is appended as in startDefaultBrowser: "?cpid=" when there is
				// no query, otherwise "&cpid=".
				Uri n = Uri.parse(nextUrl);
				if(n.getQuery() == null){
					nextUrl += "?cpid="+StaticInfo.getConversion();
				}else{
					nextUrl += "&cpid="+StaticInfo.getConversion();
				}
			} catch (Exception e) {
				MLog.e("goNextActivity error:" + e.getMessage());
				// Any error resets to the plain store top URL, without the conversion ID.
				nextUrl = Property.getStoreTopUrlHttp();
			}
			// パッケージURL情報格納
			StaticInfo.saveDB();

			WebStoreView.start(activity, nextUrl,intent);
			activity.finish();
			return;
		} else {
			if (intentUri != null) {
				// 画面情報用ID特定
				id = intentUri.getPath();
				MLog.i("InitSplash Intent id:" + id);
				try {
					// A "/web_page" path is rewritten by its "index" query to "/account_signin" or
					// "/purchase_history"; other index values leave the path unchanged.
					if (id.toLowerCase().equals("/web_page")) {
						if (intentUri.getQueryParameter("index") != null) {
							String querystring = intentUri.getQueryParameter("index");
							if(querystring.length()>0){
								if(querystring.equals("account_signin")){
									id = "/account_signin";
								}else if(querystring.equals("purchase_history")){
									id = "/purchase_history";
								}
							}
						}
					}
					if (id.toLowerCase().equals("/purchase_history")) {
						// 購入履歴リスト
					}else if(id.toLowerCase().equals("/download_list")){
						// ダウンロードリスト
					}else if(id.toLowerCase().equals("/account_signin")){
						// When not signed in, a "mail" query value is URL-decoded and then
						// Base64-decoded, and the result is also put on the passed intent, whose
						// extras are copied to the sign-in screen below.
						if(!InitAction.isLoginFinish()){
							Intent i = new Intent(activity, AccountSigninInput.class);
							String mail = intentUri.getQueryParameter("mail");
							if (!Util.isEmpty(mail)) {
								mail = Base64Converter.base64Decode(URLDecoder.decode(mail, "UTF-8"), "UTF-8");
								i.putExtra("mail", mail);
								if (intent != null) {
									intent.putExtra("mail", mail);
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}

			// Download list opens regardless of sign-in; every other path goes to purchase history
			// when signed in, or to sign-in carrying the launch intent's extras.
			if (id.toLowerCase().equals("/download_list")) {
				// ダウンロードリスト
				StaticInfo.setCheckDownloadList(true);
				DownloadList.start(activity, Intent.FLAG_ACTIVITY_SINGLE_TOP, true);
			} else if (id.toLowerCase().equals("/purchase_history")) {
				// 購入履歴
				if (InitAction.isLoginFinish()) {
					PurchaseHistory2.start(activity);
				} else {

					Intent i = new Intent(activity, AccountSigninInput.class);
					if (intent != null) {
						i.putExtras(intent);
					}
					activity.startActivity(i);
				}
			} else {
				if (InitAction.isLoginFinish()) {
					PurchaseHistory2.start(activity);
				} else {
					Intent i = new Intent(activity, AccountSigninInput.class);
					if (intent != null) {
						i.putExtras(intent);
					}
					activity.startActivity(i);
				}
			}
			// Runs after the next screen is started and before the launch is reported to
			// measurement.
			StaticInfo.saveDB();


			AppMeasurementControl mAppMeasurementControl = new AppMeasurementControl(activity.getApplicationContext());

			// Reports the launch under the "/splash" screen name and sections.
			mAppMeasurementControl.setDefult();
			mAppMeasurementControl.setScreenName("/splash");
			mAppMeasurementControl.setSiteSection("/splash");
			mAppMeasurementControl.setSiteSubSection("/splash");
			mAppMeasurementControl.sendLauncher();

			activity.finish();
		}
		MLog.d(LOGTAG_V100 + "InitSplash goNextActivity() end<-------");
		MLog.d(LOGTAG_V100 + "cpid:"+StaticInfo.getConversion());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with customOnResume, which turns sleep mode back on when the screen returns.
		setSleepMode(false);
	}

	@Override
	public void customOnResume() throws Exception {
		super.customOnResume();
		setSleepMode(true);
	}

	/**
	 * Any error dialog confirmed on this screen exits the app.
	 */
	@Override
	public void showErrDialogNoticeOKClick(Exception e) {
		// エラーメッセージのOK押下でアプリを終了する
		Property.setNeedExitApplication(true);
		finish();
	}

	/**
	 * Runs on the loading thread: first fetches data for each file ID that needs updating, then
	 * writes all fetched data in one transaction, so a failure leaves the database as it was.
	 */
	public void upDateCache() throws Exception {

		// スレッド内起動
		StopWatch.lap("Property.getVersionJson");
		MLog.d(LOGTAG_V100 + "Property.getDownloadServer():"
				+ Property.getDownloadServer());
		MLog.d(LOGTAG_V100 + "Property.getVersionJson():"
				+ Property.getVersionJson());

		int fileId;

		StopWatch.lap("checkVersionMain");
		VersionBean vb = StaticInfo.getVersionBean();
		// One slot per file ID, 0 to 38; checkVersionMain fills in each file's version and status.
		long version[] = new long[39];
		int statusCode[] = new int[39];
		// バージョンステータス情報取得
		InitAction.checkVersionMain(vb, version, statusCode);

		// ピックアップデータ
		PickupListBean pickupListBean = null;
		// バナーデータ
		BannerListBean bannerListBean = null;
		// お知らせデータ
		NoticeListBean noticeListBean = null;
		// フィーチャーデータ
		FeatureListBean featureListBean = null;
		// ネクストブレイクデータ
		NextBreakListBean nextBreakListBean = null;

		updateStatus("データを更新しています...");
		MLog.d(LOGTAG_V100 + "upDateCache start");

		// ステータス 2 はキャッシュを利用する
		int lapMax = 0;
		for (fileId = 0; fileId < 39; ++fileId) {
			if (statusCode[fileId] != 2) {
				++lapMax;
			}
		}
		// Each file to update counts twice, once when fetched and once when written; e.g. three
		// such files give "(0/6)" up to "(6/6)".
		String memMax = String.valueOf(lapMax * 2);
		int lap = 0;
		for (fileId = 0; fileId < 39; ++fileId) {
			StopWatch.lap("data update (" + String.valueOf(lap) + "/" + memMax
					+ ")");
			if (statusCode[fileId] == 2) {
				MLog.d(LOGTAG_V100 + "useCache FileId:" + fileId);
			} else {
				MLog.d(LOGTAG_V100 + "upDateCache FileId:" + fileId);
				updateStatus("データを更新しています..." + "(" + String.valueOf(lap)
						+ "/" + memMax + ")");
				++lap;

				// Only file IDs 0, 8, 16, 17 and 31 fetch new data; any other ID that needs
				// updating keeps the version from checkVersionMain.
				switch (fileId) {
				case 16: // お知らせ
					MLog.d(LOGTAG_V100 + "FILE_ID_NOTICE:");
					noticeListBean = MusicAction.getNoticeJson();
					version[fileId] = noticeListBean.version;
					break;
				case 0: // ピックアップ
					MLog.d(LOGTAG_V100 + "FILE_ID_PICKUP_AUDIO:");
					pickupListBean = MusicAction.getPickupJson(Property
							.getPickupAudioJson());
					version[fileId] = pickupListBean.version;
					break;
				case 8: // バナー
					MLog.d(LOGTAG_V100 + "FILE_ID_BANNER_AUDIO:");
					bannerListBean = MusicAction.getBannerJson(Property
							.getBannerAudioJson());
					version[fileId] = bannerListBean.version;
					break;
				case 17: // フィーチャー
					MLog.d("FeatureJson getFeatureBean()");
					featureListBean = MusicAction.getFeatureJson(Property.getFeatureAudioJson());
					version[fileId] = featureListBean.version;
					break;
				case 31: // ネクストブレイク
					MLog.d("NextBreakJson getNextBreakBean()");
					nextBreakListBean = MusicAction.getNextBreakJson(Property.getNextBreakAudioJson());
					version[fileId] = nextBreakListBean.version;
					break;
				}
				MLog.d("version[fileId]:" + version[fileId]);

				Cursor cursor;
				cursor = DBController.select("t_version",
						"fileId=" + fileId);
				// If the version just fetched equals the stored one, the file is marked cached and
				// the lap count is advanced for the write pass it will skip.
				if (2 == InitAction.checkVersion(
						version[fileId], cursor)) {
					statusCode[fileId] = 2;
					++lap;
					continue;
				}
			}
		}

		MLog.d(LOGTAG_V100 + "upDateCache end");

		MLog.iStart("cashe data update");
		// All writes below share this transaction; a failure ends it without commit and rethrows.
		DBController.transaction();

		try {

			MLog.d(LOGTAG_V100 + "data update start");
			boolean update = false;
			Vector<MaterialBean> materialList = new Vector<MaterialBean>();
			for (fileId = 0; fileId < 39; ++fileId) {
				StopWatch.lap("data update (" + String.valueOf(lap) + "/"
						+ memMax + ")");

				if (statusCode[fileId] == 2) {
					continue;
				}

				MLog.d(LOGTAG_V100 + "data update FileId:" + fileId);
				updateStatus("データを更新しています..." + "(" + String.valueOf(lap)
						+ "/" + memMax + ")");
				++lap;

				switch (fileId) {
				case 16: // お知らせ
					// Notice and banner data are written only if fetched; the pickup case below
					// also collects its materials.
					if (noticeListBean != null) {
						TableNotice.insertOrDelete(noticeListBean.noticelist);
					}
					break;
				case 0: // ピックアップ
					if (pickupListBean != null) {
						// Only a pickup update sets this, which clears all stored images before
						// the materials merge.
						update = true;
						// Each list is replaced whole: rows of kind 1 are deleted and the new list
						// inserted.
						TablePickup.delete(1);
						TablePickup.insert(pickupListBean.packageList,
								pickupListBean.caption,
								pickupListBean.moreLinkPC,
								1);

						InitAction.putMaterialList(materialList,
								pickupListBean.packageList);

					}
					break;
				case 8: // バナー
					if (bannerListBean != null) {
						DBUtil.delete(null, "t_banner", TableBanner.getWhereKind(1));
						TableBanner.insert(bannerListBean.packageList,
								1);
					}
					break;
				case 17: // フィーチャー
					MLog.d("ver_1.2.4_#8287-> FILE_ID_FEATURE_AUDIO:" + fileId + " update");
					DBUtil.delete(null, "t_\uff46eature", TableFeature.getWhereKind(1));
					TableFeature.insert(featureListBean.packageList, featureListBean.caption, 1);
					break;
				case 31: // ネクストブレイク
					MLog.d("ver_1.2.4_#8287-> FILE_ID_NEXT_BREAK_AUDIO:" + fileId + " update");
					DBUtil.delete(null, "t_nextbreak", TableNextBreak.getWhereKind(1));
					TableNextBreak.insert(nextBreakListBean.packageList, nextBreakListBean.caption, 1);
					break;
				}
			}

			MLog.d(LOGTAG_V100 + "data update end");

			updateStatus("データを更新しています..." + "(" + String.valueOf(lap) + "/"
					+ memMax + ")");
			StopWatch.lap("TableMaterial.mergeMaterial");
			if (update) {
				TableMaterial.deleteAllImage();
			}
			TableMaterial.mergeMaterial(materialList);

			StopWatch.lap("TableVersion.mergeVersion");
			// Stores the final status and version arrays, including the files marked cached during
			// the fetch pass.
			TableVersion.mergeVersion(statusCode, version);

		} catch (Exception e) {
			DBController.endTransaction();
			throw e;
		}

		StopWatch.lap("DBController.commit");
		DBController.commit();
		MLog.iEnd("end cashe data update");
	}

	/**
	 * ステータス表示用テキストを更新する。
	 *
	 * @param str
	 */
	public void updateStatus(String str) {
		// Callable from any thread; the text appears when the main looper runs the posted
		// Runnable.
		status = str;
		handler.post(new Runnable() {
			public void run() {
				statusView.setText(status);
			}
		});
	}

	public class MyWebViewClient extends WebViewClient {

		public MyWebViewClient() {
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// A load error also releases the wait in threadOnCreate and falls back to the static
			// splash.
			mIsGoNext = true;
			mSplashLayoutWeb.setVisibility(View.GONE);
			mSplashLayoutStatic.setVisibility(View.VISIBLE);
		}
	}

	private class MyWebChromeClien extends MjiWebChromeClient {

		public MyWebChromeClien(MoraActivity activity) {
			super(activity);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			try {
				// Treats 90% progress as loaded enough to end the wait in threadOnCreate.
				if (newProgress >= 90) {
					mIsGoNext = true;
				}
			} catch (Exception e) {
				MLog.e("onProgressChanged error:" + e.getMessage());
				return;
			}
		}
	}

	private void createShortCut() {
		// Shortcuts need API 26; on older versions nothing happens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PackageManager pm = getBaseContext().getPackageManager();
			// Stays "unknown" if the package lookup fails, and that value goes into the shortcut
			// URL.
			String version = "unknown";
			try {
				PackageInfo info = pm.getPackageInfo("jp.co.selrolix.moratouch",0);
				version = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {

			}
			final ShortcutManager shortcutManager =
					getSystemService(ShortcutManager.class);

			//ショートカット定義
			final ShortcutInfo pinShortcutWeb =
					new ShortcutInfo.Builder(getApplicationContext(),"mora_browser_store_shortcut")
							.setShortLabel(getString(R.string.SHORTCUT_MORA_BROWSER_STORE))
							.setIcon(Icon.createWithResource(getApplicationContext(),R.drawable.mora_sc))
							.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://mora.jp?cpid=moraAndroidApp.v."+version)))
							.build();

			//ショートカット登録
			shortcutManager.setDynamicShortcuts(Arrays.asList(pinShortcutWeb));
		}
	}

	/**
	 * WebViewNotice閲覧
	 *
	 * @param requestCode
	 * @param isShowMenu
	 */
	private void startWebViewNotice(int requestCode, boolean isShowMenu) {
		Intent intent = new Intent(this, MoraWebViewNotice.class);
		intent.putExtra("url", Property.getWebViewNoticeUrl());
		intent.putExtra("request_params", (String) null);
		intent.putExtra("is_post", false);
		intent.putExtra("is_show_loading", false);
		intent.putExtra("is_show_menu", isShowMenu);
		// The request code decides what onActivityResult does when the notice screen returns with
		// RESULT_OK.
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Returning false keeps the options menu from showing on this screen.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//オプションメニューを無効化
		return false;
	}
}
