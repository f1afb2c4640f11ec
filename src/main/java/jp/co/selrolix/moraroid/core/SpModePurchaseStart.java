/*
 * Starts a carrier-billed purchase and runs its payment page in an embedded web view.
 * threadOnCreateInit reads the purchase bean, pre-session id, earlier auth parameters and sign-in
 * result from the intent, and picks the payment URL for the configured environment. threadOnCreate
 * (after an automatic re-sign-in on phones) posts the OpenID post-processing request, then sends
 * the purchase request and keeps its response. threadFinishListener turns that response into a
 * self-submitting form and loads it. As each page starts, the client checks its path: the finish
 * path hands off to SpModePurchaseEnd with the purchase request id, while the cancel and error
 * paths show an error notice.
 */
package jp.co.selrolix.moraroid.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import jp.co.selrolix.moraroid.activity.account.AccountAction;
import jp.co.selrolix.moraroid.activity.download.utils.DownloadUtils;
import jp.co.selrolix.moraroid.bean.PurchaseBean;
import jp.co.selrolix.moraroid.bean.meta.OpenIDPostProcessingReqBean;
import jp.co.selrolix.moraroid.bean.meta.OpenIDPostProcessingResBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseRequestResBean;
import jp.co.selrolix.moraroid.bean.meta.SigninResBean;
import jp.co.selrolix.moraroid.db.TableAccount;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.webstore.WebStoreAction;
import jp.co.selrolix.moratouch.R;

public class SpModePurchaseStart extends ThreadActivity {

	private static final String INTENTEXTRA_PURCHASE_BEAN			= "intent_purchase_bean";
	private static final String INTENTEXTRA_OPENID_PRE_SESSIONID	= "intent_openid_pre_session_id";
	private static final String INTENTEXTRA_DOCOMO_AUTH_RES_PARN	= "intent_docomo_auth_res_parm";
	private static final String INTENTEXTRA_SIGNIN_RES_BEAN			= "intent_signin_res_bean";

	/**
	 * 別ブラウザで開くパス
	 */
	private static final List<String> OUT_BROWSER_LIST = Arrays.asList(
			"/i.mydocomo.com/docomoid/",
			"/www.nttdocomo.co.jp/",
			"/smph/html/maintenance",
			"/smph/html/riyoujouken",
			"/spmode.ne.jp/setting/"
			);

	private WebView mWebview;
	private TextView mSptv;
	private ProgressBar mTitleProgress;
	private PurchaseBean mPurchaseBean;
	private String mOpenIdPreSessionId;
	private OpenIDPostProcessingReqBean mOpPostBean;
	private SigninResBean mSigninResBean;
	private PurchaseRequestResBean mPurchaseRequestResBean;

	/**
	 * One-element URL arrays; only index 0 is ever read, as the form's action.
	 */
	private String[] sp_stgURL = {
			//docomo決済1(stg)
			"https://payment1.smt.docomo.ne.jp/smph/payment/gabapa13.srv"
	};
	private String[] sp_mainURL = {
			//docomo決済1(本番)
			"https://payment1.smt.docomo.ne.jp/smph/payment/gabapa11.srv"
	};
	/**
	 * Assigned only when Property.getEnvironment() returns 1 or 2; for any other value it stays
	 * null and threadFinishListener reads sp_Env[0].
	 */
	private String[] sp_Env;

	// spモード決済確定後帰ってくる
	private static final String DOCOMO_PAYMENT_FINISH = "/meta/SPModePurchaseEndAction.do";
	// spモード決済キャンセルの場合
	private static final String DOCOMO_PAYMENT_CANCEL = "/meta/SPModeErrorNotifyAction.do";
	// spモード決済中にエラーが発生した場合
	private static final String DOCOMO_PAYMENT_ERROR = "/meta/SPModeErrorNotifyAction.do";


	/**
	 * Set once a finish, cancel or error path is reached; from then on shouldOverrideUrlLoading
	 * loads nothing, and none of the three path checks in onPageStarted fire again. This keeps the
	 * handoff or error notice to a single occurrence.
	 */
	private boolean mIsDocomoPaymentFinish = false;


	/**
	 * The three bean arguments travel as Serializable extras and are cast back in
	 * threadOnCreateInit; FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing instance
	 * of this screen.
	 */
	public static void startActivity(Context mContext, PurchaseBean pBean, String openIdPreSessionId, OpenIDPostProcessingReqBean docomoAuthResParm, SigninResBean signinResBean) {
		MLog.d("#4642 SpModePurchaseStart startActivity()");
		Intent startIntent = new Intent(mContext, SpModePurchaseStart.class);
		startIntent.putExtra(INTENTEXTRA_PURCHASE_BEAN, pBean);
		startIntent.putExtra(INTENTEXTRA_OPENID_PRE_SESSIONID, openIdPreSessionId);
		startIntent.putExtra(INTENTEXTRA_DOCOMO_AUTH_RES_PARN, docomoAuthResParm);
		startIntent.putExtra(INTENTEXTRA_SIGNIN_RES_BEAN, signinResBean);
		startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mContext.startActivity(startIntent);
	}

	protected void setScreenOrientation() {
		if (WebStoreAction.isTablet(getApplicationContext())) {
			if (Util.isLandScape(this)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	public void threadOnCreateInit() throws Exception {
		MLog.d("#4642 SpModePurchaseStart threadOnCreateInit()");
		//レイアウトの決定
		setContentView(R.layout.spmode_webview);

		switch(Property.getEnvironment()) {
			case 1:
				sp_Env = sp_mainURL;
				break;
			case 2:
				sp_Env = sp_stgURL;
				break;
		}

		mPurchaseBean = (PurchaseBean) getIntent().getSerializableExtra(INTENTEXTRA_PURCHASE_BEAN);
		mOpenIdPreSessionId = this.getIntent().getStringExtra(INTENTEXTRA_OPENID_PRE_SESSIONID);
		mOpPostBean = (OpenIDPostProcessingReqBean) this.getIntent().getSerializableExtra(INTENTEXTRA_DOCOMO_AUTH_RES_PARN);
		mSigninResBean = (SigninResBean) getIntent().getSerializableExtra(INTENTEXTRA_SIGNIN_RES_BEAN);
		//DOCOMO決済ブラウザWebview
		mWebview = new WebView(this);
		LinearLayout sply = (LinearLayout)findViewById(R.id.spmode_layout);
		// -1 is MATCH_PARENT for width and height.
		sply.addView(mWebview, -1, -1);
		//タイトルバー
		mSptv = (TextView)findViewById(R.id.Title_Name);
		mSptv.setText("spモード決済");
		mTitleProgress = (ProgressBar) findViewById(R.id.Title_ProgressBar);

		FrameLayout closeBtn = (FrameLayout) findViewById(R.id.inbrowser_closebtn);
		closeBtn.setOnClickListener(closeClickListener);
	}

	public void threadOnCreate() throws Exception {
		MLog.d("#4642 SpModePurchaseStart threadOnCreate()");
		// Phones sign in again with the stored mail address and password looked up by
		// mSigninResBean.moraUserId, so the sign-in extra is required on phones; tablets skip this
		// step.
		if(!WebStoreAction.isTablet(getApplicationContext())) {
			//タブレット以外の場合は再度サーバーにログインを実施する
			AccountAction.signInAutoGetToken(TableAccount.getMailAddress(mSigninResBean.moraUserId), TableAccount.getPassword(mSigninResBean.moraUserId));
		}
		//openID、docomoID認証後処理（セッションID持って）
		OpenIDPostProcessingReqBean opPostBean = new OpenIDPostProcessingReqBean();
		opPostBean.payCategory = "03";
		opPostBean.payMethod = "06";
		// The session id comes from the intent's pre-session extra, and params are copied from the
		// auth bean passed at launch.
		opPostBean.sessionId = mOpenIdPreSessionId;
		opPostBean.params = mOpPostBean.params;

		MLog.d("#4642 SpModePurchaseStart OpenIDPostProcessingDo() call");
		MoraHttpController moraHttpController = new MoraHttpController(Http.Method.POST, Property.getMapfServer(), Property.getOpenIDPostProcessingDo(), opPostBean);
		// The response is discarded; an exception thrown here ends threadOnCreate before the
		// purchase request is sent.
		moraHttpController.getBean(OpenIDPostProcessingResBean.class);

		MLog.d("#4642 SpModePurchaseStart sendPurchaseRequest() call");
		// Supplies the four hidden form fields and the purchaseRequestId later handed to
		// SpModePurchaseEnd; threadFinishListener needs it set, so it must run after this method.
		mPurchaseRequestResBean = DownloadUtils.sendPurchaseRequest(mPurchaseBean);
	}

	public void threadFinishListener() throws Exception {
		MLog.d("#4642 SpModePurchaseStart threadFinishListener()");
		// Settings and clients must be in place before the load below, because the page submits
		// itself from an onLoad script that needs JavaScript.
		loadSpModePurchaseWebViewSetting();

		// Posts four hidden fields to sp_Env[0] as soon as the page loads; only sCptok is
		// URL-encoded as Shift-JIS, while the other three values are inserted as they are.
		String docomoPaymentRequest =
		"<html>" +
			"<head>" +
				"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=Shift-JIS\">" +
			"</head>" +
			"<body onLoad=\"JavaScript: document.forms[0].submit();\">" +
				"<form method=\"post\" action=\"" + sp_Env[0] + "\" > " +
					"<input type=\"hidden\" name=\"sTerkn\" value=\"" + mPurchaseRequestResBean.sTerkn + "\"> " +
					"<input type=\"hidden\" name=\"sSpcd\" value=\"" + mPurchaseRequestResBean.sSpcd + "\"> " +
					"<input type=\"hidden\" name=\"sCptok\" value=\"" + URLEncoder.encode(mPurchaseRequestResBean.sCptok,"Shift-JIS") + "\"> " +
					"<input type=\"hidden\" name=\"sNuidset\" value=\"" + mPurchaseRequestResBean.sNuidset + "\"> " +
				"</form>" +
			"</body>" +
		" </html>";

		MLog.d("#4642 SpModePurchaseStart docomoPaymentRequest action:" + sp_Env[0]);
		// The HTML is loaded as data with empty base and history URLs, so the first real
		// navigation is the form post itself.
		mWebview.loadDataWithBaseURL("", docomoPaymentRequest, "text/html", "Shift-JIS", "");
	}

	private void loadSpModePurchaseWebViewSetting() {
		MLog.d("#4642 SpModePurchaseStart loadSpModePurchaseWebViewSetting()");

		mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setBuiltInZoomControls(false);
		mWebview.getSettings().setDefaultTextEncodingName("Shift-JIS" );
		// モラの情報をUAに付与する
		String ua = mWebview.getSettings().getUserAgentString();
		// The app's own string is appended to the default user agent, not substituted for it.
		mWebview.getSettings().setUserAgentString(ua + AndroidUtil.getMoraUAStr());
		MLog.d("setWebViewSetting() UA:" + mWebview.getSettings().getUserAgentString());

		// The chrome client only delegates to the default behaviour and logs window closes.
		mWebview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
			@Override
			public void onCloseWindow(WebView window) {
				super.onCloseWindow(window);
				MLog.d("#4642 SpModePurchaseStart loadOpenIDAuthWebViewSetting onCloseWindow()");
			}
		});

		//リンクをクリックした時の設定
		mWebview.setWebViewClient(new WebViewClient() {

			/**
			 * webView url遷移処理
			 * リンククリック時,リダイレクト時に実行される.
			 */
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returns true in every path except one, so the web view never loads a URL on its
				// own: ordinary links are loaded explicitly with loadUrl, and after the payment
				// flag is set nothing loads at all. The exception is an external URL whose intent
				// fails checkStartIntent, which returns false and lets the web view load it in
				// place. For example, a URL containing "/smph/html/maintenance" opens in an
				// outside viewer and this page stops loading.
				MLog.d("#4642 SpModePurchaseStart loadOpenIDAuthWebViewSetting shouldOverrideUrlLoading() url:" + url);
				if( !mIsDocomoPaymentFinish ) {
					//外部ブラウザ起動
					if (isOutBrowser(url)) {
						//別ブラウザをも起動して離脱させる
						Uri browserUri = Uri.parse(url);
						Intent BrowserIntent = new Intent(Intent.ACTION_VIEW, browserUri);
						if ( AndroidUtil.checkStartIntent(getApplicationContext(), BrowserIntent, 1) ) {
							startActivity(BrowserIntent);
							//このWebViewの読み込みを止める
							view.stopLoading();
							return true;
						} else {
							return false;
						}
					} else {
						//通常どおりリンク処理
						view.loadUrl(url);
					}
				}
				return true;
			}

			/**
			 * ページ表示時別url遷移処理(onLoadResource前)
			 * 表示時,前処理。
			 */
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				MLog.d("#4642 SpModePurchaseStart loadOpenIDAuthWebViewSetting onPageStarted() url:" + url);
				MLog.d("#4642 SpModePurchaseStart loadOpenIDAuthWebViewSetting onPageStarted() UA:" + mWebview.getSettings().getUserAgentString());
				try {
					// A malformed URL throws URISyntaxException, which the catch below passes to
					// the inherited doException.
					URI uri = new URI(url);
					MLog.d("#4642 SpModePurchaseStart url.getHost()" + uri.getHost());
					MLog.d("#4642 SpModePurchaseStart url.getPath()" + uri.getPath());
					MLog.d("#4642 SpModePurchaseStart url.getQuery()" + uri.getQuery());
					//spモード決済成功地点に返ってきた場合
					if( uri.getPath() != null && uri.getPath().indexOf(DOCOMO_PAYMENT_FINISH) > -1 && !mIsDocomoPaymentFinish ) {
						MLog.d("#4642 SpModePurchaseStart DocomoAuthFinish");
						mIsDocomoPaymentFinish = true;
						mWebview.stopLoading();
						//spモード決済完了処理へ引き継ぐ
						SpModePurchaseEnd.startActivity(StaticInfo.getBaseActivity(), mPurchaseBean, mPurchaseRequestResBean.purchaseRequestId);
						finish();
						return;
					}

					//spモード決済キャンセル地点に返ってきた場合
					if( uri.getPath() != null && uri.getPath().indexOf(DOCOMO_PAYMENT_CANCEL) > -1 && !mIsDocomoPaymentFinish ) {
						MLog.d("#4642 SpModePurchaseStart DocomoPaymentCancel");
						mIsDocomoPaymentFinish = true;
						mWebview.stopLoading();
						// A new Exception is passed only to satisfy the error-dialog signature;
						// the message resource carries the cancel notice.
						showErrDialogNoticeFinish(getString(R.string.ERR_MSG_SP_MODE_PAYMENT_CANCEL), new Exception());
						return;
					}

					//spモード決済エラー地点に返ってきた場合
					if( uri.getPath() != null && uri.getPath().indexOf(DOCOMO_PAYMENT_ERROR) > -1 && !mIsDocomoPaymentFinish ) {
						MLog.d("#4642 SpModePurchaseStart DocomoPaymentError");
						mIsDocomoPaymentFinish = true;
						mWebview.stopLoading();
						showErrDialogNoticeFinish(getString(R.string.ERR_MSG_SP_MODE_PAYMENT_ERROR),  new Exception());
						return;
					}


				} catch (Exception e) {
					MLog.e("#4642 SpModePurchaseStart error:" + e.getMessage());
					doException(e);
					return;
				}

				//ProgressBarの制御
				mTitleProgress.setVisibility(View.VISIBLE);
			}

			/**
			 * ページ表示時別url遷移処理(onLoadResource後)
			 * ページ読み込み完了後に実行される.
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				MLog.d("#4642 SpModePurchaseStart loadOpenIDAuthWebViewSetting onPageFinished() url:" + url);
				// Hidden on every page finish, including pages whose start never showed it.
				mTitleProgress.setVisibility(View.GONE);
			}

		});
	}

	/**
	 * 別ブラウザで開くか判定
	 */
	private boolean isOutBrowser(String urlStr){
		// Plain substring match anywhere in the full URL, query included; the first list entry
		// found ends the search, and an empty string per Util.isEmpty gives false.
		boolean isOutBrowser = false;
		if( !Util.isEmpty(urlStr) ) {
			for (String outBrowserStr : OUT_BROWSER_LIST) {
				if(urlStr.indexOf(outBrowserStr) > -1) {
					isOutBrowser = true;
					break;
				}
			}
		}
		return isOutBrowser;
	}

	public void customOnResume() throws Exception {
		MLog.d("#4642 SpModePurchaseStart customOnResume()");
		unsetConnectRecv();
	}

	protected void onPause() {
		super.onPause();
		MLog.d("#4642 SpModePurchaseStart onPause()");
	}

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
    	@Override
		public void onClick(View v) {
			SpModePurchaseStart.this.finish();
		}
	};


	/**
	 * WebViewで戻れる場合は前のページに戻す
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Back steps through the web view's history while any remains; only when none is
				// left does the default key handling run.
				if (mWebview.canGoBack()) {
					mWebview.goBack();
					return false;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}


}
