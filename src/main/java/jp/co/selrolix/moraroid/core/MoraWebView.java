/*
 * An activity that hosts one WebView and opens a start URL passed in the launching Intent. The URL
 * is loaded by GET with a query string appended, or by POST with the same string as the body. The
 * static start overloads pack the URL, request parameters, POST flag and loading-overlay flag into
 * Intent extras, and customOnCreate reads them back, builds the toolbar, swipe layout and WebView,
 * then issues the first load. MyWebViewClient hands two custom URL schemes to other activities and
 * shows or hides the overlay around page loads. MyWebChromeClien answers window-open requests.
 * Pull-to-refresh reloads, the back key walks WebView history, and onDestroy clears WebStorage.
 */
package jp.co.selrolix.moraroid.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.webkit.MjiWebChromeClient;
import jp.co.selrolix.moraroid.widget.MoraSwipeRefreshLayout;
import jp.co.selrolix.moratouch.R;

public class MoraWebView extends MoraActivity implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Prefix removed from the request-parameter string to recover the search word, e.g.
	 * "keyWord=abc" leaves "abc".
	 */
	public static final String REQUEST_PARAM_SEARCH_KEY_WORD	= "keyWord=";
	public static final String INTENT_START_URL					= "url";
	public static final String INTENT_REQUEST_PARAMS			= "request_params";
	public static final String INTENT_IS_POST					= "is_post";
	public static final String INTENT_IS_SHOW_LOADING			= "is_show_loading";
	/**
	 * Read from the Intent; in GET mode it is overwritten with the full URL including the query
	 * string.
	 */
	protected String mStartUrl;
	protected WebView mWebView;
	protected String mSearchWord;
		
	/** ローディングWebViewを表示するかのフラグ */
	protected boolean misShowLoadingLayout = false;
	
	/** ローディングレイアウトのビュー */
	protected LinearLayout mLoadingLayout;
	
	/** P2Rセットイベントリスナー */
	protected MoraSwipeRefreshLayout mSwipeRefreshLayout;
	
	/**
	 * Every other start overload funnels into this one; setFlags replaces any flags the Intent
	 * already had rather than adding to them.
	 */
	private static void start(Context context, int aIntentFlag, String aStartUrl, boolean aIsPost, String aRequestParams, boolean aIsShowLoading) {
		Intent intent	= new Intent(context, MoraWebView.class);
		intent.setFlags(aIntentFlag);
		intent.putExtra(INTENT_START_URL, aStartUrl);
		intent.putExtra(INTENT_REQUEST_PARAMS, aRequestParams);
		intent.putExtra(INTENT_IS_POST, aIsPost);
		intent.putExtra(INTENT_IS_SHOW_LOADING, aIsShowLoading);
		context.startActivity(intent);
	}
	
	/**
	 * NEW_TASK lets a non-activity Context start the screen; CLEAR_TOP reuses an instance already
	 * in the task and finishes the activities above it.
	 */
	private static void start(Context context, String aStartUrl, boolean aIsPost, String aRequestParams, boolean aIsShowLoading) {
		start(context, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP,aStartUrl,aIsPost,aRequestParams,aIsShowLoading);
	}
	
	/**
	 * Plain GET with no extra parameters and no loading overlay.
	 */
	public static void start(Context context, String aStartUrl){
		start(context, aStartUrl, false, null, false);
	}

	public static void start(Context context, int aIntentFlag, String aStartUrl){
		start(context, aIntentFlag, aStartUrl, false, null, false);
	}

	/**
	 * The word is passed verbatim as the request-parameter string, so it follows cpid in the
	 * query; customOnCreate recognises the search URL and strips the first "keyWord=" it contains.
	 */
	public static void startSearch(Context context, String aSearchWord){
		start(context, Property.getSearchUrl(), false, aSearchWord,true);
	}
	
	/**
	 * カスタムonCreate。
	 * onCreate()でMoraExceptinをキャッチして、リスナインターフェイスでmain threadに通知する
	 *  other thread でkick された場合有効
	 */
	@Override
	public void customOnCreate() throws Exception {
		Intent intent		= this.getIntent();
		mStartUrl			= intent.getStringExtra(INTENT_START_URL);
		boolean isPost		= intent.getBooleanExtra(INTENT_IS_POST,false);
		String requestParams= intent.getStringExtra(INTENT_REQUEST_PARAMS);
		misShowLoadingLayout= intent.getBooleanExtra(INTENT_IS_SHOW_LOADING,false);
		
		// The layout must be set before any findViewById below, or those lookups return null.
		setContentView(R.layout.mora_webview);
		
		// ツールバー処理
		Toolbar toolbar = (Toolbar) findViewById(R.id.mora_toolbar);
		// The toolbar becomes the support action bar before showActionBar and setNavigationView
		// run.
		setSupportActionBar(toolbar);

		// ナビゲーションアクティティーを表示
		super.showActionBar();

		//	ナビゲーション表示設定
		setNavigationView();
		
		// スワイプリフェッシュレイアウトイベントリスナ
		mSwipeRefreshLayout = (MoraSwipeRefreshLayout)findViewById(R.id.swipe_layout);
		mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);
		mSwipeRefreshLayout.setColorSchemeResources(
                R.color.swipe_refresh_color1,
                R.color.swipe_refresh_color2,
                R.color.swipe_refresh_color3,
                R.color.swipe_refresh_color4);
		// This activity receives the pull gesture in onRefresh.
		mSwipeRefreshLayout.setOnRefreshListener(this);

		// The title is the app name in both cases; the search word is only stored in mSearchWord.
		String title = getString(R.string.app_name);
		if(Property.getSearchUrl().equals(mStartUrl)) {
			// Example: "keyWord=caf%C3%A9" becomes "caf%C3%A9" and Uri.decode then gives "café".
			mSearchWord = requestParams.replaceFirst(REQUEST_PARAM_SEARCH_KEY_WORD, "");
			mSearchWord = Uri.decode(mSearchWord);
		}
		setToolBarTitle(title);
		mWebView = (WebView)findViewById(R.id.main_webview);
		
		// Set WebView Setting.
		setWebViewSetting();
		
		// The chrome client is built with this activity so its onCreateWindow can reach it.
		mWebView.setWebChromeClient(new MyWebChromeClien(this));
		mWebView.setWebViewClient(new MyWebViewClient());
		
		// ローディングWebVIewを表示
		mLoadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
		
		// POST時のリクエストパラメータを渡す用のbyte配列
		byte[] postData = null;
		String postString = "";
		
		// Cpidを設定
		postString = "cpid=" + StaticInfo.getConversion();
		if(requestParams != null){
			postString += "&"+ requestParams;
		}
		
		if(isPost){
			// getBytes uses the platform default charset, which is UTF-8 on Android.
			postData	= postString.getBytes();
			mWebView.postUrl(mStartUrl, postData);
		}else{
			mStartUrl += "?" + postString;
			MLog.d("startUrl:" + mStartUrl);
			mWebView.loadUrl(mStartUrl);
		}
		
	}

	
	//スワイプリフェッシュ
	@Override
	public void onRefresh() {
		// The spinner is cleared after a fixed 1000 ms on the main looper, whether or not the
		// reload has finished.
		if (mWebView != null){
			// Load a web page
            mWebView.reload();
            MLog.d("SwipeRefreshWebView webview.reload() MoraWebView");
		}
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					// refresh complete
					if (mSwipeRefreshLayout != null)
		        	mSwipeRefreshLayout.setRefreshing(false);
				}
			}, 1000);
	}
	
	
	@Override
	public void customOnResume() throws Exception {
		unsetConnectRecv();
	}
	

	/**
	 * Keeps ordinary pages inside the WebView and drives the loading overlay.
	 */
	public class MyWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// Returning true stops the WebView from loading these schemes; the view Intent is
			// started only if AndroidUtil.checkStartIntent accepts it, and other URLs return false
			// so the WebView loads them itself.
			if(url.startsWith("mora://") || url.startsWith("market://")){
				Intent intent	= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 	if(AndroidUtil.checkStartIntent(getApplicationContext(),intent,4)) {
			 		startActivity(intent);
			 	}
			 	return true;
			}
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if(mSwipeRefreshLayout != null){
				// The overlay is skipped during a pull refresh, where the spinner already shows
				// progress, and also when the Intent did not request it.
				if(!mSwipeRefreshLayout.isRefreshing() && mLoadingLayout != null && misShowLoadingLayout){
					mLoadingLayout.setVisibility(View.VISIBLE);
				}
            }
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			
			// Any finished load hides the overlay, including loads that never showed it.
			if(mLoadingLayout != null){
				if(mLoadingLayout.getVisibility() == View.VISIBLE){
					mLoadingLayout.setVisibility(View.GONE);
				}
			}
		}
	}
	
	
	// WebViewの設定します。
	protected void setWebViewSetting(){
		
		// Keeps the default user-agent string and appends the suffix from AndroidUtil.
		String temp =  mWebView.getSettings().getUserAgentString();
		temp += AndroidUtil.getMoraUAStr();
		mWebView.getSettings().setUserAgentString(temp);
		MLog.d("setWebViewSetting() UA:" + mWebView.getSettings().getUserAgentString());
		
		// With these two settings, window.open and target-blank links call
		// MyWebChromeClien.onCreateWindow instead of loading in this view.
		mWebView.getSettings().setSupportMultipleWindows(true);		// 別ウィンドウ属性
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // JavaScriptによるWindow
		mWebView.getSettings().setJavaScriptEnabled(true); // JavaScriptのON/OFF。デフォルトはOFF
		mWebView.getSettings().setBuiltInZoomControls(false); // ズームコントロール無効
		// Compatibility mode lets an HTTPS page load some insecure subresources.
		mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		// サードパーティCookieの受信を許可する
		android.webkit.CookieManager cookiemanager = android.webkit.CookieManager.getInstance();
		// Third-party cookie acceptance is set per WebView, so it applies to this view only.
		cookiemanager.setAcceptThirdPartyCookies(mWebView, true);
		MLog.d("MoraWebView.setWebViewSetting() - Allowed third party cookies.");
	}
	
	/**
	 * ActionBar使用メニューのセット、サブクラスでオーバーライドするのでnull実装
	 */
	@Override
	protected void setOptionsMenu(Menu menu) {
	}
	
	/**
	 * オプションメニュ初期化時処理、サブクラスでオーバーライドするのでnull実装
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Androidの戻るボタン
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps to the previous page while history exists; otherwise the default handling
		// applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN && mWebView.canGoBack()) {
			mWebView.goBack();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected class MyWebChromeClien extends MjiWebChromeClient{

		public MyWebChromeClien(MoraActivity aActivity) {
			super(aActivity);
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}
		
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			
			Intent intent;
			// This Intent is used only as a gate for checkStartIntent; it is not started here.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Property.getFeatureMoreUrl()));
			if(AndroidUtil.checkStartIntent(getApplicationContext(),intent,1)) {
				// The popup WebView is never shown. Its client intercepts every URL, sending http,
				// https and the two custom schemes out through ACTION_VIEW and dropping anything
				// else. It always returns true, so the popup itself loads nothing.
				WebView webView = new WebView(view.getContext());
				webView.setWebViewClient(new WebViewClient(){
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						Uri uri = Uri.parse(url);
						String scheme = uri.getScheme();
						if("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
								|| url.startsWith("mora://") || url.startsWith("market://")){
							Intent intent	= new Intent(Intent.ACTION_VIEW,uri);
							startActivity(intent);
						}
						return true;
					}
				});
				// Setting the view on the transport and sending resultMsg completes the window
				// request; returning false reports that no window was created.
				WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
				transport.setWebView(webView);
				resultMsg.sendToTarget();
				return true;
			}
			return false;
		}
	}


	/**
	 * WebStorageのデータを全て削除する。
	 */
	@Override
	public void onDestroy() {

		try {
		// WebStorage.getInstance() is process-wide, so this clears web storage for every WebView
		// in the app, not just this one.
		WebStorage.getInstance().deleteAllData();
		} catch (Exception e) {
			MLog.e("onProgressChanged error:" + e.getMessage(), e);
		}
		super.onDestroy();
	}


}
