/*
 * Builds a map of analytics context data and sends it with MobileCore.trackState. A caller runs
 * setDefult first, which empties the map and the per-page fields and fills device, app and time
 * entries. It then sets the screen, section and item fields with the setters and calls one send
 * method, which adds its own keys and an event before sending. The map and fields persist between
 * sends, so any key not overwritten carries over until the next setDefult. Visitor id, saved
 * version and the first-time flag live in the "sc_setting" SharedPreferences.
 */
package jp.co.selrolix.moraroid.appmeasurement;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.adobe.marketing.mobile.Analytics;
import com.adobe.marketing.mobile.MobileCore;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.webstore.WebStoreAction;

/**
 * 解析用変数を設定し、計測データを送信します。
 */
public class AppMeasurementControl {
	/**
	 * dumpを出力するかどうか
	 */
	private static final boolean isDump = false;
	/**
	 * ビーコンを送信するかどうか
	 */
	private static final boolean isSend = true;

	private Context context = null;
	public AppMeasurementControl(Context context) {
		this.context = context;
		contextData = new HashMap();
	}

	/**
	 * Shared by every send method, keyed by the "&&" names, and handed to trackState as it stands.
	 */
	HashMap contextData = null;
	/**
	 * Also nulls every setter-backed field, so values set before setDefult (which calls this) are
	 * lost; set them afterwards.
	 */
	public void clear(){
		contextData.clear();
		mScreenName = null;
		mSiteSection = null;
		mSiteSubSection = null;
		mMaterialNo = null;
		mArtistName = null;
		mPrice = null;
		mPurchaseId = null;
		mHtkUserId = null;
	}

	/**
	 * 送信パラメータセット
	 */
	public void setDefult(){
		// Clearing first drops keys left by an earlier send, such as &&products or &&purchaseID.
		clear();
		try {
			StackTraceElement[] elements = Thread.currentThread().getStackTrace();
			// Index 3 is read only for the log line; a shorter stack throws into the catch below,
			// so logging cannot stop the setup.
			StackTraceElement element = elements[3]; // 呼び出し元
			MLog.d("!!!!!!!!!!!!!!!!! setDefult-> caller class:"	+ element.getClassName() 	+ " method:"
					+ element.getMethodName() + " line:"+
					element.getLineNumber()+" getLastHttpAccessTime:"+StaticInfo.getLastHttpAccessTime());
		} catch (Exception e) {
			MLog.e(e.getMessage(), e);
		}

		// 共通
		putContextData("&&c1"	, "SP"); // Platform種別
		putContextData("&&c2"	, "App"); // Application種別
		putContextData("&&c11"	, "D=User-Agent"); //ブラウザ
		putContextData("&&c12"	, "Android"); //OS種別
		putContextData("&&c14"	, "Android "+Build.VERSION.RELEASE); //OS厳密バージョン
		putContextData("&&c15"	, Build.DEVICE); //デバイス
		putContextData("&&c16"	, getAppVersionCode()); //アプリバージョン
		// A null operator name is skipped by putContextData.
		putContextData("&&c17"	, ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName());	//キャリア
		// Hour of the last HTTP access, not of the current time: an access at 14:05 gives "14",
		// and with no access time the format fails and "" is stored.
		putContextData("&&c18"	, getTime("HH")); //時間帯

		// 変数：共通
		putContextData("&&v1"	, "D=c1"); //Platform種別
		putContextData("&&v2"	, "D=c2"); //Application種別
		
		putContextData("&&v11"	, getFirstLaunchTime()); // 最初の起動日
		putContextData("&&v12"	, "D=c12"); //OS種別
		// c13 itself is not put here; each send method puts it before sending.
		putContextData("&&v13"	, "D=c13"); //画面
		putContextData("&&v14"	, "D=c14"); //OS詳細バージョン
		putContextData("&&v15"	, "D=c15"); //デバイス
		putContextData("&&v16"	, "D=c16"); //アプリバージョン
		putContextData("&&v17"	, "D=c17"); // キャリア
			
		// 変数：個別
		putContextData("&&v43"	, "D=c43"); //sitesection相当
		putContextData("&&v44"	, "D=c43"); //sitesection相当
		putContextData("&&v45"	, "D=c45"); //siteSubSection相当
	}

	/**
	 * Tablets return before anything is sent or stored, so getFirstLaunch never updates the saved
	 * version on them.
	 */
	public void sendLauncher(){
		if(WebStoreAction.isTablet(context)){
			return;
		}
					
		// The visitor id is the vid the launch brought, else the UUID kept in sc_setting, which
		// stays the same across launches until app data is cleared.
		Analytics.setVisitorIdentifier(getVisitorID());
		
		// 同一セッション内で上書きされるもの
		
		putContextData("&&c13"	, "Android:"+getScreenName()); // 画面
		putContextData("&&c23"	, getScreenName()); // HTMLページ名
		putContextData("&&c43"	, getSiteSection()); // サイト区分
		putContextData("&&c45"	, getSiteSubSection()); //サイトカタログ //item

		// A null conversion value is skipped, leaving any earlier &&v0 in the map.
		putContextData("&&v0", StaticInfo.getConversion()); //コンバージョン変数
		putContextData("&&v18", "D=c18"); //時間帯
		putContextData("&&v46", "D=c45"); //サイトカタログsiteSubSection相当
		
		// getFirstLaunch writes the current version back, so only the first launch after install
		// or update reports event32 or event33.
		putContextData("&&events", getFirstLaunch(getAppVersionCode()));
		
		if (isDump)
			dump();
		
		// isSend is a constant true, so the map goes out on every non-tablet call; the screen name
		// is also the state name.
		if (isSend)
			MobileCore.trackState(getScreenName(), contextData);

	}

	public void sendSignIn(){
		if(WebStoreAction.isTablet(context)){
			return;
		}
		putContextData("&&c13", "Android:"+getScreenName()); // 画面
		putContextData("&&c23", getScreenName()); // HTMLページ名
		putContextData("&&c43", getSiteSection()); // サイト区分
		putContextData("&&c45", getSiteSubSection()); //サイトカタログ //item
		
		// A null user id is skipped, so any &&v27 from an earlier send stays in the map.
		putContextData("&&v27", getHtkUserId()); // 広告・誘導:プロバイダ側ユーザID
		putContextData("&&v30", getAndroidID()); // 広告・誘導:端末識別ID
		
		// Overwrites any &&events left in the map, such as the launch events.
		putContextData("&&events", "event6"); // イベント
		
		if (isDump)
			dump();
		
		if (isSend)
			MobileCore.trackState(getScreenName(), contextData);
		
	}

	public void sendAccountCreate(){
		if(WebStoreAction.isTablet(context)){
			return;
		}
		putContextData("&&c13", "Android:"+getScreenName()); // 画面
		putContextData("&&c23", getScreenName()); // HTMLページ名
		putContextData("&&c43", getSiteSection()); // サイト区分
		putContextData("&&c45", getSiteSubSection()); //サイトカタログ //item
		
		putContextData("&&v18", "D=c18"); //時間帯
		putContextData("&&v27", getHtkUserId()); // 広告・誘導:プロバイダ側ユーザID
		putContextData("&&v30", getAndroidID()); // 広告・誘導:端末識別ID
		
		putContextData("&&events", "event5"); // イベント
		
		if (isDump)
			dump();
		
		if (isSend)
			MobileCore.trackState(getScreenName(), contextData);
		
	}

	public void sendListenButton(){
		if(WebStoreAction.isTablet(context)){
			return;
		}
		putContextData("&&c13", "Android:"+getScreenName()); // 画面
		putContextData("&&c23", getScreenName()); // HTMLページ名
		putContextData("&&c43", getSiteSection()); // サイト区分
		putContextData("&&c45", getSiteSubSection()); //サイトカタログ //item
		
		// Material "A1" and artist "B" give ";A1;;;;eVar29=B"; a null field becomes the text
		// "null", since the concatenated string is never null and is always stored.
		putContextData("&&products", ";"+getMaterialNo()+";;;;eVar29="+getArtistName());
		
		putContextData("&&v18", "D=c18"); //時間帯
		putContextData("&&v25", getMaterialNo());	//Product ID
		
		putContextData("&&events", "event4"); // イベント
		
		if (isDump)
			dump();
		
		if (isSend)
			MobileCore.trackState(getScreenName(), contextData);
	}

	public void sendPurchaseFinish(){
		if(WebStoreAction.isTablet(context)){
			return;
		}
		putContextData("&&c13", "Android:"+getScreenName()); // 画面
		putContextData("&&c23", getScreenName()); // HTMLページ名
		putContextData("&&c43", getSiteSection()); // サイト区分
		putContextData("&&c45", getSiteSubSection()); //サイトカタログ //item

		// Material "A1", price "250" and artist "B" give ";A1;1;250;;eVar29=B"; the third slot is
		// always 1.
		putContextData("&&products", ";"+getMaterialNo()+";1;"+getPrice()+";;eVar29="+getArtistName());
		// A null purchase id is skipped, keeping any earlier &&purchaseID.
		putContextData("&&purchaseID", getPurchaseId());

		putContextData("&&v18", "D=c18"); //時間帯
		
		putContextData("&&events", "purchase"); // イベント
		
		if (isDump)
			dump();
		
		if (isSend)
			MobileCore.trackState(getScreenName(), contextData);

	}
	
	/**
	 * Null values are dropped, not stored, so the key keeps what it held before; empty strings are
	 * stored.
	 */
	public void putContextData(String key ,String value){
		if(null != value)
			contextData.put(key, value);
	}

	/**
	 * アプリの最初の起動時間を取得する
	 * 未保存の場合は最終HTTPアクセス日
	 */
	private String getFirstLaunchTime() {
		SharedPreferences pref = context.getSharedPreferences("sc_setting",
				Context.MODE_PRIVATE);
		// Nothing shown here writes "install_time"; when it is empty the date of the last HTTP
		// access is used as yyyy/MM/dd, or "" if that formatting fails.
		String first_launch_time = pref.getString("install_time","");
		
		if(Util.isEmpty(first_launch_time)) {
			first_launch_time = getTime("yyyy/MM/dd");
		}
 
		return first_launch_time;
	}

	/**
	 * 個別ユーザのUUID取得
	 */
	public String getUUID() {
		// Shares the "uuid" key with getVisitorID, so both return the same id once it exists;
		// commit runs only when a new id is generated.
		SharedPreferences pref = context.getSharedPreferences("sc_setting",Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();

		// UUIDを取得
		String uuid = pref.getString("uuid", "");

		// uuidがなかった場合の生成
		if (uuid.equals("")) {
			uuid = UUID.randomUUID().toString();
			edit.putString("uuid", uuid);
			edit.commit();
		}
		return uuid;
	}
	
	/**
	 * 起動種別（初回・通常・バージョンアップ）に応じたイベントを返し、保存バージョンを更新する
	 * 
	 * @param currentVersion 現在のアプリバージョン
	 * @return イベント文字列
	 */
	public String getFirstLaunch(String currentVersion) {
		final SharedPreferences pref = context.getSharedPreferences("sc_setting", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		String res = "";
		
		// "0" marks a missing key; strings from getAppVersionCode start with "v", so they never
		// equal it.
		String savedVersion = pref.getString("version", "0");
		
		// First launch: stores the version and reports both event31 and event32.
		if (savedVersion.equals("0")) { 						 // 初回起動
			edit.putString("version", currentVersion);
			res = "event31,event32";
		} else if(savedVersion.equals(currentVersion)) {					 // 2回目以降起動
			res = "event31";
		} else {									 // バージョンアップ起動
			edit.putString("version", currentVersion);
			res = "event31,event33";
		}
		
		// Also runs on the unchanged branch, where the editor holds no changes.
		edit.commit();
		return res;
	}

	/**
	 * 初回フラグを取得する
	 * 
	 * @return isFirstTimeフラグ（未設定時はtrue）
	 */
	public boolean isVersionFirstLaunch() {
		SharedPreferences pref = context.getSharedPreferences("sc_setting",Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();

		// Defaults to true until setFirstTimeFlagToFalse stores false; the flag is kept apart from
		// the "version" key used by getFirstLaunch.
		boolean isFirstTime = pref.getBoolean("isFirstTime",true);

		edit.commit();
		return isFirstTime;
	}
	/**
	 * 初回フラグをfalseにする
	 */
	public void setFirstTimeFlagToFalse() {
		SharedPreferences pref = context.getSharedPreferences("sc_setting",Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("isFirstTime", false);
		edit.commit();
	}
	
	/**
	 * 個別ユーザID取得
	 */
	private String getVisitorID() {
		String uuid = null;
		
		// The vid held in StaticInfo wins; only when it is empty is the stored or newly generated
		// "uuid" used.
		if(Util.isEmpty( StaticInfo.getVisitorID())) {
			SharedPreferences pref = context.getSharedPreferences("sc_setting",Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
	
			// UUIDを取得
			uuid = pref.getString("uuid", "");
	
			// uuidがなかった場合の生成
			if (uuid.equals("")) {
				uuid = UUID.randomUUID().toString();
				edit.putString("uuid", uuid);
				edit.commit();
			}
		} else {
			uuid = StaticInfo.getVisitorID();
		}
		return uuid;
	}
	
	/**
	 * AndroidIDを取得
	 */
	private String getAndroidID(){
		// A null result is skipped when putContextData stores it.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	private String getAppVersionCode(){
		String y = "unknown";
		int x = 0;
		PackageManager pm = context.getPackageManager();
		try{
			// Looks up the fixed package "jp.co.selrolix.moratouch", not the context's own
			// package; a failed lookup is logged and leaves the defaults.
			PackageInfo  pinfo = pm.getPackageInfo("jp.co.selrolix.moratouch", 0);
			y = pinfo.versionName;
			x = pinfo.versionCode;
		}catch (Exception e) {
			MLog.e(e.getMessage());
		}
		// versionName N and versionCode C give "vN_C"; a failed lookup gives "vunknown_0".
		y = "v"+y+"_"+x;
		MLog.d("ver_1.0.0->AppMeasurement->getAppVersionCode():"+y);
		return y;
	}

	/**
	 * 
	 * @param dateFormat 日付書式
	 * @return 最終HTTPアクセス時刻を書式化した文字列（失敗時は空文字）
	 */
	private String getTime(String dateFormat) {
		String res = "";
		try {
			Date d = StaticInfo.getLastHttpAccessTime();
			// Formats with Locale.JAPAN in the device's default time zone; a null access time
			// throws and leaves res as "".
			Format format = new SimpleDateFormat(dateFormat, Locale.JAPAN);
			res = format.format(d);

		} catch (Exception e) {
			MLog.e(e.getMessage());
		}
		MLog.d("ver_1.0.0->AppMeasurement->getTime():"+res+"(dateFormat:"+dateFormat+")");
		return res;
	}

	//セッターゲッター
	private String mScreenName = null;
	/**
	 * The screen name is the trackState state name and feeds c13 and c23; when null, c13 becomes
	 * "Android:null" and c23 is skipped.
	 */
	public String getScreenName() {
		return mScreenName;
	}
	public void setScreenName(String mScreenName) {
		this.mScreenName = mScreenName;
	}

	private String mSiteSection = null;
	public String getSiteSection() {
		return mSiteSection;
	}
	public void setSiteSection(String mSiteSection) {
		this.mSiteSection = mSiteSection;
	}

	private String mSiteSubSection = null;
	public String getSiteSubSection() {
		return mSiteSubSection;
	}
	public void setSiteSubSection(String mSiteSubSection) {
		this.mSiteSubSection = mSiteSubSection;
	}

	private String mMaterialNo = null;
	public String getMaterialNo() {
		return mMaterialNo;
	}
	public void setMaterialNo(String mMaterialNo) {
		this.mMaterialNo = mMaterialNo;
	}

	private String mArtistName = null;
	public String getArtistName() {
		return mArtistName;
	}
	public void setArtistName(String mArtistName) {
		this.mArtistName = mArtistName;
	}

	/**
	 * Kept as a string and placed into &&products unchanged.
	 */
	private String mPrice = null;
	public String getPrice() {
		return mPrice;
	}
	public void setPrice(String mPrice) {
		this.mPrice = mPrice;
	}

	private String mPurchaseId = null;
	public String getPurchaseId() {
		return mPurchaseId;
	}
	public void setPurchaseId(String mPurchaseId) {
		this.mPurchaseId = mPurchaseId;
	}

	private String mHtkUserId = null;
	public String getHtkUserId() {
		return mHtkUserId;
	}
	public void setHtkUserId(String mHtkUserId) {
		this.mHtkUserId = mHtkUserId;
	}

	/**
	 * Logs every key the send methods put, printing null for keys absent from the map; runs only
	 * when isDump is true.
	 */
	private void dump(){
		MLog.d("AppMeasurement->contextData.&&c1:"	+ contextData.get("&&c1")	+" \n"+
				"contextData.&&c2:"	+ contextData.get("&&c2")	+" \n"+
				"contextData.&&c11:"	+ contextData.get("&&c11")	+" \n"+
				"contextData.&&c12:"	+ contextData.get("&&c12")	+" \n"+
				"contextData.&&c13:"	+ contextData.get("&&c13")	+" \n"+
				"contextData.&&c14:"	+ contextData.get("&&c14")+" \n"+
				"contextData.&&c15:"	+ contextData.get("&&c15")+" \n"+
				"contextData.&&c16:"	+ contextData.get("&&c16")+" \n"+
				"contextData.&&c17:"	+ contextData.get("&&c17")+" \n"+
				"contextData.&&c18:"	+ contextData.get("&&c18")+" \n"+
				"contextData.&&c23:"	+ contextData.get("&&c23")+" \n"+
				"contextData.&&c43:"	+ contextData.get("&&c43")	+" \n"+
				"contextData.&&c45:"	+ contextData.get("&&c45")	+" \n"+
				"contextData.&&products:"+ contextData.get("&&products")+" \n"+
				"contextData.&&purchaseID:"+ contextData.get("&&purchaseID")+" \n"+
				"contextData.&&v0:"		+ contextData.get("&&v0")+" \n"+
				"contextData.&&v1:"		+ contextData.get("&&v1")+" \n"+
				"contextData.&&v2:"		+ contextData.get("&&v2")+" \n"+
				"contextData.&&v11:"	+ contextData.get("&&v11")+" \n"+
				"contextData.&&v12:"	+ contextData.get("&&v12")+" \n"+
				"contextData.&&v13:"	+ contextData.get("&&v13")+" \n"+
				"contextData.&&v14:"	+ contextData.get("&&v14")+" \n"+
				"contextData.&&v15:"	+ contextData.get("&&v15")+" \n"+
				"contextData.&&v16:"	+ contextData.get("&&v16")+" \n"+
				"contextData.&&v17:"	+ contextData.get("&&v17")+" \n"+
				"contextData.&&v18:"	+ contextData.get("&&v18")+" \n"+
				"contextData.&&v25:"	+ contextData.get("&&v25")+" \n"+
				"contextData.&&v27:"	+ contextData.get("&&v27")+" \n"+
				"contextData.&&v30:"	+ contextData.get("&&v30")+" \n"+
				"contextData.&&v43:"	+ contextData.get("&&v43")	+" \n"+
				"contextData.&&v44:"	+ contextData.get("&&v44")	+" \n"+
				"contextData.&&v45:"	+ contextData.get("&&v45")	+" \n"+
				"contextData.&&v46:"	+ contextData.get("&&v46")	+" \n"+
				"contextData.&&events:"	+ contextData.get("&&events")+" \n");
	}
}
