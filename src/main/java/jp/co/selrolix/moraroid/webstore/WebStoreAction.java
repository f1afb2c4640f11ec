/*
 * Static helpers shared by the store screens, with no instance state. menuItemSelected maps a menu
 * item ID to the screen it opens and returns true only when it handled the item, so activities
 * such as WebStoreOtherMenu can fall back to it from onOptionsItemSelected. appDataInitialize
 * clears the last-login value, user IDs, images, GPS state and cookies, and webViewCacheClear
 * empties the WebView and internal cache. Each of these runs inside one try block that stops at
 * the first exception and only reports it. removeCartIDCookie expires a single cookie on the SSL
 * store address.
 */
package jp.co.selrolix.moraroid.webstore;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;

import jp.co.selrolix.moraroid.activity.download.DownloadList;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.db.TableMaterial;
import jp.co.selrolix.moraroid.db.TableProfile;
import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moratouch.R;

/**
 * <pre>
 * <p>タイトル: MORA WebStoreアプリ用 共通Action</p>
 * <p>説明: MORA WebStoreアプリ用 共通Action.</p>
 * </pre>
 */
public class WebStoreAction {

    /** ***** 定数宣言 ***** */
    /** WebStoreのダミーのUserId */
    private static final String WEB_STORE_MORA_ID = "web_store_user";
    /** Cookie用.カートID */
    private static final String COOKIE_CART_ID = "cartID";

    /**
     * <pre>
     * WebStore titlebarボタンクリック時の処理
     * </pre>
     *
     * @param context コンテキスト
     * @param item 選択されたメニュー
     * @return boolean 処理結果
     */
    public static boolean menuItemSelected(Context context, MenuItem item) {
        // The store-top item and the home button share one branch by falling through. The three
        // SSL pages append a path to getStoreTopUrlSSL, so a base of X opens X/history, X/mymenu
        // or X/help/index. Returning false for any other ID lets the caller handle the item
        // itself.
        switch (item.getItemId()) {
            // WebViewでストアトップ
            case R.id.menu_web_store_top:
		case android.R.id.home:
                WebStoreView.start(context, Property.getStoreTopUrlHttp(), false);
                return true;
            // WebViewでストアトップ(終了フラグ付き)
            case R.id.menu_web_store_finish:
                WebStoreView.start(context, Property.getStoreTopUrlHttp(), true);
                return true;
            // WebViewでservice/history
            case R.id.menu_web_store_history:
                WebStoreView.start(context, Property.getStoreTopUrlSSL() + "/history", false);
                return true;
            // WebViewでservice/mymenu (SSL)
            case R.id.menu_web_store_my_menu:
                WebStoreView.start(context, Property.getStoreTopUrlSSL() + "/mymenu", false);
                return true;
            // WebViewでservice/help/index (SSL)
            case R.id.menu_web_store_help:
                WebStoreView.start(context, Property.getStoreTopUrlSSL() + "/help/index", false);
                return true;
            // ダウンロードの履歴
            case R.id.menu_web_store_download:
                DownloadList.start(context, Intent.FLAG_ACTIVITY_SINGLE_TOP, false);
                return true;
            // その他
            case R.id.menu_web_store_other_menu:
                // setFlags replaces any flags the intent had. If a WebStoreOtherMenu is already in
                // the task, FLAG_ACTIVITY_CLEAR_TOP closes the activities above it instead of
                // stacking another copy on top.
                Intent intent = new Intent(context,WebStoreOtherMenu.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * <pre>
     * タブレット系端末か否かフラグを返す
     * </pre>
     *
     * @param context コンテキスト
     * @return boolean
     */
    public static boolean isTablet(Context context) {
        boolean bool = false;
        try {
            // getInstance runs with the context before getGuiType is read. An exception from
            // either call leaves the result false, including a null GUI type reaching equals. Only
            // the exact string "1" gives true.
            Property.getInstance(context);
            if (Property.getGuiType().equals("1")) {
                bool = true;
            }
        } catch (Exception e) {
            MLog.e("WebStoreView Property.getInstance() error" + e.getMessage());
        }
        return bool;
    }

    /**
     * <pre>
     * アプリデータの初期化処理
     * </pre>
     *
     * @param context コンテキスト
     */
    public static void appDataInitialize(Context context) {
        // All steps share one try block, so an exception in any step skips the rest. For example,
        // a failure in TableProfile.updateLastLogin leaves images, GPS state and cookies
        // untouched. The error goes only to MLog.e and the caller is not told.
        try {
            // 最終ログイン時刻をNULLにする
            TableProfile.updateLastLogin(null);
            // AMSのuserIdを削除する
            StaticInfo.setAmsUserId(null);
            // HTMLトークン保存変数を空文字にする
            Property.setHtkUserId("");
            // 画像データを全削除
            TableMaterial.deleteAllImage();
            // ＜＜新着情報の GPS強制OFF＞＞
            Property.setIsGPSUsable(false);
            StaticInfo.setGPSBean(null);
            // cookieデータを全削除
            if (CookieManager.getInstance() != null) {
                // removeAllCookies with a null callback clears every cookie without reporting back
                // when the asynchronous removal completes.
                CookieManager.getInstance().removeAllCookies(null);
            }
        } catch (Exception e) {
            MLog.e("appDataClear error:" + e.getMessage());
        }
    }

    /**
     * <pre>
     * インターナルWebViewキャッシュデータを削除
     * </pre>
     *
     * @param context コンテキスト
     */
    public static void webViewCacheClear(Context context) {
        try {
            // A throwaway WebView is built only to call clearCache(true), which clears the cache
            // shared by all WebViews of the app, disk files included. Building a WebView needs the
            // UI thread, which the confirmation dialog click in WebStoreOtherMenu provides.
            WebView w = new WebView(context);
            w.clearCache(true);
            AndroidUtil.deleteInternalCacheDir(context);
        } catch (Exception e) {
            MLog.e("deleteInternalCacheDir error:" + e.getMessage());
        }
    }

    /**
     * <pre>
     * 購入完了後、WebStoreのカートIDのCookieを削除(期限切れに)する
     * </pre>
     *
     * @param context コンテキスト
     */
    public static void removeCartIDCookie(Context context) {
        if (CookieManager.getInstance() != null) {
            // Writing cartID again with an empty value and an expiry in 1970 makes the cookie
            // manager treat it as already expired and drop it. Only that cookie on the
            // getStoreTopUrlSSL address is affected; other store cookies stay.
            CookieManager.getInstance().setCookie(Property.getStoreTopUrlSSL(),
                    COOKIE_CART_ID + "=; expires=Thu, 01 Jan 1970 00:00:00 GMT");
        }
    }

    /**
     * <pre>
     * WebStoreのダミーのUserId文字列を取得
     * </pre>
     *
     * @return WEB_STORE_MORA_ID
     */
    public static String getWebStoreMoraId(){
        return WEB_STORE_MORA_ID;
    }

}
