/*
 * Hosts the store web pages in a WebView and turns special store links into native actions. Each
 * navigation passes through MyWebViewClient. A link whose StepIn query value names a listen step
 * starts GetListenUrl, which fetches a preview URL and plays it in the bottom listen bar through a
 * MediaPlayer. Download and carrier steps start CheckUpdateTask, which refreshes configuration
 * before startDownload or startPayCategoryCarrier runs. The flags mIsStartListen and
 * mIsStartDownload are shared by these callbacks, so a cancelled dialog, a new page or a restart
 * drops a pending step, and failures are routed to doExceptionWebStore, which picks an error
 * message or screen by exception type and code.
 */
package jp.co.selrolix.moraroid.webstore;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import jp.co.selrolix.moraroid.activity.download.utils.DownloadUtils;
import jp.co.selrolix.moraroid.activity.init.InitAction;
import jp.co.selrolix.moraroid.activity.init.ServiceNotAvailable;
import jp.co.selrolix.moraroid.bean.meta.ListenDownloadParamBean;
import jp.co.selrolix.moraroid.bean.meta.ListenDownloadResBean;
import jp.co.selrolix.moraroid.core.MoraException;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.fragment.dialog.AlertDialogFragment;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MAPFException;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.net.ResultCode;
import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.util.ColorSetting;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.ModernAsyncTask;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.widget.DialogManager;
import jp.co.selrolix.moraroid.widget.ProgressingJacketView;
import jp.co.selrolix.moraroid.widget.VideoPlayer;
import jp.co.selrolix.moratouch.R;

/**
 * Acts as its own MediaPlayer listener for preview playback and as the alert dialog listener,
 * forwarding dialog button events to whichever listener showAlertDialog stored last.
 */
public class WebStoreView extends AppCompatActivity
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
                   AlertDialogFragment.AlertDialogListener {

	/**
	 * INTENTに埋め込むオプショナルURLのキー値です．
	 */
	public static final String INTENT_START_URL = "url";

	/**
	 * Extra read in onCreate; when true the launched instance finishes at once, so start(context,
	 * url, true) only clears activities stacked above the store screen and then ends.
	 */
	public static final String INTENT_IS_APP_FINISH = "is_app_finish";

	/**
	 * ヘルプページのパスです．
	 */
	public static final String STORE_PATH_HELP = "/help/index";

	/**
	 * マイメニューのパスです．
	 */
	public static final String STORE_PATH_MY_MENU = "/mymenu";

	/**
	 * 履歴のパスです．
	 */
	public static final String STORE_PATH_HISTORY = "/history";

	public static final String STORE_CPID_PARM = "cpid=";

	/**
	 * ストアページのタイトルです．
	 */
	public static final String STORE_PAGE_TITLE = "mora～WALKMAN®公式ミュージックストア～";

	// URL内のステップインに関する定数群ここから ------------------------------------------------------------------------------------------------------
	/** 試聴に関する情報が返ってくる定数 */
	private final static String START_LISTEN = "AndroidAppListenDownload";

	/**
	 * Query parameter names that startListen reads from a listen step-in URL; the material number
	 * and media flag must parse as integers or the step fails with NumberFormatException.
	 */
	private final static String START_LISTEN_PARAM_MATERIAL_NO = "materialNo";

	private final static String START_LISTEN_PARAM_MEDIA_FLG = "mediaFlg";

	private final static String START_LISTEN_PARAM_TITLE = "title";

	private final static String START_LISTEN_PARAM_ARTIST_NAME = "artistName";

	private final static String START_LISTEN_PARAM_IMAGE_URL = "imageUrl";

	/** ダウンロードに関する情報が返ってくる定数  */
	private final static String START_DOWNLOAD = "AndroidAppGetDownLoadUrlFromPurchase";

	private final static String START_RE_DOWNLOAD = "AndroidAppGetDownLoadUrlFromRedownload";

	/**
	 * Query parameters read by startDownload; downloadUrlId is parsed as a long and waitTime as an
	 * int, so a missing or non-numeric value makes the parse throw and the step is reported as an
	 * error.
	 */
	private final static String START_DOWNLOAD_PARM_DOWNLOAD_URL_ID =  "downloadUrlId";

	private final static String START_DOWNLOAD_PARM_WAIT_TIME =  "waitTime";

	/** mo-ra Session id */
	private final static String START_PARAM_MORASESSIONID = "morasessionId";

	/** サインイン判定に使う Cookie のキー名 */
	private final static String STORE_COOKIE_AMS_UID = "amsuid";

	// PayCategoryCarrier用引数。
	private final static String START_PURCHASE_CARRIER = "AndroidAppPayCategoryCarrier";

	private final static String START_PCC_PARM_PAYMENTSTATUS = "paymentStatus";

	private final static String START_PCC_PARM_PAYMENTID = "paymentId";

	private final static String START_PCC_PARM_PAYMETHOD = "payMethod";

	private final static String START_PCC_PARM_PAYCATEGORY = "payCategory";

	private final static String START_PCC_PARM_PURCHASELIST_MATERIALNO = "purchaseList_materialNo";

	private final static String START_PCC_PARM_PURCHASELIST_PRICE = "purchaseList_price";

	private final static String START_PCC_PARM_PURCHASELIST_PRICEWITHOUTTAX = "purchaseList_priceWithoutTax";

	private final static String START_PCC_PARM_PURCHASELIST_PRFLG = "purchaseList_prFlg";

	private final static String START_PCC_PARM_PURCHASELIST_LABELCODE = "purchaseList_labelCode";

	private final static String START_PCC_PARM_PURCHASELIST_ARTISTNAME = "purchaseList_artistName";

	private final static String START_PCC_PARM_PURCHASELIST_TITLE = "purchaseList_title";

	private final static String START_PCC_PARM_PURCHASEKIND = "purchaseKind";

	/** URL内のステップインのパラメータ名 */
	private static final String APP_STEP_IN_PARAM = "StepIn";
	// URL内のステップインに関する定数群ここまで ------------------------------------------------------------------------------------------------------
	

	// 表示色設定
	private final static int COLOR_ID = 1;

	// 試聴再生用のメディアファイル再生クラス
	private static MediaPlayer mMediaPlayer;
	/**
	 * Fetched lazily from the system service by both startMediaPlayer and stopMediaPlayer, so
	 * either one may run first.
	 */
	private AudioManager mAudioManager;
	/**
	 * A single listener instance is kept because abandonAudioFocus must receive the same object
	 * that requestAudioFocus registered.
	 */
	private final OnAudioFocusChangeListener mAudioFocusListener = new MoraAudioFocusChangeListener();
	/**
	 * True while the preview is stopped at position 0 by the user or by completion; progressBarRun
	 * checks it to end its polling loop and the play button uses it to choose between start and
	 * stop.
	 */
	private boolean mIsMediaPlayerStop = false;

	// 試聴バー表示コンポーネント
	private FrameLayout mListenLayout;

	private TextView mTimeText;
	/**
	 * Static like mMediaPlayer, so both are shared by every instance of this activity; its range
	 * is set in milliseconds from the player's duration in onPrepared.
	 */
	private static SeekBar mProgressBar;
	private ImageView mPlayImage;
	private ImageButton mListenClose;

	// 試聴バー初期化データ
	private String mListenimageUrl;
	/**
	 * Title, artist and jacket image URL are kept from the step-in URL until onPrepared fills the
	 * listen bar with them, after the preview URL has been fetched.
	 */
	private String mListenTitle;
	private String mListenArtistName;
	/**
	 * The media flag decides in GetListenUrl whether the preview plays in the listen bar (value 1)
	 * or in VideoPlayer (any other value).
	 */
	private int mListenMaterialNo;
	private int mListenMediaFlg;

	// ------------------------------------------------------------------------------------------------------
	// 他のクラス変数
	private ProgressDialog	mLoadingDlg;

	private WebView mWebview;
	private ActionBar mActionBar = null;

	// 試聴またはダウンロードのステップを踏んでいるかどうか
	private boolean mIsStartListen = false;
	/**
	 * Guards startDownload against running twice at once; it is cleared again when
	 * DownloadUtils.startDownload returns, on every page start and on restart.
	 */
	private boolean mIsStartDownload = false;

	/**
	 * Lets the first press of the hardware menu key rebuild the options menu once; later presses
	 * go straight to the default key handling.
	 */
	private boolean mMenuOneTimeFlag = true;


	// ------------------------------------------------------------------------------------------------------
	// クラスメソッド
	public static void start(@NonNull Context context,
	                         @Nullable String url,
	                         boolean isAppFinish) {
		// FLAG_ACTIVITY_CLEAR_TOP removes activities stacked above an existing store screen; a
		// null url is allowed and makes onCreate load the store top page.
		Intent intent = new Intent(context, WebStoreView.class);
		intent.putExtra(INTENT_START_URL, url);
		intent.putExtra(INTENT_IS_APP_FINISH, isAppFinish);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	public static void start(@NonNull Context context,
	                         @Nullable String url,
	                         @NonNull Intent fromIntent) {
		Intent intent = new Intent(context, WebStoreView.class);
		intent.putExtra(INTENT_START_URL, url);
		intent.putExtra(INTENT_IS_APP_FINISH, false);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Copied after the two extras above, so any INTENT_START_URL or INTENT_IS_APP_FINISH
		// already present in fromIntent replaces the values just set.
		intent.putExtras(fromIntent);
		context.startActivity(intent);
	}

	// ------------------------------------------------------------------------------------------------------
	// インスタンスメソッド

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		// Checked before any setup, so an instance launched only to close the screen ends without
		// inflating views or loading a page.
		if (getIntent().getBooleanExtra(INTENT_IS_APP_FINISH, false)) {
			finish();
			return;
		}

		// Clearing the redirect URL here keeps an earlier value from being picked up by onRestart
		// and recreating this screen.
		StaticInfo.setBaseContext(this);
		StaticInfo.setWebStoreRedirectUrl(null);

		super.setTheme(R.style.Mora_Theme);

		setContentView(R.layout.web_store_view);

		Toolbar toolbar = (Toolbar.class).cast(findViewById(R.id.mora_toolbar));
		setSupportActionBar(toolbar);
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		// Toolbar background and its underline both take their colors from ColorSetting for
		// COLOR_ID.
		int color = ColorSetting.getToolBarBgColor(COLOR_ID);
		toolbar.setBackgroundColor(color);
		int lineColor = ColorSetting.getToolBarUnderLineColor(COLOR_ID);
		((FrameLayout.class).cast(findViewById(R.id.mora_toolbar_under_line)))
                .setBackgroundColor(lineColor);

		((TextView.class).cast(findViewById(R.id.mora_toolbar_title)))
                .setVisibility(View.GONE);

		((ImageView.class).cast(findViewById(R.id.mora_toolbar_logo)))
		                  .setVisibility(View.GONE);

		// Property is initialised before its static getters are used below; a failure is only
		// logged and setup continues.
		try {
			Property.getInstance(getApplicationContext());
		} catch (Exception e) {
			MLog.e("WebStoreView Property.getInstance() error:" + e.getMessage());
		}

		String urlStr = getIntent().getStringExtra(INTENT_START_URL);
		mStartUrl = urlStr;
		// An empty or missing URL falls back to the store top page; the extra is reset to an empty
		// string, which takes this same branch again if the activity is recreated.
		if (mStartUrl == null || mStartUrl.length() < 1) {
			mStartUrl = Property.getStoreTopUrlHttp();
			getIntent().putExtra(INTENT_START_URL, "");
		}

		mWebview = (WebView) findViewById(R.id.main_webview);

		// Settings are applied before the clients are attached and the first URL loads, so the
		// user agent suffix and multiple-window support hold from the first request.
		this.setWebViewSetting();

		mWebview.setWebChromeClient(new MyWebChromeClien());
		mWebview.setWebViewClient(new MyWebViewClient());

		MLog.d("mStartUrl:" + mStartUrl);
		mWebview.loadUrl(mStartUrl);

		// The listen bar is wired up last; it stays hidden until onPrepared makes it visible.
		this.initMusicListenView();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Any listen or download step started before the activity was hidden is dropped when it
		// returns.
		mIsStartListen = false;
		mIsStartDownload = false;

		// When StaticInfo holds a redirect URL it becomes the start URL and recreate() reruns
		// onCreate with it; the value is cleared afterwards so the next restart does not redirect
		// again.
		if (StaticInfo.getWebStoreRedirectUrl() != null) {
			getIntent().putExtra(INTENT_START_URL, StaticInfo.getWebStoreRedirectUrl());
			recreate();
			StaticInfo.setWebStoreRedirectUrl(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-registers this activity as the base context and reloads shared state from the
		// database each time it comes to the front; errors are logged and ignored.
		try {
			Property.getInstance(getApplicationContext());
			StaticInfo.setBaseContext(this);
			StaticInfo.getFromDB();
		} catch (Exception e) {
			MLog.e("error onResume():" + e.getMessage());
		}

		// Lets DownloadUtils resume any download that needs restarting once the screen is active.
		DownloadUtils.checkDownloadRestart(this);
	}

	@Override
	protected void onPause() {
		// Shared state is saved first; then the loading dialog, the listen bar (which also
		// releases the player) and the member dialog are closed so nothing keeps playing or
		// showing while the screen is away.
		try {
			StaticInfo.saveDB();
		} catch (Exception e) {
			MLog.e("error onPause()" + e.getMessage());
		}

		closeLoadingDialog();
		closeListenView();
		closeDialog();

		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void setOptionsMenu(@Nullable Menu menu) {
		menu.clear();

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_web_store, menu);

		MenuItem refresh = menu.findItem(R.id.menu_web_store_refresh);
		MenuItem cancel = menu.findItem(R.id.menu_web_store_cancel);
		MenuItem mymenu = menu.findItem(R.id.menu_web_store_my_menu);

		if (mWebview != null) {
			MLog.d("setOptionsMenu() mWebview.getProgress():" + mWebview.getProgress());
		}

		// WebView.getProgress() runs from 0 to 100, so while a page is still loading (for example
		// at 40) Cancel replaces Refresh; at 100, or before the WebView exists, Refresh is shown.
		if (mWebview != null && mWebview.getProgress() < 100) {
			refresh.setVisible(false);
			cancel.setVisible(true);
		} else {
			refresh.setVisible(true);
			cancel.setVisible(false);
		}

		// My Menu appears only while the sign-in flag that setSIngnInStatus derives from the store
		// cookie is set.
		if (StaticInfo.getWebStoreSignInFlg()) {
			mymenu.setVisible(true);
		} else {
			mymenu.setVisible(false);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(@Nullable Menu menu) {
		// Rebuilding the menu on every prepare keeps Refresh, Cancel and My Menu in step with the
		// supportInvalidateOptionsMenu calls made by the web client.
		setOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		setOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {

		int id = item.getItemId();
		switch (id) {
			case R.id.menu_web_store_back:
				if (mWebview != null && mWebview.canGoBack()) {
					mWebview.goBack();
				}
				return true;

			case R.id.menu_web_store_forward:
				if (mWebview != null && mWebview.canGoForward()) {
					mWebview.goForward();
				}
				return true;

			case R.id.menu_web_store_refresh:
				if (mWebview != null) {
					mWebview.reload();
				}
				return true;

			case R.id.menu_web_store_cancel:
				if (mWebview != null) {
					mWebview.stopLoading();
				}
				return true;

			case R.id.menu_web_store_finish:
				finish();
				return true;

			// The Up button is ignored on the store top page; elsewhere this case falls through to
			// default and the item is handled by WebStoreAction.
			case android.R.id.home:
				if (mIsTopPage) {
					return true;
				}

			default:
				break;
		}

		// Items not handled above, including Up away from the top page, go to WebStoreAction with
		// the shared base context.
		return WebStoreAction.menuItemSelected(StaticInfo.getBaseContext(), item);
	}

	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {

		// Back first closes an open listen bar, then steps back in WebView history; only when
		// neither applies does the key reach the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			MLog.d("onKeyDown() ACTION BACK");

			if (mListenLayout != null && mListenLayout.getVisibility() == View.VISIBLE) {
				closeListenView();
				return true;
			} else {
				if (mWebview != null && mWebview.canGoBack()) {
					mWebview.goBack();
					// Returns after going back without passing the event to super.
					return false;
				}
			}
		}

		if (mMenuOneTimeFlag && keyCode == KeyEvent.KEYCODE_MENU) {
			supportInvalidateOptionsMenu();
			mMenuOneTimeFlag = false;
		}

		return super.onKeyDown(keyCode, event);
	}

	// ============================================================================
	// 試聴関連ライブラリ
	// ============================================================================
	private void initMusicListenView() {
		mListenLayout = (FrameLayout) findViewById(R.id.music_listen_layout);
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_listen_inner_layout);
		Display disp = getWindowManager().getDefaultDisplay();
		Point point = new Point();
		disp.getSize(point);

		int x = point.x;
		int y = point.y;

		// The bar width is half the screen's longer side, capped at its width: 1080x1920 portrait
		// gives 1920/2 = 960, 1920x1080 landscape also gives 960, and a narrow 500x1200 screen
		// gives 600, capped to 500.
		int width = 0;
		if (x >= y) {
			width = x / 2;
		} else {
			width = y / 2;
		}

		if (width > x) {
			width = x;
		}

		ViewGroup.LayoutParams layoutParams;
		layoutParams = linearLayout.getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		linearLayout.setLayoutParams(layoutParams);

		mListenClose = (ImageButton) findViewById(R.id.music_listen_close);
		mListenClose.setOnClickListener(listenCloseOnClick);
		mPlayImage = (ImageView) findViewById(R.id.music_listen_play);
		mPlayImage.setOnClickListener(listenPlayOnClick);
		mProgressBar = (SeekBar) findViewById(R.id.music_listen_progressbar);
		// Disabled so the seek bar cannot be dragged; it only shows progress driven by
		// updateProgressBar.
		mProgressBar.setEnabled(false);
		mTimeText = (TextView) findViewById(R.id.music_listen_time);
	}

	private View.OnClickListener listenPlayOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Play resumes the paused player and restarts the progress loop; stop rewinds to 0 and
			// pauses rather than holding the position, so the next play starts from the beginning.
			if (mIsMediaPlayerStop) {
				mMediaPlayer.start();
				mIsMediaPlayerStop = false;
				mPlayImage.setImageResource(R.drawable.ic_listen_pause);
				updateProgressBar();
			} else {
				mMediaPlayer.seekTo(0);
				mMediaPlayer.pause();
				mProgressBar.setProgress(0);
				mTimeText.setText(durationInSecondsToString(0));
				mIsMediaPlayerStop = true;
				mPlayImage.setImageResource(R.drawable.ic_listen_play);
			}
		}
	};

	private void closeListenView() {
		// Clearing mIsStartListen makes a pending GetListenUrl result or prepare callback give up;
		// the player is released before the bar is hidden.
		mIsStartListen = false;
		stopMediaPlayer();
		mListenLayout.setVisibility(View.GONE);
	}

	private View.OnClickListener listenCloseOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			closeListenView();
		}
	};

	/**
	 * Created on the main thread, so progressBarRun runs on the UI thread and may touch the views
	 * directly.
	 */
	private Handler mProgressBarHandler = new Handler();
	private Runnable progressBarRun = new Runnable() {
		@Override
		public void run() {
			// Each run either reschedules itself through updateProgressBar while playing, or ends
			// the loop: when stopped by the user, or when playback has ended, in which case the
			// bar is filled to the full duration.
			if (mIsMediaPlayerStop) {
				return;
			} else if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				updateProgressBar();
			} else if (mMediaPlayer != null) {
				mProgressBar.setProgress(mMediaPlayer.getDuration());
			}
		}
	};

	/**
	 * 再生時の位置を更新する
	 */
	private void updateProgressBar() {
		// The bar takes milliseconds (its max is the duration in ms) while the text takes whole
		// seconds, so 83500 ms shows 01:23; the next update is queued 100 ms later.
		mProgressBar.setProgress(mMediaPlayer.getCurrentPosition());
		mTimeText.setText(durationInSecondsToString(mMediaPlayer.getCurrentPosition() / 1000));
		mProgressBarHandler.postDelayed(progressBarRun, 100);
	}

	/**
		 * エラー時処理
		 * @param mp
		 *            MediaPlayer
		 * @param what
		 *            エラーの内容種別
		 * @param extra
		 *            エラーの内容
		 * @return システム上エラー処理を行わない場合は true
		 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Resets listen state and closes the loading dialog and bar, which releases the player;
		// returning false reports the error to MediaPlayer as not handled.
		mIsStartListen = false;
		closeLoadingDialog();
		closeListenView();
		return false;
	}

	/**
	 * コンテンツの終了を検知した際に呼ばれる
	 * @param mp
	 *            MediaPlayer
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		mIsStartListen = false;
		// Rewinds instead of releasing so the play button can start the same preview again; the
		// stopped flag also ends the progress loop on its next run.
		mMediaPlayer.seekTo(0);
		mProgressBar.setProgress(0);
		mTimeText.setText(durationInSecondsToString(0));
		mIsMediaPlayerStop = true;
		mPlayImage.setImageResource(R.drawable.ic_listen_play);
	}

	/**
	 * 再生要求に対する通知
	 * @param player
	 *            MediaPlayer
	 */
	@Override
	public void onPrepared(MediaPlayer player) {
		// The loading dialog shown by startMediaPlayer closes whether or not playback goes on.
		closeLoadingDialog();
		MLog.d("onPrepared() mIsStartListen:" + mIsStartListen);
		// If the step was cancelled while preparing (dialog cancelled, new page, bar closed), the
		// prepared player is left unstarted.
		if (!mIsStartListen) {
			return;
		}
		mIsStartListen = false;

		// Filling the bar is wrapped so that a bad image URL or a missing view only logs, and
		// playback below still starts.
		try {
			MLog.d("onPrepared() mListenimageUrl:" + mListenimageUrl);
			ProgressingJacketView.initActivity();
			Uri uri = Uri.parse(mListenimageUrl);
			ProgressingJacketView jacketView =
					(ProgressingJacketView) findViewById(R.id.music_listen_image);
			jacketView.setStatus(ProgressingJacketView.LoadingStatus.BOOT);
			jacketView.setImgBgColor(Color.TRANSPARENT);
			jacketView.setIsCache(false);
			jacketView.setNowLoadingImgId(R.drawable.nowloading_jacket_200);
			jacketView.setImageFrom(uri);

			mPlayImage.setImageResource(R.drawable.ic_listen_pause);

			TextView titleTextView =
					(TextView) findViewById(R.id.music_listen_title);
			titleTextView.setText(mListenTitle);

			TextView artistTextView =
					(TextView) findViewById(R.id.music_listen_artist_name);
			artistTextView.setText(mListenArtistName);

			//最大値表示。
			TextView timeMaxTextView =
					(TextView) findViewById(R.id.music_listen_time_max);
			// The total time label uses whole seconds of the duration, so a 30000 ms preview shows
			// 00:30.
			timeMaxTextView.setText(durationInSecondsToString(mMediaPlayer.getDuration() / 1000));

		} catch (Exception e) {
			MLog.e(e.getMessage());
		}

		// After start, setMax and updateProgressBar begin the 100 ms polling loop that
		// progressBarRun carries on.
		mListenLayout.setVisibility(View.VISIBLE);
		mIsMediaPlayerStop = false;
		mProgressBar.setProgress(0);

		mMediaPlayer.start();
		mProgressBar.setMax(mMediaPlayer.getDuration());
		updateProgressBar();
	}

	/**
	 * メディアファイルを開く
	 * @param url
	 *            URL
	 */
	private void startMediaPlayer(String url) {
		// The loading dialog stays until onPrepared or onError closes it; any previous player is
		// released before a new one is built.
		showLoadingDialog(null);
		stopMediaPlayer();
		// Broadcasts a pause command to the platform music service so another player stops before
		// the preview plays.
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		i.putExtra("sender", "moratouch");
		sendBroadcast(i);

		if (mAudioManager == null) {
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}
		// Focus is requested before playback; losing it later is handled by
		// MoraAudioFocusChangeListener.
		if (mAudioManager != null) {
			mAudioManager.requestAudioFocus(
					mAudioFocusListener,
					3, AudioManager.AUDIOFOCUS_GAIN);
		}

		// A fresh player is built for each preview; prepareAsync returns at once and the outcome
		// arrives in onPrepared or onError, both implemented by this activity. Exceptions from
		// setDataSource are only logged.
		mMediaPlayer = new MediaPlayer();

		try {
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setDataSource(url);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnErrorListener(this);

			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			MLog.e(e.getMessage());
		}
	}

	/**
	 * メディアファイルの再生を停止する
	 */
	private void stopMediaPlayer() {
		// Reset comes before release, and the field is nulled so later null checks in the progress
		// loop and focus listener see that no preview is active; focus is abandoned even when no
		// player existed.
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		if (mAudioManager == null) {
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}
		if (mAudioManager != null) {
			mAudioManager
					.abandonAudioFocus(mAudioFocusListener);
		}
	}

	private class MoraAudioFocusChangeListener implements OnAudioFocusChangeListener {

		public MoraAudioFocusChangeListener() {
			super();
		}

		/**
		 * Every kind of focus loss, including transient and duckable ones, gives up focus and
		 * closes the bar if a preview is playing; a paused or stopped preview stays in place.
		 */
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_LOSS:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					if (mAudioManager != null) {
						mAudioManager
								.abandonAudioFocus(
										mAudioFocusListener);
					}
					if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
						closeListenView();
					}
					break;
			}
		}
	}

	/**
	 * Formats as minutes:seconds with hours dropped: 125 gives 0 h, 2 min, 5 s, so "02:05"; 3725
	 * gives 1 h, then 62 - 60 = 2 min and 3725 - 3600 - 120 = 5 s, so also "02:05".
	 */
	private String durationInSecondsToString(int sec) {
		int hours = sec / 3600;
		int minutes = (sec / 60) - (hours * 60);
		int seconds = sec - (hours * 3600) - (minutes * 60);

		return String.format("%02d:%02d", minutes, seconds);
	}

	// ============================================================================
	// webview 関連

	private String mStartUrl;

	// トップページを表示中かどうか
	private boolean mIsTopPage = true;

	private class MyWebChromeClien extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
		                              Message resultMsg) {

			// The new window is refused when AndroidUtil.checkStartIntent rejects a view intent
			// for the feature URL from Property; otherwise a throwaway WebView is handed back to
			// the page.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Property.getFeatureMoreUrl()));
			if (!AndroidUtil.checkStartIntent(getApplicationContext(), intent, 1)) {
				return false;
			}

			// The throwaway WebView sends its first navigation to an external ACTION_VIEW activity
			// and cancels it, so pages opened in a new window leave the app instead of loading
			// here.
			WebView newWebView = new WebView(view.getContext());
			newWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					return true;
				}
			});
			((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
			// sendToTarget delivers the transport back to the WebView, completing the window
			// creation that returning true promises.
			resultMsg.sendToTarget();
			return true;
		}
	}

	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			MLog.d("shouldOverrideUrlLoading() url:" + url);

			try {
				// 特定のスキームは外部のアプリで開く
				if (!Util.isEmpty(url)
                        && (url.startsWith("control-auoneidsetting://")
				            || url.startsWith("ast-servicestart://")
				            || url.startsWith("auonemkt://"))) {
					// Links with these schemes are handed to whatever external app resolves them
					// and never load in the WebView.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					view.getContext().startActivity(intent);
					return true;
				}

				// Step-in links are recognised by their StepIn query value, and only while the
				// page that follows the link is on the store host.
				Uri checkURLUri = Uri.parse(url);
				String stepIn = checkURLUri.getQueryParameter(APP_STEP_IN_PARAM);
				if (stepIn != null && stepIn.length() > 0 && isStoreHostUrl(view.getUrl())) {
					try {
						if (stepIn.equals(START_LISTEN)) {
							startListen(url);
						}
						// Download, re-download and carrier steps all refresh configuration in
						// CheckUpdateTask first; that task then dispatches on the same StepIn
						// value.
						if (stepIn.equals(START_DOWNLOAD) || stepIn.equals(START_RE_DOWNLOAD) ||
						    stepIn.equals(START_PURCHASE_CARRIER)) {
							CheckUpdateTask task = new CheckUpdateTask(url);
							task.execute();
						}

						// The step-in URL itself is never loaded; returning true tells the WebView
						// the app has handled it.
						view.stopLoading();
						return true;
					} catch (Exception e) {
						// A parse failure in startListen, for example a non-numeric materialNo,
						// ends here and is reported through doExceptionWebStore.
						mIsStartListen = false;
						mIsStartDownload = false;
						doExceptionWebStore(e);
						view.stopLoading();
						return true;
					}
				}
			} catch (Exception e) {
				MLog.e("shouldOverrideUrlLoading error:" + e.getMessage());
			}

			// Any other URL, or a step-in link followed from another host, loads normally in this
			// WebView because false is returned.
			super.shouldOverrideUrlLoading(view, url);

			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			MLog.d("onPageStarted() url:" + url);

			// The page is taken as not the top page until the checks below show otherwise.
			mIsTopPage = false;

			try {
				Uri checkURLUri = Uri.parse(url);
				String stepIn = checkURLUri.getQueryParameter(APP_STEP_IN_PARAM);
				if (stepIn != null && stepIn.length() > 0) {
					try {
						// A carrier step-in is also dispatched when such a page starts loading,
						// whatever host the current page has; this path returns before the flags
						// are reset and the menu is refreshed.
						if (stepIn.equals(START_PURCHASE_CARRIER)) {
							CheckUpdateTask task = new CheckUpdateTask(url);
							task.execute();
							return;
						}
					} catch (Exception e) {
						mIsStartListen = false;
						mIsStartDownload = false;
						doExceptionWebStore(e);
						return;
					}
				}

				String checkPath = checkURLUri.getPath();
                String urlHost  = checkURLUri.getHost();
				// The top page is the store host with an empty or "/" path: the store host with
				// path "/" sets the flag, while "/mymenu" on the same host leaves it false.
				if ((checkPath == null || checkPath.equals("/"))
                        && Uri.parse(Property.getStoreTopUrlHttp()).getHost().equals(urlHost)) {
					mIsTopPage = true;
				}
			} catch (Exception e) {
				MLog.e("onPageStarted error:" + e.getMessage());
			}

			// Starting any page cancels pending listen or download steps and refreshes the menu so
			// Cancel shows while it loads.
			mIsStartListen = false;
			mIsStartDownload = false;

			supportInvalidateOptionsMenu();
		}

		public void onReceivedError(WebView view,
		                            int errorCode,
		                            String description,
		                            String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			MLog.d("onReceivedError()");
			// Refreshes the menu so its items reflect the progress of the failed load.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			MLog.d("onPageFinished() url:" + url);
			// Sign-in state is re-read from cookies after every finished page, then the menu is
			// rebuilt to show or hide My Menu.
			setSIngnInStatus(url);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Fetches the preview URL for one material number off the main thread and returns either the
	 * response bean or the caught exception as the task result, so onPostExecute on the main
	 * thread can tell them apart.
	 */
	private class GetListenUrl extends ModernAsyncTask<Void, Void, Object> {

		private int mMaterialNo;
		private int mMediaFlg;

		public GetListenUrl(int aMateriaNo, int aMediaFlg) {
			mMaterialNo = aMateriaNo;
			mMediaFlg = aMediaFlg;
		}

		// タスク起動前処理
		@Override
		protected void onPreExecute() {
			showLoadingDialog(null);
		}

		@Override
		protected Object doInBackground(Void... params) {
			// Locks on the Application object, as CheckUpdateTask does, so these background
			// requests run one at a time.
			synchronized (WebStoreView.this.getApplication()) {
				try {
					ListenDownloadParamBean req = new ListenDownloadParamBean();

					req.materialNo = mMaterialNo;

					// POSTs the material number to the listen/download endpoint from Property with
					// listen authentication headers; the media flag is not sent and is used only
					// after the reply.
					MoraHttpController con = new MoraHttpController(Http.Method.POST,
							Property.getMapfServer(),
							Property.getListenDownloadDo(), req);
					con.setHeaderListenAuth();

					ListenDownloadResBean resBean = con.getBean(ListenDownloadResBean.class);
					return resBean;

				}
				catch (Exception e) {
					return e;
				}
			}
		}

		// キャンセルされた場合
		@Override
		protected void onCancelled() {
			MLog.d("debug onCancelled()");
		}

		// 終了後処理
		@Override
		protected void onPostExecute(Object result) {
			closeLoadingDialog();
			MLog.d("onPostExecute() mIsStartListen:" + mIsStartListen);
			// A cancel or page change since startListen has cleared mIsStartListen, so the result
			// is dropped.
			if (!mIsStartListen) {
				return;
			}

			if (result instanceof ListenDownloadResBean) {
				ListenDownloadResBean resBean = (ListenDownloadResBean)result;
				// Media flag 1 plays audio in the listen bar; every other value opens the URL in
				// VideoPlayer.
				if (mMediaFlg == 1) {
					startMediaPlayer(resBean.listenUrl);
				} else {
					VideoPlayer.start(WebStoreView.this, resBean.listenUrl);
				}
				MLog.d("getListenDownloadDo url:" + resBean.listenUrl);

			}
			else if (result instanceof Exception) {

				mIsStartListen = false;

				Exception e = (Exception)result;
				MLog.e(e.getMessage());

				doExceptionWebStore(e);

			}
		}
	}

	/**
	 * Refreshes the package URL configuration through InitAction before a download or carrier step
	 * runs; a null result means success, and the step is then chosen from the StepIn value of the
	 * stored URL.
	 */
	private class CheckUpdateTask extends ModernAsyncTask<Void, Void, Object> {

		private String mUrl;

		public CheckUpdateTask(String aUrlstr) {
			mUrl = aUrlstr;
		}

		// タスク起動前処理
		@Override
		protected void onPreExecute() {
			showLoadingDialog(null);
		}

		@Override
		protected Object doInBackground(Void... params) {
			synchronized (WebStoreView.this.getApplication()) {
				try {
					InitAction.getPackageURLConfig(getApplicationContext(), true, false);
				}
				catch (Exception e) {
					return e;
				}
			}
			return null;
		}

		// キャンセルされた場合
		@Override
		protected void onCancelled() {
			MLog.d("debug onCancelled()");
		}

		// 終了後処理
		@Override
		protected void onPostExecute(Object result) {
			closeLoadingDialog();
			Uri uri = Uri.parse(mUrl);
			if (result == null) {
				String stepIn = uri.getQueryParameter(APP_STEP_IN_PARAM);
				if (stepIn != null && stepIn.length() > 0) {
					try {
						// Download and re-download both go to startDownload; a parse error or
						// failure there is reported through doExceptionWebStore.
						if (stepIn.equals(START_DOWNLOAD)) {
							startDownload(mUrl);
						}
						if (stepIn.equals(START_RE_DOWNLOAD)) {
							startDownload(mUrl);
						}
						if (stepIn.equals(START_PURCHASE_CARRIER)) {
							startPayCategoryCarrier(mUrl);
						}
					} catch (Exception e) {
						mIsStartDownload = false;
						doExceptionWebStore(e);
					}
				}
			}
			else if (result instanceof Exception) {
				Exception e = (Exception)result;
				MLog.e(e.getMessage());
				doExceptionWebStore(e);
			}
		}
	}

	/**
	 * Sets mIsStartListen before parsing so every later stage can be aborted by clearing it; a
	 * missing or non-numeric materialNo or mediaFlg makes Integer.parseInt throw and the caller
	 * reports it.
	 */
	private void startListen(String aUrlStr) throws Exception {
		mIsStartListen = true;
		Uri uri = Uri.parse(aUrlStr);
		mListenMaterialNo = Integer.parseInt(uri.getQueryParameter(START_LISTEN_PARAM_MATERIAL_NO));
		mListenMediaFlg = Integer.parseInt(uri.getQueryParameter(START_LISTEN_PARAM_MEDIA_FLG));
		mListenTitle = uri.getQueryParameter(START_LISTEN_PARAM_TITLE);
		mListenArtistName = uri.getQueryParameter(START_LISTEN_PARAM_ARTIST_NAME);
		mListenimageUrl = uri.getQueryParameter(START_LISTEN_PARAM_IMAGE_URL);

		GetListenUrl getDownloadUrl = new GetListenUrl(mListenMaterialNo, mListenMediaFlg);
		getDownloadUrl.execute();
	}

	private void startDownload(String aUrlStr) throws Exception {

		// Returns at once while another startDownload call is still in progress.
		if (mIsStartDownload) {
			return;
		}

		mIsStartDownload = true;
		Uri uri = Uri.parse(aUrlStr);
		long downloadUrlId = Long.parseLong(uri.getQueryParameter(START_DOWNLOAD_PARM_DOWNLOAD_URL_ID));
		int waitTime = Integer.parseInt(uri.getQueryParameter(START_DOWNLOAD_PARM_WAIT_TIME));
		String mraSession = uri.getQueryParameter(START_PARAM_MORASESSIONID);

		// The session id from the URL is set on MoraHttpController before DownloadUtils starts, so
		// it is in place for the download.
		setMepCookie(mraSession);
		DownloadUtils.startDownload(StaticInfo.getBaseActivity(),
                downloadUrlId,
                waitTime,
                null);

		// Cleared only on normal return; if parsing throws, the caller clears the flag in its
		// catch.
		mIsStartDownload = false;
	}

	/**
	 * Closes dialogs and the listen bar, then always throws, so a carrier step ends in
	 * doExceptionWebStore with the internal system error message.
	 */
	private void startPayCategoryCarrier(String aUrlStr) throws Exception {

		closeLoadingDialog();
		closeListenView();
		closeDialog();

		throw new Exception("invalid url:" + aUrlStr);
	}

	/**
	 * Stores the session value on MoraHttpController, where it stays for later requests.
	 */
	private void setMepCookie(String aCookie) throws Exception {

		MoraHttpController.setMoraSession(aCookie);
	}

	private void closeLoadingDialog() {
		// Dismisses only; the field still points at the old dialog until showLoadingDialog
		// replaces it.
		if (mLoadingDlg != null) {
			mLoadingDlg.dismiss();
		}
	}

	/**
	 * Only one loading dialog exists at a time, as any previous one is dismissed first, and a null
	 * message shows "Now Loading...". Cancelling it clears mIsStartListen, which stops a pending
	 * preview but leaves a download step running.
	 */
	private void showLoadingDialog(String aMessage) {
		closeLoadingDialog();

		mLoadingDlg = new ProgressDialog(this);
		mLoadingDlg.setIndeterminate(true);
		if (aMessage == null) {
			mLoadingDlg.setMessage("Now Loading...");
		} else {
			mLoadingDlg.setMessage(aMessage);
		}
		mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				mIsStartListen = false;
			}
		});
		mLoadingDlg.show();
	}

	private void setToolbarItemsLayout() {
		final Toolbar toolbar = (Toolbar.class).cast(findViewById(R.id.mora_toolbar));
		// On the top page the Up arrow is hidden and does nothing; elsewhere it shows and
		// relaunches the store top page through start(), which clears activities above this
		// screen.
		if (mIsTopPage) {
			toolbar.setNavigationOnClickListener(null);
			mActionBar.setDisplayHomeAsUpEnabled(false);
		}
		else {
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WebStoreView.start(StaticInfo.getBaseContext(),
					                   Property.getStoreTopUrlHttp(),
                                        false);
				}
			});
			mActionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Compares hosts only: any path on the store top URL's host returns true, while another host,
	 * a URL without a host or a null URL returns false.
	 */
	private boolean isStoreHostUrl(@Nullable String aUrlStr) {
		if (aUrlStr == null) {
			return false;
		}
		String host = Uri.parse(aUrlStr).getHost();
		return host != null && host.equals(Uri.parse(Property.getStoreTopUrlHttp()).getHost());
	}

	private void setSIngnInStatus(@Nullable String aUrlStr) {
		try {
			Uri topUrlHost = Uri.parse(Property.getStoreTopUrlHttp());
			Uri newUrlHost = Uri.parse(aUrlStr);
			// Only pages on the store host reset the flag; pages on other hosts leave the previous
			// sign-in state unchanged.
			if (topUrlHost.getHost()
                          .equals(newUrlHost.getHost())) {

				StaticInfo.setWebStoreSignInFlg(false);
				CookieManager cm = CookieManager.getInstance();
				String cookie = cm.getCookie(aUrlStr);
				if (cookie != null && cookie.length() > 0) {
					// The cookie string has the form "a=1; amsuid=xyz"; each part is trimmed and
					// split at '=', and a name equal to amsuid in any letter case sets the flag,
					// whatever its value.
					String[] cookies = cookie.split(";");
					for (String val : cookies) {
						String[] values = (val.trim()).split("=");
						values[0] = values[0].trim();
						if (STORE_COOKIE_AMS_UID.equalsIgnoreCase(values[0])) {
							StaticInfo.setWebStoreSignInFlg(true);
						}
					}
				}
			}

			MLog.d("StaticInfo.getWebStoreSignInFlg():" + StaticInfo.getWebStoreSignInFlg());

		} catch (Exception e) {
			// A null URL or a top URL without a host throws inside the try and is only logged.
			MLog.e("setSIngnInStatus error:" + e.getMessage(), e);
		}
	}

	protected void setWebViewSetting() {
		String userAgent = mWebview.getSettings()
		                           .getUserAgentString();
		// Appends the suffix from AndroidUtil.getMoraUAStr to the WebView's default user agent, so
		// every request from this WebView carries it.
		mWebview.getSettings()
		        .setUserAgentString(userAgent + AndroidUtil.getMoraUAStr());

		MLog.d("setWebViewSetting() UA:" + mWebview.getSettings()
		                                           .getUserAgentString());

		// Multiple-window support and automatic window opening let page scripts open new windows,
		// which reach MyWebChromeClien.onCreateWindow.
		mWebview.getSettings().setSupportMultipleWindows(true);

		mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);


		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setBuiltInZoomControls(false);

		mWebview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		CookieManager.getInstance().setAcceptThirdPartyCookies(mWebview, true);
	}

	// ============================================================================
	// エラー関連のライブラリ
	// ============================================================================
	/**
	 * サービス利用不可画面を表示する
	 * @param mssageStr
	 *            メッセージ
	 * @param ex
	 *            例外
	 */
	public final void showErrActivityDead(String mssageStr, Exception ex) {
		// Opens ServiceNotAvailable with the composed message and FLAG_ACTIVITY_CLEAR_TOP; this
		// activity itself is not finished here.
		String errMsg = getErrString(mssageStr, ex);
		Intent serviceNotAvailable = new Intent(this, ServiceNotAvailable.class);
		serviceNotAvailable.putExtra(ServiceNotAvailable.INTENT_ERR_MSG, errMsg);
		serviceNotAvailable.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(serviceNotAvailable);
	}

	private void doExceptionWebStore(Exception e) {
		// Logs the error and closes the loading dialog, listen bar and member dialog before any
		// message appears.
		doExceptionBase(e);

		// SSLException is checked first because it is itself an IOException;
		// SocketTimeoutException and UnknownHostException are IOExceptions too, so those two and
		// any other IOException share the network message.
		if (e instanceof SSLException) {
			showErrDialogNotice(getString(R.string.ERR_MSG_FAILURE_SSL), e);
			return;
		} else if (e instanceof SocketTimeoutException
                || e instanceof UnknownHostException
                || e instanceof IOException) {
			showErrDialogNotice(getString(R.string.ERR_MSG_NOT_CONNECT_NETWORK), e);
			return;
		} else if (e instanceof MoraException) {
			// MoraException codes map one-to-one to HTTP messages; 500 and any code not listed
			// leave the switch and fall through to the checks below.
			switch (((MoraException) e).errCode) {
				case HttpURLConnection.HTTP_BAD_REQUEST:					// 400
					showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_400), e);
					return;
				case HttpURLConnection.HTTP_UNAUTHORIZED:					// 401
					showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_401), e);
					return;
				case HttpURLConnection.HTTP_FORBIDDEN:						// 403
					showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_403), e);
					return;
				case HttpURLConnection.HTTP_NOT_FOUND:						// 404
					showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_404), e);
					return;
				case HttpURLConnection.HTTP_BAD_METHOD:						// 405
					showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_405), e);
					return;
				case HttpURLConnection.HTTP_NOT_ACCEPTABLE:					// 406
					showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_406), e);
					return;
				case HttpURLConnection.HTTP_PROXY_AUTH:						// 407
					showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_407), e);
					return;
				case HttpURLConnection.HTTP_CLIENT_TIMEOUT:					// 408
					showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_408), e);
					return;
				case HttpURLConnection.HTTP_CONFLICT:						// 409
					showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_409), e);
					return;
				case HttpURLConnection.HTTP_GONE:							// 410
					showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_410), e);
					return;
				case HttpURLConnection.HTTP_LENGTH_REQUIRED:				// 411
					showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_411), e);
					return;
				case HttpURLConnection.HTTP_PRECON_FAILED:					// 412
					showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_412), e);
					return;
				case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:				// 413
					showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_413), e);
					return;
				case HttpURLConnection.HTTP_REQ_TOO_LONG:					// 414
					showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_414), e);
					return;
				case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:				// 415
					showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_415), e);
					return;
				// HttpURLConnection has no constants for 416 and 417, so the literal status codes
				// are used.
				case 416:													// 416
					showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_416), e);
					return;
				case 417:													// 417
					showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_417), e);
					return;
				case HttpURLConnection.HTTP_INTERNAL_ERROR:					// 500
					break;
				case HttpURLConnection.HTTP_NOT_IMPLEMENTED:				// 501
					showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_501), e);
					return;
				case HttpURLConnection.HTTP_BAD_GATEWAY:					// 502
					showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_502), e);
					return;
				case HttpURLConnection.HTTP_UNAVAILABLE:					// 503
					showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_503), e);
					return;
				case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:				// 504
					showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_504), e);
					return;
			}
		}

		// MAPFException result codes are grouped by ResultCode.getKind: blacklist limit, forced
		// update (a dialog whose every outcome finishes the activity) and full maintenance (the
		// service-unavailable screen); any other kind gets the generic server error.
		if (e instanceof MAPFException) {
			int errCode = ResultCode.getKind((MAPFException) e);
			MLog.d("doExceptionGetListenUrl() errCode:" + errCode);

			switch (errCode) {
				case ResultCode.KIND_MEP_ERR_BLACK_LIMIT:
					showErrDialogNotice(getString(R.string.ERR_MSG_BLACK_LIMIT), e);
					break;

				case ResultCode.KIND_APP_APPLI_UPDATE_FORCE:
					showUodateForceFragmentDialog();
					break;

				case ResultCode.KIND_MEP_ERR_MAINTENANCE_ALL:
					showErrActivityDead(getString(R.string.ERR_MSG_SORRY_SERVER), e);
					break;

				default:
					showErrDialogNotice(getString(R.string.ERR_MSG_OCCUR_SERVER_ERR), e);
					break;
			}
			return;
		}

		// Anything else, including a MoraException with an unhandled code that is not a
		// MAPFException, shows the internal system error message.
		showErrDialogNotice(getString(R.string.ERR_MSG_SYSTEM_INTERNAL), e);
	}

	/**
	 * エラー通知ダイアログ
	 * @param mssageStr
	 *            メッセージ
	 * @param ex
	 *            例外
	 */
	public void showErrDialogNotice(String mssageStr, Exception ex) {
		String errMsg = getErrString(mssageStr, ex);
		// The OK button only cancels the dialog; no further action runs.
		DialogManager.showExceptionDialog(this,
		                                  null,
		                                  errMsg,
		                                  new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
	}

	/**
			 * エラー発生時の共通処理
			 * @param e
			 *            例外
			 */
	private void doExceptionBase(Exception e) {
		// Shared cleanup for every error path; closing the listen bar also releases the player and
		// clears mIsStartListen.
		MLog.e("ErrMsg:" + e.getMessage() + "\n", e);

		closeLoadingDialog();
		closeListenView();
		closeDialog();
	}

	/**
	 * アップデート強制ダイアログ
	 */
	public void showUodateForceFragmentDialog() {

		// Every outcome of this dialog finishes the activity: update first opens the app-store
		// listing for this app's package when AndroidUtil.checkStartIntent allows it, and finishes
		// either way.
		showAlertDialog(getString(R.string.COMMON_STR_APP_UPDATE_TITLE),
		                getString(R.string.COMMON_STR_APP_UPDATE_FORCE_MSG),
		                getString(R.string.COMMON_STR_APP_UPDATE_GO),
				getString(R.string.COMMON_STR_APP_UPDATE_FORCE_CANCEL_BTN),
				true,
				new AlertDialogFragment.AlertDialogListener() {
                    /**
                     * アップデートボタン押下時
                     */
					@Override
					public void onAlertDialogPositiveClick() {

						closeDialog();
						Uri callurl =
								Uri.parse(
									"market://details?id=" + getString(R.string.app_package_name));
						Intent intent = new Intent(Intent.ACTION_VIEW, callurl);
						if (AndroidUtil.checkStartIntent(getApplicationContext(),
								intent,
								4)) {

							startActivity(intent);
						}

						finish();
					}

                    /**
                     * キャンセルボタン押下時
                     */
					@Override
					public void onAlertDialogNegativeClick() {
						finish();
					}

                    /**
                     * ダイアログ以外の操作でキャンセルされた場合
                     */
					@Override
					public void onAlertDialogCancel() {
						finish();
					}
				}
		);
	}

	/**
	 * Closes whatever dialog DialogManager tracks; called together with closing the loading dialog
	 * and listen bar.
	 */
	private void closeDialog() {
		DialogManager.closeMemberDialog();
	}

	/**
	 * エラーメッセージの文字列生成処理(詳細表示)
	 * @param mssageStr
	 *            メッセージ
	 * @param ex
	 *            例外
	 * @return 生成された文字列
	 */
	protected String getErrString(String mssageStr, Exception ex) {
		// When Property enables result-code display and the error is a MAPFException, the code is
		// put on its own line before the message, so code 42 with message M gives 42, a line
		// break, then M; otherwise the message is returned as is.
		boolean isStackTraceView = Property.getDispResultCode();

		String ret;
		StringBuilder exMsg = new StringBuilder();

		// 詳細表示時はエラーコードも表示する
		if (isStackTraceView && ex instanceof MAPFException) {
			String code = "" + ((MAPFException) ex).getResultCode();
			exMsg.append(code + "\n");
		}

		exMsg.append(mssageStr);
		ret = exMsg.toString();
		return ret;
	}

	// ダイアログのメッセージ用
	protected static DialogFragment mDialogFragment;

	/**
	 * Dismisses the previously shown alert fragment by calling its onDismiss directly, then closes
	 * the DialogManager dialog; errors are logged so showAlertDialog can still go on.
	 */
	private void closeDialogFragment() {
		try {
			if (mDialogFragment != null) {
				mDialogFragment.onDismiss(mDialogFragment.getDialog());
			}
			closeDialog();
		}
		catch (Exception e) {
			MLog.e("closeDialog error:" + e.getMessage(), e);
		}
	}

	/**
	 * Listener for the current alert; replaced by each showAlertDialog call and consulted by the
	 * three callbacks at the end of the class.
	 */
	protected AlertDialogFragment.AlertDialogListener mAlertDialogListener = null;

	/**
	 * @param title ダイアログのタイトル
	 * @param message ダイアログのメッセージ
	 * @param positiveButtonStr ダイアログの肯定ボタン(OK等)
	 * @param negativeButtonStr ダイアログの否定ボタン(キャンセル等)
	 * @param isCancelOutSide ダイアログ以外の操作でキャンセルするかしないかを取得
	 */
	public void showAlertDialog(String title,
	                            String message,
	                            String positiveButtonStr,
	                            String negativeButtonStr,
	                            boolean isCancelOutSide,
	                            AlertDialogFragment.AlertDialogListener mAlertDialogListener) {

		// The listener is stored before the old fragment is closed and the new one is added, so
		// the activity's callbacks forward to the listener of the newest dialog.
		this.mAlertDialogListener = mAlertDialogListener;
		this.closeDialogFragment();
		mDialogFragment = AlertDialogFragment.newInstance(
				0, title, message, positiveButtonStr, negativeButtonStr, isCancelOutSide);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(mDialogFragment, null);
		// commitAllowingStateLoss lets the dialog be added even after the activity's state has
		// been saved, at the cost of the transaction being lost if that state is restored.
		ft.commitAllowingStateLoss();
	}

	/**
	 * Positiveボタンが押された時呼び出されます
	 */
	@Override
	public void onAlertDialogPositiveClick() {
		// Forwards to the listener from the latest showAlertDialog call; with none stored the
		// click is ignored.
		if (mAlertDialogListener != null) {
			mAlertDialogListener.onAlertDialogPositiveClick();
		}
	}

	/**
	 * Negativeボタンが押された時呼び出されます
	 */
	@Override
	public void onAlertDialogNegativeClick() {
		if (mAlertDialogListener != null) {
			mAlertDialogListener.onAlertDialogNegativeClick();
		}
	}

	/**
	 *ダイアログ以外の操作でキャンセルされたときに呼び出されます
	 */
	@Override
	public void onAlertDialogCancel() {
		if (mAlertDialogListener != null) {
			mAlertDialogListener.onAlertDialogCancel();
		}
	}

}
