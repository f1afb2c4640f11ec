/*
 * Runs an in-app payment flow inside a WebView: a pre-connect check, OpenID authentication, a
 * purchase request, an optional user authorization page and then the download. customOnCreate
 * builds the WebView and loads the SBM configuration on a worker thread. The first customOnResume
 * calls preLoad, which either shows the pre-connect pages or goes straight to executePre.
 * executePre fetches OpenID parameters and auto-posts them, and the WebViewClient catches the
 * redirect to the post-processing path and passes its query to OpenIDPostSystem. That leads on to
 * thePurchaseMode and then either runDownloadSystem, or the authorization page followed by
 * writeAuthoryBefore and runSBMSoldSystem; steps share instance fields such as superDig, cookie,
 * the back and login flags and the thredParam_ hand-off fields.
 */
package jp.co.selrolix.moraroid.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.selrolix.moraroid.activity.account.AccountAction;
import jp.co.selrolix.moraroid.activity.download.utils.DownloadUtils;
import jp.co.selrolix.moraroid.appmeasurement.BeanPurchaseFinish;
import jp.co.selrolix.moraroid.bean.PurchaseBean;
import jp.co.selrolix.moraroid.bean.SBMPurchaseConfigBean;
import jp.co.selrolix.moraroid.bean.meta.OpenIDAuthRequestParamBean;
import jp.co.selrolix.moraroid.bean.meta.OpenIDPostProcessingReqBean;
import jp.co.selrolix.moraroid.bean.meta.OpenIDPostProcessingResBean;
import jp.co.selrolix.moraroid.bean.meta.OpenIDPreProcessingReqBean;
import jp.co.selrolix.moraroid.bean.meta.OpenIDPreProcessingResBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseRequestResBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseResultResBean;
import jp.co.selrolix.moraroid.bean.meta.SBMSoldReqBean;
import jp.co.selrolix.moraroid.bean.meta.SigninResBean;
import jp.co.selrolix.moraroid.core.smbpurchase.SMBPurchaseConfigureFactory;
import jp.co.selrolix.moraroid.db.TableAccount;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MAPFException;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.net.ResultCode;
import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.webstore.WebStoreAction;
import jp.co.selrolix.moraroid.widget.DialogManager;
import jp.co.selrolix.moratouch.R;

/**
 * SBM決済のWEBView
 *
 */
public class SBMPurchaseWebView extends MoraActivity {

	/**
	 * Intent extra key under which startActivity stores the SigninResBean; customOnCreate and
	 * customOnResume read it back with the same key.
	 */
	private static final String INTENTEXTRA_SIGNIN_RES_BEAN = "intent_signin_res_bean";

	/**
	 * Intent extra key for the PurchaseBean, written by startActivity and read in customOnCreate
	 * and customOnResume.
	 */
	private static final String INTENTEXTRA_PURCHASE_BEAN = "intent_purchase_bean";

	/**
	 * Created in code in customOnCreate and added to the sbmpurchase_layout container;
	 * thePurchaseMode replaces its WebViewClient twice, so which callbacks are active depends on
	 * how far the flow has gone.
	 */
	private WebView webview;

	/**
	 * Filled on the pre-processing worker thread in executePre and read later on the UI thread;
	 * OpenIDPostSystem takes its sessionId, so it must be set before the post-processing redirect
	 * arrives.
	 */
	private OpenIDPreProcessingResBean opPreRes;

	/**openIDAuthに送るパラメータ**/
	private String openIDauthContents;
	/**openIDAuth用ボタン**/
	private Button preBtn;
	/**
	 * Hidden until the pre-connect finish page loads; its button then starts executePre.
	 */
	private LinearLayout preBtnLy;
	/** WebView閉じるボタン */
	private FrameLayout closeBtn;

	/**IntentのSigninResBean**/
	private SigninResBean mSigninResBean;
	/**IntentのPurchaseBean**/
	private PurchaseBean mPurchaseBean;

	/**事前処理失敗時などのエラーがあった場合用**/
	private boolean preError = false;
	/**Backボタンをロックして戻すさせないための制御**/
	private boolean lockBack = false;

	/**SBMの定義定数**/
	private SBMPurchaseConfigBean sbmConfig = null;


	/**
	 * Makes preLoad run on the first customOnResume only, so coming back to this screen does not
	 * restart authentication.
	 */
	private boolean isFirstLoadComplete = false;

	/** 表示中のWaittingDialog */
	private Dialog superDig;

	/** ログイン画面でのダイアログ制御用タイマー */
	private Timer timer;

	/**
	 * Created with the activity, so Runnables posted here from the executePre worker and from
	 * tTask run on the main thread, where views and dialogs may be touched.
	 */
	private Handler myHandler = new Handler();

	/**
	 * Enables JavaScript, which the generated form needs because its onLoad script submits it.
	 * Stores the cookie of the pre-connect finish URL in the cookie field, and every later page
	 * start and finish writes it back. Without the pre-connect cookie it loads the pre-connect
	 * start page and leaves executePre to the button shown on the finish page; otherwise it starts
	 * executePre at once. Both paths install the authentication clients first.
	 */
	private void preLoad() throws Exception {
		// JavaScriptON
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setJavaScriptEnabled(true);
		CookieManager cMgr = CookieManager.getInstance();
		// クッキーの取得
		cookie = cMgr.getCookie(sbmConfig.sbmSetPreConnectFinishUrl );

		if (unDoneMySoftbankAuth() == true) {
			Util.L("---------------------------------------- SBMPurchaseWebView onCreate go openPre Cookie:" + cookie);
			loadOpenIDAuthWebViewSetting();
			/** SBMログイン時の制御フラグ*/
			isAuthAuto = false;
			// isAuthAuto was just set to false, so onProgressChanged closes the waiting dialog
			// once the pre-connect start page reaches full progress.
			webview.loadUrl(sbmConfig.sbmSetPreConnectStartUrl);
		} else {
			loadOpenIDAuthWebViewSetting();
			executePre();

		}


	}

	/**
	 * 事前接続完了済みのクッキーが無い場合はtrue
	 */
	private boolean unDoneMySoftbankAuth() {
		// Starts true and can only turn false; one match among all sbmDonePreConnectFinishUrl
		// entries is enough. For example, with two URLs where only the second cookie contains
		// sbmDoneCookieParam, the result is false. A null cookie counts as no match.
		boolean unDone = true;
		for (int i = 0; i < sbmConfig.sbmDonePreConnectFinishUrl.length; i++) {
			String c = CookieManager.getInstance().getCookie(sbmConfig.sbmDonePreConnectFinishUrl[i]);
			Util.L("---------------------------------------- SBMPurchaseWebView onCreate webview unDoneMySoftBankAuth...URL["
					+ sbmConfig.sbmDonePreConnectFinishUrl[i] + "] cookie[" + c + "]");
			if (c != null && c.indexOf(sbmConfig.sbmDoneCookieParam) > -1) {
				unDone = false;
				Util.L("---> false");
			}
		}
		return unDone;
	}


	/**
	 * 事前処理の実行
	 * @throws Exception
	 */
	private void executePre() throws Exception {
		//ID認証開始時
		superDig = DialogManager.showWaittingDialog(
				"ID認証中...", this, sbmPurchaseDialogKeyListener);

		// These payCategory and payMethod values are the same ones OpenIDPostSystem sends in its
		// post-processing request.
		final OpenIDPreProcessingReqBean opPreBean = new OpenIDPreProcessingReqBean();
		opPreBean.payCategory = "03";
		opPreBean.payMethod = "04";

		// The POST runs on a plain thread so the UI thread is not blocked; results come back
		// through myHandler on success and runOnUiThread on failure, because views and dialogs are
		// only touched on the main thread.
		Thread openPreThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					MoraHttpController moraHttpController = new MoraHttpController(Http.Method.POST, Property.getMapfServer(),
							Property.getOpenIDPreProcessingDo(), opPreBean);
					opPreRes = moraHttpController.getBean(OpenIDPreProcessingResBean.class);

					Util.L("---------------------------------------- SBMPurchaseWebView onCreate opPreRes: "
							+ opPreRes.resultCode);
					Util.L("---------------------------------------- SBMPurchaseWebView onCreate opPreRes: "
							+ opPreRes.requestUri);
					Util.L("---------------------------------------- SBMPurchaseWebView onCreate opPreRes: "
							+ opPreRes.sessionId);

					myHandler.post(new Runnable() {
						@Override
						public void run() {
							// Any result code other than SM0315000 (compared case-insensitively)
							// is wrapped in a MAPFException and passed to doException, which sets
							// preError and locks back.
							if (opPreRes.resultCode.equalsIgnoreCase("SM0315000") == false) {
								//事前処理エラーの場合の分岐
								doException(new MAPFException(opPreRes,opPreRes.resultCode));
							} else {
								String openIDauthParams = "";
								// Each returned name/value pair becomes a hidden input. Only the
								// value is URL-encoded, and names are inserted as given: name x
								// with value a b gives name="x" value="a+b".
								for (int ii = 0; ii < opPreRes.params.length; ii++) {
									openIDauthParams = openIDauthParams + "<input type=\"hidden\" name=\""
											+ opPreRes.params[ii].name + "\" value=\""
											+ URLEncoder.encode(opPreRes.params[ii].value) + "\" size=\"80\" style=\"display:none\"> ";
								}

								// The page's onLoad submits forms[0] by POST to
								// opPreRes.requestUri, so loading this HTML sends the parameters
								// there. The text is kept in openIDauthContents because
								// onPageStarted reloads it when the user backs onto the login
								// index in login mode.
								openIDauthContents =
									"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">"
									+ "<html><head>" + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
									+ "<title>OpenID Authentication Request...</title>" + "</head><body onLoad=\"document.forms[0].submit();\">"
									+ "<form enctype=\"application/x-www-form-urlencoded\" id=\"openid_message\" method=\"post\" action=\""
									+ opPreRes.requestUri
									+ "\" accept-charset=\"utf-8\"> "
									+ openIDauthParams
									+ "</form></body> </html>";

								Util.L("---------------------------------------- SBMPurchaseWebView onCreate webview url: "
										+ openIDauthContents);
								// History is cleared before the form loads so back cannot return
								// to earlier pages. isAuthAuto is set to true so onProgressChanged
								// leaves the waiting dialog open while the auto-submitted pages
								// load.
								webview.clearHistory();
								isAuthAuto = true;
								webview.loadData(openIDauthContents, "text/html", "UTF-8");
							}
						}
					});

				} catch (final Exception e) {
					Util.L("---------------------------------------- SBMPurchaseWebView onCreate ERROR: " + e.getMessage());
					// Only a MAPFException keeps its type and any other exception leaves e1 null,
					// but both branches end in doException after the waiting dialogs have been
					// closed on the UI thread.
					final MAPFException e1 =(e instanceof MAPFException) ?(MAPFException)e : null;

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							//WaittingDialogを閉じる
							DialogManager.closeWaittingDialog(SBMPurchaseWebView.this);
							if (superDig != null && superDig.isShowing() == true) {
								superDig.dismiss();
							}

							if (e1 == null) {
								doException(e);
							} else {
								final MAPFException openPreErr = e1;
								ResultCode.getKind(openPreErr.getResultCode());
								doException(e1);
							}
						}

					});

				}
			}
		});
		openPreThread.start();
	}




	/**
	 * Installs the WebChromeClient and WebViewClient for pre-connect, login and OpenID
	 * authentication. preLoad, the pre button and the retry inside thePurchaseMode all call it
	 * before executePre, so these clients replace any purchase-mode clients set earlier.
	 */
	private void loadOpenIDAuthWebViewSetting() {
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);

				// プログレスバーが最後までいくとダイアログを閉じる.
				if (newProgress >= 100) {
					Util.L("####################################################### close dialog !!! : " + isAuthAuto);
					// At full progress the dialog closes only while isAuthAuto is false; during
					// automatic steps, such as the auto-posted form or the login URL, it stays
					// open.
					if (isAuthAuto == false) {
						DialogManager.closeWaittingDialog(SBMPurchaseWebView.this);
						if (superDig != null && superDig.isShowing() == true) {
							superDig.dismiss();
						}
					}
				}
			}

			/**
			 * Windowの終了時処理
			 * @param window  閉じる Window.
			 */
			@Override
			public void onCloseWindow(WebView window) {
				Util.L("--------------------------- setWebChromeClient onCloseWindow");
				super.onCloseWindow(window);
				Util.L("--------------------------- setWebChromeClient window.canGoBack()" + window.canGoBack());
				// A window closed by script is handled like the back key: the view steps back when
				// it can, and isFromBackKey is set, which onPageStarted checks on the login index.
				if (window.canGoBack() == true) {
					window.goBack();
				}
				isFromBackKey = true;
			}

		});

		webview.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				// A blank page is loaded before the error is handled, so the browser's own error
				// page is not left on screen.
				view.loadUrl("about:blank");
				view.stopLoading();
				Util.L("openIDauthContents Error:" + errorCode + " /description: " + description + " / failingUrl:"
						+ failingUrl);

				// A failure on the post-processing path is not shown as an error. When the path
				// equals SBM_OPENID_AUTH_RESULT, the query after the searched marker goes to
				// OpenIDPostSystem, skipping the marker's eight characters and one more character;
				// with no marker, nothing happens.
				if (failingUrl.indexOf(SBM_PAYMENT_MEMBER_OPENID_AUTH_URL) > -1) {
					try {
						URI sbmUrl = new URI(failingUrl);
						if (sbmUrl.getPath().equalsIgnoreCase(SBM_OPENID_AUTH_RESULT)) {
							String uriQuery = sbmUrl.getQuery();
							int authStart = uriQuery.indexOf("SoftBank");
							if (authStart > -1) {
								String _params = uriQuery.substring(authStart + 9);
								OpenIDPostSystem(opPreRes, _params);
							}
						}

					} catch (URISyntaxException e) {
					} catch (Exception e) {
						doException(e);
					}
				} else {

					// Any other failing URL sets preError, so onPause will also finish the
					// activity; the dialog's button finishes it directly.
					preError = true;
					DialogManager.showExceptionDialog(SBMPurchaseWebView.this, "ERROR CODE:" + errorCode,
							description, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The saved cookie string is written onto every finished URL and synced, so the
				// cookie taken in preLoad is set for each page of the flow.
				CookieManager cMgr = CookieManager.getInstance();
				// クッキーの設定
				cMgr.setCookie(url, cookie);

				CookieSyncManager.getInstance().sync();

				Util.L("---------------------------------------- SBMPurchaseWebView onCreate webview onPageFinished url: "
						+ url);

				// tTask is a single TimerTask instance, and a TimerTask can be scheduled only
				// once, so a timer is created only while timer is still null. timer is never
				// reset, so the 3-second close happens at most once per activity.
				if (url.indexOf(sbmConfig.sbmLoginIndexUrl) > -1 && timer == null) {
					// ログイン画面ではタイマーでダイアログを閉じる.

					timer = new Timer(true);
					timer.schedule(tTask, 3000); // 3秒後に実行
					Util.L("---------------------------------------- SBMPurchaseWebView onCreate webview onPageStarted Timer Schedule Set...");
				}

				// Reaching the agree page cancels the pending close; timer stays non-null
				// afterwards, so a later login index page does not schedule another one.
				if (url.indexOf(sbmConfig.sbmAgreeUrl) > -1 && timer != null) {
					timer.cancel();
					Util.L("---------------------------------------- SBMPurchaseWebView onCreate webview onPageStarted Timer Canceled...");
				}

				// On the pre-connect finish page the continue button appears and back is locked,
				// so the flow can continue only through sbmOpenIDPreAuthNextBtnOnClick.
				if (url.indexOf(sbmConfig.sbmSetPreConnectFinishUrl) > -1) {
					Util.L("---------------------------------------- SBMPurchaseWebView onCreate webview onPageStarted PreConnectFinishUrl -> preBtnLy visible["
							+ url + "]");

					preBtnLy.setVisibility(View.VISIBLE);

					lockBack = true;
				}

				// Any page other than the password reissue page clears isFromBackKey, so the flag
				// carries over only across that page.
				if (url.indexOf(sbmConfig.sbmPwReissuUrl) < 0) {
					Util.L("---------------------------------------- SBMPurchaseWebView onCreate webview onPageStarted isFromBackKey = false ["
							+ url + "]");
					isFromBackKey = false;
				}

				// ログインURLの読込完了時はダイアログを閉じる
				if (url.indexOf(sbmConfig.sbmLoginUrl) > -1) {
					// Once the login page has finished loading, the waiting dialog is closed and
					// isAuthAuto drops to false, so later pages close the dialog through
					// onProgressChanged.
					Util.L("---------------------------------------- SBMPurchaseWebView onCreate webview Login Canceled...START");
					// ログイン中止
					DialogManager.closeWaittingDialog(SBMPurchaseWebView.this);
					if (superDig != null && superDig.isShowing() == true) {
						superDig.dismiss();
					}

					isAuthAuto = false;
					Util.L("---------------------------------------- SBMPurchaseWebView onCreate webview Login Canceled...END");
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// クッキーの取得
				CookieManager cMgr = CookieManager.getInstance();
				Util.L("---------------------------------------- SBMPurchaseWebView onCreate webview onPageStarted cMgr.getCookie(url): "
						+ cMgr.getCookie(url));

				// クッキーの設定
				cMgr.setCookie(url, cookie);

				// The saved cookie is applied and synced at the start of every page as well as at
				// its finish.
				CookieSyncManager.getInstance().sync();

				Util.L("---------------------------------------- SBMPurchaseWebView onCreate webview onPageStarted: " + url);
				Util.L("---------------------------------------- SBMPurchaseWebView onCreate webview onPageStarted setcookie: "
						+ cookie);

				// Loading the login URL opens a waiting dialog, and isAuthAuto set to true keeps
				// onProgressChanged from closing it. onPageFinished closes it when the same URL
				// completes.
				if (url.indexOf(sbmConfig.sbmLoginUrl) > -1) {
					// WaittingDialog
					superDig = DialogManager.showWaittingDialog(
							"ログイン中...", SBMPurchaseWebView.this,
							sbmPurchaseDialogKeyListener);

					Util.L("---------------------------------------- SBMPurchaseWebView onCreate webview onPageStarted Login...");

					isAuthAuto = true;
				}

				// The post-processing path is never loaded: loading stops, and its whole query
				// goes to OpenIDPostSystem together with the pre-processing result. Failures other
				// than URI parsing go to doException.
				if (url.indexOf(SBM_PAYMENT_MEMBER_OPENID_AUTH_URL) > -1) {
					view.stopLoading();

					try {
						URI sbmUrl = new URI(url);
						String uriQuery = sbmUrl.getQuery();
						Util.L("---------------------------------------- SBMPurchaseWebView onCreate webview onPageStarted uriQuery: "
								+ uriQuery);
						OpenIDPostSystem(opPreRes, uriQuery);
					} catch (URISyntaxException e) {
					} catch (Exception e) {
						doException(e);
					}
				}

				// LoginIndexへのloadをチェックし、フラグさせていた場合にはloadDataで呼び戻す
				if (url.indexOf(sbmConfig.sbmLoginIndexUrl) > -1) {
					Util.L("---------------------------------------- SBMPurchaseWebView onCreate webview onPageStarted isFromBackKey:"
							+ isFromBackKey);
					// In login mode, which starts once tTask has run, arriving at the login index
					// through the back key loads the saved auth form again with history cleared,
					// restarting the OpenID post.
					if (isLoginMode == true && isFromBackKey == true) {
						Util.L("---------------------------------------- SBMPurchaseWebView onCreate webview onPageStarted Is Login Mode");
						view.stopLoading();
						view.clearHistory();
						view.loadData(openIDauthContents, "text/html", "UTF-8");
						Util.L("---------------------------------------- SBMPurchaseWebView onCreate webview onPageStarted Is Login Mode : goBack!!");
					}
					// Cleared on every login index start, whether or not the form was reloaded.
					isFromBackKey = false;

				}

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Util.L("---------------------------------------- SBMPurchaseWebView onCreate webview shouldOverrideUrlLoading url: "
						+ url);

				// IsNotInnerBrowser returns false for every URL, so the else branch runs each
				// time: the view loads the URL itself and the method returns true.
				boolean result = false;

				if (IsNotInnerBrowser(url)) {
					// 外部ブラウザ遷移対応
					Uri browserUri = Uri.parse(url);
					Intent BrowserIntent = new Intent(Intent.ACTION_VIEW, browserUri);
					if (AndroidUtil.checkStartIntent(getApplicationContext(), BrowserIntent, 1)) {
						startActivity(BrowserIntent);
						view.stopLoading();
						result = true;
					}
				} else {
					view.loadUrl(url);
					result = true;
				}
				return result;
			}

		});
	}

	/**
	 * Runs on the Timer's own thread 3 seconds after the login index page finishes. It switches to
	 * login mode with isAuthAuto false and posts the dialog close to myHandler, because the dialog
	 * belongs to the main thread.
	 */
	TimerTask tTask = new TimerTask() {
		@Override
		public void run() {
			isAuthAuto = false;
			isLoginMode = true;
			Util.L("---------------------------------------- SBMPurchaseWebView onCreate webview onPageStarted Timer Run...");
			// ダイアログを閉じる
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					DialogManager.closeWaittingDialog(SBMPurchaseWebView.this);
					if (superDig != null && superDig.isShowing() == true) {
						superDig.dismiss();
					}
				}
			});

		}
	};

	/**ダイアログのKeyリスナ
	 * Backで抜けないようにする
	 * */
	private DialogInterface.OnKeyListener sbmPurchaseDialogKeyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// onKey returns true for every key, so no key can dismiss the waiting dialogs; back
			// presses are only logged.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				MLog.i("-----!!!----> Waitting Dialog OnKeyEvent !!!");
			}
			return true;
		}
	};

	/**
	 * SBM OpenID Post System用のSBM組み込み定義
	 */
	private static String SBM_PAYMENT_MEMBER_OPENID_AUTH_URL = "/meta/openIDPostProcessing.do";

	/**
	 * SBM ユーザ認証URL
	 */
	private static String SBM_PAYMENT_MEMBER_USER_AUTH_URL = "https://shop.example/meta/sbmSold.do";
	/**
	 * SBM OpenID 認証後のリダイレクト先URL
	 */
	private static String SBM_OPENID_AUTH_RESULT = "/auth_Redirect";


	/**
	 * Entry point: both beans travel as Serializable extras, and CLEAR_TOP brings an existing
	 * instance of this activity forward and removes activities above it.
	 */
	public static void startActivity(Context context, PurchaseBean purchaseBean, SigninResBean signinResBean) {
		Intent intent = new Intent(context, SBMPurchaseWebView.class);
		intent.putExtra(INTENTEXTRA_SIGNIN_RES_BEAN, signinResBean);
		intent.putExtra(INTENTEXTRA_PURCHASE_BEAN, purchaseBean);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * Tablets keep the orientation they are in at that moment, and phones are fixed to portrait;
	 * customOnCreate chooses the layout with the same test.
	 */
	@Override
	protected void setScreenOrientation() {
		if (WebStoreAction.isTablet(getApplicationContext()) == true) {
			if (Util.isLandScape(this)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

	}

	/** クッキーの保存用. */
	private String cookie;

	/**入力画面

	 */
	@Override
	public void customOnCreate() throws Exception {
		// Builds the screen, opens the first waiting dialog, reads both beans from the intent,
		// prepares cookie handling and loads sbmConfig on a worker thread. preLoad and every page
		// callback read sbmConfig's URLs.
		Util.L("---------------------------------------- SBMPurchaseWebView onCreate : start");
		if (WebStoreAction.isTablet(getApplicationContext()) == true) {
			if (Util.isLandScape(this)) {
				setContentView(R.layout.sbmpurchase_webview_landscape);
			}else {
				setContentView(R.layout.sbmpurchase_webview);
			}
		}else {
			setContentView(R.layout.sbmpurchase_webview);
		}

		//残っているWaittingDialogを閉じる
		DialogManager.closeWaittingDialog(SBMPurchaseWebView.this);

		// The WebView is created in code and appended to the sbmpurchase_layout container rather
		// than declared in the layout.
		webview = new WebView(this);
		LinearLayout sbmly = (LinearLayout) findViewById(R.id.sbmpurchase_layout);
		sbmly.addView(webview);

		// ----- WebViewとブラウザ共通のUserAgents設定 begin -----
		String ua = webview.getSettings().getUserAgentString();
		// Appends the app's own UA text to the WebView's default user agent, so every request from
		// this view carries both.
		webview.getSettings().setUserAgentString(ua + AndroidUtil.getMoraUAStr());
		MLog.d("setWebViewSetting() UA:" + webview.getSettings().getUserAgentString());
		// ----- WebViewとブラウザ共通のUserAgents設定 end ------


		// WaittingDialogの「ソフトバンクまとめて支払い開始中」表示
		superDig = DialogManager.showWaittingDialog(
				"ソフトバンクまとめて支払い開始中...", this, sbmPurchaseDialogKeyListener);


		mSigninResBean = (SigninResBean) getIntent().getSerializableExtra(INTENTEXTRA_SIGNIN_RES_BEAN);
		mPurchaseBean = (PurchaseBean) getIntent().getSerializableExtra(INTENTEXTRA_PURCHASE_BEAN);

		preBtn = (Button) findViewById(R.id.sbm_openid_pre_btn);
		preBtnLy = (LinearLayout) findViewById(R.id.sbm_openid_pre_btn_layout);

		preBtn.setOnClickListener(sbmOpenIDPreAuthNextBtnOnClick);

		closeBtn = (FrameLayout) findViewById(R.id.inbrowser_closebtn);
		closeBtn.setOnClickListener(sbmInnerBroserClickListener);

		Util.L("---------------------------------------- SBMPurchaseWebView webview.getSettings().getUserAgentString(): "
				+ webview.getSettings().getUserAgentString());

		// CookieSyncManager.getInstance only works after createInstance, and the page callbacks,
		// customOnResume and onPause all use it.
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();

		Util.L("---------------------------------------- SBMPurchaseWebView customOnCreate initSBMConfig start ");
		// SBM定義の事前定義

		sbmConfig = null;
		// The worker stores any exception in thredParam_exception instead of throwing, and the UI
		// thread rethrows it after join, so a failed sign-in or config read fails customOnCreate.
		// The field is cleared first so an old failure is not rethrown.
		thredParam_exception = null;
		MoraThread thread = new MoraThread(this);
		thread.start(new MoraThreadListener() {
			@Override
			public Object run() throws Exception {
				try {

					// Phones first sign in again with the mail address and password saved for
					// mSigninResBean.moraUserId; tablets skip this step.
					if (WebStoreAction.isTablet(getApplicationContext()) == false) {
						//保存済みのメールアドレスとパスワードでサインインしトークンを取得する
						String sigil = TableAccount.getMailAddress(mSigninResBean.moraUserId);
						String password = TableAccount.getPassword(mSigninResBean.moraUserId);
						AccountAction.signInAutoGetToken(sigil, password);
					}

					sbmConfig = SMBPurchaseConfigureFactory.getInstance().readCofig();

				} catch (Exception e) {
					thredParam_exception = e;
				}
				return null;
			}

			@Override
			public void finishSyncMainThread(Object userData) throws Exception {
			}
		});

		try {
			thread.join();
		} catch (Exception e) {

		}

		if (thredParam_exception != null) {
			throw thredParam_exception;
		}

		Util.L("---------------------------------------- SBMPurchaseWebView customOnCreate initSBMConfig end ");

	}

	/*
	 * 事前処理URL押下アクション
	 */
	private View.OnClickListener sbmOpenIDPreAuthNextBtnOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Hides the button, installs the authentication clients again and starts
			// pre-processing; an exception thrown directly by executePre goes to doException.
			if (preBtnLy != null) {
				preBtnLy.setVisibility(View.GONE);
			}

			loadOpenIDAuthWebViewSetting();
			try {
				executePre();
			} catch (Exception e) {
				doException(e);
			}

		}

	};

	/** 内部ブラウザClose時の制御 **/
	private View.OnClickListener sbmInnerBroserClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The close button finishes the activity at any step of the flow.
			finish();
		}
	};


	/**
	 * Hand-off fields: each worker thread writes its result here, and the calling UI code reads it
	 * after join. Each is cleared before its thread starts.
	 */
	private OpenIDPostProcessingResBean thredParam_opPostRes;

	private PurchaseRequestResBean thredParam_asResBean;

	/**
	 * Shared by customOnCreate, OpenIDPostSystem and runSBMSoldSystem; each sets it to null before
	 * starting its own worker.
	 */
	private Exception thredParam_exception;

	private OpenIDPostProcessingReqBean thredParam_opPostBean;

	/**
	 * Set by the worker in thePurchaseMode. writeAuthoryBefore takes purchaseRequestId from it, so
	 * it must be filled before the user authorization page returns.
	 */
	private PurchaseRequestResBean mPurchaseRequestResBean;

	/**
	 * Set only after SM0316000 is received; later calls to OpenIDPostSystem then do nothing.
	 */
	private boolean isCompletePostOpenID = false;

	/**
	 * Set at the first start of the user authorization URL and never reset, so later starts of
	 * that URL are only logged, even when the first request failed.
	 */
	private boolean isSendSbmSoldSystem = false;

	/** SBM認証でIDKey取得を連続するしないための制御変数 **/
	 private boolean isCompleteSoldSystem = false;


	/**
	 * OpenID PostSystem
	 *
	 * @param opPreResB
	 * @param authParam
	 */
	public void OpenIDPostSystem(OpenIDPreProcessingResBean opPreResB, String authParam) throws Exception {
		// Sends the OpenID response back for post-processing and starts the purchase when the
		// server accepts it and openid.mode is id_res. Runs only while isCompletePostOpenID is
		// false.
		Util.L("---------------------------------------- SBMPurchaseWebView OpenIDPostSystem start: ");
		if (isCompletePostOpenID == false) {
			OpenIDPostProcessingReqBean opPostBean = new OpenIDPostProcessingReqBean();
			opPostBean.payCategory = "03";
			opPostBean.payMethod = "04";

			opPostBean.sessionId = opPreResB.sessionId;

			// authParam is split on & and each piece at its first =, without decoding. For
			// example, openid.mode=id_res&openid.sig=ab=c gives openid.mode/id_res and
			// openid.sig/ab=c. A piece without = makes substring throw, and the exception reaches
			// the caller.
			String[] _filter = authParam.split("&");

			opPostBean.params = new OpenIDAuthRequestParamBean[_filter.length];

			Util.L("---------------------------------------- SBMPurchaseWebView OpenIDPostSystem opPostBean:sessionId "
					+ opPostBean.sessionId);
			Util.L("---------------------------------------- SBMPurchaseWebView OpenIDPostSystem opPostBean:authParam "
					+ authParam);
			for (int f = 0; f < _filter.length; f++) {
				int cntF = _filter[f].indexOf("=");
				String[] setF = { _filter[f].substring(0, cntF), _filter[f].substring(cntF + 1) };
				opPostBean.params[f] = new OpenIDAuthRequestParamBean();
				opPostBean.params[f].name = setF[0];
				opPostBean.params[f].value = setF[1];

				// キャンセル時は終了する
				if (opPostBean.params[f].name.trim().equalsIgnoreCase("openid.mode")
						&& opPostBean.params[f].value.trim().equalsIgnoreCase("cancel")) {
					// An openid.mode of cancel (trimmed, any case) ends the flow: session cookies
					// are removed and the activity finishes before any request is sent.
					Util.L("---------------------------------------- SBMPurchaseWebView OpenIDPostSystem in cancel Processing");
					CookieManager.getInstance().removeSessionCookie();
					webview.stopLoading();
					webview.clearHistory();
					finish();
					return;
				}

			}


			try {

				thredParam_opPostRes = null;
				thredParam_opPostBean = opPostBean;
				thredParam_exception = null;
				// The worker's result and exception come back through the thredParam_ fields after
				// join; a rethrown exception lands in the catch below and goes to doException.
				MoraThread thread = new MoraThread(this);
				thread.start(new MoraThreadListener() {
					@Override
					public Object run() throws Exception {
						try {
							MoraHttpController moraHttpController = new MoraHttpController(Http.Method.POST, Property.getMapfServer(),
									Property.getOpenIDPostProcessingDo(), thredParam_opPostBean);
							thredParam_opPostRes = moraHttpController.getBean(OpenIDPostProcessingResBean.class);

						} catch (Exception e) {
							thredParam_exception = e;
						}
						return null;
					}

					@Override
					public void finishSyncMainThread(Object userData) throws Exception {
					}
				});

				try {
					thread.join();
				} catch (Exception e) {

				}

				if (thredParam_exception != null) {
					throw thredParam_exception;
				}

				OpenIDPostProcessingResBean opPostRes = thredParam_opPostRes;

				Util.L("---------------------------------------- SBMPurchaseWebView OpenIDPostSystem opPostRes: "
						+ opPostRes.resultCode);

				// Only SM0316000 marks post-processing complete. Even then the purchase starts
				// only if some parameter is openid.mode=id_res (not trimmed here, unlike the
				// cancel check); otherwise the response becomes a MAPFException.
				if (opPostRes.resultCode.equalsIgnoreCase("SM0316000")) {
					isCompletePostOpenID = true;
					boolean allowPurchase = false;

					for (int oi = 0; oi < opPostBean.params.length; oi++) {
						Util.L("---------------------------------------- SBMPurchaseWebView OpenIDPostSystem opPostBean.params[oi].name: "
								+ opPostBean.params[oi].name);
						Util.L("---------------------------------------- SBMPurchaseWebView OpenIDPostSystem opPostBean.params[oi].value: "
								+ opPostBean.params[oi].value);

						if (opPostBean.params[oi].name.equalsIgnoreCase("openid.mode")
								&& opPostBean.params[oi].value.equalsIgnoreCase("id_res")) {
							allowPurchase = true;
						}
					}

					Util.L("---------------------------------------- SBMPurchaseWebView OpenIDPostSystem allowPurchase: "
							+ allowPurchase);

					if (allowPurchase == true) {
						// 購入モード
						thePurchaseMode();
					} else {
						doException(new MAPFException(opPostRes,opPostRes.resultCode));
					}
				} else {
					doException(new MAPFException(opPostRes,opPostRes.resultCode));
				}

			} catch (Exception e) {

				Util.L("OpenID Post System Error:" + e.getMessage());

				final MAPFException mapfError = (e instanceof MAPFException) ? (MAPFException)e : null;
				doException(e);

			}

			Util.L("---------------------------------------- SBMPurchaseWebView OpenIDPostSystem end: ");
		}
	}

	/**
	 * 購入モード
	 *
	 */
	private void thePurchaseMode() throws Exception {
		// Shows the purchase waiting dialog and sends the purchase request on a MoraThread. Based
		// on the response code, it either opens the user authorization page under new WebView
		// clients or goes straight to the download.
		MLog.d("SBMPurchaseWebView.thePurchaseMode, purchase-1");

		// WaittingDialogの「購入依頼中」表示
		superDig = DialogManager.showWaittingDialog("購入依頼中...",
				SBMPurchaseWebView.this, sbmPurchaseDialogKeyListener);

			// run handles failures itself through runOnUiThread, and finishSyncMainThread acts
			// only when a response bean is present.
			MoraThread thread = new MoraThread(this);
			thread.start(new MoraThreadListener() {
				@Override
				public Object run() throws Exception {
					try {
						mPurchaseRequestResBean = DownloadUtils.sendPurchaseRequest(mPurchaseBean);
					} catch (final Exception e) {
						MLog.e("SBMPurchaseWebView.thePurchaseMode", e);

						//必要に応じて例外を追加する
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(e instanceof MAPFException == true) {
									MAPFException sbm_mapferr = (MAPFException) e;
									MLog.d("sbm_mapferr.getResultCode():" + sbm_mapferr.getResultCode());

									// A MAPFException whose kind is 1081202 sets
									// defaultPaymentStatus to 1 on the signin bean and restarts
									// pre-processing with the authentication clients; any other
									// failure goes to doException.
									if(ResultCode.getKind(sbm_mapferr.getResultCode()) == 1081202) {
										try {
											mSigninResBean.defaultPaymentStatus = 1;
											loadOpenIDAuthWebViewSetting();
											executePre();
										} catch (Exception e) {
											doException(e);
										}
									}else {
										doException(e);
									}
								}else {
									doException(e);
								}
							}
						});
					}finally{
						//処理が終わったことを通知
						synchronized(this){
							// Wakes any thread waiting on this listener object once the request
							// ends, whether it succeeded or failed.
							this.notifyAll();
						}
					}
					return null;
				}

				@Override
				public void finishSyncMainThread(Object userData) throws Exception {

					// run returns null, so userData is null here and the check depends on
					// mPurchaseRequestResBean being non-null.
					if (userData == null && mPurchaseRequestResBean != null) {
						MLog.d("SBMPurchaseWebView.thePurchaseMode, purchase-2");
						MLog.d("SBMPurchaseWebView.thePurchaseMode, purchaseRequestResBean.resultCode = " + mPurchaseRequestResBean.resultCode);

						// result.resultCodeが「SM0306003」の場合は、WebView上にリクエストURIを読み込む
						if (mPurchaseRequestResBean.resultCode.equalsIgnoreCase("SM0306003")) {
							// For SM0306003 the purchase needs the user authorization page at
							// requestUri. This client replaces the authentication client before
							// the page loads, and it hands over to a third client once the
							// agreement page starts.
							webview.setWebViewClient(new WebViewClient() {

								@Override
								public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

									MLog.d("SBMPurchaseWebView.thePurchaseMode.onReceivedError, errorCode = " + errorCode + ", description = " + description + ", failingUrl = " + failingUrl);

									view.loadUrl("about:blank");
									view.stopLoading();

									// Errors on the user authorization URL are passed over without
									// a dialog; errors on any other URL set preError and show a
									// dialog whose button finishes the activity.
									if (failingUrl.indexOf(SBM_PAYMENT_MEMBER_USER_AUTH_URL) == -1)
									{
										preError = true;
										DialogManager.showExceptionDialog(SBMPurchaseWebView.this, "ERROR CODE:" + errorCode, description,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														finish();
													}
										});
									}
								}//onReceivedError END

								@Override
								public void onPageFinished(WebView view, String url) {
									super.onPageFinished(view, url);
									isFromBackKey = false;
								}

								@Override
								public void onPageStarted(WebView view, String url, Bitmap favicon) {
									super.onPageStarted(view, url, favicon);

									MLog.d("SBMPurchaseWebView.thePurchaseMode.onPageStarted, url = " + url);

									// When the agreement page starts, history is cleared and back
									// is locked, then a third client takes over; since this client
									// is replaced, the switch happens only once.
									if (url.indexOf(sbmConfig.sbmAgreementUrl) > -1) {

										webview.clearHistory();
										lockBack = true;

										webview.setWebViewClient(new WebViewClient() {
											@Override
											public boolean shouldOverrideUrlLoading(WebView view, String url) {

												boolean result = false;

												MLog.d("SBMPurchaseWebView.thePurchaseMode.shouldOverrideUrlLoading, url = " + url);

												// Moving to the purchase confirm URL opens the
												// download preparation dialog before that URL loads.
												if (url.indexOf(sbmConfig.sbmPurchConfirmUrl) > -1) {
													// WaittingDialogの「ダウンロード準備中」表示

													superDig = DialogManager.showWaittingDialog("ダウンロード準備中...", SBMPurchaseWebView.this, sbmPurchaseDialogKeyListener);
												}



												if (IsNotInnerBrowser(url)) {
													// 外部ブラウザ遷移対応
													Uri browserUri = Uri.parse(url);
													Intent BrowserIntent = new Intent(Intent.ACTION_VIEW, browserUri);
													if (AndroidUtil.checkStartIntent(getApplicationContext(), BrowserIntent, 1)) {
														startActivity(BrowserIntent);
														view.stopLoading();
														result = true;
													}
												} else {
													// Links load inside the view and history is cleared
													// after each one, so back cannot step to earlier
													// payment pages.
													view.loadUrl(url);
													webview.clearHistory();
													result = true;
												}
												return result;
											}

											@Override
											public void onPageStarted(WebView view, String url, Bitmap favicon) {
												super.onPageStarted(view, url, favicon);

												// lockBack follows the current page: it is locked on
												// the agreement page and unlocked on every other
												// page.
												if (url.indexOf(sbmConfig.sbmAgreementUrl) > -1) {
													lockBack = true;
												} else {
													lockBack = false;
												}

												try {
													URI sbmUrl = new URI(url);
													// The user authorization URL is not shown: a blank
													// page loads and its query is read. For
													// result=OK&transactionId=T1&serviceUserId=U1, OK is
													// at 7, so substring(10) gives
													// transactionId=T1&serviceUserId=U1 as a success.
													// Without result=OK, the text after NG plus one
													// character is sent as NG.
													if (url.indexOf(SBM_PAYMENT_MEMBER_USER_AUTH_URL) > -1) {
														view.loadUrl("about:blank");


														MLog.d("isSendSbmSoldSystem:" +  isSendSbmSoldSystem);
														// 二重送信防止
														if(isSendSbmSoldSystem == true) {
															MLog.d("isSendSbmSoldSystem return 2ndCall");
														}else {
															// Set before the request is sent, so a second start
															// of the same URL does not reach writeAuthoryBefore.
															isSendSbmSoldSystem = true;
															// --- auth mora purchase userAuth system ---
															if (sbmUrl.getQuery().indexOf("result=OK") > -1) {
																String uriQuery = sbmUrl.getQuery();
																int authStart = uriQuery.indexOf("OK");
																String _params = uriQuery.substring(authStart + 3);
																writeAuthoryBefore(_params, true);
															} else {
																String uriQuery = sbmUrl.getQuery();

																int authStart = uriQuery.indexOf("NG");
																String _params = uriQuery.substring(authStart + 3);
																writeAuthoryBefore(_params, false);
															}
														}
													}

												} catch (URISyntaxException e) {
												} catch (Exception e) {
													doException(e);
												}
											}

											@Override
											public void onPageFinished(WebView view, String url) {
												super.onPageFinished(view, url);
												isFromBackKey = false;
												// When the agreement page finishes, the waiting
												// dialog opened in thePurchaseMode is closed.
												if (url.indexOf(sbmConfig.sbmAgreementUrl) > -1) {
													DialogManager.closeWaittingDialog(SBMPurchaseWebView.this);
													if (superDig != null && superDig.isShowing() == true) {
														superDig.dismiss();
													}
												}
											}
										});
									}

								}
							});

							webview.setWebChromeClient(new WebChromeClient() {
								@Override
								public void onProgressChanged(WebView view, int newProgress) {
									super.onProgressChanged(view, newProgress);
								}
							});

							// requestUri from the purchase response is loaded with history
							// cleared, starting the authorization pages under the client installed
							// above.
							String testUserAuthStr = mPurchaseRequestResBean.requestUri;

							Util.L("---------------------------------------- SBMPurchaseWebView thePurchaseMode testUserAuthStr: "
									+ testUserAuthStr);

							webview.clearHistory();
							webview.loadUrl(testUserAuthStr);

						}
						else if (mPurchaseRequestResBean.resultCode.equalsIgnoreCase("SM0306000")) {
							// For SM0306000 no authorization page is needed: the first result's
							// purchaseId, downloadUrlId and waitTime go straight to
							// runDownloadSystem, so resultList needs at least one
							// PurchaseResultResBean.
							runDownloadSystem(((PurchaseResultResBean) mPurchaseRequestResBean.resultList[0]).purchaseId,

									mPurchaseRequestResBean.downloadUrlId,

									mPurchaseRequestResBean.waitTime);
						}

					}

				}
			});

	}

	/**
	 * ユーザ認証リクエスト
	 *
	 * @param userAuthParam
	 */
	private void writeAuthoryBefore(String userAuthParam, boolean isOK) throws Exception {
		// Builds the SBMSoldReqBean: purchaseRequestId comes from mPurchaseRequestResBean, and
		// transactionId and serviceUserId come from the query pieces whose names match
		// case-insensitively. Other names are ignored, and if a name repeats the last value wins.
		// result is OK or NG from isOK; every piece needs an = or substring throws.
		Util.L("---------------------------------------- SBMPurchaseWebView writeAuthoryBefore start: ");
		String[] _filter = userAuthParam.split("&");

		SBMSoldReqBean asrb = new SBMSoldReqBean();
		asrb.purchaseRequestId = mPurchaseRequestResBean.purchaseRequestId;

		for (int f = 0; f < _filter.length; f++) {
			int cntF = _filter[f].indexOf("=");
			String[] setF = { _filter[f].substring(0, cntF), _filter[f].substring(cntF + 1) };

			if (setF[0].equalsIgnoreCase("transactionId")) {
				asrb.transactionId = setF[1];
			}

			if (setF[0].equalsIgnoreCase("serviceUserId")) {
				asrb.serviceUserId = setF[1];
			}
		}

		asrb.result = (isOK)?"OK":"NG";

		Util.L("userAuth system　**4:" + asrb.transactionId + "/" + asrb.result + "/" + asrb.serviceUserId);
		Util.L("userAuth system　**5" + mPurchaseRequestResBean.transactionId);

		runSBMSoldSystem(asrb);

		Util.L("---------------------------------------- SBMPurchaseWebView writeAuthoryBefore end: ");
	}
	/**
	 * SBM認証を行う。
	 *
	 * @throws Exception
	 */
	private void runSBMSoldSystem(final SBMSoldReqBean asrb) throws Exception {
		Util.L("=------------------------- runSBMSoldSystem : start");
		// isCompleteSoldSystem turns true only after a response is received, so a request that
		// threw leaves it false.
		if(isCompleteSoldSystem == false) {
			PurchaseRequestResBean asResBean;
			try {
				thredParam_asResBean = null;
				thredParam_exception = null;
				MoraThread thread = new MoraThread(this);
				thread.start(new MoraThreadListener() {
					@Override
					public Object run() throws Exception {
						try {
							MoraHttpController moraHttpController = new MoraHttpController(Http.Method.POST, Property.getMapfServer(),
									Property.getSBMPurchaseStartDo(), asrb);
							thredParam_asResBean = moraHttpController.getBean(PurchaseRequestResBean.class);
						} catch (Exception e) {
							thredParam_exception = e;
						}
						return null;
					}

					@Override
					public void finishSyncMainThread(Object userData) throws Exception {
					}
				});

				try {
					thread.join();
				} catch (Exception e) {

				}

				if (thredParam_exception != null) {
					throw thredParam_exception;
				}
				asResBean = thredParam_asResBean;
				isCompleteSoldSystem = true;
				Util.L("=------------------------- runSBMSoldSystem : asResBean.resultCode:" + asResBean.resultCode);
			} catch (Exception e) {
				doException(e);
				return;
			}
			boolean allowDown = false;
			// The download is allowed only when the server returns SM0320000 and the page reported
			// OK; an NG page result fails even with that code.
			if (asResBean.resultCode.equalsIgnoreCase("SM0320000")
					&& asrb.result.equalsIgnoreCase("OK")) {
				allowDown = true;
			}
			Util.L("=------------------------- runSBMSoldSystem : allowDown:" + allowDown);
			/** 成功時の記述 **/
			if (allowDown) {
				if (asResBean != null) {
					runDownloadSystem(((PurchaseResultResBean) asResBean.resultList[0]).purchaseId,
							asResBean.downloadUrlId, asResBean.waitTime);
				}
			} else {
				// On failure the result code is replaced with E_0000106 and the dialogs are
				// closed. showErrDialogNoticeOKClick finishes the activity for an exception
				// carrying that message.
				asResBean.resultCode = "E_0000106";
				DialogManager.closeWaittingDialog(SBMPurchaseWebView.this);

				if (superDig != null && superDig.isShowing() == true) {
					superDig.dismiss();
				}

				doException(new MAPFException(asResBean, "E_0000106"));
			}
			Util.L("=------------------------- runSBMSoldSystem : end");
		}
	}

	/**
	 * ダウンロードリクエスト
	 *
	 * @param purchaseId
	 * @param downloadUrlId
	 * @param waitTime
	 */
	private void runDownloadSystem(final int purchaseId, final long downloadUrlId, final int waitTime)
			throws Exception {

		// On tablets the cart ID cookie is cleared before leaving this screen.
		if(WebStoreAction.isTablet(getApplicationContext()) == true) {
			WebStoreAction.removeCartIDCookie(this);
		}

		// This activity finishes before the download starts, so startDownload is given the base
		// activity rather than this one.
		finish();

		// 課金関連Finish
		BeanPurchaseFinish beanPurchaseFinish = new BeanPurchaseFinish();
		// Fills the purchase-finish measurement bean from the original PurchaseBean and the
		// purchaseId of this purchase.
		beanPurchaseFinish.setParmFromPurchaseBean(mPurchaseBean);
		beanPurchaseFinish.setPurchaseId(purchaseId);

		DownloadUtils.startDownload(StaticInfo.getBaseActivity(), downloadUrlId, waitTime, beanPurchaseFinish);

	}

	/** 使用しないメニューのダミーメソッド */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown on this screen.
		return false;
	}

	/** 使用しないメニューのダミーメソッド */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// No menu items exist, so every selection is reported as not handled.
		return false;
	}

	/** Backキー押下時の制御. */
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// The back key is always consumed. With lockBack set, nothing happens; otherwise the
		// WebView steps back when it has history, and isFromBackKey is set either way. Other keys
		// go to the superclass.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

			WebBackForwardList wfl = webview.copyBackForwardList();
			if (wfl != null) {
				Util.L("------------------------------------------- WebBackForwardList Size:" + wfl.getSize());
			}
			Util.L("------------------------------------------- WebBackForwardList lockBack:" + lockBack);

			Util.L("------------------------------------------- WebBackForwardList webview.canGoBack():"
					+ webview.canGoBack());

			if (!lockBack) {
				if (webview.canGoBack()) {
					webview.goBack();
					Util.L("------------------------------------------- onKeyDown goBack");
				}
				isFromBackKey = true;
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public void customOnResume() throws Exception {

		// preLoad depends on sbmConfig from customOnCreate and runs only on the first resume.
		if (isFirstLoadComplete == false) {
			preLoad();
			isFirstLoadComplete = true;
		}

		Util.L("---------------------------------------- SBMPurchaseWebView onResume start: ");
		mSigninResBean = (SigninResBean) getIntent().getSerializableExtra(INTENTEXTRA_SIGNIN_RES_BEAN);
		mPurchaseBean = (PurchaseBean) getIntent().getSerializableExtra(INTENTEXTRA_PURCHASE_BEAN);

		// startSync here is paired with stopSync in onPause.
		CookieManager.getInstance().removeExpiredCookie();

		CookieSyncManager.getInstance().startSync();

		Util.L("---------------------------------------- SBMPurchaseWebView onResume end: ");
	}

	@Override
	protected void onPause() {
		super.onPause();

		CookieSyncManager.getInstance().stopSync();
		DialogManager.closeWaittingDialog(SBMPurchaseWebView.this);
		if (superDig != null && superDig.isShowing() == true) {
			superDig.dismiss();
		}

		// Once any error has set preError, leaving the screen finishes it.
		if (preError == true) {
			finish();
		}
	}

	@Override
	public void doException(Exception e) {
		// Both flags are set before the superclass handles the error: onPause will then finish the
		// activity, and back navigation stays locked.
		preError = true;
		lockBack = true;

		Util.L("--------------------- SBMPurchaseWebView doException:" + e.getMessage());
		Util.L("--------------------- SBMPurchaseWebView removeAllCookie complete!");

		super.doException(e);

	}

	/**
	 * 内部ブラウザ url検査
	 *
	 * @param url
	 * @return 常にfalse（内部ブラウザ対象のURLはログ出力のみ）
	 */
	private boolean IsNotInnerBrowser(String url) {
		// The loop only logs matches against sbmInnerBrowserUrl; the method returns false for any
		// URL.
		Util.L("--------------------- IsNotInnerBrowser check url:[" + url + "]");
		for (int i = 0; i < sbmConfig.sbmInnerBrowserUrl.length; i++) {
			if (url.indexOf(sbmConfig.sbmInnerBrowserUrl[i]) > -1) {
				Util.L("-->  IsNotInnerBrowser return false!!!(inner browser target) url:[" + url + "]");
			}
		}

		return false;
	}

	/** SBMログイン時の制御フラグ */
	private boolean isAuthAuto = true;

	/* ログインモードかの判断用. */
	private boolean isLoginMode = false;

	/** Backキー操作による遷移かの判断用 */
	private boolean isFromBackKey = false;

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops a pending tTask from posting a dialog close after the
		// activity is destroyed.
		super.onDestroy();
		DialogManager.closeWaittingDialog(SBMPurchaseWebView.this);
		if (superDig != null) {
			superDig.dismiss();
		}
		if (timer != null) {
			timer.cancel();
		}
	};

	@Override
	public void showErrDialogNoticeOKClick(Exception e)
	{
	    // Only an exception whose message is E_0000106 finishes the activity here; other messages
	    // leave it open.
	    final String errCode = e.getMessage();

	    if("E_0000106".equals(errCode) == true) {
	    	Util.L("---------------------------------------- SBMPurchaseWebView ["+e +"]: finish");
	    	finish();
	    }
	}
}
