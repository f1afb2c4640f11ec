/*
 * Holds app-wide state in static members, with most values kept in one Serializable StaticInfoBean
 * that is persisted as a single blob through TableProfile. Every bean accessor goes through
 * getInstance, which loads the bean from the database on first use and falls back to a default
 * bean if loading fails. saveDB writes the whole current bean back, so values set through the
 * setters live only in memory until saveDB runs. The base context, base activity and kill flag sit
 * outside the bean, so they are neither saved nor restored with it. initStaticInfo clears the
 * in-memory bean and hands TableProfile a null blob, so the next accessor reloads through
 * getFromDB.
 */
package jp.co.selrolix.moraroid.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import jp.co.selrolix.moraroid.activity.init.InitAction;
import jp.co.selrolix.moraroid.bean.BlogListBean;
import jp.co.selrolix.moraroid.bean.GPSBean;
import jp.co.selrolix.moraroid.bean.VersionBean;
import jp.co.selrolix.moraroid.db.TableProfile;
import jp.co.selrolix.moraroid.util.MLog;

/**
 * アプリ共通情報クラス
 */
public class StaticInfo {
	/**
	 * Genre codes stored in StaticInfoBean.genreType. They use their own numbering: international
	 * is 0x03 here, while DBConst uses 0x05 for its INT kinds. The two sets cannot be swapped for
	 * each other.
	 */
	public static final int	GENRE_TYPE_INT        = 0x03;
	public static final int GENRE_TYPE_TOP    	  = 0x01;
	public static final int GENRE_TYPE_JPN        = 0x02;
	public static final int GENRE_TYPE_ANIME      = 0x04;
	public static final int GENRE_TYPE_DISNEY     = 0x05;
	public static final int GENRE_TYPE_VIDEO      = 0x06;
	public static final int GENRE_TYPE_HIGHRESO   = 0x07;
	public static final int GENRE_TYPE_JAZZ_CLASSIC = 0x08;


	public static final int PRODUCT_TYPE_AUDIO = 1;
	public static final int PRODUCT_TYPE_VIDEO = 2;

	/**
	 * Lazily loaded cache. While it is null, the next getInstance call reloads it from
	 * TableProfile.
	 */
	private static StaticInfoBean bean = null;

	private static Context context	= null;
	private static MoraActivity baseActivity = null;

	/**
	 * Kept outside the bean, so saveDB does not write it and initStaticInfo does not reset it.
	 */
	private static boolean killAppFlag;

	/**
	 * 最も最初に実行される初期化メソッド<br/>
	 * @throws Exception
	 */
	public static void initStaticInfo() throws Exception{
		// Clearing the cache first makes the next accessor go through getFromDB instead of
		// returning the previous bean.
		bean = null;
		TableProfile.updateStaticInfo(null);
	}

	/**
	 * Returns the shared bean and loads it on first use. If getFromDB throws, for example because
	 * a stored blob no longer deserializes after the bean class changed, the error is logged and a
	 * fresh default bean is cached instead. This fallback path writes nothing to the database.
	 */
	private static StaticInfoBean getInstance(){
		StaticInfoBean retBean;
		if(bean == null){

			MLog.i("StaticInfoBean == null . reload from DB");
			try {
				getFromDB();
				retBean = bean;

			} catch (Exception e) {
				MLog.e("StaticInfo.getInstance",e);
				retBean = bean = new StaticInfoBean();
			}
		}else{
			retBean = bean;
		}

		return retBean;
	}

	public static void setGenreType(int type){
		getInstance().genreType = type;
	}
	public static int getGenreType(){
		return getInstance().genreType;
	}

	/**
	 * 法令遵守用問い合わせ・退会処理時の専用問い合わせ用URLを設定します
	 * @param inquiryUrl 遷移先アドレス
	 *
	 */
	public static void setInquiryUrl(String inquiryUrl){
		getInstance().inquiryUrl = inquiryUrl;
	}
	/**
	 * 法令遵守用問い合わせ・退会処理時の専用問い合わせ用URLを取得します
	 * @return 遷移先アドレス
	 *
	 */
	public static String getInquiryUrl(){
		return getInstance().inquiryUrl;
	}


	/**
	 * AMS用UserIDの設定メソッド<br/>
	 * @throws Exception
	 */
	public static void setAmsUserId(String amsUserId)  throws Exception{
		// MLog receives the id before the bean does, so if that call throws, the bean keeps its
		// old id.
		MLog.setAmsUserId(amsUserId);
		getInstance().amsUserId = amsUserId;
	}
	public static String getAmsUserId(){
		return getInstance().amsUserId;
	}

	/**
	 * AMSのConversionのIDを設定します<br/>
	 */
	public static void setConversion(String conversion){
		getInstance().conversion = conversion;
	}
	public static String getConversion(){
		return getInstance().conversion;
	}

	/**
	 * AMS用のVisitorIDの設定メソッド<br/>
	 */
	public static void setVisitorID(String visitorID){
		getInstance().visitorID =visitorID;
	}
	public static String getVisitorID(){
		return getInstance().visitorID;
	}

	/**
	 * BaseActivityとBaseContextを設定します<br/>
	 * @param baseActivity
	 */
	public static void setBaseContext(MoraActivity baseActivity){
		MLog.i("1setBaseContext:" + baseActivity);

		StaticInfo.baseActivity = baseActivity;
		// Stores the activity's base context, not the activity itself, as the context that
		// getBaseContext returns, for example to getUserAgent.
		StaticInfo.context = baseActivity.getBaseContext();
	}

	/**
	 * BaseContextを設定します<br/>
	 * @param context
	 */
	public static void setBaseContext(Context context){
		MLog.i("2setBaseContext:" + context);
		// Only the context changes here; baseActivity keeps whatever an earlier call stored, which
		// may be null.
		StaticInfo.context = context;
	}

	public static Context getBaseContext(){
		return context;
	}

	public static MoraActivity getBaseActivity(){
		return baseActivity;
	}

	/**
	 * アプリケーションのパッケージ名を取得します<br/>
	 *
	 * @param context
	 */
	public static String getAppPackageName(Context context){
		return context.getPackageName();
	}

	/**
	 * オフラインフラグの設定<br/>
	 *
	 * @param offlineFlag
	 */
	public static void setOfflineFlag(boolean offlineFlag){
		getInstance().offlineFlag = offlineFlag;
	}

	/**
	 * オフラインフラグの取得<br/>
	 *
	 * @return offlineFlag
	 */
	public static boolean getOfflineFlag(){
		return getInstance().offlineFlag;
	}

	/**
	 * ConnectivityReceiverの設定<br/>
	 *
	 * @param receiver
	 */
	public static void setConnectivityReceiver(ConnectivityReceiver receiver){
		getInstance().conRecv = receiver;
	}

	/**
	 * ConnectivityReceiverの取得<br/>
	 *
	 * @return ConnectivityReceiver
	 */
	public static ConnectivityReceiver getConnectivityReceiver(){
		return getInstance().conRecv;
	}

	/**
	 * お知らせフラグの設定<br/>
	 *
	 * @param noticeFlag
	 */
	public static void setNoticeFlag(boolean noticeFlag){
		getInstance().noticeFlag = noticeFlag;
	}

	/**
	 * お知らせフラグの取得<br/>
	 *
	 * @return noticeFlag
	 */
	public static boolean isNoticeFlag(){
		return getInstance().noticeFlag;
	}

	public static void updateLastHttpAccessTime() throws Exception{
		// Delegates to InitAction.getVersion; this method itself does not write
		// lastHttpAccessTime.
		InitAction.getVersion();
	}

	public static Date getLastHttpAccessTime() throws Exception{
		// Expects the HTTP Date header form (day name, day, month name, year, time, zone) with
		// English names whatever the device locale. A null or differently shaped stored value
		// makes parse throw, and getNowTime relies on that to fall back to the device clock.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
		Date d = simpleDateFormat.parse(getInstance().lastHttpAccessTime);

		return d;
	}

	public static void setLastHttpAccessTime(String time){
		getInstance().lastHttpAccessTime = time;
	}

	/**
	 * GPS情報の設定<br/>
	 *
	 * @param bean GPSBean
	 */
	public static void setGPSBean(GPSBean bean){
		getInstance().gpsBean = bean;
	}

	/**
	 * GPS情報の取得<br/>
	 *
	 * @return GPSBean または null
	 */
	public static GPSBean getGPSBean(){
		return getInstance().gpsBean;
	}

	/**
	 * 購入履歴チェックフラグの設定<br/>
	 *
	 * @param checkDownloadList 購入履歴をチェックする場合は bool型
	 */
	public static void setCheckDownloadList(boolean checkDownloadList){
		getInstance().checkDownloadList = checkDownloadList;
	}

	/**
	 * 購入履歴チェックフラグの取得<br/>
	 *
	 * @return boolean 購入履歴をチェックする場合は true
	 */
	public static boolean getCheckDownloadList(){
		return getInstance().checkDownloadList;
	}

	/**
	 * 初期化完了状態<br/>
	 *
	 * @param initCompleteFlag 初期化完了した場合は bool型
	 */
	public static void setInitCompleteFlag(boolean initCompleteFlag){
		getInstance().initCompleteFlag = initCompleteFlag;
	}

	/**
	 * 初期化完了状態<br/>
	 *
	 * @return boolean 初期化完了の場合は true
	 */
	public static boolean getInitCompleteFlag(){
		return getInstance().initCompleteFlag;
	}

	public static void setUpdateRecommendFlg(boolean flg){
		getInstance().updateRecommendFlg = flg;
	}

	public static boolean getUpdateRecommendFlg(){
		return getInstance().updateRecommendFlg;
	}

	public static void setSignInReportFlg(boolean flg){
		getInstance().signInReportFlg = flg;
	}

	public static boolean getSignInReportFlg(){
		return getInstance().signInReportFlg;
	}

	public static void setWebStoreSignInFlg(boolean webStoreSignInFlg){
		getInstance().webStoreSignInFlg = webStoreSignInFlg;
	}
	public static boolean getWebStoreSignInFlg(){
		return getInstance().webStoreSignInFlg;
	}

	public static void setWebStoreRedirectUrl(String webStoreRedirectUrl){
		getInstance().webStoreRedirectUrl = webStoreRedirectUrl;
	}
	public static String getWebStoreRedirectUrl(){
		return getInstance().webStoreRedirectUrl;
	}

	public static boolean getKillAppFlag() {
		return killAppFlag;
	}

	/**
	 * @param killAppFlag the killAppFlag to set
	 */
	public static void setKillAppFlag(boolean killAppFlag) {
		StaticInfo.killAppFlag = killAppFlag;
	}

	/**
	 * @param versionBean the versionBean to set
	 */
	public static void setVersionBean(VersionBean versionBean) {
		getInstance().versionBean = versionBean;
	}

	/**
	 * @return the versionBean
	 */
	public static VersionBean getVersionBean() {
		return getInstance().versionBean;
	}


	/**
	 * ファイルバージョンアップ処理中ステータスのセット
	 * @param target ファイルを示す値
	 * @param bl 処理中になった場合はtrue
	 *
	 */
	public static void setVersionUpState(int target, boolean bl) {
		// target is a DBConst file id. The array has 39 slots, matching DBConst.FILE_ID_MAX, so a
		// target outside 0 to 38 throws ArrayIndexOutOfBoundsException.
		getInstance().versionUpState[target] = bl;
	}

	/**
	 * ファイルバージョンアップ処理中ステータスの取得
	 * @param target ファイルを示す値
	 * @return 処理中になった場合はtrue
	 *
	 */
	public static boolean getVersionUpState(int target) {
		return getInstance().versionUpState[target];
	}


	/**
	 * @param blogListBean the blogListBean to set
	 */
	public static void setBlogListBean(BlogListBean blogListBean) {
		getInstance().blogListBean = blogListBean;
	}

	/**
	 * @return the blogListBean
	 */
	public static BlogListBean getBlogListBean() {
		return getInstance().blogListBean;
	}

	public static void setReturnActivityFinishFlag(boolean returnActivityFinishFlag) {
		getInstance().returnActivityFinishFlag = returnActivityFinishFlag;
	}

	public static boolean getReturnActivityFinishFlag() {
		return getInstance().returnActivityFinishFlag;
	}

	/**
	 * 「次回からこの画面を表示しない」フラグを設定します。
	 * @param notWebViewNoticeDisplayNextFlag
	 */
	public static void setNotWebViewNoticeDisplayNextFlag(boolean notWebViewNoticeDisplayNextFlag) {
		getInstance().notWebViewNoticeDisplayNextFlag = notWebViewNoticeDisplayNextFlag;
	}

	/**
	 * 「次回からこの画面を表示しない」フラグを取得します。<br/>
	 * @return true: このメッセージを表示しない　false: このメッセージを表示する
	 */
	public static boolean getDontShowAgainFlag() {
		// Reads the field written by setNotWebViewNoticeDisplayNextFlag, even though the getter
		// has a different name.
		return getInstance().notWebViewNoticeDisplayNextFlag;
	}

	public static void setWebViewNoticeId(long webViewNoticeId) {
		getInstance().webViewNoticeId = webViewNoticeId;
	}

	public static long getWebViewNoticeId() {
		return getInstance().webViewNoticeId;
	}

	/**
	 * 静的情報保存メソッド<br/>
	 * @throws Exception
	 */
	public static void saveDB() throws Exception{

		MLog.i("SaveDB Detail(amsUserId):  " + getInstance().amsUserId);

		ObjectOutputStream oos = null;
		ByteArrayOutputStream baos = null;
		baos = new ByteArrayOutputStream(1024);
		oos = new ObjectOutputStream(baos);

		// Loads the bean first if needed, then serializes the whole object graph into one blob,
		// including downloadedSet and the nested beans. The 1024-byte starting buffer grows as
		// needed.
		oos.writeObject(getInstance());

		TableProfile.updateStaticInfo(baos.toByteArray());
	}

	/**
	 * 静的情報取得メソッド<br/>
	 * @throws Exception
	 */
	public static void getFromDB() throws Exception{
		// An already loaded bean takes precedence over the stored copy, so this call never
		// replaces unsaved in-memory changes.
		if(bean != null)	return;

		byte[] array=TableProfile.getStaticInfo();
		// No stored blob means starting from the field defaults declared in StaticInfoBean.
		if(array == null){
			bean = new StaticInfoBean();
			return;
		}

		MLog.i("!!!! dont find staticInfo .. getFromDB");

		ObjectInputStream ois = null;
		ByteArrayInputStream bais = null;
		bais = new ByteArrayInputStream(array);
		ois = new ObjectInputStream(bais);
		// A blob written by an incompatible class version throws here, and getInstance turns that
		// into a default bean.
		bean = (StaticInfo.StaticInfoBean) ois.readObject();
	}

	/**
	 * ユーザエージェント取得メソッド<br/>
	 */
	public static String getUserAgent(){
		String maiVer = "unknown";
		// Needs setBaseContext to have run first; without a stored context this call throws
		// NullPointerException.
		PackageManager pm = StaticInfo.getBaseContext().getPackageManager();
		try {
			// The version comes from the jp.co.selrolix.moratouch package, not this app's own
			// package. If that package is missing, the result is "moraroid/unknown (Android
			// OS/<release>) (<model>/<brand>)".
			PackageInfo pi = pm.getPackageInfo("jp.co.selrolix.moratouch", 0);
			maiVer = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			maiVer = "unknown";
		}

		StringBuilder userAgent = new StringBuilder("moraroid/");
		userAgent.append(maiVer);
		userAgent.append(" (Android OS/");
		userAgent.append(Build.VERSION.RELEASE);
		userAgent.append(") (");
		userAgent.append(Build.MODEL);
		userAgent.append("/");
		userAgent.append(Build.BRAND);
		userAgent.append(")");

		return userAgent.toString();
	}

	/**
	 * 現在時刻取得メソッド<br/>
	 * 時刻の優先順位：<br/>
	 * 　１．サーバーのHTTPレスポンスヘッダー<br/>
	 * 　２．端末の日時設定<br/>
	 * @return 現在時刻
	 */
	public static Date getNowTime(){
		Date javaDate;
		// Server time is preferred. getLastHttpAccessTime throws when no Date header is stored or
		// it fails to parse, and the empty catch then moves on to the device clock. Calendar
		// always returns a Date, which ends the loop.
		while(true){
			try{
				javaDate = getLastHttpAccessTime();
				if(javaDate == null){
					throw new NullPointerException();
				}
				break;
			}catch(Exception e){
			}

			try{
				javaDate = Calendar.getInstance().getTime();
				if(javaDate == null){
					throw new NullPointerException();
				}
				break;
			}catch(Exception e){
			}

		}

		return javaDate;
	}

	/**
	 * Every field here is persisted together by saveDB. Renaming or retyping fields, or changing
	 * serialVersionUID, can stop older blobs from loading, and that then yields a fresh default
	 * bean.
	 */
	public static class StaticInfoBean implements Serializable{
		private static final long serialVersionUID = -3619160115728425171L;

		private String amsUserId = null;						// AMS用UserID
		private String conversion = "mora.corporate";	// AMSのConversionID
		private String visitorID = null;						// AMS用VisitorID
		private String lastHttpAccessTime = null;				// サーバーのHTTPレスポンスヘッダーのDate項目
		private boolean noticeFlag = true;							// お知らせフラグ
		private GPSBean gpsBean = null;							// GPS情報
		private boolean offlineFlag = false;					// オフラインフラグ
		private ConnectivityReceiver conRecv = null;
		private boolean checkDownloadList = false;
		private boolean initCompleteFlag = false; 	// 初期化完了フラグ
		private boolean signInReportFlg = false;
		private VersionBean versionBean = new VersionBean();
		/**
		 * One in-progress flag per DBConst file id, indexed 0 to FILE_ID_MAX - 1.
		 */
		private boolean[] versionUpState = new boolean[39];

		private BlogListBean blogListBean = new BlogListBean();	// 一覧データ:モラニュース
		private boolean webStoreSignInFlg = false;

		private String webStoreRedirectUrl = null;	// SignInのジャンプ先

		/**
		 * ジャンルタイプ(Top/汎用・ジャズクラ)
		 */
		private int genreType = StaticInfo.GENRE_TYPE_TOP;

		/**
		 * 問い合わせWebViewのURL
		 */
		private String inquiryUrl = null;

		/**
		 * おすすめフラグ
		 */
		private boolean updateRecommendFlg = false;

		/**
		 * Purchase ids marked as downloaded. The set belongs to the bean, so it is saved with it
		 * and comes back empty whenever a default bean is created.
		 */
		private HashSet<Integer> downloadedSet = new HashSet<Integer>();

		/**
		 * MainActivityに戻る際に、MainActivityがfinishするか、しないかを判定するフラグ。
		 * true: finishする
		 * false: finishしない
		 */
		private boolean returnActivityFinishFlag = false;

		private boolean notWebViewNoticeDisplayNextFlag = false;
		/**
		 * Stays -1 until a notice id is set.
		 */
		private long webViewNoticeId = -1;

	}

	/**
	 * The set ignores duplicate ids; each int is boxed to an Integer.
	 */
	public static void addDownloadedPurchaseId(int purchaseId) {
		getInstance().downloadedSet.add(purchaseId);
	}

	public static boolean isDownloaded(int purchaseId) {
		return getInstance().downloadedSet.contains(purchaseId);
	}

	public static void clearDownloadedPurchaseId(){
		getInstance().downloadedSet.clear();
	}

}
