/*
 * A notice-page variant of the web view activity whose Intent extra decides whether the toolbar,
 * navigation and title are set up. It loads like its parent but disables the cache. It closes
 * itself with RESULT_OK on back, on a load error, or when a page has not finished 10 seconds after
 * it started. On each pause it inserts or deletes the current notice id in TableMoraWebViewNotice,
 * following a don't-show-again flag kept in StaticInfo.
 */
package jp.co.selrolix.moraroid.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import jp.co.selrolix.moraroid.db.TableMoraWebViewNotice;
import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.widget.MoraSwipeRefreshLayout;
import jp.co.selrolix.moratouch.R;

public class MoraWebViewNotice extends MoraWebView {
	public static final long MORA_WEBVIEW_NOTICE_DEFAULT_VALUE = -1L;
	public static final long MORA_WEBVIEW_NOTICE_INITIAL_VALUE = -2L;
	public static final String INTENT_IS_SHOW_MENU	= "is_show_menu";
	
	/** メニューを表示するかのフラグ */
	private boolean	mIsShowMenu = false;
	
	/**
	 * Same as the parent's full start but targets this class and adds the menu flag.
	 */
	private static void start(Context context, int aIntentFlag, String aStartUrl, boolean aIsPost, String aRequestParams, boolean aIsShowLoading, boolean aIsShowMenu) {
		Intent intent	= new Intent(context, MoraWebViewNotice.class);
		intent.setFlags(aIntentFlag);
		intent.putExtra(INTENT_START_URL, aStartUrl);
		intent.putExtra(INTENT_REQUEST_PARAMS, aRequestParams);
		intent.putExtra(INTENT_IS_POST, aIsPost);
		intent.putExtra(INTENT_IS_SHOW_LOADING, aIsShowLoading);
		intent.putExtra(INTENT_IS_SHOW_MENU, aIsShowMenu);
		context.startActivity(intent);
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
		mIsShowMenu			= intent.getBooleanExtra(INTENT_IS_SHOW_MENU,false);
		
		setContentView(R.layout.mora_webview);
		
		// Without the menu flag no toolbar or navigation is attached, so the screen shows only the
		// page.
		if(mIsShowMenu){
			// ツールバー処理
			Toolbar toolbar = (Toolbar) findViewById(R.id.mora_toolbar);
			setSupportActionBar(toolbar);
			
			// ナビゲーションアクティティーを表示
			super.showActionBar();
			
			//	ナビゲーション表示設定
			setNavigationView();
		}
		
		// スワイプリフェッシュレイアウトイベントリスナ
		mSwipeRefreshLayout = (MoraSwipeRefreshLayout)findViewById(R.id.swipe_layout);
		mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);
		mSwipeRefreshLayout.setColorSchemeResources(
                R.color.swipe_refresh_color1,
                R.color.swipe_refresh_color2,
                R.color.swipe_refresh_color3,
                R.color.swipe_refresh_color4);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		if(mIsShowMenu){
			String title = getString(R.string.app_name);
			if(Property.getSearchUrl().equals(mStartUrl)) {
				mSearchWord = requestParams.replaceFirst(REQUEST_PARAM_SEARCH_KEY_WORD, "");
				mSearchWord = Uri.decode(mSearchWord);
			}
			setToolBarTitle(title);
		}
		
		mWebView = (WebView)findViewById(R.id.main_webview);
		
		// Set WebView Setting.
		setWebViewSetting();
		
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
		
		//	キャッシュ設定
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		if(isPost){
			postData	= postString.getBytes();
			mWebView.postUrl(mStartUrl, postData);
		}else{
			mStartUrl += "?" + postString;
			MLog.d("startUrl:" + mStartUrl);
			mWebView.loadUrl(mStartUrl);
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back checks run in order: close the popup list, leave the search view, close the drawer,
		// then finish with RESULT_OK. Unlike the parent, back never walks WebView history here.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN && mListPopupWindow != null && mListPopupWindow.isShowing()){
				mListPopupWindow.dismiss();
				return false;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN && isShowSearchView) {
			menuSelectHome();
			return false;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN && closeDrawerLayout()) {
			return false;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN){
			setResult(RESULT_OK);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	public class MyWebViewClient extends WebViewClient {
		
		/**
		 * Both fields are read by the watcher thread. timeout is cleared when a page finishes, and
		 * loadCount numbers each started load so a watcher from an older load does nothing.
		 */
		volatile boolean timeout = true;
		volatile int loadCount = 0;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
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
			timeout = true;
			// Example: the first load takes number 1; if a redirect starts load 2 within 10 s,
			// watcher 1 sees loadCount 2 and leaves the screen open.
			final int myLoad = ++loadCount;
			super.onPageStarted(view, url, favicon);
            if (mSwipeRefreshLayout != null) {
                if (!mSwipeRefreshLayout.isRefreshing() && mLoadingLayout != null && misShowLoadingLayout) {
                    mLoadingLayout.setVisibility(View.VISIBLE);
                }
            }

			// 読み込みのタイムアウト監視スレッドを作る
			Thread thread = new Thread(new Runnable() {
				public void run() {
					// カウントダウン
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The screen closes only if no page has finished since this load started and
					// no newer load has begun.
					if (timeout && myLoad == loadCount) {
						setResult(RESULT_OK);
						MoraWebViewNotice.this.finish();
					}

				}
			});
			// スレッドをスタート
			thread.start();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			timeout = false;
			if(mLoadingLayout != null && mLoadingLayout.getVisibility() == View.VISIBLE){
				mLoadingLayout.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Any reported load error closes the notice with the same RESULT_OK used for back and
		 * timeout.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
		    String description, String failingUrl) {
			// エラーが発生したときの処理
			setResult(RESULT_OK);
			finish();
		}
	}
	
	@Override
	public void onDestroy() {
			try {
				WebStorage.getInstance().deleteAllData();
			} catch (Exception e) {
				MLog.e("onProgressChanged error:" + e.getMessage(), e);
			}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Runs on every pause, so the table matches the flag each time the screen is left. Errors
		// are only logged so that super.onPause, which Android requires, still runs.
		try {
			if(StaticInfo.getDontShowAgainFlag()){
				TableMoraWebViewNotice.insert(StaticInfo.getWebViewNoticeId());
			}else{
				TableMoraWebViewNotice.delete(StaticInfo.getWebViewNoticeId());
			}
		} catch (Exception e) {
			MLog.e("MoraWebViewNotice.onPause:" + e.getMessage(), e);
		}
		super.onPause();
	}
}
