/*
 * Activity that runs an OpenID authentication flow for payment inside a WebView, then hands the
 * result to SpModePurchaseStart. threadOnCreateInit builds the screen and reads the purchase and
 * sign-in beans from the intent. threadOnCreate posts a pre-processing request, which returns a
 * session ID, a request URI and form parameters. threadFinishListener sets up the WebView and
 * loads a self-submitting HTML form that posts those parameters. When a page whose path contains
 * /openIdDcmAuth starts, injected JavaScript passes every input element to MoraAuthJsRelay. Its
 * steelEnd copies them into a post-processing bean and starts the purchase screen.
 * mIsDocomoAuthFinish is shared by the WebViewClient and the relay, and it switches the flow from
 * browsing to collecting.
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
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.selrolix.moraroid.activity.account.AccountAction;
import jp.co.selrolix.moraroid.bean.PurchaseBean;
import jp.co.selrolix.moraroid.bean.meta.OpenIDAuthRequestParamBean;
import jp.co.selrolix.moraroid.bean.meta.OpenIDPostProcessingReqBean;
import jp.co.selrolix.moraroid.bean.meta.OpenIDPreProcessingReqBean;
import jp.co.selrolix.moraroid.bean.meta.OpenIDPreProcessingResBean;
import jp.co.selrolix.moraroid.bean.meta.SigninResBean;
import jp.co.selrolix.moraroid.db.TableAccount;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.webstore.WebStoreAction;
import jp.co.selrolix.moratouch.R;

/**
 * SPモード決済のOpenID認証画面
 */
public class SpModeAuth extends ThreadActivity {
    /**
     * startActivity writes these extra keys and threadOnCreateInit reads them back, so both sides
     * use the same constants.
     */
    private static final String INTENTEXTRA_PURCHASE_BEAN = "intent_purchase_bean";
    private static final String INTENTEXTRA_SIGNIN_RES_BEAN = "intent_signin_res_bean";
    /**
     * Path fragment that marks the return from the authentication pages. onPageStarted matches it
     * by substring.
     */
    private static final String OPEN_ID_AUTH_FINISH = "/openIdDcmAuth";
    /**
     * URL fragments opened outside the app. They are matched anywhere in the URL string, so a
     * query containing one also matches.
     */
    private static final List<String> OUT_BROWSER_LIST = Arrays.asList("/i.mydocomo.com/docomoid/", "/www.nttdocomo.co.jp/");

    private WebView mWebview;
    private ProgressBar mTitleProgress;
    private TextView mSptv;
    /**
     * threadFinishListener reads requestUri and params from this response. Its sessionId is kept
     * in mOpenIdPreSessionId to pass on to the purchase screen.
     */
    private OpenIDPreProcessingResBean mOpPreRes;
    private String mOpenIdPreSessionId;
    private String mOpenIDauthContents;
    private PurchaseBean mPurchaseBean;
    private SigninResBean mSigninResBean;

    /**
     * Set once the finish path is seen. After that, shouldOverrideUrlLoading stops intercepting
     * and the relay accepts calls.
     */
    private boolean mIsDocomoAuthFinish = false;

    /**
     * The beans travel as extras and are read back with getSerializableExtra. CLEAR_TOP removes
     * any activities above an existing instance of this screen.
     */
    public static void startActivity(Context context, PurchaseBean purchaseBean, SigninResBean signinResBean) {
        MLog.d("#4642 SpModeAuth startActivity()");
        Intent intent = new Intent(context, SpModeAuth.class);
        intent.putExtra(INTENTEXTRA_PURCHASE_BEAN, purchaseBean);
        intent.putExtra(INTENTEXTRA_SIGNIN_RES_BEAN, signinResBean);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void setScreenOrientation() {

        // A tablet is locked to whichever orientation it has when this runs. A phone is always
        // locked to portrait.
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

    @Override
    public void threadOnCreateInit() throws Exception {
        MLog.d("#4642 SpModeAuth threadOnCreateInit()");

        setContentView(R.layout.spmode_webview);

        mPurchaseBean = (PurchaseBean) getIntent().getSerializableExtra(INTENTEXTRA_PURCHASE_BEAN);
        mSigninResBean = (SigninResBean) getIntent().getSerializableExtra(INTENTEXTRA_SIGNIN_RES_BEAN);
        // The WebView is created in code and added to spmode_layout, filling it in both
        // directions.
        mWebview = new WebView(this);
        LinearLayout sply = (LinearLayout) findViewById(R.id.spmode_layout);
        sply.addView(mWebview, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mSptv = (TextView) findViewById(R.id.Title_Name);
        mSptv.setText("spモード決済");
        mTitleProgress = (ProgressBar) findViewById(R.id.Title_ProgressBar);

        FrameLayout closeBtn = (FrameLayout) findViewById(R.id.inbrowser_closebtn);
        closeBtn.setOnClickListener(closeClickListener);
    }

    @Override
    public void threadOnCreate() throws Exception {
        MLog.d("#4642 SpModeAuth threadOnCreate()");

        // On phones, stored credentials for the signed-in user are used to get a token before the
        // pre-processing call. mSigninResBean must be non-null here.
        if (!WebStoreAction.isTablet(getApplicationContext())) {
            AccountAction.signInAutoGetToken(TableAccount.getMailAddress(mSigninResBean.moraUserId), TableAccount
                    .getPassword(mSigninResBean.moraUserId));
        }

        OpenIDPreProcessingReqBean opPreBean = new OpenIDPreProcessingReqBean();
        opPreBean.payCategory = "03";
        opPreBean.payMethod = "06";

        MLog.d("#4642 SpModeAuth OpenIDPreProcessingDo() call");
        MoraHttpController moraHttpController = new MoraHttpController(Http.Method.POST, Property.getMapfServer(), Property
                .getOpenIDPreProcessingDo(), opPreBean);
        // mOpPreRes must be set before threadFinishListener runs, since it reads the response's
        // params and requestUri.
        mOpPreRes = moraHttpController.getBean(OpenIDPreProcessingResBean.class);
        mOpenIdPreSessionId = mOpPreRes.sessionId;
        MLog.d("#4642 SpModeAuth OpenIDPreProcessingDo() sessionId:" + mOpenIdPreSessionId);

    }

    @Override
    public void threadFinishListener() throws Exception {
        MLog.d("#4642 SpModeAuth threadFinishListener()");
        loadOpenIDAuthWebViewSetting();
        // Each parameter becomes one hidden input. For example, two params give two input tags
        // inside a single form that posts to requestUri.
        String openIDauthParams = "";
        for (int i = 0; i < mOpPreRes.params.length; i++) {
            MLog.d("#4642 SpModeAuth openIDauthParams name:" + mOpPreRes.params[i].name + " -> value:"
                    + mOpPreRes.params[i].value);
            openIDauthParams += "<input type=\"hidden\" name=\"" + mOpPreRes.params[i].name
                    + "\" value=\"" + mOpPreRes.params[i].value + "\" size=\"80\" style=\"display:none\"> ";
        }
        // The body's onLoad submits the first form at once, so the WebView moves to requestUri
        // with a POST of the pre-processing parameters.
        mOpenIDauthContents = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body onLoad=\"JavaScript: document.forms[0].submit();\">"
                + "<form method=\"post\" action=\""
                + mOpPreRes.requestUri
                + "\" > "
                + openIDauthParams
                + "</form></body> </html>";

        MLog.d("#4642 SpModeAuth openIDauthContents:" + mOpenIDauthContents);
        // HTMLをセットしてビューを描画する
        mWebview.loadDataWithBaseURL("", mOpenIDauthContents, "text/html", "UTF-8", "");
    }

    private void loadOpenIDAuthWebViewSetting() {
        MLog.d("#4642 SpModeAuth loadOpenIDAuthWebViewSetting()");

        mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // JavaScript is needed for the form's onLoad submit and for the injected javascript: URL
        // that calls the relay.
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setBuiltInZoomControls(false);

        String ua = mWebview.getSettings().getUserAgentString();
        // The app's own marker is appended to the default user agent, so every request from this
        // WebView carries it.
        mWebview.getSettings().setUserAgentString(ua + AndroidUtil.getMoraUAStr());
        MLog.d("setWebViewSetting() UA:" + mWebview.getSettings().getUserAgentString());

        final MoraAuthJsRelay moraJsRelay = new MoraAuthJsRelay();
        // Registers the relay under the name that the injected script calls.
        mWebview.addJavascriptInterface(moraJsRelay, "mora_sp_auth_interface");

        mWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(final WebView view, final int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
            }
        });

        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                MLog.d("#4642 SpModeAuth loadOpenIDAuthWebViewSetting shouldOverrideUrlLoading() url:" + url);

                boolean overrideUrl = false;

                // Before the finish path is seen, out-browser URLs go to an external ACTION_VIEW
                // activity when one can start. All other URLs are loaded in this WebView and
                // reported as handled. If no external activity can start, false lets the WebView
                // load the URL itself. After the flag is set, false is always returned.
                if (!mIsDocomoAuthFinish) {
                    if (isOutBrowser(url)) {
                        Uri browserUri = Uri.parse(url);
                        Intent BrowserIntent = new Intent(Intent.ACTION_VIEW, browserUri);
                        if (AndroidUtil.checkStartIntent(getApplicationContext(), BrowserIntent, 1)) {
                            startActivity(BrowserIntent);
                            view.stopLoading();
                            overrideUrl = true;
                        }
                    } else {
                        view.loadUrl(url);
                        overrideUrl = true;
                    }
                }

                return overrideUrl;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                MLog.d("#4642 SpModeAuth loadOpenIDAuthWebViewSetting onPageStarted() url:" + url);
                MLog.d("#4642 SpModeAuth loadOpenIDAuthWebViewSetting onPageStarted() UA:" + mWebview.getSettings().getUserAgentString());

                try {
                    final URI uri = new URI(url);
                    MLog.d("#4642 SpModeAuth url.getHost()" + uri.getHost());
                    MLog.d("#4642 SpModeAuth url.getPath()" + uri.getPath());
                    MLog.d("#4642 SpModeAuth url.getQuery()" + uri.getQuery());

                    if (uri.getPath() != null) {
                        // The path is matched by substring. The flag check makes collection run
                        // only once, even if a matching page starts again.
                        if (uri.getPath().indexOf(OPEN_ID_AUTH_FINISH) > -1) {
                            if (!mIsDocomoAuthFinish) {
                                MLog.d("#4642 SpModeAuth DocomoAuthFinish");
                                mIsDocomoAuthFinish = true;
                                mWebview.stopLoading();

                                // init clears earlier values and copies the flag just set into
                                // receiving, so the relay starts accepting calls before the script
                                // runs.
                                moraJsRelay.init();
                                // javascriptで生成する
                                StringBuilder sb = new StringBuilder();
                                // The script sends every input's name and value to
                                // setOpPostParamsMap, then calls steelEnd to finish collecting.
                                sb.append("javascript:var p=document.getElementsByTagName('input');");
                                sb.append("for(i=0;i < p.length;i++){");
                                sb.append("   mora_sp_auth_interface.setOpPostParamsMap(p[i].getAttribute('name'),p[i].value);");
                                sb.append("}");
                                sb.append("mora_sp_auth_interface.steelEnd();");

                                mWebview.loadUrl(sb.toString());

                                // Returning here skips showing the progress bar for the finish
                                // page.
                                return;
                            }
                        }
                    }
                    // The progress bar shown for each other page is hidden again in
                    // onPageFinished.
                    mTitleProgress.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    MLog.e("#4642 SpModeAuth error:" + e.getMessage());
                    doException(e);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                MLog.d("#4642 SpModeAuth loadOpenIDAuthWebViewSetting onPageFinished() url:" + url);
                mTitleProgress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * A null or empty URL is never treated as out-browser.
     */
    private boolean isOutBrowser(String urlStr) {
        boolean isOutBrowser = false;
        if (!Util.isEmpty(urlStr)) {
            for (String outBrowserStr : OUT_BROWSER_LIST) {
                if (urlStr.indexOf(outBrowserStr) > -1) {
                    isOutBrowser = true;
                    break;
                }
            }
        }
        return isOutBrowser;
    }

    @Override
    public void customOnResume() throws Exception {
        MLog.d("#4642 SpModeAuth customOnResume()");
        unsetConnectRecv();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MLog.d("#4642 SpModeAuth onPause()");
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // Back goes through the WebView's history while it can. Only when there is no history does
        // the key reach the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (mWebview.canGoBack()) {
                mWebview.goBack();
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    public class MoraAuthJsRelay {
        private Map<String, String> opPostParamsMap = new HashMap<String, String>();
        private boolean steelend;
        private volatile boolean receiving = false;

        public void init() {
            MLog.d("#4642 JsRelay init()");
            steelend = false;
            opPostParamsMap.clear();
            receiving = mIsDocomoAuthFinish;
        }

        public Map<String, String> getOpPostParamsMap() {
            return opPostParamsMap;
        }

        //JavaScriptから呼び出すためのアノテーション
        @JavascriptInterface
        public void setOpPostParamsMap(String name, String value) {
            MLog.d("#4642 JsRelay setOpPostParamsMap() name:" + name + " -> value:" + value);
            // Calls before init or after steelEnd are ignored. Empty names are dropped, and a
            // repeated name keeps its last value.
            if (!receiving || !mIsDocomoAuthFinish) {
                return;
            }
            if (!Util.isEmpty(name)) {
                opPostParamsMap.put(name, value);
            }
        }

        public boolean isSteelEnd() {
            MLog.d("#4642 JsRelay isSteelEnd():" + steelend);
            return steelend;
        }

        //JavaScriptから呼び出すためのアノテーション
        @JavascriptInterface
        public void steelEnd() {
            MLog.d("#4642 JsRelay steelEnd()");
            if (!receiving || !mIsDocomoAuthFinish) {
                return;
            }
            // receiving is cleared before any work, so a second steelEnd call returns early.
            receiving = false;
            steelend = true;
            try {
                OpenIDPostProcessingReqBean opPostBean = new OpenIDPostProcessingReqBean();
                // Only non-empty names are put in the map, so every key passes the null check and
                // i ends at the array length. For example, three collected inputs give three
                // params.
                opPostBean.params = new OpenIDAuthRequestParamBean[getOpPostParamsMap().size()];

                int i = 0;

                for (String key : getOpPostParamsMap().keySet()) {
                    if (key != null) {
                        MLog.d("#4642 steelEnd key:" + key + " = value:" + getOpPostParamsMap().get(key));
                        opPostBean.params[i] = new OpenIDAuthRequestParamBean();
                        opPostBean.params[i].name = key;
                        opPostBean.params[i].value = getOpPostParamsMap().get(key);
                        i++;
                    }
                }

                // Passes the pre-processing session ID and the collected parameters to the
                // purchase screen, then closes this screen. Failures go to doException.
                SpModePurchaseStart.startActivity(StaticInfo.getBaseActivity(), mPurchaseBean,
                        mOpenIdPreSessionId, opPostBean, mSigninResBean);
                finish();
            } catch (Exception e) {
                MLog.e("#4642 SpModeAuth error:" + e.getMessage());
                doException(e);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

}
