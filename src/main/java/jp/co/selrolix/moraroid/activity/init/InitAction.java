/*
 * Static helpers for the startup sequence. They cover constants for the launch URI's parameters
 * and path segments, checks for blocked devices, maintenance windows, required app updates and
 * first login, and comparison of stored file versions with server versions. Each cached list has a
 * t_version row keyed by a file ID. checkVersion compares that row with a new version number and
 * returns 0, 1 or 2, and callers refetch the JSON and update the row only on 0 or 1. Network
 * fetches go through MoraHttpController and throw on failure, so the checks that fetch pass those
 * exceptions up to their caller.
 */
package jp.co.selrolix.moraroid.activity.init;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import jp.co.selrolix.moraroid.bean.BlackDeviceBean;
import jp.co.selrolix.moraroid.bean.BlackDeviceListBean;
import jp.co.selrolix.moraroid.bean.MaintenanceBean;
import jp.co.selrolix.moraroid.bean.MaintenanceListBean;
import jp.co.selrolix.moraroid.bean.MaterialBean;
import jp.co.selrolix.moraroid.bean.PackageURLConfigBean;
import jp.co.selrolix.moraroid.bean.VersionBean;
import jp.co.selrolix.moraroid.bean.meta.BaseResBean;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.db.DBConst;
import jp.co.selrolix.moraroid.db.DBController;
import jp.co.selrolix.moraroid.db.DBUtil;
import jp.co.selrolix.moraroid.db.TableAccount;
import jp.co.selrolix.moraroid.db.TableMaintenance;
import jp.co.selrolix.moraroid.db.TableProfile;
import jp.co.selrolix.moraroid.db.TableVersion;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MAPFException;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;

/**
 * Init画面用アクション
 */
public class InitAction {
    /** インテント引数のコンバージョンID識別子 */
    public static final String INTENT_CONVERSION = "cpid";

    /** インテント自アプリ識別子 */
    public static final String INTENT_APL_SCHEMA = "mora";

    /**
     * The path constants here start with a slash, while INTENT_DOMAIN_MEDIAINFINITE_SEARCH_BOOST
     * has none and is parsed directly as a URI by Init.startSplash.
     */
    public static final String INTENT_DOMAIN_PURCHASE_HISTORY_BOOST = "/purchase_history";

    public static final String INTENT_DOMAIN_POINT_HISTORY_BOOST = "/point_history";

    public static final String INTENT_DOMAIN_ACCOUNT_CREATE_BOOST = "/account_create";

    public static final String INTENT_DOMAIN_ACCOUNT_SIGNIN_BOOST = "/account_signin";

    public static final String INTENT_DOMAIN_WEB_STORE_START_URL = "/web_page";

    public static final String INTENT_DOMAIN_NEW_RELEASE_BOOST = "/new_release";

    public static final String INTENT_INDEX_PARM = "index";

    public static final String INTENT_INDEX_PARM_ACCOUNT_SIGNIN = "account_signin";

    public static final String INTENT_INDEX_PARM_ACCOUNT_CREATE = "account_create";

    public static final String INTENT_INDEX_PARM_PURCHASE_HISTORY = "purchase_history";

    public static final String INTENT_INDEX_PARM_POINT_HISTORY = "point_history";

    public static final String INTENT_INDEX_PARM_DISCOGRAPHY = "discography";

    public static final String INTENT_INDEX_PARM_COUPON_REGIST = "coupon_regist";

    public static final String INTENT_INDEX_PARM_PACKAGE = "package";

    public static final String INTENT_INDEX_PARM_NEW_RELEASE = "new_release";

    public static final String INTENT_INDEX_PARM_RANK = "ranking";

    /**
     * Query parameter name read from the launch URI by Init.setVisitorID.
     */
    public static final String INTENT_VISITOR_ID = "vid";

    // 無限
    public static final String INTENT_DOMAIN_MEDIAINFINITE_SEARCH_BOOST = "SearchInput";

    public static final String INTENT_DOMAIN_DISCOGRAPHY_BOOST = "/discography";

    public static final String INTENT_DOMAIN_COUPON_REGIST_BOOST = "/coupon_regist";

    public static final String INTENT_DOMAIN_MUSIC_TOP_BOOST = "/music_top";

    public static final String INTENT_DOMAIN_SEARCH_BOOST = "/search_input";

    public static final String INTENT_DOMAIN_DOWNLOAD_LIST_BOOST = "/download_list";

    public static final String INTENT_TERM_PARM = "term";

    public static final String INTENT_TYPE_PARM = "type";

    public static final String INTENT_INDEX_PARM_EDU_BOOST = "index_v";

    public static final String INTENT_INDEX_PARM_JAZZ_CLASSIC_BOOST = "index_jazz_classic";

    public static final String INTENT_INDEX_PARM_HIRES_BOOST = "index_hires";

    public static final String INTENT_INDEX_PARM_JPN_BOOST = "index_j";

    public static final String INTENT_INDEX_PARM_ASIA_BOOST = "index_asia";

    public static final String INTENT_INDEX_PARM_INT_BOOST = "index_i";

    public static final String INTENT_INDEX_PARM_ANIME_BOOST = "index_anime";

    public static final String INTENT_DOMAIN_MUSIC_RANK_A_BOOST = "/music_rank_a";

    public static final String INTENT_DOMAIN_MUSIC_RANK_A_PREF_BOOST = "/music_rank_a_pref";

    public static final String INTENT_DOMAIN_MUSIC_RANK_S_BOOST = "/music_rank_s";

    public static final String INTENT_DOMAIN_MUSIC_RENK_S_PREF_BOOST = "/music_rank_s_pref";
    
    // 動画連携関連
    public static final String INTENT_DOMAIN_VIDEO_RANK_BOOST = "/video_rank";

    public static final String INTENT_DOMAIN_VIDEO_RANK_PREF_BOOST = "/video_rank_pref";

    public static final String INTENT_DOMAIN_VIDEO_PACKAGE_BOOST = "/video_package";

    public static final String INTENT_DOMAIN_MUSIC_PACKAGE_BOOST = "/music_package";

    public static final String INTENT_GENRE_PARM = "genre";

    /**
     * ブラックデバイスチェック
     * 
     * @return true = ブラック端末
     * @throws Exception e
     */
    public static boolean checkModel(long newVersion) throws Exception {
        // Example: stored version 3 for fileId 28 with newVersion 4 makes checkVersion return 1,
        // so the list is fetched, the row is updated and the model is scanned. With newVersion 3
        // it returns 2, and the flag saved by an earlier call is reused.
        boolean isBlackDevice = false;
        // ブラック端末情報の取得
        int sortKind = InitAction.checkVersion(newVersion, DBController.select("t_version", "fileId=28"));
        if (sortKind == 1
                || sortKind == 0) {
            // WebアクセスしてDBの更新
            BlackDeviceListBean blackDeviceListBean = InitAction.getBlackDevice();

            TableVersion.updateVersion(sortKind, blackDeviceListBean.version, 28);
            BlackDeviceBean[] blackDeviceBeans = blackDeviceListBean.deviceList;
            // Only the first entry whose filterString equals Build.MODEL is considered, and the
            // scan stops there even when that entry does not block.
            for (int intForCnt = 0; intForCnt < blackDeviceBeans.length; intForCnt++) {
                // 最初に機種名が一致した情報で判定する
                if (Build.MODEL.equals(blackDeviceBeans[intForCnt].filterString)) {
                    // Blocking needs both deviceKbn and blockLevel to be "2"; any other pair on
                    // the matching entry leaves the device allowed.
                    if ("2".equals(blackDeviceBeans[intForCnt].deviceKbn)
                            && "2".equals(blackDeviceBeans[intForCnt].blockLevel)) {
                        // ブラック端末
                        MLog.d("ver_1.0.0:blackDevice!!!");
                        isBlackDevice = true;
                    }
                    break;
                }
            }
        } else {
            // No newer list exists, so the flag stored by an earlier call is reused.
            isBlackDevice = Property.getIsBlackDevice();
        }
        // The result is stored in both branches, so the else branch of a later call can reuse it.
        Property.setIsBlackDevice(isBlackDevice);

        return isBlackDevice;
    }

    /**
     * 
     * <pre>
     * パッケージマネージャー のURL設定を取得
     * </pre>
     * 
     * @param context
     * @throws Exception
     */
    public static void getPackageURLConfig(Context context, boolean forceUpdate, boolean recommendUpdate) throws Exception {
        // The config is always fetched and its fields stored before any update check, so the
        // credentials and URLs are set even when an update exception follows.
        PackageURLConfigBean config = getPackageURLConfig();
        Property.setListenId(config.listenU);
        Property.setListenPass(config.listenP);
        Property.setHelpPageURL(config.helpPageUrl);
        Property.setOrganizationURL(config.organizationURL);
        Property.setPackageMetaJson(config.packageMeta);

        // 端末アプリのバージョン確認して次の処理にするか否か
        if (forceUpdate || recommendUpdate) {
            // Starting at Integer.MAX_VALUE means that if the installed version cannot be read,
            // neither update check can fire.
            int appVersion = Integer.MAX_VALUE;
            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (Exception e) {

            }

            MLog.d("APPLI_UPDATE:minVersionCode:" + config.minVersionCode);
            MLog.d("APPLI_UPDATE:latestVersionCode:" + config.latestVersionCode);
            MLog.d("APPLI_UPDATE:appVersion:" + appVersion);

            // The forced check runs first, so it takes precedence; a minVersionCode of 0 or below
            // disables it. Example: minVersionCode 20 with appVersion 18 throws MAPFException with
            // result code E_0000112.
            if (forceUpdate && config.minVersionCode > 0 && appVersion < config.minVersionCode) {
                BaseResBean resBean = new BaseResBean();

                resBean.resultCode = "E_0000112";
                throw new MAPFException(resBean, "appli update force");
            }
            // The recommended check is skipped once StaticInfo's update-recommend flag is set.
            // Otherwise it needs latestVersionCode above 0 and above the installed version, and it
            // reports its own result code through an exception for the caller to handle.
            if (recommendUpdate && config.latestVersionCode > 0 && !StaticInfo.getUpdateRecommendFlg() && appVersion < config.latestVersionCode) {
                BaseResBean resBean = new BaseResBean();

                resBean.resultCode = "E_0000113";
                throw new MAPFException(resBean, "appli update recommend");
            }
        }
    }

    /**
     * メンテナンス情報の有無(バージョンアップ)チェック.
     * 
     * @return メンテナンス中の情報、メンテナンス中でなければnull
     * @throws Exception
     */
    public static MaintenanceBean checkMaintenance(long newVersion) throws Exception {

        // The time of the last HTTP access stands in for the current time; a formatting failure is
        // only logged.
        String now = "";
        try {
            Date date = StaticInfo.getLastHttpAccessTime();
            // The fixed-width pattern makes string order match time order, which the window
            // comparisons below rely on, so startDate and endDate must use the same pattern.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
            now = sdf.format(date);
        } catch (Exception e) {
            MLog.e(e.getMessage());
        }

        MLog.d("ver_1.0.0:time now:" + now);

        MaintenanceBean resultMaintenanceBean = null;

        // メンテナンス情報の取得
        int sortKind = InitAction.checkVersion(newVersion, DBController.select("t_version", "fileId=27"));
        // On 0 or 1, the maintenance table is cleared and refilled from the fetched list before
        // its version row is updated; on 2, the loop below reads the rows already stored.
        if (sortKind == 1
                || sortKind == 0) {
            // WebアクセスしてDBの更新
            MaintenanceListBean maintenanceListBean = getMaintenanceInfo();
            MaintenanceBean[] maintenanceBeans = maintenanceListBean.maintenanceList;
            // DBのテーブル情報をクリア
            DBUtil.delete(null, "t_maintenance");
            // 新しい情報をDBに登録
            TableMaintenance.insert(maintenanceBeans);
            // DBのバージョン情報を更新
            TableVersion.updateVersion(sortKind, maintenanceListBean.version, 27);
        }

        // 現在日時に該当するTOUCHのメンテナンス情報を取得 (IDの小さい順)
        MaintenanceListBean maintenanceListBeanTemp = TableMaintenance.selectSortMaintenanceId();
        // Rows arrive sorted by maintenance ID, so the lowest-ID row with touchBlockLevel "2"
        // whose window contains the time wins. Both bounds are inclusive, so a time equal to
        // startDate or endDate counts as inside.
        for (int intForCnt = 0; intForCnt < maintenanceListBeanTemp.maintenanceList.length; intForCnt++) {
            String startTime = maintenanceListBeanTemp.maintenanceList[intForCnt].startDate;
            String endTime = maintenanceListBeanTemp.maintenanceList[intForCnt].endDate;
            if ("2".equalsIgnoreCase(maintenanceListBeanTemp.maintenanceList[intForCnt].touchBlockLevel)
                    && now.compareTo(startTime) >= 0
                    && now.compareTo(endTime) <= 0) {
                MLog.d("ver_1.0.0:Now Maintenance!!!!!!!!!!!");
                resultMaintenanceBean = maintenanceListBeanTemp.maintenanceList[intForCnt];
                break;
            }
        }

        return resultMaintenanceBean;
    }

    /**
     * 初回認証が必要かチェック.
     * 
     * @return true = 初回認証必要, false = 初回認証不要
     */
    public static boolean checkFirstLogin() throws Exception {
        String amsUserId = null;

        // 最終ログインユーザ取得
        amsUserId = TableProfile.getLastLoginUser();

        // A missing last login user, mail address or password each means a first login; all three
        // must exist to return false.
        if (null == amsUserId) {
            // 既存のユーザなしのため初回ユーザ
            return true;
        }
        // メールアドレス取得
        if (null == TableAccount.getMailAddress(amsUserId)) {
            // メールアドレスが無いので初回ユーザ
            return true;
        }
        // パスワード取得
        if (null == TableAccount.getPassword(amsUserId)) {
            // パスワードが無いので初回ユーザ
            return true;
        }
        // The user ID is recorded only on the false path, so StaticInfo gets it only when no first
        // login is needed.
        StaticInfo.setAmsUserId(amsUserId);
        return false;
    }

    /**
     * materialNoが設定されているものだけをリストに追加する。
     * 
     * @param list 追加先リスト
     * @param materialBeans 追加元
     */
    static void putMaterialList(Vector<MaterialBean> list, MaterialBean[] materialBeans) {
        // A null array adds nothing.
        if (null == materialBeans) {
            return;
        }
        // Integer.MIN_VALUE marks an unset materialNo, and such beans are skipped. The rest are
        // appended in array order, with duplicates kept.
        for (MaterialBean bean : materialBeans) {
            // materialNo未設定のものは除外
            if (bean.materialNo == Integer.MIN_VALUE) {
                continue;
            }

            list.add(bean);
        }
    }

    /**
     * バージョンJSONの内容と登録済みバージョンを比較し、結果を配列に格納する。
     * 
     * @param bean
     * @throws Exception
     */
    static void checkVersionMain(VersionBean bean, long[] CONFIG_FILE_VERSION, int[] VERSION_CHECK_RESULT) throws Exception {
        Cursor cursor;
        MLog.d("ver_1.0.0:checkVersionMain()");

        // Walks file IDs 0 to 38, so both arrays supplied by the caller must hold at least 39
        // entries. IDs on the not-version-JSON list are left exactly as the caller initialised
        // them.
        for (int intForCnt = 0; intForCnt < 39; ++intForCnt) {
            // チェック不要な物なので更新対象外
            if (Util.isInList(DBConst.FILE_ID_INIT_UNUSED_LIST, intForCnt)) {
                // Unused IDs get 2, the same result as "no update", so callers never refetch them.
                VERSION_CHECK_RESULT[intForCnt] = 2;
                continue;
            } else if (Util.isInList(DBConst.FILE_ID_NOT_VERSIONJSON_LIST, intForCnt)) {
                // バージョンJSONの対象外
                continue;
            }

            // Only IDs 0, 8, 16, 17 and 31 are matched below. For each of them, the JSON version
            // goes into CONFIG_FILE_VERSION and the comparison into VERSION_CHECK_RESULT, and
            // checkVersion closes the cursor; other IDs record nothing.
            cursor = DBController.select("t_version", "fileId=" + intForCnt);
            switch (intForCnt) {
                case 0:
                    MLog.d("ver_1.0.0:FILE_ID_PICKUP_AUDIO versionBean.homeNewRelease:" + bean.homeNewRelease);
                    CONFIG_FILE_VERSION[intForCnt] = bean.homeNewRelease;
                    VERSION_CHECK_RESULT[intForCnt] = InitAction.checkVersion(bean.homeNewRelease, cursor);
                    break;
                case 8:
                    MLog.d("ver_1.0.0:FILE_ID_BANNER_AUDIO versionBean.homeTopBanner:" + bean.homeTopBanner);
                    CONFIG_FILE_VERSION[intForCnt] = bean.homeTopBanner;
                    VERSION_CHECK_RESULT[intForCnt] = InitAction.checkVersion(bean.homeTopBanner, cursor);
                    break;
                case 31:
                    MLog.d("ver_1.0.0:FILE_ID_NEXT_BREAK versionBean.homeNextBreak:" + bean.homeNextBreak);
                    CONFIG_FILE_VERSION[intForCnt] = bean.homeNextBreak;
                    VERSION_CHECK_RESULT[intForCnt] = InitAction.checkVersion(bean.homeNextBreak, cursor);
                    break;

                case 16:
                    MLog.d("ver_1.0.0:FILE_ID_NOTICE versionBean.notice:" + bean.notice);
                    CONFIG_FILE_VERSION[intForCnt] = bean.notice;
                    VERSION_CHECK_RESULT[intForCnt] = InitAction.checkVersion(bean.notice, cursor);
                    break;
                case 17:
                    MLog.d("ver_1.0.0:FILE_ID_FEATURE versionBean.feature:" + bean.homeSpecial);
                    CONFIG_FILE_VERSION[intForCnt] = bean.homeSpecial;
                    VERSION_CHECK_RESULT[intForCnt] = InitAction.checkVersion(bean.homeSpecial, cursor);
                    break;
            }
        }
    }

    /**
     * 登録済みバージョンと新しいバージョンを比較する。
     * 
     * @param newVersion
     * @param curTableCursor
     * @return 0 = 未登録, 1 = 新しいバージョンあり, 2 = 更新なし
     * @throws Exception
     */
    public static int checkVersion(long newVersion, Cursor curTableCursor) throws Exception {
        // Example: a stored fileVersion of 5 gives 1 for newVersion 7 and 2 for newVersion 5 or 3.
        // No row, or more than one row, gives 0.
        long curVersion = 0;
        int ret;

        try {
            if (curTableCursor.getCount() == 1) {
                curVersion = curTableCursor.getLong(curTableCursor.getColumnIndexOrThrow("fileVersion"));
                MLog.d("ver_1.0.0:checkVersion curVersion = " + curVersion + " newVersion = " + newVersion);
                // A negative new version is rejected only when a row exists; with no row, the
                // method returns 0 whatever newVersion is.
                if (newVersion < 0) {
                    throw new Exception("invalid version");
                } else if (curVersion < newVersion) {
                    ret = 1;
                } else {
                    ret = 2;
                }
            } else {
                ret = 0;
                MLog.d("ver_1.0.0:checkVersion curVersion not found");
            }
        } finally {
            // The cursor is closed on every path, including exceptions, so callers must pass a
            // fresh cursor and must not use it afterwards.
            if (curTableCursor != null) {
                if (!curTableCursor.isClosed()) {
                    curTableCursor.close();
                }
            }
        }

        return ret;
    }

    /**
     * バージョンJSON取得.
     * 
     * @throws Exception
     */
    public static VersionBean getVersion() throws Exception {
        // Only this fetch uses Property.getMapfServer(); the other three fetches use
        // Property.getDownloadServer().
        return new MoraHttpController(Http.Method.GET, Property.getMapfServer(), Property.getVersionJson(), null).getBean(VersionBean.class);
    }

    /**
     * ブラック端末JSON取得.
     * 
     * @throws Exception
     */
    private static BlackDeviceListBean getBlackDevice() throws Exception {
        return new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), Property.getBlackDeviceJson(), null).getBean(BlackDeviceListBean.class);
    }

    /**
     * メンテナンス情報JSON取得.
     * 
     * @throws Exception
     */
    private static MaintenanceListBean getMaintenanceInfo() throws Exception {
        return new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), Property.getMaintenanceJson(), null).getBean(MaintenanceListBean.class);
    }

    /**
     * パッケージマネージャー起動URL JSON取得.
     * 
     * @throws Exception
     */
    private static PackageURLConfigBean getPackageURLConfig() throws Exception {
        // Shares its name with the public method above but takes no arguments and only fetches;
        // the public overload stores the values and runs the update checks.
        return new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), Property.getPackageURLConfigJson(), null).getBean(PackageURLConfigBean.class);
    }

    /**
     * Only checks that a last login user exists, unlike checkFirstLogin, which also needs a stored
     * mail address and password.
     */
    public static boolean isLoginFinish() throws Exception {
        String amsUserId = TableProfile.getLastLoginUser();

        return amsUserId != null;
    }
}
