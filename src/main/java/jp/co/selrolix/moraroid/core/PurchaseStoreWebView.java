/*
 * Shows a WebView that POSTs a form-encoded parameter string to a start URL, then watches each
 * page load for a completion redirect. The static startActivity overloads put the URL, and for
 * purchases a PurchaseBean, into the Intent. threadFinishListener relies on the WebView and views
 * created in threadOnCreateInit and on the bean built in threadOnCreate. onPageStarted reads the
 * completion query into mDownloadUrlId and mWaitTime and shows the result button, whose listener
 * signs in automatically and starts the download. The flags mIsStoreFinish, mIsStartDownload and
 * mIsActiveResultButton are shared by the page callbacks, the result button and the back key.
 */
package jp.co.selrolix.moraroid.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.selrolix.moraroid.activity.account.AccountAction;
import jp.co.selrolix.moraroid.activity.download.utils.DownloadUtils;
import jp.co.selrolix.moraroid.appmeasurement.AppMeasurementControl;
import jp.co.selrolix.moraroid.bean.GPSBean;
import jp.co.selrolix.moraroid.bean.MaterialBean;
import jp.co.selrolix.moraroid.bean.PurchaseBean;
import jp.co.selrolix.moraroid.bean.TrackListBean;
import jp.co.selrolix.moraroid.bean.meta.SigninResBean;
import jp.co.selrolix.moraroid.bean.meta.UserReferenceResultCouponResBean;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.webkit.MjiWebChromeClient;
import jp.co.selrolix.moratouch.R;

/**
 *  User Authentication WebView
 *
 *  dポイントユーザ認証
 *
 *  Paramaters    portalId : LG0203
 */
public class PurchaseStoreWebView extends ThreadActivity {

	/**
	 * Intent extra keys, written by the startActivity overloads and read back in
	 * threadOnCreateInit.
	 */
	private static final String INTENTEXTRA_START_URL = "intent_start_url";
	private static final String INTENTEXTRA_PURCHASE_BEAN = "intent_purchase_bean";
	/**
	 * Query parameter names read from the completion URL in onPageStarted.
	 */
	private static final String WAIT_TIME = "waitTime";
	private static final String RESULT_CODE = "resultCode";
	private static final String DOWNLOAD_URL_ID = "downloadUrlId";
	private static final String PURCHASE_ID = "purchaseId";
	private static final String PRICE = "price";
	private static final String MATERIAL_NO = "materialNo";
	private static final String ARTIST_NAME = "artistName";
	/**
	 * Marker text that onPageStarted looks for in a page URL's query to recognise the completion
	 * redirect.
	 */
	private static final String APP_STEP_IN_STR = "StepIn=AndroidAppGetDownLoadUrl";

	private WebView mWebview;
	private String mStartUrl;
	/**
	 * Set once the completion URL has been seen, and reset at every page start; while it is set,
	 * the back key closes the activity instead of stepping back in the WebView.
	 */
	private boolean mIsStoreFinish = false;
	/**
	 * One-shot guard so that the result button acts only once per completion page; re-armed in
	 * onPageStarted.
	 */
	private boolean mIsActiveResultButton = true;

	private ProgressBar mTitleProgress;

	private Button mResultButton;
	private LinearLayout mResultButtonLayout;

	private PurchaseBean mPurchaseBean;

	/**
	 * Filled only on a successful result and later passed to DownloadUtils.startDownload by the
	 * result button.
	 */
	private int mWaitTime;
	private long mDownloadUrlId;
	private boolean mIsStartDownload = false;

	/**
	 * Opens the screen on any URL with no purchase bean, so the posted parameters carry no
	 * purchaseList entries.
	 */
	public static void startActivity(Context context, String startUrl) {

		Intent intent = new Intent(context, PurchaseStoreWebView.class);
		intent.putExtra(INTENTEXTRA_START_URL, startUrl);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

	}

	/**
	 * Purchase entry point: the start URL is Property.getAppBuyUrl(), and the bean travels as a
	 * Serializable extra that threadOnCreateInit casts back.
	 */
	public static void startActivity(Context context, PurchaseBean purchaseBean) {

		MLog.d("#5885 PurchaseStoreWebView startActivity()");
		Intent intent = new Intent(context, PurchaseStoreWebView.class);
		intent.putExtra(INTENTEXTRA_PURCHASE_BEAN, purchaseBean);
		intent.putExtra(INTENTEXTRA_START_URL, Property.getAppBuyUrl());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

	}

	/**
	 * クーポンを使って購入する(クーポンに支払情報が無い場合はサインイン時の初期支払い方法)
	 */
	public static void startActivity(Context context, UserReferenceResultCouponResBean couponBean, SigninResBean signinResBean) {
		// Integer.parseInt throws on a non-numeric materialNo before any activity is started.
		PurchaseBean purchaseBean = new PurchaseBean(couponBean.packageUrl, Integer.parseInt(couponBean.materialNo));
		// Integer.MIN_VALUE marks a coupon without a payment id; for example, a coupon whose
		// paymentId is MIN_VALUE falls back to signinResBean.defaultPaymentId.
		purchaseBean.setCoupon(couponBean.couponId,
				couponBean.paymentId != Integer.MIN_VALUE ? couponBean.paymentId : signinResBean.defaultPaymentId);
		startActivity(context, purchaseBean);
	}

	@Override
	public void threadOnCreateInit() throws Exception {

		setContentView(R.layout.purchase_store_webview);

		// Null when the activity was started through the URL-only overload.
		mPurchaseBean = (PurchaseBean)getIntent().getSerializableExtra(INTENTEXTRA_PURCHASE_BEAN);

		mStartUrl = getIntent().getStringExtra(INTENTEXTRA_START_URL);
		mWebview = new WebView(this);
		LinearLayout rootLayout = (LinearLayout)this.findViewById(R.id.webview_layout);
		// -1 is MATCH_PARENT, so the WebView fills the layout in both width and height.
		rootLayout.addView(mWebview, -1, -1);

		//タイトル
		TextView titleView = (TextView)findViewById(R.id.Title_Name);
		titleView.setText("");

		// タイトルバーの戻るボタン
		((FrameLayout)findViewById(R.id.inbrowser_closebtn)).setOnClickListener(this.closeClickListener);
		mTitleProgress = (ProgressBar) findViewById(R.id.Title_ProgressBar);

		// result button layout
		mResultButtonLayout = (LinearLayout)findViewById(R.id.layout_button_result);
		// button
		mResultButton = (Button) findViewById(R.id.button_result);
		mResultButton.setOnClickListener(this.resultClickListener);

	}

	@Override
	public void threadOnCreate() throws Exception {

		/*
		 * 直接ストア認証画面にURLコールする場合はbuild()を呼び出す
		 */
		if (mPurchaseBean != null && !mPurchaseBean.isBuild()) {
			// The isBuild check keeps a bean that has already been built from being built a second
			// time.
			mPurchaseBean.build();
		}

	}

	/**
	 * The settings and clients must be in place before postUrl, or the completion redirect would
	 * not be caught; parameter building can throw, in which case nothing is posted.
	 */
	@Override
	public void threadFinishListener() throws Exception {

		// ストア認証WebViewの設定
		loadStoreAuthWebViewSetting();

		// WebViewのロード
		mWebview.postUrl(mStartUrl,	getStoreAuthParams().getBytes("UTF-8"));

	}

	/* (非 Javadoc)
	 * ストア認証時に認証用に必要なQuery
	 *
	 * @param なし
	 * @return Query
	 *
	 */
	private String getStoreAuthParams() throws Exception {

		String conversion		= StaticInfo.getConversion();

		String prefectureCode	= "";
		String address			= "";
		String latitude			= "";
		String longitude		= "";

		GPSBean gpsBean = StaticInfo.getGPSBean();
		if (gpsBean == null) {
			// Without GPS data, prefecture code 99 and a fixed resource string are sent, and
			// latitude and longitude stay empty.
			prefectureCode	= String.valueOf(99);
			address			= getString(R.string.COMMON_STR_NOT_PURCHASE_REGIST_GPS_PREF);
		} else {
			// Zero-padded to two digits, so prefCode 7 becomes "07".
			prefectureCode 	= String.format("%02d", gpsBean.prefCode);
			address 		= gpsBean.prefName + gpsBean.cityName;
			latitude 		= Double.toString(gpsBean.latitude);
			longitude 		= Double.toString(gpsBean.longitude);
		}

		// Throws when there is no session id, which aborts the whole parameter build.
		String cookieStr 		= getCookieStr();

		// AndroidAppPurchase処理
		String storeAuthParams;
		// Without GPS the body so far reads
		// portalId=LG0203&conversion=X&prefectureCode=99&address=..., and morasessionId is
		// appended next.
		storeAuthParams = "portalId=LG0203" + "&" + "conversion=" + conversion;
		storeAuthParams = storeAuthParams + "&";

		storeAuthParams = storeAuthParams + "prefectureCode=" + prefectureCode;
		storeAuthParams = storeAuthParams + "&";

		storeAuthParams = storeAuthParams + "address=" + address;

		// Both coordinates are added only when both are non-empty, which happens only in the GPS
		// branch above.
		if (!Util.isEmpty(latitude) && !Util.isEmpty(longitude)) {
			storeAuthParams = storeAuthParams + "&";
			storeAuthParams = storeAuthParams + "latitude=" + latitude;

			storeAuthParams = storeAuthParams + "&";
			storeAuthParams = storeAuthParams + "longitude=" + longitude;
		}

		storeAuthParams = storeAuthParams + "&";
		storeAuthParams = storeAuthParams + "morasessionId=" + cookieStr;
		// PurchaseBean processing
		if (mPurchaseBean != null) {

			String materialNo = "";
			String price = "";
			String priceWithoutTax = "";
			String labelCode = "";
			String title = "";
			String artistName = "";
			String prFlg = "";

			// Kind 1 takes its fields from the MaterialBean and kind 2 from the TrackListBean; any
			// other kind throws, so nothing is posted.
			switch (mPurchaseBean.getPurchaseKind()) {
			case 1:

				MaterialBean materialBean = mPurchaseBean.getMusicPackageBean();

				materialNo = String.valueOf(materialBean.materialNo);
				price = String.valueOf(materialBean.price);
				priceWithoutTax = String.valueOf(materialBean.priceWithoutTax);
				labelCode = materialBean.labelCode;
				title = materialBean.title;
				artistName = materialBean.artistName;
				prFlg = materialBean.prFlg;

				break;
			case 2:

				TrackListBean trackListBean = mPurchaseBean.getTrackListBean();

				materialNo = String.valueOf(trackListBean.materialNo);
				price = String.valueOf(trackListBean.price);
				priceWithoutTax = String.valueOf(trackListBean.priceWithoutTax);
				labelCode = trackListBean.labelCode;
				title = trackListBean.title;
				artistName = trackListBean.artistName;
				prFlg = trackListBean.prFlg;

				break;
			default:
				throw new Exception("PurchaseStoreWebView, unknown purchase kind, purchaseKind = " + mPurchaseBean.getPurchaseKind());
			}

			// Exactly one item is sent, always at index 0 of purchaseList.
			storeAuthParams = storeAuthParams + "&";
			storeAuthParams = storeAuthParams + "purchaseList[0].materialNo=" + materialNo;

			storeAuthParams = storeAuthParams + "&";
			storeAuthParams = storeAuthParams + "purchaseList[0].price=" + price;

			storeAuthParams = storeAuthParams + "&";
			storeAuthParams = storeAuthParams + "purchaseList[0].priceWithoutTax=" + priceWithoutTax;

			storeAuthParams = storeAuthParams + "&";
			storeAuthParams = storeAuthParams + "purchaseList[0].labelCode=" + labelCode;

			storeAuthParams = storeAuthParams + "&";
			storeAuthParams = storeAuthParams + "purchaseList[0].title=" + title;

			storeAuthParams = storeAuthParams + "&";
			storeAuthParams = storeAuthParams + "purchaseList[0].artistName=" + artistName;

			storeAuthParams = storeAuthParams + "&";
			storeAuthParams = storeAuthParams + "purchaseList[0].prFlg=" + prFlg;

		}

		//	ログ
		MLog.d("#5885 PurchaseStoreWebView storeAuthParams:" + storeAuthParams);
		// The returned string is later encoded as UTF-8 bytes for the POST body.
		return storeAuthParams;

	}

	/* (非 Javadoc)
	 * Cookieの生成
	 *
	 * @param なし
	 * @return Query
	 *
	 */
	private String getCookieStr() throws Exception {

		// Cookie生成
		String cookieMoraSessionId = MoraHttpController.getMoraSessionId();
		// The exception propagates through getStoreAuthParams to threadFinishListener.
		if (Util.isEmpty(cookieMoraSessionId)) {
			throw new Exception("PurchaseStoreWebView, cookieMoraSessionId is Empty");
		}

		return cookieMoraSessionId;

	}

	/**
	 * ストア認証画面の設定
	 */
	private void loadStoreAuthWebViewSetting(){

		MLog.d("#5885 PurchaseStoreWebView loadStoreAuthWebViewSetting()");

		mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setBuiltInZoomControls(false);
		mWebview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		// Allow third party cookies
		CookieManager.getInstance().setAcceptThirdPartyCookies(mWebview, true);
		MLog.d("PurchaseStoreWebView.loadStoreAuthWebViewSetting() - Allowed third party cookies.");

		String defaultUa = mWebview.getSettings().getUserAgentString();
		MLog.d("#5885 PurchaseStoreWebView ori UA:" + defaultUa);
		// The app-specific suffix is appended to the WebView's own default user agent rather than
		// replacing it.
		mWebview.getSettings().setUserAgentString(defaultUa + AndroidUtil.getMoraUAStr());
		MLog.d("setWebViewSetting() UA:" + mWebview.getSettings().getUserAgentString());

		// 複数ページをWebViewに持つ場合に設定
		mWebview.getSettings().setSupportMultipleWindows(true);
		mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebview.setWebChromeClient( new MjiWebChromeClient(this) {
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Property.getFeatureMoreUrl()));
				// When checkStartIntent fails, returning false refuses the new window.
				if (!AndroidUtil.checkStartIntent(getApplicationContext(), i, 1)) {
					return false;
				}

				// A throwaway WebView receives the new window, and its first navigation is handed
				// to an external ACTION_VIEW activity instead of being loaded.
				WebView newWebView = new WebView(view.getContext());
				newWebView.setWebViewClient(new WebViewClient() {

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {

						// 新しいウィンドウで開くURLは外部アプリで表示する
						Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(url));
						PurchaseStoreWebView.this.startActivity(intent);

						return true;
					}
				});
				// The new WebView has to go back through the transport and the message must be
				// sent, or the requesting page does not get its window.
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);
				resultMsg.sendToTarget();

				return true;
			};
		}); // end WebChromClient

		// 設定
		mWebview.setWebViewClient( new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading( WebView view, String url ) {

				// URLs with the three listed schemes open in external apps; returning true keeps
				// the WebView from trying to load them.
				if (!Util.isEmpty(url) && (url.startsWith("control-auoneidsetting://") || url.startsWith("ast-servicestart://") || url.startsWith("auonemkt://"))) {
					Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(url));
					view.getContext().startActivity(intent);
					return true;
				}

				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				MLog.d("#5885 PurchaseStoreWebView loadStoreAuthWebViewSetting onPageStarted() url:" + url);

				try {

					// Each page start hides the button and re-arms the flags, so the button is
					// visible only while a completion page is current.
					mResultButtonLayout.setVisibility(View.GONE);
					mIsActiveResultButton = true;
					mIsStoreFinish = false;

					/*
					 * Check Parameters
					 */
					Uri uri = Uri.parse(url);

					if (uri.getQuery() != null && uri.getQuery().contains(APP_STEP_IN_STR)) {

						/*
						 * Only Do This Once
						 */
						if (!mIsStoreFinish) {

							mIsStoreFinish = true;
							mIsStartDownload = false;

							// Only the first character of resultCode decides the outcome, and "S"
							// is the success case; a missing or empty resultCode throws and is
							// caught below, which leaves the button hidden.
							String resultCode = uri.getQueryParameter(RESULT_CODE);

							// resultCodeの先頭文字で結果を判定する
							String result = resultCode.substring(0, 1);

							String waitTimeStr = "";
							String downloadUrlIdStr = "";
							String purchaseIdStr = "";
							String priceStr = "";
							String materialNoStr = "";
							String artistNameStr = "";
							if ("S".equals(result)) {

								mIsStartDownload = true;
								waitTimeStr = uri.getQueryParameter(WAIT_TIME);
								downloadUrlIdStr = uri.getQueryParameter(DOWNLOAD_URL_ID);
								purchaseIdStr = uri.getQueryParameter(PURCHASE_ID);
								priceStr = uri.getQueryParameter(PRICE);
								materialNoStr = uri.getQueryParameter(MATERIAL_NO);
								artistNameStr = uri.getQueryParameter(ARTIST_NAME);

							}

							if (mIsStartDownload) {

								// On success both the wait time and the download id are required;
								// if either is missing, the exception is caught below and the
								// button stays hidden.
								if (Util.isEmpty(waitTimeStr) ||
										Util.isEmpty(downloadUrlIdStr)) {
									throw new Exception("PurchaseStoreWebView, unknown Query = " + url);
								}

								// A non-numeric value raises NumberFormatException, which also
								// ends in the catch below before the button is shown.
								mDownloadUrlId = Long.parseLong(downloadUrlIdStr);
								mWaitTime = Integer.parseInt(waitTimeStr);

								//	ボタンテキストの表示はダウンロードを選択
								mResultButton.setText("\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9");

								//	購入報告
								sendAppMeasurement(purchaseIdStr, priceStr, materialNoStr, artistNameStr);

								// The button becomes visible only after both values have parsed;
								// the measurement call catches its own errors, so it cannot block
								// this step.
								mResultButtonLayout.setVisibility(View.VISIBLE);

								MLog.d("#5885 PurchaseStoreWebView result OK RESULT_CODE:" + resultCode + " WAIT_TIME:" + waitTimeStr + " DOWNLOAD_URL_ID:" + downloadUrlIdStr + " PURCHASE_ID:" + purchaseIdStr);
							} else {
								MLog.d("#5885 PurchaseStoreWebView result NG RESULT_CODE:" + resultCode);
							}

							MLog.d("#5885 PurchaseStoreWebView Finish");

						}
					}
				} catch (Exception e) {
					// ここでのエラーは何もしない
					MLog.e("#5885 PurchaseStoreWebView error:" + e.getMessage());
				}

				// Show ProgressBar
				mTitleProgress.setVisibility(View.VISIBLE);

			}

			// Hides the progress bar that onPageStarted showed.
			@Override
			public void onPageFinished(WebView view, String url) {

				// Hide ProgressBar
				mTitleProgress.setVisibility(View.GONE);
			}

		});

	}

	/**
	 * Calls the inherited unsetConnectRecv on every resume.
	 */
	@Override
	public void customOnResume() throws Exception {

		MLog.d("#5885 PurchaseStoreWebView customOnResume()");

		// サービスの停止
		unsetConnectRecv();

	}

	/**
	 *	購入完了時にA計測に送信する情報
	 *
	 *	@param	purchaseID		購入ID
	 *	@param	purchasePriceStr	値段
	 *	@param	materialNo		素材ID
	 *	@param	artistName		アーティスト名
	 */
	private void sendAppMeasurement(String purchaseID, String purchasePriceStr, String materialNo, String artistName) {

		// If any of the four values is empty, the report is skipped with an error log; every
		// exception is logged and swallowed, so a reporting failure never reaches the page
		// callback.
		try {

			//	チェック
			if (Util.isEmpty(purchaseID) ||
					Util.isEmpty(purchasePriceStr) ||
					Util.isEmpty(materialNo) ||
					Util.isEmpty(artistName)
					) {

				MLog.e("sendAppMeasurement() param empty purchaseId:" + purchaseID + " price:" + purchasePriceStr + " materialNo:" + materialNo + " artistName:" + artistName);
				return;
			}

			// Screen, section and subsection are all fixed to "/appdownload" for this
			// purchase-finish report.
			AppMeasurementControl amc	= new AppMeasurementControl(this);
			amc.setDefult();
			amc.setScreenName("/appdownload");
			amc.setSiteSection("/appdownload");
			amc.setSiteSubSection("/appdownload");
			amc.setArtistName(artistName);
			amc.setMaterialNo(String.valueOf(materialNo));
			amc.setPrice(String.valueOf(purchasePriceStr));
			amc.setPurchaseId(String.valueOf(purchaseID));

			amc.sendPurchaseFinish();

		} catch (Exception e) {
			MLog.e(e.getMessage(), e);
		}

	}

	/**
	 *	Closeボタン押下時の処理
	 */
	private View.OnClickListener closeClickListener = new View.OnClickListener() {
		// Closes the screen at any point in the flow without signing in or downloading.
		public void onClick(View view) {

			finish();

		}
	};

	/**
	 *	結果ボタン押下時処理
	 */
	private View.OnClickListener resultClickListener = new View.OnClickListener() {
		// The guard is cleared on the first tap and set again only by the next onPageStarted, so
		// repeated taps cannot start two sign-ins.
		public void onClick(View view) {

			/**
			 *	ボタンアクションの排他
			 */
			if (mIsActiveResultButton) {

				//	ボタンアクションの排他
				mIsActiveResultButton = false;

				if (mIsStartDownload) {

					//	オートログイン
					new MoraThread(PurchaseStoreWebView.this).start(new MoraThreadListener() {

						// Returns the sign-in exception as a value instead of throwing it, so that
						// finishSyncMainThread can branch on the result.
						public Object run() throws Exception {

							try {
								AccountAction.signInAuto();
							} catch (Exception e) {
								return e;
							}
							return null;

						};

						public void finishSyncMainThread(Object result) throws Exception {

							// A null result means sign-in succeeded: the download starts on the
							// base activity with the stored id and wait time, and then this
							// activity closes.
							if (result == null) {

								//	ダウンロード開始
						        DownloadUtils.startDownload(StaticInfo.getBaseActivity(), mDownloadUrlId, mWaitTime, null);

								//	本アクティビティ終了
								finish();

							}

							// On a sign-in error the guard stays cleared, so the button does
							// nothing until another page loads.
							if (result instanceof Exception) {
								Exception e = (Exception)result;
								MLog.e("signIn error:", e);

								doException(e);

							}

						};

					});

				} else {
					finish();
				}
			}
		}
	};

    /**
     * 戻るキー押下時の処理
     */
	public boolean onKeyDown(int keyCode, KeyEvent event){

		// Only the key-down phase of the back key is handled here; other keys go to the default
		// handling.
		if(keyCode == KeyEvent.KEYCODE_BACK &&
				event.getAction() == KeyEvent.ACTION_DOWN ){

			// After a completion page, back closes the screen instead of returning to the store
			// page.
			if (mIsStoreFinish) {

				finish();

				return false;

			} else {

				// Otherwise back steps through the WebView history, and on the first page it falls
				// through to the default handling.
				if(mWebview.canGoBack()){
					//前の画面に戻る
					mWebview.goBack();

					return false;
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}


	/**
	 * メニューに使うのでオーバーライドする。
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	/**
	 * メニューの選択処理を行う
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// No menu item is handled here.
		return false;
	}

}
