package jp.co.selrolix.moraroid.activity.menu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.webkit.MjiWebChromeClient;
import jp.co.selrolix.moraroid.widget.MoraSwipeRefreshLayout;
import jp.co.selrolix.moratouch.R;

/**
 * Implements OnRefreshListener so that the swipe layout registered in customOnCreate calls
 * onRefresh on a pull gesture.
 */
public class NoticeViewWeb extends MoraActivity
                    implements SwipeRefreshLayout.OnRefreshListener {

    // ====================================================================
    //  定数定義
    // ====================================================================

    /** INTENT_PARAMキー：表示するURL */
    private static final String INTENT_PARAM_URL = "INTENT_PARAM_URL";
    /** INTENT_PARAMキー：表示するタイトル */
    private static final String INTENT_PARAM_TITLE = "INTENT_PARAM_TITLE";
    /** INTENT_PARAMキー：カラーID */
    private static final String INTENT_PARAM_COLOR_ID = "INTENT_PARAM_COLOR_ID";

    // ====================================================================
    //  メンバー変数
    // ====================================================================

    /** URL */
    private String mUrl;

    /** タイトル */
    private String mTitle;

    /** Pull to Refresh */
    private MoraSwipeRefreshLayout mSwipeRefreshLayout;

    /** WebView */
    private WebView webview;

    /**
     * Set true only when the purchase-history URL extra is present; it then enables auth setup,
     * the close-window handler and history-based back navigation.
     */
    private boolean isInquiry = false;
    /**
     * Set together with postParams only in the inquiry branch when a POST string extra exists; it
     * switches loading from loadUrl to the auto-submitting form.
     */
    private boolean isPost = false;
    private String postParams = "";
    /**
     * These start as "" and are overwritten from intent extras only in the inquiry branch.
     */
    private String authHost = "";
    private String authRelm = "";
    private String authUser = "";
    private String authPassword = "";

    private static String anchor_param = "target=";
    /**
     * Read by onKeyDown; while it is false, back presses use WebView history whenever history
     * exists.
     */
    private boolean fromAnchor = false;
    private String currentAnchorLink = "";

    // ====================================================================
    //  メソッド
    // ====================================================================

    /**
     * 画面起動処理
     * @param context Activityコンテキスト
     */
    public static void start(Context context, String url, String title, int colorId){
        // customOnCreate reads these extras back, and colorId falls back to 1 when the extra is
        // missing.
        Intent intent = new Intent(context, NoticeViewWeb.class);
        intent.putExtra(INTENT_PARAM_URL, url);
        intent.putExtra(INTENT_PARAM_TITLE, title);
        intent.putExtra(INTENT_PARAM_COLOR_ID, colorId);
        context.startActivity(intent);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from showing for colorId 3, the back-toolbar
        // layout; other values show it.
        if(colorId == 3){
            return false;
        }
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        if(colorId == 3){
            return false;
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    protected void menuSelectHome(){
        // The colorId 3 layout has a back toolbar, so home closes this screen; other layouts use
        // the base class handling.
        if(colorId == 3){
            finish();
        }
        else{
            super.menuSelectHome();
        }
    }

    public void customOnCreate() throws Exception {

        // Intentパラメータ取得
        mUrl   = getIntent().getStringExtra(INTENT_PARAM_URL);
        mTitle = getIntent().getStringExtra(INTENT_PARAM_TITLE);
        // Defaults to 1, so a caller that omits the extra gets the drawer layout and menu.
        colorId = getIntent().getIntExtra(INTENT_PARAM_COLOR_ID, 1);

        // WebView 読み込みURL
        String loadurl = mUrl;

        // レイアウト設定
        if(colorId == 3){
            // colorId 3 uses the plain layout; any other value uses the drawer layout, and the
            // toolbar setup below must match this choice.
            this.setContentView(R.layout.menu_notice_view_web);
        }
        else{
            this.setContentView(R.layout.menu_notice_view_web_drawer);
        }

        //ツールバーをアクションバーにセットして表示
        setSupportActionBar((Toolbar) findViewById(R.id.mora_toolbar));
        //タイトルなどの設定
        showActionBar();
        if(colorId == 3){
            setBackToolBar();
        }
        else{
            setNavigationView();
        }

        // Pull to Refresh
        mSwipeRefreshLayout = (MoraSwipeRefreshLayout) findViewById(R.id.swipe_layout);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_color1, R.color.swipe_refresh_color2, R.color.swipe_refresh_color3, R.color.swipe_refresh_color4);
        // Registers this activity so a pull gesture calls onRefresh.
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // 特集ページから遷移した場合のURL
        String paramUrl3 = getIntent().getStringExtra("FROMSPECIALPAGE_URL");
        // Intentより遷移元のUrlを取得
        String paramUrl2 = getIntent().getStringExtra("FROMPURCHASEHISTORY_URL");
        // Intentより遷移元のPostパラメタを取得
        String postingParams = getIntent().getStringExtra("INQUIRY_POST_STRING");

        // Any one of the three URL extras is enough to load a page; with none, the else branch
        // shows an error dialog and the WebView is never set up.
        if (loadurl != null || paramUrl2 != null || paramUrl3 != null) {

            LinearLayout topLayout = (LinearLayout)findViewById(R.id.Top_LinearLayout);

            // ラベル設定 default:公式notice
            setToolBarTitle( getString(R.string.ACTIVITY_TITLE_MENU_NOTICE) );
            // The title is set in order (default notice title, mTitle, app name for a special
            // page, inquiry title), and the last one wins; with both paramUrl3 and paramUrl2, the
            // page loaded and the title both come from paramUrl2.
            if (mTitle != null) {
                setToolBarTitle( mTitle );
            }

            // 特集ページからの遷移
            if(paramUrl3 != null)
            {
                setToolBarTitle( getString(jp.co.selrolix.moratouch.R.string.app_name));
                loadurl = paramUrl3;
            }

            if(paramUrl2 != null)
            {
                isInquiry = true;

                // Authなど値の引き継ぎ
                authHost = getIntent().getStringExtra("INQUIRY_AUTH_HOST_STRING");
                authRelm = getIntent().getStringExtra("INQUIRY_AUTH_RELM_STRING");
                authUser = getIntent().getStringExtra("INQUIRY_AUTH_USER_STRING");
                authPassword = getIntent().getStringExtra("INQUIRY_AUTH_PASSWORD_STRING");
                // Postに使用するparamを作成
                if (postingParams != null) {
                    // POST mode needs both the inquiry URL and the POST string; an inquiry without
                    // params is loaded by GET.
                    isPost = true;
                    postParams = postingParams;
                    MLog.d("Inquiry->" + "customOnCreate() inquiry post url[" + paramUrl2 + "]params[" + postParams + "]");
                }
                setToolBarTitle( getString(R.string.ACTIVITY_TITLE_PURCHASE_INQUIRY) );
                loadurl = paramUrl2;
            }

            // WebViewの読み込み開始（HTTP認証があるか無いかで分岐）
            webview = ( WebView ) findViewById( R.id.main_webview );

            if (isInquiry) {
                if (!"".equals(authHost) && !"".equals(authRelm) && !"".equals(authUser) && !"".equals(authPassword)) {
                    MLog.d("Inquiry->" + "customOnCreate() isInquiry:" + isInquiry);
                    // Stored credentials are cleared first so only the pair set on the next line
                    // is saved; onReceivedHttpAuthRequest later reads it back by host and realm.
                    WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();
                    webview.setHttpAuthUsernamePassword(authHost,authRelm, authUser, authPassword);
                    Util.L("[" + authHost + "][" + authRelm + "][" + authUser + "]");
                }
            }

            /** WebChromeClient の設定 */
            webview.setWebChromeClient( new MjiWebChromeClient(this) );

            // ユーザーエージェントの設定
            final String defaultUA = webview.getSettings().getUserAgentString();
            // Appends the app's suffix to the WebView's default user agent rather than replacing
            // it.
            webview.getSettings().setUserAgentString( defaultUA + AndroidUtil.getMoraUAStr() );
            MLog.d("setWebViewSetting() UA:" + webview.getSettings().getUserAgentString());

            // JavaScriptを有効化
            WebSettings settings = webview.getSettings();
            settings.setBuiltInZoomControls(false);
            settings.setJavaScriptEnabled ( true );

            // Compatibility mode lets the WebView decide per resource type whether HTTP content
            // loads inside an HTTPS page.
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager cookieManager = CookieManager.getInstance();
            // Third-party cookies are accepted for this WebView only, through the shared
            // CookieManager.
            cookieManager.setAcceptThirdPartyCookies(webview, true);
            MLog.d( "NoticeViewWeb.customOnCreate() - Allowed third party cookies.");

            // WebViewClientの設定
            webview.setWebViewClient(new WebViewClient() {

                // Answers auth challenges from the pair stored earlier. When no pair is found,
                // a log line is written and the request is cancelled.
                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

                    // 保存された認証情報を取得
                    String[] up = view.getHttpAuthUsernamePassword(host, realm);
                    MLog.d("Inquiry->" + "onReceivedHttpAuthRequest() getHttpAuth[" + host + "] with realm = " + realm);

                    // A stored pair comes back as a two-element array of username then password;
                    // anything else cancels the challenge.
                    if(up != null && up.length == 2){
                        handler.proceed(up[0], up[1]);
                    }else{
                        MLog.d("Inquiry->" + "Could not find username/password for domain:[" + host + "] with realm = " + realm);
                        handler.cancel();
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    MLog.d("Inquiry->" + "onReceivedError() failingUrl:" + failingUrl + "description:" + description);
                    // コンテンツの表示の中断
                    if (failingUrl.indexOf("mora://") > -1 || failingUrl.indexOf("market://") > -1){
                        // The blank page replaces the WebView's error page before the scheme is
                        // handed to another app and the activity finishes.
                        view.loadUrl("about:blank");
                        String paramString = failingUrl;

                        try {
                            Uri uri = Uri.parse(paramString);

                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            // When the check fails the method returns early, so finish() is
                            // skipped and the screen stays open on the blank page.
                            if (!AndroidUtil.checkStartIntent(getApplicationContext(), i, 4)) {
                                return;
                            }

                            startActivity(i);
                        } catch (Exception e) {
                            doException(e);
                        }
                        // finishする
                        finish();

                    } else {
                        // The dialog is skipped while finishing, because an error can arrive after
                        // finish() has been called.
                        if( ! isFinishing() ){
                            showAlertDialog(null, description + "\n" + errorCode, false, true);
                        }
                    }
                }

                /**
                 * 本文が読み込まれた後に呼ばれる
                 */
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Moves focus into the loaded page so key navigation reaches its content.
                    webview.requestFocus(WebView.FOCUS_DOWN);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String insideurl) {
                    // Every path returns true, so the WebView never loads a URL by itself; each
                    // navigation is either reloaded by hand, sent out as an intent, or dropped.
                    MLog.d("Inquiry->" + "shouldOverrideUrlLoading() url:" + insideurl);

                    // http/https の場合
                    if (insideurl.indexOf("http://") > -1 || insideurl.indexOf("https://") > -1) {

                        // 一時アンカーによるページ移動の場合は新規Activityの開始
                        if(insideurl.indexOf(anchor_param) > -1){
                            Uri uri = Uri.parse(insideurl);

                            Intent i = new Intent(Intent.ACTION_VIEW, uri);

                            if (!AndroidUtil.checkStartIntent(getApplicationContext(), i, 1)) {
                                return true;
                            }

                            startActivity(i);
                        }
                        else{
                            // Non-anchor http/https links are loaded into this same WebView, which
                            // keeps them in its back history.
                            view.loadUrl(insideurl);
                        }

                        return true;
                    }
                    // mora:// / market:// の場合
                    if (insideurl.indexOf("mora://") > -1 || insideurl.indexOf("market://") > -1){
                        try {
                            Uri uri = Uri.parse(insideurl);
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            // CLEAR_TOP is set for app and market links but not for the anchor
                            // intent above.
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            if (!AndroidUtil.checkStartIntent(getApplicationContext(), i, 4)) return true;
                            startActivity(i);
                        } catch (Exception e) {
                            doException(e);
                        }
                    }

                    // Links of any other scheme are only logged; returning true drops them.
                    Util.L("########### shouldOverrideUrlLoading:" + insideurl );

                    return true;
                }
            });
            MLog.d("Inquiry->" + "A:1 loadurl:" + loadurl);
            MLog.d("Inquiry->" + "A:1 isPost:" + isPost);
            // The generated form is loaded with an about:blank base, and its onLoad handler
            // submits it, so the POST to loadurl needs the JavaScript enabled above.
            if (isPost == true) {
                MLog.d("Inquiry->" + "A:2 url:" + loadurl);
                MLog.d("Inquiry->" + "A:2 postParams:" + postParams);
                String postData = getPostDataContents(loadurl, postParams);
                webview.loadDataWithBaseURL("about:blank", postData, "text/html", "UTF-8", null);
            }
            else{
                webview.loadUrl( loadurl );
            }
        }
        else{
            // Reached when no URL extra was given; webview stays null, which is why onRefresh
            // checks it.
            showAlertDialog(null, getString(R.string.ERR_MSG_NOT_HAVE_URL), false, true);
        }

        // isInquiry is only set inside the URL branch, so webview is non-null here; this chrome
        // client replaces the earlier one so a page's window.close() finishes the activity.
        if (isInquiry) {
            // 閉じるボタンが押された場合
            webview.setWebChromeClient( new MjiWebChromeClient(this) {
                public void onCloseWindow(WebView window) {
                    super.onCloseWindow(window);
                    finish();
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // webview is null when no URL extra was given, so a pull only resets the spinner.
        if (webview != null) {
            webview.reload();
            MLog.d( "SwipeRefreshWebView webview.reload() NoticeViewWeb" );
        }

        // 1秒後に非リフレッシュ状態に戻す
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The spinner stops after a fixed 1000 ms, whether or not the reload has finished.
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        }, 1000);
    }

    /**
     * PostのHTML情報を返す
     * @param url 送信先URL
     * @param params フォーム内に埋め込むパラメータ
     * @return 自動送信するフォームのHTML
     */
    private String getPostDataContents(String url, String params) {
        // url and params are inserted without escaping, so params must already be form markup; for
        // example, "<input type='hidden' name='a' value='1'>" makes a form that posts a=1 to url.
        StringBuilder buff = new StringBuilder();

        buff.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
        buff.append("<html>");
        buff.append("<head>");
        buff.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
        buff.append("</head>");
        buff.append("<body onLoad=\"document.forms[0].submit();\">");
        buff.append("<form enctype=\"application/x-www-form-urlencoded\" method=\"post\" action=\"");
        buff.append(url);
        buff.append("\" accept-charset=\"utf-8\"> ");
        buff.append(params);
        buff.append("</form>");
        buff.append("</body>");
        buff.append(" </html>");
        return buff.toString();
    }

    public void customOnResume() throws Exception {
        // Logs the resume, then runs the base class resume handling.
        Util.L("########### call resume !!");
        super.customOnResume();

    }

    /**
     * レイアウトのサイズ・重み設定用パラメータ
     * @return LayoutParams
     */
    private LinearLayout.LayoutParams createParam(){
        // Both width and height fill the parent.
        return new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT,
                                LinearLayout.LayoutParams.FILL_PARENT);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in priority order: an open search view goes home, an open drawer is
        // closed, and otherwise WebView history is used; each branch returns false after handling
        // the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN && isShowSearchView) {
            menuSelectHome();
            return false;
        }
        else if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN && closeDrawerLayout()) {
            return false;
        }
        else if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            Util.L("CANGOBACK WEBVIEW --- "+  webview.canGoBack() + "/" + webview.copyBackForwardList().getSize() ) ;
            // Goes back when history exists and the page did not come from an anchor, or when this
            // is an inquiry; otherwise the screen closes.
            if ( webview.canGoBack() && (!fromAnchor || isInquiry) )
            {
                webview.goBack();
                return false;
            }
            else
            {
                finish();
                return false;
            }
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // パッケージがインストールされているか判定
    public boolean isInstalledPackage(String packagesname){
        PackageManager packagemanager = (PackageManager)getPackageManager();
        try
        {
            // getApplicationInfo throws NameNotFoundException for a package that is not installed,
            // which becomes false.
            packagemanager.getApplicationInfo(packagesname , 0);
            return true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }
}
