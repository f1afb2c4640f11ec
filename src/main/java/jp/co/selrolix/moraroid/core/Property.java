/*
 * A static facade over the app's default SharedPreferences that answers settings, server URLs and
 * stored flags for the rest of the program. getInstance must run first, because every method reads
 * the single static context it stores. Three private helpers turn a key resource and a default
 * resource into a stored value, so an entry saved under that key overrides the bundled default.
 * Many URL getters branch on getEnvironment (1, 2 or anything else), and most JSON getters swap
 * "/contents/data/" for the stored organization path. The file also detects the SIM carrier code
 * and measures the screen diagonal.
 */
package jp.co.selrolix.moraroid.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowInsets;
import android.view.WindowMetrics;

import androidx.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moratouch.R;

/**
 * プロパティ プリファレンスの予備
 */
public class Property{
    /**
     * Shared by every method in the class and null until getInstance runs, so any call made before
     * that fails with a NullPointerException when a preference or resource is read.
     */
    private static Context context; 
    /**
     * Preference key for the organization path; getOrganizationURL returns it, and most JSON
     * getters substitute it for "/contents/data/".
     */
    private static String organizationUrl = "OrganizationUrl"; /* 組織毎URL */
    /**
     * Preference key for the package meta JSON; getPackageMetaJson falls back to a bundled
     * resource string when nothing is stored here.
     */
    private static String packageMeta = "packageMeta";         /* パッケージのMetaJSON */
    /**
     * Used directly as a preference key, unlike the resource-based keys; getTrackID returns this
     * key string itself rather than the stored flag.
     */
    private static String track_id = "FromTrackID";        /* TrackIDからの起動フラグ */
    private static String infinite_id = "FromInfinite";        /* インフィニットからの起動フラグ */
    /**
     * Key for the notice request flag, read with a default of false.
     */
    private static String NEED_NOTICE_FLAG = "needNoticeFlag"; // お知らせ要求フラグ
    /**
     * Key for the carrier code, which setCarrierCode stores as an int and getCarrierCode reads
     * back.
     */
    private static String CARRIER_CODE = "carrierCode"; // キャリアコード
    /**
     * The values 1, 2, 3, 4 and 90 match the literals that setCarrierCode stores, and
     * getCarrierCode renders them as two digits, so 1 becomes "01" and 90 stays "90".
     */
    public static final int _DOCOMO_CORP     = 1;  // キャリアコード
    public static final int _KDDI_CORP       = 2;  // キャリアコード
    public static final int _SBM_CORP        = 3;  // キャリアコード
    public static final int _E_MOBILE        = 4;  // キャリアコード
    public static final int _UNKNOWN_CORP    = 90; // キャリアコード

    // USIMキャリアコード(MCC + MNC)
    private static final String SIM_OPERATOR_SOFT_BANK = "44020"; /* SoftBank */
    /**
     * Each string is compared by exact equality with TelephonyManager.getSimOperator (MCC followed
     * by MNC); the two strings on the following lines both map to carrier code 2.
     */
    private static final String SIM_OPERATOR_DOCOMO    = "44010"; /* docomo */
    private static final String SIM_OPERATOR_KDDI      = "44050"; /* au */
    private static final String SIM_OPERATOR_KDDI_2    = "44051"; /* au */
    private static final String SIM_OPERATOR_E_MOBILE  = "44000"; /* emobile */
    
    /**
     * Key for the GUI type string; the values it can hold are the GUI_TYPE_* constants below.
     */
    private static final String GUI_TYPE = "guiType";

    /**
     * Key under which setHelpPageURL stores a URL.
     */
    private static String HELP_PAGE_URL = "helpPageUrl"; // ヘルプURL
    
    /**
     * Plain string keys, used as they stand rather than resolved through resources.
     */
    private static final String IS_BLACK_DEVICE = "is_black_device";
    private static final String LISTEN_U = "listenU";
    private static final String LISTEN_P = "listenP";
    /**
     * Key for a flag that reads false until setIsRenewDb stores true.
     */
    private static final String IS_UPDATE_V200 = "is_update_v200";   // DB更新済みフラグ
    /**
     * Keys for a flag, a long end time, a bookmark timestamp and a flag. Each is a literal string,
     * so clearDefaultSharedPreferences removes them along with everything else.
     */
    private static String NEED_EXIT_APPLICATION = "needExitApplication"; // アプリ終了要求フラグ
    private static String LOGIN_PASSWORD_INVALID_END_TIME = "loginPassWordInvalidEndTime"; // ログイン無効終了時間
    private static String BOOK_MARK_UPDATE = "bookmarkUpdate";    // ブックマーク更新時間
    private static String ALLOW_PLAY_AUDIO = "allowplayaudio";   // 音楽再生許可フラグ
    /**
     *  SBMサービスユーザーID
     */
    public static final int SBM_SERVICE_USER_ID_CONNECTED      = 0;
    /**
     * A pair of status values where 0 means connected and 1 means not connected.
     */
    public static final int SBM_SERVICE_USER_ID_NOT_CONNECTED  = 1;
    /**
     *  auOneIdstate
     */
    public static final int AU_ONE_ID_CONNECTED      = 0;
    /**
     * Same encoding as the pair above: 0 for connected, 1 for not connected.
     */
    public static final int AU_ONE_ID_NOT_CONNECTED  = 1;
    /**
     *  GUIタイプ
     */
    public static final String GUI_TYPE_SMART_PHONE = "0";
    public static final String GUI_TYPE_TABLET = "1";
    public static final String GUI_TYPE_UNKNOWN = "";
    /**
     * Diagonal threshold in inches. isTablet compares with >=, so exactly 7.0 counts as a tablet.
     */
    private static final double GUI_TYPE_TABLET_INCH_SIZE = 7.0d;

    /**
     * Public name of a separate preferences file. The methods in this class read and write only
     * the default preferences, never this file.
     */
    public static final String MULTI_PROCESS_SHARED_PREFERENCES_FILENAME = "jp_co_selrolix_moratouch_multi_process_shared_preferences_filename";
    
    /**
     * Despite its name, this method creates nothing and returns nothing. It only stores the
     * context, and a later call replaces it for every method. The context stays referenced for as
     * long as the class is loaded. The declared Exception is never thrown by the body.
     */
    public static void getInstance(Context context) throws Exception {
        Property.context = context;        
    }
    /**
     * PreferenceManager.getDefaultSharedPreferencesに保存されている情報をクリア
     */
    public static void clearDefaultSharedPreferences(){
	    // Removes every key in the default preferences, including those written by the setters
	    // here. Afterwards each getter returns its resource default, and getOrganizationURL
	    // returns "/contents/data/", which turns the JSON path rewrites into no-ops.
	    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
	    Editor e = p.edit();
	    // commit writes to disk on the calling thread before returning, and its boolean result is
	    // ignored.
	    e.clear().commit();
    }

    //---------------------------------------------------------------------共通設定-Preference用---------------------------------------
    // switch 系設定値取得
    private static Boolean getBooleanValue(int keyId, int valueId) {

    	// Both ids are string resources. The default is true only when the default resource text
    	// is exactly "true", so "True" or "1" yields false.
    	String key = context.getResources().getString( keyId );
    	Boolean value = (context.getResources().getString( valueId ).equals( "true" ))? Boolean.TRUE : Boolean.FALSE;
    	
        // A stored boolean wins over the default. If the key holds a value of another type,
        // SharedPreferences.getBoolean throws ClassCastException.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( context );	
        return pref.getBoolean( key , value );    	
    }
    
    // 数値系設定値取得
    private static int getIntValue(int keyId, int valueId) {
        
    	String key = context.getResources().getString( keyId );
    	// The default is parsed before the preference is read, so a non-numeric default resource
    	// throws NumberFormatException even when a stored int exists.
    	int value = Integer.parseInt( context.getResources().getString( valueId ) );
    	
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);    	
    	// If the key holds a value of another type, for example a String written by a preference
    	// screen, getInt throws ClassCastException.
    	return pref.getInt( key , value);
    }

    // 文字系設定値取得
    private static String getStringValue(int keyId, int valueId) {
        
    	String key = context.getResources().getString( keyId );
    	// Unlike the other two helpers, this one uses the default resource text as is, so an empty
    	// resource gives an empty default.
    	String value = context.getResources().getString( valueId );
    	
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);    	
    	return pref.getString( key , value);
    }

    // PERFORMANCE
    /**
     * デバッグ情報ログ取得判定
     * @param void
     * @return ログ出力可否
     */
    public static Boolean getDebugMode() {
    	return getBooleanValue( R.string.KEY_DEBUG_MODE, R.string.VAL_DEBUG_MODE     );
    }
    
    /**
     * 結果コード表示判定
     * @param void
     * @return 結果コード表示可否
     */
    public static Boolean getDispResultCode() {
    	return getBooleanValue( R.string.KEY_DISP_RESULT_CODE, R.string.VAL_DISP_RESULT_CODE);
    }

   /**
   	 * SSL有無判定
   	 * @param void
   	 * @return 	SSL接続
     */
  
    public static Boolean getUseSSL() {
    	return getBooleanValue( R.string.KEY_USE_SSL, R.string.VAL_USE_SSL );
    }    
    
    // Location
    /**
     * GPS情報取得間隔取得
     * @param void
     * @return 	取得間隔
     */
    public static int getGPSUpdatePeriod() {    
    	return getIntValue( R.string.KEY_GPS_UPDATE_PERIOD ,R.string.VAL_GPS_UPDATE_PERIOD);
    }   
   
    /**
     * GPS情報取得のタイムアウト時間取得
     * @param void
     * @return タイムアウト時間
     */
    public static int getGPSTimeOut() {    
    	return getIntValue( R.string.KEY_GPS_TIME_OUT ,R.string.VAL_GPS_TIME_OUT);
    }   

    /**
     * デフォルトの変換パスに端末モデル名を付加して取得
     * @param void
     * @return デフォルトの変換パス
     */
    public static String getDefaultConversion() {
    	// Appends the URL-encoded device model to the configured path. For example, a path "conv/"
    	// and the model "AB 12" give "conv/AB+12", because URLEncoder encodes spaces as '+'.
    	String path = getStringValue( R.string.KEY_DEFAULT_CONVERSION, R.string.VAL_DEFAULT_CONVERSION );

        String model = "";
        try {
            // The charset name comes from getURLEncodingCharacter, which reads a resource string.
            model = URLEncoder.encode( Build.MODEL, Property.getURLEncodingCharacter() );
        } catch (UnsupportedEncodingException e) {
            // If the charset is not supported, model keeps its initial "" and the path is returned
            // with no model suffix.
            MLog.e("getDefaultConversion() Error:" + e.getMessage() + "\n", e);
        }

        path = path + model;

    	return path;
    }
       
    
    /**
     * 端末チェック有無を取得
     * @return boolean
     */
    public static boolean getDeviceCheck() {
        return getBooleanValue(R.string.KEY_DEVICE_CHECK, R.string.VAL_DEVICE_CHECK);
    }
    
    
    /**
     * TrackIDの変換パスを取得
     * @param void
     * @return TrackIDの変換パス
     */
    public static String getTrackIDConversion() {    
    	return getStringValue( R.string.KEY_TRACKID_CONVERSION, R.string.VAL_TRACKID_CONVERSION );
    }
    
    /**
     * Infiniteの変換パスを取得
     * @param void
     * @return Infiniteの変換パス
     */
    public static String getInfiniteConversion() {
    	return getStringValue( R.string.KEY_INFINITE_CONVERSION, R.string.VAL_INFINITE_CONVERSION );
    }

    
    /**
     * ヒープ情報の表示可否
     * @return ヒープ情報の表示可否
     */
    public static boolean getDispHeap() {
    	return getBooleanValue( R.string.KEY_DISP_HEAP, R.string.VAL_DISP_HEAP );
    }

    
    /**
     * スレッド情報の表示可否
     * @return スレッド情報の表示可否
     */
    public static boolean getDispThread() {
    	return getBooleanValue( R.string.KEY_DISP_HEAP, R.string.VAL_DISP_THREAD );
    }

    
    
    // Development
  

  /**
   * 接続するサーバ
   * @param void
   * @return 接続サーバ
   */
   
    public static int getEnvironment() {
        // Selector used by most URL getters below. It is read from preferences on every call, so a
        // changed value takes effect on the next call. Values other than 1 and 2 fall into each
        // switch's default branch.
        return getIntValue( R.string.KEY_ENVIRONMENT, R.string.VAL_ENVIRONMENT );
    }

    /**
     * 接続サーバ込みでデバグ情報を取得
     * @param void
     * @return デバグ情報
     */
    public static String getEnvironmentString() {
        // For 1 the string is empty, for 2 it is a label followed by a server summary resource,
        // and any other value gives the Unknown label.
        switch ( getEnvironment() ) {
            case 1:
                return "";
            case 2:
                return "動作環境:" + context.getString(R.string.SUM_DN_SERVER2);
            default:
                return "動作環境:Unknown";
        }
    }

    /**
     * ダウンロードDBサーバを取得
     * @param void
     * @return ダウンロードDBサーバ
     */
    
    public static String getDownloadServer() {
        // Only 2 selects the second server pair; 1, 3 and every other value use the first pair.
        switch ( getEnvironment() ) {
            case 1:
                return getStringValue( R.string.KEY_DN_SERVER1, R.string.VAL_DN_SERVER1 );
            case 2:
                return getStringValue( R.string.KEY_DN_SERVER2, R.string.VAL_DN_SERVER2 );
            case 3:
            default:
                return getStringValue( R.string.KEY_DN_SERVER1, R.string.VAL_DN_SERVER1 );
        }
    }

    /**
     * Mapfダウンロードサーバを取得
     * @param void
     * @return Mapfダウンロードサーバ
     */
    
    public static String getMapfServer() {
        // 1 and unlisted values use the first server pair, and 2 uses the second.
        switch ( getEnvironment() ) {
            case 1:
                return getStringValue( R.string.KEY_MAPF_SERVER1, R.string.VAL_MAPF_SERVER1 );
            case 2:
                return getStringValue( R.string.KEY_MAPF_SERVER2, R.string.VAL_MAPF_SERVER2 );
            case 3:
            	return getStringValue( R.string.KEY_MAPF_SERVER2, R.string.VAL_MAPF_SERVER1 );
            default:
                return getStringValue( R.string.KEY_MAPF_SERVER1, R.string.VAL_MAPF_SERVER1 );
        }
    }
    
   
    /**
     * SSL低セキュリティ判定
     * @param void
     * @return 	SSL低セキュリティ
     */
    
    public static Boolean getSSLLowSecurity() {        
        // Environment 1 reads its own key and default. Every other value reads the second key.
        switch ( getEnvironment() ) {
	        case 1:
	        	return getBooleanValue( R.string.KEY_SSL_LOW_SECURITY1, R.string.VAL_SSL_LOW_SECURITY1 );
	        case 2:
	        default:
	        	return getBooleanValue( R.string.KEY_SSL_LOW_SECURITY2, R.string.KEY_SSL_LOW_SECURITY2 );
        }
    }  
    
    
    /**
     * ログの種類取得
     * @param void
     * @return ログ種類
     */
    
    public static int getLogKind() {
    	return getIntValue( R.string.KEY_LOG_KIND, R.string.VAL_LOG_KIND );
    }

    /**
     * tell FriendsURLを取得
     * @param void
     * @return tell FriendsURL
     */
    
    public static String getTell4FriendsUrl() {
        // Only 1 selects the first URL pair; 2 and any other value use the second.
        switch ( getEnvironment() ) {
           case 1:
               return getStringValue( R.string.KEY_OTHER_4_FRIENDS_URL1, R.string.VAL_OTHER_4_FRIENDS_URL1 );
           case 2:
           default:
               return getStringValue( R.string.KEY_OTHER_4_FRIENDS_URL2, R.string.VAL_OTHER_4_FRIENDS_URL2 );
       }
    }

    /**
     * スプラッシュページURLを取得
     * @param void
     * @return スプラッシュページURL
     */
    
    public static String getSplashUrl() {
        // Unlike most switches here, only 2 selects the STG resource, and 1 or any unknown value
        // gets the production URL.
        switch ( getEnvironment() ) {
           case 2:
               return context.getString( R.string.VAL_SPLASH_PAGE_URL_STG );
           default:
               return context.getString( R.string.VAL_SPLASH_PAGE_URL );
       }
    }

    /**
     * Coming Soon URLを取得
     * @param void
     * @return Coming Soon URL
     */
    
    public static String getComingSoonUrl() {
        // Read straight from resources, so no stored preference can override this URL.
        return context.getString( R.string.VAL_COMING_SOON_URL );
    }
    
    /**
     * 特集をもっとURLを取得
     * @param void
     * @return 特集をもっとURL
     */
    
    public static String getFeatureMoreUrl() {
        // 1 gives the production resource. 2 and any unknown value give the STG resource.
        switch ( getEnvironment() ) {
           case 1:
               return context.getString( R.string.VAL_FEATURE_MORE_URL );
           case 2:
           default:
               return context.getString( R.string.VAL_FEATURE_MORE_URL_STG );
       }
    }

    /**
     * 状態URLを取得
     * @param void
     * @return 状態URL
     */
    
    public static String getStateUrl() {
        return context.getString( R.string.VAL_STATE_URL );
    }

    /**
     * 運用URLを取得
     * @param void
     * @return 運用URL
     */
 
    public static String getOperationUrl() {
        // For values other than 1 and 2 this returns "", so callers receive an empty URL rather
        // than a fallback.
        switch ( getEnvironment() ) {
          case 1:
              return context.getString( R.string.VAL_OPERATION_URL );
          case 2:
        	  return context.getString( R.string.VAL_OPERATION_URL_STG );
          default:
              return "";
        }
    }
    
    /**
     * 楽天ポイントパーツを取得
     * @param void
     * @return 楽天ポイントパーツURL
     */
    public static String getRakutenPointPartsUrl() {
        // Only 1 gives the production resource; every other value gives the STG one.
        switch ( getEnvironment() ) {
            case 1:
                return context.getString( R.string.VAL_RAKUTEN_POINT_PARTS_URL );
            case 2:
            default:
                return context.getString( R.string.VAL_RAKUTEN_POINT_PARTS_URL_STG );
           }
    }

    /**
     * ツイッターURLを取得
     * @param void
     * @return ツイッターURL
     */
    public static String getMoraTwitterUrl() {
        return context.getString( R.string.VAL_MORA_TWITTER_URL );
    }

    /**
     * フェースブックURLを取得
     * @param void
     * @return フェースブックURL
     */
    public static String getMoraFaceBookUrl() {
        return context.getString( R.string.VAL_MORA_FACE_BOOK_URL );
    }

    /**
     * テーマモラURLを取得
     * @param void
     * @return テーマモラURL
     */
    public static String getThemeMoraUrl() {
        // Goes through getStringValue, so a stored preference under this key overrides the bundled
        // URL.
        return getStringValue( R.string.KEY_THEME_MORA_URL, R.string.VAL_THEME_MORA_URL );
    }

    /**
     * 各種json集
     */
    
    // 動作機種json
    public static String getSupportDeviceJson() {
        // These four JSON getters return the configured value as is, with no organization path
        // rewrite.
        return getStringValue( R.string.KEY_URI_SUPPORT_DEVICE_JSON, R.string.VAL_URI_SUPPORT_DEVICE_JSON );
    }
    // ブラック機種
    public static String getBlackDeviceJson() {
        return getStringValue( R.string.KEY_URI_BLACK_DEVICE_JSON, R.string.VAL_URI_BLACK_DEVICE_JSON );
    }
    // パッケージURL構成
    public static String getPackageURLConfigJson() {
        return getStringValue( R.string.KEY_URI_PACKAGE_URL_CONFIG_JSON, R.string.VAL_URI_PACKAGE_URL_CONFIG_JSON );
    }
    // メンテナンス
    public static String getMaintenanceJson() {
        return getStringValue( R.string.KEY_URI_MAINTENANCE_JSON, R.string.VAL_URI_MAINTENANCE_JSON );
    }
    // アプデ
    public static String getVersionJson() {
        // Reads the configured URL, then replaces every literal occurrence of "/contents/data/"
        // with the organization path. For example, with "/contents/org1/" stored,
        // "/contents/data/version.json" becomes "/contents/org1/version.json".
        String packageURL = (getStringValue(R.string.KEY_URI_VERSION_JSON, R.string.VAL_URI_VERSION_JSON));
        // String.replace matches plain text, not a regex. If the configured URL lacks
        // "/contents/data/", it comes back unchanged, and if nothing is stored the default path
        // makes the replace a no-op.
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    // お知らせ
    public static String getNoticeJson() {
        String packageURL = (getStringValue(R.string.KEY_URI_NOTICE_JSON, R.string.VAL_URI_NOTICE_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }

    /**
     * 検索サジェストURLを取得
     * @param void
     * @return 検索サジェストURL
     */
    
    public static String getSearchSuggestionUrl() {
        // 1 uses the production resource; 2 and any unknown value use STG. Both are read directly
        // from resources.
        switch (getEnvironment()) {
            case 1:
                return context.getResources().getString( R.string.URI_SEARCH_SUGGESTION );
            case 2:
            default:
                return context.getResources().getString( R.string.URI_SEARCH_SUGGESTION_STG );
        }
    }

    // バナー
    public static String getBannerAudioJson() {
        // Each banner getter follows the getVersionJson pattern: read the configured URL, then
        // swap "/contents/data/" for the organization path.
        String packageURL = (getStringValue(R.string.KEY_URI_BANNER_AUDIO_JSON, R.string.VAL_URI_BANNER_AUDIO_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getBannerVideoJson() {
        String packageURL = (getStringValue(R.string.KEY_URI_BANNER_VIDEO_JSON, R.string.VAL_URI_BANNER_VIDEO_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getBannerHighresoJson() {
        String packageURL = (getStringValue(R.string.KEY_URI_BANNER_HIGHRESO_JSON, R.string.VAL_URI_BANNER_HIGHRESO_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getBannerJpnJson() {
        String packageURL = (getStringValue(R.string.KEY_URI_BANNER_JPN_JSON, R.string.VAL_URI_BANNER_JPN_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getBannerIntJson() {
        String packageURL = (getStringValue(R.string.KEY_URI_BANNER_INT_JSON, R.string.VAL_URI_BANNER_INT_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getBannerAnimeJson() {
        String packageURL = (getStringValue(R.string.KEY_URI_BANNER_ANIME_JSON, R.string.VAL_URI_BANNER_ANIME_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getBannerAsiaJson() {
        String packageURL = (getStringValue(R.string.KEY_URI_BANNER_ASIA_JSON, R.string.VAL_URI_BANNER_ASIA_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getBannerEduJson() {
        String packageURL = (getStringValue(R.string.KEY_URI_BANNER_EDU_JSON, R.string.VAL_URI_BANNER_EDU_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }

    // 特集
    public static String getFeatureAudioJson() {
        // The feature getters use the same read-then-rewrite pattern, each under its own key pair.
        String packageURL = (getStringValue( R.string.KEY_URI_FEATURE_AUDIO_JSON, R.string.VAL_URI_FEATURE_AUDIO_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getFeatureJpnJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_FEATURE_JPN_JSON, R.string.VAL_URI_FEATURE_JPN_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getFeatureIntJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_FEATURE_INT_JSON, R.string.VAL_URI_FEATURE_INT_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getFeatureHighresoJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_FEATURE_HIGHRESO_JSON, R.string.VAL_URI_FEATURE_HIGHRESO_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getFeatureAnimeJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_FEATURE_ANIME_JSON, R.string.VAL_URI_FEATURE_ANIME_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getFeatureEduJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_FEATURE_EDU_JSON, R.string.VAL_URI_FEATURE_EDU_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }

    // ネクストブレイク
    public static String getNextBreakAudioJson() {
        // The next-break getters use the same pattern, one key pair per category.
        String packageURL = (getStringValue( R.string.KEY_URI_NEXT_BREAK_AUDIO_JSON, R.string.VAL_URI_NEXT_BREAK_AUDIO_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getNextBreakVideoJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_NEXT_BREAK_VIDEO_JSON, R.string.VAL_URI_NEXT_BREAK_VIDEO_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getNextBreakHighresoJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_NEXT_BREAK_HIGHRESO_JSON, R.string.VAL_URI_NEXT_BREAK_HIGHRESO_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getNextBreakJpnJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_NEXT_BREAK_JPN_JSON, R.string.VAL_URI_NEXT_BREAK_JPN_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getNextBreakIntJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_NEXT_BREAK_INT_JSON, R.string.VAL_URI_NEXT_BREAK_INT_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getNextBreakAnimeJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_NEXT_BREAK_ANIME_JSON, R.string.VAL_URI_NEXT_BREAK_ANIME_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getNextBreakAsiaJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_NEXT_BREAK_ASIA_JSON, R.string.VAL_URI_NEXT_BREAK_ASIA_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getNextBreakEduJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_NEXT_BREAK_EDU_JSON, R.string.VAL_URI_NEXT_BREAK_EDU_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }

    // ピックアップ
    public static String getPickupAudioJson() {
        // The pickup getters use the same pattern, one key pair per category.
        String packageURL = (getStringValue( R.string.KEY_URI_PICKUP_AUDIO_JSON, R.string.VAL_URI_PICKUP_AUDIO_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getPickupVideoJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_PICKUP_VIDEO_JSON, R.string.VAL_URI_PICKUP_VIDEO_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getPickupHighresoJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_PICKUP_HIGHRESO_JSON, R.string.VAL_URI_PICKUP_HIGHRESO_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getPickupJpnJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_PICKUP_JPN_JSON, R.string.VAL_URI_PICKUP_JPN_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getPickupIntJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_PICKUP_INT_JSON, R.string.VAL_URI_PICKUP_INT_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getPickupAnimeJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_PICKUP_ANIME_JSON, R.string.VAL_URI_PICKUP_ANIME_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getPickupAsiaJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_PICKUP_ASIA_JSON, R.string.VAL_URI_PICKUP_ASIA_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getPickupEduJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_PICKUP_EDU_JSON, R.string.VAL_URI_PICKUP_EDU_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }

    /**
     * These getters use the same organization path rewrite, each with its own key pair.
     */
    public static String getClppp01HomeJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_CLPPP01_HOME_JSON, R.string.VAL_URI_CLPPP01_HOME_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getClppp01HrsJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_CLPPP01_HIGHRESO_JSON, R.string.VAL_URI_CLPPP01_HIGHRESO_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getClppp01JazzClassicJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_CLPPP01_JAZZ_CLASSIC_JSON, R.string.VAL_URI_CLPPP01_JAZZ_CLASSIC_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getPrdct01JpnJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_PRDCT01_JPN_JSON, R.string.VAL_URI_PRDCT01_JPN_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getPrdct05HomeJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_PRDCT05_HOME_JSON, R.string.VAL_URI_PRDCT05_HOME_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getPrdct05HrsJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_PRDCT05_HIGHRESO_JSON, R.string.VAL_URI_PRDCT05_HIGHRESO_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getPrdct05JazzClassicJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_PRDCT05_JAZZ_CLASSIC_JSON, R.string.VAL_URI_PRDCT05_JAZZ_CLASSIC_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getPrdct06HomeJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_PRDCT06_HOME_JSON, R.string.VAL_URI_PRDCT06_HOME_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getPrdct06JazzClassicJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_PRDCT06_JAZZ_CLASSIC_JSON, R.string.VAL_URI_PRDCT06_JAZZ_CLASSIC_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getPrdct07JazzClassicJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_PRDCT07_JAZZ_CLASSIC_JSON, R.string.VAL_URI_PRDCT07_JAZZ_CLASSIC_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getLnght01HighResoJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_LNGHT01_HIGHRESO_JSON, R.string.VAL_URI_LNGHT01_HIGHRESO_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getLnght01AnimeJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_LNGHT01_ANIME_JSON, R.string.VAL_URI_LNGHT01_ANIME_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getLnght01IntJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_LNGHT01_INT_JSON, R.string.VAL_URI_LNGHT01_INT_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getPckup01HomeJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_PCKUP01_HOME_JSON, R.string.VAL_URI_PCKUP01_HOME_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }

   /**
    * ランキング
    */
    public static String getSingleRankJson() {
        // The ranking URLs are rewritten by organization here. The period helpers below can then
        // swap their base directory.
        String packageURL = (getStringValue( R.string.KEY_URI_SINGLE_RANK_JSON, R.string.VAL_URI_SINGLE_RANK_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getAlbumRankJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_ALBUM_RANK_JSON, R.string.VAL_URI_ALBUM_RANK_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getVideoRankJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_MOVIE_RANK_JSON, R.string.VAL_URI_MOVIE_RANK_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    
    /*
     * 以下地域別
     */
    /**
     * 地域別json singleの地域別ランキング
     */
    public static String getSinglePrefectureJson() {
        // The regional ranking URLs use the same organization rewrite.
        String packageURL = (getStringValue( R.string.KEY_URI_SINGLE_PRE_JSON, R.string.VAL_URI_SINGLE_PRE_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getAlbumPrefectureJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_ALBUM_PRE_JSON, R.string.VAL_URI_ALBUM_PRE_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    public static String getVideoPrefectureJson() {
        String packageURL = (getStringValue( R.string.KEY_URI_VIDEO_PRE_JSON, R.string.VAL_URI_VIDEO_PRE_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    
    /**
     * ランキングjsonのベースディレクトリを期間別(Now/Daily/Weekly/Monthly)のディレクトリに置換する
     */
    public static String getNowRankJson(String packageURL) {
        // Replaces every occurrence of the configured base directory with the current-period
        // directory. For example, with base "rank/" and dir "now/", "x/rank/a.json" becomes
        // "x/now/a.json". If the base is absent, the URL comes back unchanged.
        String base = getStringValue( R.string.KEY_URI_RANK_JSON_BASE_DIR, R.string.VAL_URI_RANK_JSON_BASE_DIR);
        String dir = getStringValue( R.string.KEY_URI_RANK_IMAIMA_JSON_DIR, R.string.VAL_URI_RANK_IMAIMA_JSON_DIR);
        return packageURL.replace(base, dir);
    }
    public static String getDailyRankJson(String packageURL) {
        // Same replacement as getNowRankJson, targeting the daily directory.
        String base = getStringValue( R.string.KEY_URI_RANK_JSON_BASE_DIR, R.string.VAL_URI_RANK_JSON_BASE_DIR);
        String dir = getStringValue( R.string.KEY_URI_RANK_DAILY_JSON_DIR, R.string.VAL_URI_RANK_DAILY_JSON_DIR);
        return packageURL.replace(base, dir);
    }
    public static String getWeeklyRankJson(String packageURL) {
        // Same replacement as getNowRankJson, targeting the weekly directory.
        String base = getStringValue( R.string.KEY_URI_RANK_JSON_BASE_DIR, R.string.VAL_URI_RANK_JSON_BASE_DIR);
        String dir = getStringValue( R.string.KEY_URI_RANK_WEEKLY_JSON_DIR, R.string.VAL_URI_RANK_WEEKLY_JSON_DIR);
        return packageURL.replace(base, dir);
    }
    public static String getMonthlyRankJson(String packageURL) {
        // Same replacement as getNowRankJson, targeting the monthly directory.
        String base = getStringValue( R.string.KEY_URI_RANK_JSON_BASE_DIR, R.string.VAL_URI_RANK_JSON_BASE_DIR);
        String dir = getStringValue( R.string.KEY_URI_RANK_MONTHLY_JSON_DIR, R.string.VAL_URI_RANK_MONTHLY_JSON_DIR);
        return packageURL.replace(base, dir);
    }
    
    /**
     * 購入設定jsonファイルを取得する
     */
    public static String getSBMPurchaseConfigJson(){
        // Purchase config URL with the organization rewrite applied.
        String packageURL = (getStringValue( R.string.KEY_URI_SBM_PURCHASE_CONFIG_JSON, R.string.VAL_URI_SBM_PURCHASE_CONFIG_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    
    /**
     *　ＷｅｂＶｉｅｗお知らせjsonファイルを取得するUrlを取得する
     */
    public static String getWebViewNoticeJson(){
        String packageURL = (getStringValue( R.string.KEY_WEBVIEW_NOTICE_JSON, R.string.VAL_WEBVIEW_NOTICE_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    
    /**
     * 購入設定がモックかどうかを判定する
     */
     public static boolean isSBMPurchaseModeMock(){
           // True only when the stored flag or the default resource text "true" says so.
           return getBooleanValue( R.string.KEY_IS_SBM_PURCHASE_CONFIG_JSON_FROM_MOCK, R.string.VAL_IS_SBM_PURCHASE_CONFIG_JSON_FROM_MOCK);
     }
     /**
     * 購入履歴解析用URLを取得する
     */
    public static String getEveryPurchaseHistory() {
        // Reads the same preference as getEveryPurchaseHistoryDo, but applies the organization
        // path rewrite, which that getter does not.
        String purchaseHistoryURL = (getStringValue(R.string.KEY_URI_EVERY_PURCHASE_HISTORY_DO, R.string.VAL_URI_EVERY_PURCHASE_HISTORY_DO));
        return purchaseHistoryURL.replace("/contents/data/", getOrganizationURL());
    }
    
    /**
     * favoriteのjsonURLを取得する
     */
    public static String getEveryFavoriteJson() {
        String packageURL = (getStringValue(R.string.KEY_URI_EVERY_FAVORITE_JSON, R.string.VAL_URI_EVERY_FAVORITE_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    
    /**
     *ラベル別のjson取得用URL取得
     */
    public static String getLabelJsonUrl() {
        String packageURL = (getStringValue(R.string.KEY_URI_LABEL_JSON, R.string.VAL_URI_LABEL_JSON));
        return packageURL.replace("/contents/data/", getOrganizationURL());
    }
    
    /**
     * サーバ経由の各種実行ファイルURL取得
     */
    public static String getSigninDo() {
        // The Do getters below return their configured value directly, with no environment switch
        // and no organization rewrite.
        return getStringValue( R.string.KEY_URI_SIGNIN_DO, R.string.VAL_URI_SIGNIN_DO );
    }
    public static String getUserRegisterDo() {
        return getStringValue( R.string.KEY_URI_USER_REGISTER_DO, R.string.VAL_URI_USER_REGISTER_DO );
    }
    public static String getPaymentRegisterDo() {
        return getStringValue( R.string.KEY_URI_PAYMENT_REGISTER_DO, R.string.VAL_URI_PAYMENT_REGISTER_DO );
    }
    public static String getCheckMailAddressDo() {
        return getStringValue( R.string.KEY_URI_CHECK_MAIL_ADDRESS_DO, R.string.VAL_URI_CHECK_MAIL_ADDRESS_DO );
    }
    public static String getpaymentInfoDeleteActionRequestDo() {
        return getStringValue( R.string.KEY_URI_PAYMENT_INFO_DELETE_ACTION_DO, R.string.VAL_URI_PAYMENT_INFO_DELETE_ACTION_DO );
    }
    public static String getUserreferenceDo() {
        return getStringValue( R.string.KEY_URI_USER_REFERENCE_DO, R.string.VAL_URI_USER_REFERENCE_DO );
    }
    // 検索DO
    public static String getStoreArtistSearchDo() {
    	// These search Do getters use key and value resources whose names differ from the other Do
    	// pairs, but they read them the same way.
    	return getStringValue( R.string.KEY_URI_KEY_STORE_ARTIST_SEARCH_DO, R.string.VAL_URI_VAL_STORE_ARTIST_SEARCH_DO );
    }
    public static String getKeywordSearchDo() {
    	return getStringValue( R.string.KEY_URI_KEY_WORD_SEARCH_DO, R.string.VAL_URI_VAL_WORD_SEARCH_DO );
    }
    // 購入DO
    public static String getPurchaseRequestDo() {
    	return getStringValue( R.string.KEY_URI_PURCHASE_REQUEST_DO, R.string.VAL_URI_PURCHASE_REQUEST_DO );
    }
    public static String getPurchaseHistoryDo() {
    	return getStringValue( R.string.KEY_URI_PURCHASE_HISTORY_DO, R.string.VAL_URI_PURCHASE_HISTORY_DO);
    }
    public static String getEveryPurchaseHistoryDo() {
    	return getStringValue( R.string.KEY_URI_EVERY_PURCHASE_HISTORY_DO, R.string.VAL_URI_EVERY_PURCHASE_HISTORY_DO );
    }
    // ダウンロードDO
    public static String getGetDownloadUrlDo() {
    	return getStringValue( R.string.KEY_URI_GET_DOWNLOAD_URL_DO, R.string.VAL_URI_GET_DOWNLOAD_URL_DO );
    }
    public static String getDownloadCompleteDo() {
    	return getStringValue( R.string.KEY_URI_DOWNLOAD_COMPLETE_DO, R.string.VAL_URI_DOWNLOAD_COMPLETE_DO );
    }
    public static String getRedownloadRequestDo() {
    	return getStringValue( R.string.KEY_URI_REDOWNLOAD_REQUEST_DO, R.string.VAL_URI_REDOWNLOAD_REQUEST_DO );
    }
    public static String getListenDownloadDo() {
    	return getStringValue( R.string.KEY_URI_LISTEN_DOWNLOAD_DO, R.string.VAL_URI_LISTEN_DOWNLOAD_DO );
    }
    // クーポンDO
    public static String getCouponRegisterDo() {
    	return getStringValue( R.string.KEY_URI_COUPON_REGISTER_DO, R.string.VAL_URI_COUPON_REGISTER_DO );
    }
    public static String getCouponReferenceDo() {
    	return getStringValue( R.string.KEY_URI_COUPON_REFERENCE_DO, R.string.VAL_URI_COUPON_REFERENCE_DO );
    }
    // 解除DO
    public static String getUnsubscribeDo() {
    	return getStringValue( R.string.KEY_URI_UNSUBSCRIBE_DO, R.string.VAL_URI_UNSUBSCRIBE_DO );
    }
    // 端末ログ
    public static String getTerminalLogDo() {
    	return getStringValue( R.string.KEY_URI_TERMINAL_LOG_DO, R.string.VAL_URI_TERMINAL_LOG_DO);
    }
    public static String getFavoriteRegisterActionRequestDo() {
        return getStringValue(R.string.KEY_URI_FAVORITE_REGISTER_ACTION_DO, R.string.VAL_URI_FAVORITE_REGISTER_ACTION_DO);

    }
    
    // 歌詞参照
    public static String getLyricsReferenceDo() {
        return getStringValue(R.string.KEY_URI_LYRICS_REFERENCE_ACTION_DO, R.string.VAL_URI_LYRICS_REFERENCE_ACTION_DO);
    }
    
    // OpenID
    public static String getOpenIDPreProcessingDo() {
        // Pre- and post-processing Do URLs for the OpenID flow, each resolved from its own key
        // pair.
        return getStringValue( R.string.KEY_URI_OPENID_PRE_PROCESSING, R.string.VAL_URI_OPENID_PRE_PROCESSING );
    }
    
    public static String getOpenIDPostProcessingDo() {
        return getStringValue( R.string.KEY_URI_OPENID_POST_PROCESSING, R.string.VAL_URI_OPENID_POST_PROCESSING );
        
    }
    
    /* Authory用DoURL取得 */
    public static String getAuthorySoldDo() {
        return getStringValue( R.string.KEY_URI_AUTHORY_SOLD, R.string.VAL_URI_AUTHORY_SOLD );
    }
      

    // SPモード購入完了をサーバに通知するDoの取得
    public static String getSPmodePurchaseCompleteDo() {
        return getStringValue(R.string.KEY_URI_SP_MODE_PURCHASE_COMPLETE, R.string.VAL_URI_SP_MODE_PURCHASE_COMPLETE);
        
    }

    // SBM購入開始通知Doの取得
    public static String getSBMPurchaseStartDo() {
        return getStringValue(R.string.KEY_URI_SBM_PURCHASE_START, R.string.VAL_URI_SBM_PURCHASE_START);
        
    }

    // お知らせ既読DoURLの取得
    public static String getInfoAlreadyReadDo() {
        return getStringValue(R.string.KEY_URI_INFO_ALREADY_READ_DO, R.string.VAL_URI_INFO_ALREADY_READ_DO);
        
    }
    
    /*
     * メニュー用URL
     */
    public static String getMenuHelpUrl() {
        // The menu URL getters resolve from preferences with resource defaults, so a stored value
        // overrides each one.
        return getStringValue( R.string.KEY_MENU_HELP_URI, R.string.VAL_MENU_HELP_URI);
    }
    public static String getMenuUsageUrl() {
        return getStringValue( R.string.KEY_MENU_USAGE_URI, R.string.VAL_MENU_USAGE_URI);
    }
    public static String getPrivacyUrl() {
        return getStringValue( R.string.KEY_MENU_PRIVACY_URI, R.string.VAL_MENU_PRIVACY_URI);
    }
    public static String getTokuteiUrl() {
        return getStringValue( R.string.KEY_MENU_TOKUTEI_URI, R.string.VAL_MENU_TOKUTEI_URI);
    }
    public static final String getLoyaltyUrl() {
        // Only 1 gives the production key pair. 2 and unknown values use the STG key pair.
        switch ( getEnvironment() ) {
        case 1:
            return getStringValue( R.string.KEY_MENU_LOYALTY_URI, R.string.VAL_MENU_LOYALTY_URI );
        case 2:
        default:
            return getStringValue( R.string.KEY_MENU_LOYALTY_URI_STG, R.string.VAL_MENU_LOYALTY_URI_STG );
        }        
    }
    public static String getCopyrightUrl() {
        return getStringValue( R.string.KEY_MENU_COPYRIGHT_URI, R.string.VAL_MENU_COPYRIGHT_URI);
    }
    public static String getPrepaymentUrl() {
        // Same environment split as getLoyaltyUrl, using the prepayment key pairs.
        switch (getEnvironment()) {
        case 1:
            return getStringValue(R.string.KEY_MENU_PREPAYMENT_URI, R.string.VAL_MENU_PREPAYMENT_URI);
        case 2:
        default:
            return getStringValue(R.string.KEY_MENU_PREPAYMENT_URI_STG, R.string.VAL_MENU_PREPAYMENT_URI_STG);
        }
    }
    public static String getProfileUrl() {
        return getStringValue( R.string.KEY_MENU_PROFILE_URI, R.string.VAL_MENU_PROFILE_URI);
    }
    
    /**
     * パスワードリマインダーURLを取得
     */
    public static String getPwRemindUrl(){
        // The initial null is always replaced, because the default branch covers every value other
        // than 1.
        String pwRemindUrl = null;

        switch (getEnvironment()) {
        case 1:
            pwRemindUrl = context.getString(R.string.VAL_STORE_URL);
            break;
        case 2:
        default:
            pwRemindUrl = context.getString(R.string.VAL_STORE_URL_STG);
            break;
        }
        // The store base and the path resource are joined as they are, with no separator added, so
        // any slash must come from the resources.
        return pwRemindUrl + context.getString(R.string.VAL_PW_REMIND_URI_PATH);
    }
    /**
     * クーポンURLを取得
     */
    public static String getAppCouponUrl() {
        // Same store base selection as getPwRemindUrl, followed by the coupon path.
        String appCouponUrl = null;

        switch (getEnvironment()) {
        case 1:
            appCouponUrl = context.getString(R.string.VAL_STORE_URL);
            break;
        case 2:
        default:
            appCouponUrl = context.getString(R.string.VAL_STORE_URL_STG);
            break;
        }
        return appCouponUrl + context.getString(R.string.VAL_APP_COUPON_PATH);
    }

    /**
     * ポイント取引履歴URLを取得
     */
    public static String getAppPointHistoryUrl() {
        // Same store base selection, followed by the point history path.
        String appPointHistoryUrl = null;
        
        switch (getEnvironment()) {
        case 1:
            appPointHistoryUrl = context.getString(R.string.VAL_STORE_URL);
            break;
        case 2:
        default:
            appPointHistoryUrl = context.getString(R.string.VAL_STORE_URL_STG);
            break;
        }
        return appPointHistoryUrl + context.getString(R.string.VAL_APP_POINT_HISTORY_PATH);
    }

    /**
     * カード登録URLを取得
     */
    public static String getAppCreditCard() {
        // Same store base selection, followed by the card registration path.
        String appCreditCard = null;

        switch (getEnvironment()) {
        case 1:
            appCreditCard = context.getString(R.string.VAL_STORE_URL);
            break;
        case 2:
        default:
            appCreditCard = context.getString(R.string.VAL_STORE_URL_STG);
            break;
        }
        return appCreditCard + context.getString(R.string.VAL_APP_CREDIT_CARD_PATH);
    }

    /**
     * カード情報確認URLを取得
     */
    public static String getAppCreditCardList() {
        // Same store base selection, followed by the card list path.
        String appCreditCardList = null;

        switch (getEnvironment()) {
        case 1:
            appCreditCardList = context.getString(R.string.VAL_STORE_URL);
            break;
        case 2:
        default:
            appCreditCardList = context.getString(R.string.VAL_STORE_URL_STG);
            break;
        }
        return appCreditCardList + context.getString(R.string.VAL_APP_CREDIT_CARD_LIST_PATH);
    }

    /**
     * ストアURLを取得
     * 
     * @return ストアURL
     */
    static String getAppBuyUrl() {
    	String appBuyUrl = null;

    	switch (getEnvironment()) {
    	case 1:
    		appBuyUrl = context.getString(R.string.VAL_STORE_URL);
    		break;
    	case 2:
    	default:
    		appBuyUrl = context.getString(R.string.VAL_STORE_URL_STG);
            break;
        }
        return appBuyUrl + context.getString(R.string.VAL_APP_BUY_PATH);
    }

    /**
     * ストアTOPURLを取得(HTTP)
     * @return ストアURL
     */
    
    public static String getStoreTopUrlHttp() {
    	// Selects the HTTP store base, whereas getStoreTopUrlSSL selects the base used for the
    	// store path URLs above. There is no path suffix.
    	String storeTop = null;
    	
    	switch (getEnvironment()) {
    	case 1:
    	    storeTop = context.getString(R.string.VAL_STORE_URL_HTTP);
    	    break;
    	case 2:
    	default:
    	    storeTop = context.getString(R.string.VAL_STORE_URL_HTTP_STG);
    	    break;
    	}
    	return storeTop;
    }

    /**
     * ストアTOPURLを取得(SSL)
     * @return ストアURL
     */
    public static String getStoreTopUrlSSL(){
        // Returns the bare store base that getPwRemindUrl and similar getters extend with a path.
        String storeTop = null;

        switch (getEnvironment()) {
            case 1:
                storeTop= context.getString(R.string.VAL_STORE_URL);
                break;
            case 2:
            default:
                storeTop= context.getString(R.string.VAL_STORE_URL_STG);
                break;
        }

        return storeTop;
    }
    
    public static String getSearchUrl() {
    	// 1 gives the production search resource; every other value gives the STG one.
    	switch (getEnvironment()) {
    	case 1:
    		return context.getString(R.string.VAL_SEARCH_URL);

    	case 2:
    	default:
    		return context.getString(R.string.VAL_SEARCH_URL_STG);
    	}
    }
    public static String getPwRemindMailParm(){
        return getStringValue( R.string.KEY_PW_REMIND_MAIL_PARM, R.string.VAL_PW_REMIND_MAIL_PARM);
    }
    /*
     * ブログURL
     */
    public static String getMoraBlogUrl() {
    	// The only getter here with a case for environment 3. Any value other than 1, 2 or 3 gives
    	// "".
    	switch (getEnvironment()) {
    	case 1:
    		return context.getString(R.string.VAL_MORA_BLOG_URL);

    	case 2:
    		return context.getString(R.string.VAL_MORA_BLOG_URL_STG);
    	case 3:
    		return context.getString(R.string.VAL_MORA_BLOG_URL_VISSO);

    	}
    	return "";
    }

    /**
     * ブログXML URL
     * 
     * @return ブログXML URL
     */
    public static String getMoraBlogXmlUrl() {
    	// Only 1 and 2 are mapped. Any other value, including 3, returns "".
    	switch (getEnvironment()) {
    	case 1:
    		return context.getString(R.string.VAL_MORA_BLOG_XML_URL);

    	case 2:
    		return context.getString(R.string.VAL_MORA_BLOG_XML_URL_STG);
    	}
    	return "";
    }
    /**
     * 無料ダウンロードURL
     */
    public static String getFreeDownloadUrl(){
    	// Only 1 and 2 are mapped. Any other value returns "".
    	switch (getEnvironment()) {
    	case 1:
    		return context.getString(R.string.VAL_FREE_DOWNLOAD_URL);
    	case 2:
    		return context.getString(R.string.VAL_FREE_DOWNLOAD_URL_STG);
    	}
    	return "";
    }
    /**
     * ダウンロード中スリープ抑止判定
     */
    public static Boolean getDownloadUnsleep(){
                // Returns true regardless of any stored preference.
                return true;
    }
    /**
     * 自動ダウンロード判定
     */
    public static Boolean getDownloadAuto(){
                // Returns true regardless of any stored preference.
                return true;
    }
    /**
     * タイル表示かどうか
     */
    public static boolean isTileView() {
    	// Reads the same key that setTileMode writes, so a stored value overrides the resource
    	// default.
    	return getBooleanValue(R.string.KEY_TILE_SWITCH, R.string.VAL_TILE_SWITCH);
    }

    
    /**
     * Each is/set pair below shares one resource key. The getter falls back to the resource
     * default until the setter commits a value, after which the stored value wins.
     */
    public static boolean isViewBookMarkSelectDescription() {
    	return getBooleanValue(R.string.KEY_VIEW_BOOK_MARK_SELECT_DESCRIPTION, R.string.VAL_VIEW_BOOK_MARK_SELECT_DESCRIPTION);
    }

    public static void setViewBookMarkSelectDescription(boolean value) {
    	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    	Editor e = p.edit();
    	// The key is resolved from the resource, matching the lookup in getBooleanValue.
    	e.putBoolean(context.getString(R.string.KEY_VIEW_BOOK_MARK_SELECT_DESCRIPTION), value).commit();
    }
    

    public static boolean isViewPurchasehistorySelectDescription() {
    	return getBooleanValue(R.string.KEY_VIEW_PURCHASEHISTORY_SELECT_DESCRIPTION, R.string.VAL_VIEW_PURCHASEHISTORY_SELECT_DESCRIPTION);
    }

    public static void setViewPurchasehistorySelectDescription(boolean value) {
    	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    	Editor e = p.edit();
    	e.putBoolean(context.getString(R.string.KEY_VIEW_PURCHASEHISTORY_SELECT_DESCRIPTION), value).commit();
    }

    
    /*
     * ハイレゾのWiFi接続確認ダイアログ表示
     */
    public static boolean isViewHiresWiFiConnectDialog() {
    	// Once setViewHiresWiFiConnectDialog stores a value, the resource default no longer
    	// applies.
    	return getBooleanValue(R.string.KEY_IS_HIRES_WIFI_CONNECT_DIALOG, R.string.VAL_IS_HIRES_WIFI_CONNECT_DIALOG);
    }
    public static void setViewHiresWiFiConnectDialog(boolean value) {
    	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    	Editor e = p.edit();
    	e.putBoolean(context.getString(R.string.KEY_IS_HIRES_WIFI_CONNECT_DIALOG), value).commit();
    }
    
    /*
     * ハイレゾの注意ダイアログ表示
     */
    public static boolean isViewHiresCautionDialog() {
    	// Once setViewHiresCautionDialog stores a value, the resource default no longer applies.
    	return getBooleanValue(R.string.KEY_IS_SHOW_HIRES_CAUTION_DIALOG, R.string.VAL_IS_SHOW_HIRES_CAUTION_DIALOG);
    }
    public static void setViewHiresCautionDialog(boolean value) {
    	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    	Editor e = p.edit();
    	e.putBoolean(context.getString(R.string.KEY_IS_SHOW_HIRES_CAUTION_DIALOG), value).commit();
    }
  
    /**
     * ブラウザモード説明ダイアログを表示するか
     */
    public static boolean isShowBrowserModeDialog() {
    	// Shown state comes from the stored flag, or from the resource default until
    	// setShowBrowserModeDialog is called.
    	return getBooleanValue(R.string.KEY_IS_SHOW_BROWSER_MODE_DIALOG, R.string.VAL_IS_SHOW_BROWSER_MODE_DIALOG);
    }
    public static void setShowBrowserModeDialog(boolean value) {
    	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    	Editor e = p.edit();
    	e.putBoolean(context.getString(R.string.KEY_IS_SHOW_BROWSER_MODE_DIALOG), value).commit();
    }

    /**
     *  ブラウザモードON/OFF設定
     */
    public static boolean getBrowserMode() {
    	// Browser mode flag, written back by setBrowserMode under the same resource key.
    	return getBooleanValue(R.string.KEY_IS_BROWSER_MODE, R.string.VAL_IS_BROWSER_MODE);
    }
    public static void setBrowserMode(boolean value) {
    	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    	Editor e = p.edit();
    	e.putBoolean(context.getString(R.string.KEY_IS_BROWSER_MODE), value).commit();
    }
    
    public static boolean isGPSUsable(){
        // Paired with setIsGPSUsable, which commits under the same resource key.
        return getBooleanValue(R.string.KEY_GPS_USE, R.string.VAL_GPS_USE);
    }
    public static void setIsGPSUsable(boolean value){
    	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        Editor e = p.edit();
        e.putBoolean(context.getString(R.string.KEY_GPS_USE), value).commit();
    }
    
    
    
    /**
     * TrackIDからの起動かどうかの設定
     * @param boolean
     */
    public static void setFromTrackID(boolean fromTrackId) {
        // Stored under the literal key, not a resource key, so it has no resource default.
        // getFromTrackID reads false until this is called.
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        Editor e = p.edit();
        e.putBoolean(Property.track_id, fromTrackId).commit();
    }
    
    public static boolean getFromTrackID() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getBoolean(Property.track_id, false);
    }
    
    /**
     * Returns the key name "FromTrackID", not the stored boolean.
     */
    public static String getTrackID(){
        return Property.track_id;
    }
    
    /**
     * Stored under a literal key. getFromInfinite reads false until this is called.
     */
    public static void setFromInfinite(boolean fromInfinite) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        Editor e = p.edit();
        e.putBoolean(Property.infinite_id, fromInfinite).commit();
    }
    
    public static boolean  getFromInfinite() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getBoolean(Property.infinite_id, false);
    }

    /**
     * Per the SharedPreferences contract, putString with null removes the key, after which
     * getOrganizationURL returns "/contents/data/".
     */
    public static void setOrganizationURL(String url){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        Editor e = p.edit();
        e.putString(organizationUrl, url).commit();
    }
    public static String getOrganizationURL(){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // The default equals the search text used by the JSON getters, so with nothing stored
        // their replace leaves URLs as configured.
        String packageURL = p.getString(organizationUrl, "/contents/data/");
        return packageURL;
    }
    
    public static void setPackageMetaJson(String json){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        Editor e = p.edit();
        e.putString(packageMeta, json).commit();
    }
    public static String getPackageMetaJson(){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // When nothing is stored, the bundled meta JSON resource is returned.
        String meta = p.getString(packageMeta, context.getResources().getString(R.string.VAL_URI_PACKAGE_META_JSON));
        return meta;
    }
    /**
     * お知らせ要求フラグを保存する。
     */    
    public static void setNeedNoticeFlag(boolean flag){
    	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        Editor e = p.edit();
        e.putBoolean(Property.NEED_NOTICE_FLAG, flag).commit();
    }
    /**
     * お知らせ要求フラグを返却。
     */    
    public static boolean getNeedNoticeFlag(){
    	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);    	
    	// Reads false until setNeedNoticeFlag stores a value.
    	return p.getBoolean(Property.NEED_NOTICE_FLAG, false);
    }

    /**
     * タイル表示モードを設定する。
     */
    public static void setTileMode(boolean tilemode) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        Editor e = p.edit();
        // Writes the same resource-resolved key that isTileView reads.
        e.putBoolean(context.getResources().getString(R.string.KEY_TILE_SWITCH), tilemode).commit();
    }

    public static void setAllowPlayAudio(boolean flag) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        Editor e = p.edit();
        e.putBoolean(ALLOW_PLAY_AUDIO, flag).commit();
    }    
    public static boolean getAllowPlayAudio(){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);    
        // Reads false until setAllowPlayAudio stores true.
        return p.getBoolean(ALLOW_PLAY_AUDIO, false);      
    }
   
    /**
     * キャリアコード取得
     * @return		キャリアコード
     */
    public static String getCarrierCode(){
        // Preset so that the catch path below still returns the unknown code.
        String carrierCode = "90";
        try{
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
            // The %02d format pads to two digits: a stored 3 gives "03", and an absent key gives
            // "90".
            carrierCode = String.format("%02d",p.getInt(CARRIER_CODE, 90));
        } catch(Exception e){
            MLog.e(e.getMessage(), e);
        }
        return carrierCode;
    }
    
    /**
     * キャリアコード設定
     */
    public static void setCarrierCode(){
        // Requires the telephony system service. The operator string comes from the SIM, not the
        // network.
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator = manager.getSimOperator();
        int    carrierCode = 90;

        // A switch on a String compares with equals. Any unlisted value, including an empty
        // string, leaves the code at 90.
        switch (simOperator) {
        case SIM_OPERATOR_KDDI:
        case SIM_OPERATOR_KDDI_2:
            carrierCode = 2;
            break;
        case SIM_OPERATOR_DOCOMO:
            carrierCode = 1;
            break;
        case SIM_OPERATOR_E_MOBILE:
            carrierCode = 4;
            break;
        case SIM_OPERATOR_SOFT_BANK:
            carrierCode = 3;
            break;
        default:
            break;
        }
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        Editor e = p.edit();
        // Stored as an int so that getCarrierCode can format it. Each call overwrites the previous
        // code.
        e.putInt(CARRIER_CODE, carrierCode).commit();
    }
    
    public static String getGuiType(){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "" until setGuiType has been called.
        String guiType = p.getString(GUI_TYPE, GUI_TYPE_UNKNOWN);
        return guiType;
    }
    public static void setGuiType(Activity activity){
        // isTablet is not consulted here, so getGuiType only ever returns "" or "0".
        String guiType = GUI_TYPE_SMART_PHONE; // 常にスマートフォンとして保存
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        Editor e = p.edit();
        e.putString(GUI_TYPE, guiType).commit();
    }

    /**
     * For example, a 1080x1920 window at 420 dpi measures about 5.2 inches, which is below 7.0 and
     * so gives false.
     */
    public static boolean isTablet(Activity activity){
        boolean result = false;
        double inch = getInch(activity);
        if(inch >= GUI_TYPE_TABLET_INCH_SIZE){
            result = true;
        }
        return result;
    }
    /**
     * Estimates the diagonal in inches from pixel size and dots per inch. The measuring calls
     * differ by API level, but the final arithmetic is shared.
     */
    private static double getInch(Activity activity){
        double result = 0;
        int width = 0;
        int height = 0;
        float xdpi = 0;
        float ydpi = 0;
        
        // Build.VERSION_CODES.R is API level 30, where WindowMetrics is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API レベル 30 以上のコード
            WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            WindowInsets windowInsets = windowMetrics.getWindowInsets();
            // Ignoring visibility means navigation bars and cutouts are subtracted even while
            // hidden, so the measured area does not change with bar state.
            Insets insets = windowInsets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());

            int insetsWidth = insets.right + insets.left;
            int insetsHeight = insets.top + insets.bottom;
            
            // Usable size is the window bounds minus the left and right insets for width, and the
            // top and bottom insets for height.
            width = windowMetrics.getBounds().width() - insetsWidth;
            height = windowMetrics.getBounds().height() - insetsHeight;
            Configuration configuration = activity.getResources().getConfiguration();
            // The same densityDpi value is used for both axes. It comes from the configuration,
            // unlike the per-axis xdpi and ydpi of the older branch.
            xdpi = configuration.densityDpi;
            ydpi = configuration.densityDpi;
        } else {
            // API レベル 30 未満のコード
            DisplayMetrics metrics = new DisplayMetrics();
            // getMetrics fills the display's current size and per-axis physical densities.
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            width  = metrics.widthPixels;
            height = metrics.heightPixels;
            xdpi = metrics.xdpi;
            ydpi = metrics.ydpi;
        }
        // 対角線の長さ
        float inchX = width/xdpi;
        float inchY = height/ydpi;
        // Pythagoras on the two sides. For example, 2.57 and 4.57 give sqrt(6.61 + 20.90), which
        // is about 5.25.
        result = Math.sqrt(inchX*inchX + inchY*inchY);
        MLog.d("inch:" + result + " inchX:" + inchX + " inchY:" + inchY);
        return result;
    }
    
    /**
     * Reads a resource-key preference with its resource default, not the literal key that
     * setHelpPageURL writes.
     */
    public static String getHelpPageURL() {
        // ヘルプURL取得
        return getStringValue( R.string.KEY_MENU_FAQ_URI, R.string.VAL_MENU_FAQ_URI);
    }
    public static void setHelpPageURL(String url) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences( context );
        Editor e = p.edit();
        // Commits under the literal HELP_PAGE_URL key.
        e.putString( HELP_PAGE_URL, url).commit();
    }
    
    public static Boolean getFromPaymentClass(){
        // 購入時のactivityからきたのかのチェック
        return getBooleanValue( R.string.KEY_FROM_PAYMENT, R.string.VAL_FROM_PAYMENT);
    }
    public static void setFromPaymentClass(Boolean isFrom){
        // 購入時のactivityからきたのかのチェック
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences( context );
        String key = context.getString(R.string.KEY_FROM_PAYMENT);
        Editor e = p.edit();
        // isFrom is auto-unboxed for putBoolean, so passing null throws a NullPointerException.
        e.putBoolean( key, isFrom).commit();
    }
    
    public static Boolean getIsBlackDevice(){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context); 
        // Reads false until setIsBlackDevice stores a value.
        Boolean isBlack = p.getBoolean(IS_BLACK_DEVICE, false);
        return isBlack;
    }
    public static void setIsBlackDevice(Boolean isBlack){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        Editor e = p.edit();
        // A null argument throws a NullPointerException when it is unboxed for putBoolean.
        e.putBoolean(IS_BLACK_DEVICE, isBlack).commit();
    }
    public static String getListenId(){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string until setListenId stores a value.
        return p.getString(LISTEN_U, "");
    }
    public static void setListenId(String listenId){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        Editor e = p.edit();
        e.putString(LISTEN_U, listenId).commit();
    }
    public static String getListenPass(){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string until setListenPass stores a value.
        return p.getString(LISTEN_P, "");
    }
    public static void setListenPass(String listenPass){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        Editor e = p.edit();
        e.putString(LISTEN_P, listenPass).commit();
    }
    
    public static boolean getIsRenewDb(){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads false until setIsRenewDb stores true.
        Boolean isUpDate =p.getBoolean(IS_UPDATE_V200,  false);
        return isUpDate;
    }
    public static void setIsRenewDb(boolean isUpdate){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        Editor e = p.edit();
        e.putBoolean(IS_UPDATE_V200 , isUpdate).commit();
    }
    
    /**
     * OpenID認証結果パラメータ取得
     * @return		OpenID認証結果パラメータ
     */
    public static String getOpenIDAuthResultParam() {
        // Reads the stored result parameter, or the resource default when none is stored.
        // setOpenIDAuthResultParam writes the same resolved key.
        return getStringValue(R.string.KEY_OPENID_AUTH_RESULT, R.string.VAL_OPENID_AUTH_RESULT);
    }
    
    /**
     * OpenID認証結果を保持する。
     * @param resultCode	OpenID認証結果(パラメータ文字列)
     */
    public static void setOpenIDAuthResultParam(String resultCode) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        Editor e = p.edit();
        e.putString(context.getString(R.string.KEY_OPENID_AUTH_RESULT), resultCode).commit();
    }
    
    /**
     * OpenIDのユーザ認証結果パラメータ取得
     * @return	認証結果パラメータ
     */
    public static String getUserAuthResultParam() {
        // Paired with setUserAuthResultParam through the same resource key.
        return getStringValue(R.string.KEY_USER_AUTH_RESULT, R.string.VAL_USER_AUTH_RESULT);
    }
    
    /**
     * OpenIDのユーザ認証結果を保持する。
     * @param resultCode	OpenIDユーザ認証結果(パラメータ文字列)
     */
    public static void setUserAuthResultParam(String resultCode) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        Editor e = p.edit();
        e.putString(context.getString(R.string.KEY_USER_AUTH_RESULT), resultCode).commit();
    }
  
    /**
     * 最終ブックマーク更新日時を取得
     */
    public static String getLastBookmarkUpdateTime() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is null, so callers get null until a time has been stored and must handle
        // it.
        String lastUpdate = p.getString(BOOK_MARK_UPDATE, null);
        return lastUpdate;
    }
    
    /**
     * 最終ブックマーク更新日時の設定
     */
    public static void setLastBookmarkUpdateTime(String date) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        Editor e = p.edit();
        e.putString(BOOK_MARK_UPDATE, date).commit();
    }
    
    /**
     * SBMアプリ終了flagの取得
     * @return		flag
     */
    public static Boolean getNeedExitApplication() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads false until setNeedExitApplication stores a value. A null argument to that setter
        // fails during unboxing.
        Boolean flag = p.getBoolean(NEED_EXIT_APPLICATION, false);
        return flag;
    }
    
    /**
     * SBMアプリ終了flagの設定
     */
    public static void setNeedExitApplication(Boolean flag) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        Editor e = p.edit();
        e.putBoolean(NEED_EXIT_APPLICATION, flag).commit();
    }
    
    /**
     *ログイン無効設定時間の取得
     */
    public static int getLoginPasswordInvalidTime() {
       // An int setting parsed from the default resource, so that resource must be a decimal
       // integer.
       return getIntValue(R.string.KEY_LOGIN_PASSWORD_INVALID, R.string.VAL_LOGIN_PASSWORD_INVALID);

    }
    
    /**
     * ログイン無効の終了時間を取得
     */
    public static long getLoginPasswordInvalidEndTime() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 until setLoginPasswordInvalidEndTime stores a value.
        long lastUpdate = p.getLong(LOGIN_PASSWORD_INVALID_END_TIME, 0);
        return lastUpdate;
    }
    
    /**
     * ログイン無効の終了時間を設定
     */
    public static void setLoginPasswordInvalidEndTime(long date) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        Editor e = p.edit();
        e.putLong(LOGIN_PASSWORD_INVALID_END_TIME, date).commit();
    }

    /**
     * ログインフォームにIDの保存を許可しているかの判定を取得する
     */
    public static boolean getIsSavedAccountID() {
        // getSavedAccountID below reads a separate key from this flag.
        return getBooleanValue(R.string.KEY_IS_SAVED_ACCOUNT_ID, R.string.VAL_IS_SAVED_ACCOUNT_ID);
    }

    /** 
     * ログインフォームにIDの保存を許可しているかの判定を設定する
     */
    public static void setIsSavedAccountID(boolean isSaved){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.KEY_IS_SAVED_ACCOUNT_ID);
        Editor e = p.edit();
        e.putBoolean(key, isSaved).commit();
    }

    /** 
     * ログインフォームに保存されたIDを取得する
     */
    public static String getSavedAccountID() {
        // Returns the resource default until setSavedAccountID stores a value.
        return getStringValue(R.string.KEY_SAVED_ACCOUNT_ID, R.string.VAL_SAVED_ACCOUNT_ID);
    }

    /** 
     * ログインフォームに保存されたIDを設定する
     */
    public static void setSavedAccountID(String accountID){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.KEY_SAVED_ACCOUNT_ID);
        Editor e = p.edit();
        e.putString(key, accountID).commit();
    }

    /**
     * HTKユーザーID
     * @return	userID
     */

    public static String getHtkUserId() {
        return getStringValue(R.string.KEY_HTK_USER_ID, R.string.VAL_HTK_USER_ID);
    }
    /**
     * HTKユーザーID設定
     */
    public static void setHtkUserId(String accountID) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.KEY_HTK_USER_ID);
        Editor e = p.edit();
        // Unlike the other setters, this one uses apply, which writes asynchronously. A read right
        // afterwards still sees the new value through the same SharedPreferences instance.
        e.putString(key, accountID).apply();
    }

    /**
     * 購入履歴 説明パネル表示判断JSON 取得
     */
    public static String getPurchaseInquiryConfigJson () {
        String purchaseInquiryConfigJson = (getStringValue(R.string.KEY_URI_PURCHASE_INQUIRY_CONFIG_JSON, R.string.VAL_URI_PURCHASE_INQUIRY_CONFIG_JSON));
        // Same organization path rewrite as the other JSON getters.
        return purchaseInquiryConfigJson.replace("/contents/data/", getOrganizationURL());
    }

    public static String getLaunchEnvironmentId() {
        // Launch environment identifier, resolved from preferences with its resource default.
        return getStringValue(R.string.KEY_ADOBE_ANALYTICS_LAUNCH_ENVIRONMENT, R.string.VAL_ADOBE_ANALYTICS_LAUNCH_ENVIRONMENT);
    }
    public static String getURLEncodingCharacter() {
    	// The charset name passed to URLEncoder by getDefaultConversion. An unsupported name makes
    	// that method drop the model suffix.
    	return context.getString(R.string.VAL_URLENCODING_CHARACTER);
    }
    
    /**
     * WebView用お知らせ Url
     */
    public static String getWebViewNoticeUrl() {
        // Same store base selection as the other store URLs, followed by the notice path resource.
        String notice = null;
    
        switch (getEnvironment()) {
        case 1:
            notice = context.getString(R.string.VAL_STORE_URL);
            break;
        case 2:
        default:
            notice = context.getString(R.string.VAL_STORE_URL_STG);
            break;
        }
        return notice + context.getString(R.string.VAL_WEBVIEW_NOTICE_PATH);
    }

    /**
     * 全曲表示でのフリック検索可否
     */
    public static boolean isFlickSearchable(){
    	// Returns false regardless of any setting.
    	return false;
    }
    /**
     * 全曲表示でのロングタップ可否
     */
    public static boolean isLongTabable(){
    	// Returns true regardless of any setting.
    	return true;
    }
}
