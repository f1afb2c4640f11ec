/*
 * Keeps the music top screens' content (pickups, banners, features, next-break lists and notices)
 * in local tables in step with JSON files on the download server, and stores bookmarks that also
 * send a favorite registration. Each genre loader maps a genre number to four linked values: a
 * version from StaticInfo's version bean, a JSON path, a t_version fileId and a table kind. It
 * downloads only when InitAction.checkVersion allows it, replaces that kind's rows and then
 * answers from the local table. A per-fileId flag in StaticInfo limits the check to once per
 * fileId unless force is passed. The single-block getters fetch JSON directly with no caching,
 * while the instance methods write bookmark rows first and then queue the favorite request through
 * WorkManager or an IntentService, depending on the Android version.
 */
package jp.co.selrolix.moraroid.activity.music;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.HashMap;
import java.util.Map;

import jp.co.selrolix.moraroid.activity.init.InitAction;
import jp.co.selrolix.moraroid.activity.music.action.SpecialPageAction;
import jp.co.selrolix.moraroid.bean.BannerBean;
import jp.co.selrolix.moraroid.bean.BannerListBean;
import jp.co.selrolix.moraroid.bean.BookmarkBean;
import jp.co.selrolix.moraroid.bean.FeatureBean;
import jp.co.selrolix.moraroid.bean.FeatureListBean;
import jp.co.selrolix.moraroid.bean.GPSBean;
import jp.co.selrolix.moraroid.bean.MaterialBean;
import jp.co.selrolix.moraroid.bean.MusicTopBean;
import jp.co.selrolix.moraroid.bean.NextBreakBean;
import jp.co.selrolix.moraroid.bean.NextBreakListBean;
import jp.co.selrolix.moraroid.bean.NoticeBean;
import jp.co.selrolix.moraroid.bean.NoticeListBean;
import jp.co.selrolix.moraroid.bean.PackageBean;
import jp.co.selrolix.moraroid.bean.PickupListBean;
import jp.co.selrolix.moraroid.bean.TrackListBean;
import jp.co.selrolix.moraroid.bean.meta.FavoriteRegisterRequestBean;
import jp.co.selrolix.moraroid.bean.meta.KeyWordArtistResBean;
import jp.co.selrolix.moraroid.bean.meta.KeyWordSearchParamBean;
import jp.co.selrolix.moraroid.bean.meta.KeyWordSearchResBean;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.db.DBController;
import jp.co.selrolix.moraroid.db.DBUtil;
import jp.co.selrolix.moraroid.db.TableBanner;
import jp.co.selrolix.moraroid.db.TableBookmark;
import jp.co.selrolix.moraroid.db.TableFeature;
import jp.co.selrolix.moraroid.db.TableMaterial;
import jp.co.selrolix.moraroid.db.TableNextBreak;
import jp.co.selrolix.moraroid.db.TableNotice;
import jp.co.selrolix.moraroid.db.TablePickup;
import jp.co.selrolix.moraroid.db.TableVersion;
import jp.co.selrolix.moraroid.intentservice.FavoriteRegisterIntentService;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.worker.FavoriteRegisterWorker;
import jp.co.selrolix.moratouch.R;

// *************************************************
// クラス説明
// *************************************************
// 音楽トップ画面ののアクションクラス
// *************************************************
public class MusicAction {

    // *************************************************
    // メソッド説明
    // *************************************************
    // ピックアップを取得
    // *************************************************
    // 引数：url 取得先
    // 戻値：PickupListBean ピックアップ
    // *************************************************
    static public PickupListBean getPickupJson(final String url) throws Exception {
        // The bean is fetched with a GET on the download server and parsed into PickupListBean;
        // its image fields are then rewritten in place. Nothing is stored here: getPickupBean
        // writes the returned bean to the database.
        PickupListBean bean;
        MLog.d("ver_1.2.4_#8287-> getPickupBean:" + url);
        MoraHttpController http = new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), url, null);
        bean = http.getBean(PickupListBean.class);

        String listimage = "";
        String fullsizeimage = "";
        String packageimage = "";
        // The three names are read into locals first so the original values stay available while
        // the same fields are overwritten inside the loop.
        for (int i = 0; i < bean.packageList.length; i++) {
            listimage = bean.packageList[i].listimage;
            fullsizeimage = bean.packageList[i].fullsizeimage;
            packageimage = bean.packageList[i].packageimage;
            // Only listimage decides whether any trimming happens. When it is empty, none of the
            // three fields of that package is touched.
            if (!Util.isEmpty(listimage)) {
                // パス部分を除いたファイル名のみを残す
                int wk = listimage.lastIndexOf('/');
                // The check is wk > 0, so a name whose only slash is its first character (wk == 0)
                // is kept whole. Example: "a/b/c.jpg" gives wk = 3, and listimage becomes
                // substring(4) = "c.jpg".
                if (wk > 0) {
                    bean.packageList[i].listimage = listimage.substring(wk + 1);
                    // The other two names are cut at their own last slash.
                    bean.packageList[i].fullsizeimage = fullsizeimage.substring(fullsizeimage.lastIndexOf('/') + 1);
                    // A name without a slash gives lastIndexOf -1, so substring(0) keeps the whole
                    // string. Example: "d.png" stays "d.png", and "x/y/d.png" becomes "d.png".
                    bean.packageList[i].packageimage = packageimage.substring(packageimage.lastIndexOf('/') + 1);
                }
            }
        }
        // Callers get the trimmed names, so any code that builds an image location from these
        // fields must add its own path.
        return bean;
    }

    // *************************************************
    // メソッド説明
    // *************************************************
    // ピックアップを取得
    // *************************************************
    // 引数：force 強制チェック, genreNo ジャンル
    // 戻値：MusicTopBean ピックアップ
    // *************************************************
    static public MusicTopBean getPickupBean(boolean force, int genreNo) throws Exception {
        // The result is a MusicTopBean read from the pickup table, not the PickupListBean that was
        // downloaded.
        MLog.d("MusicAction getPickupBean-> genreType:" + genreNo);
        // This stays null unless the first version check calls for a download.
        PickupListBean bean = null;

        long newRelease = 0;
        String url = null;

        int fileId = 0;
        int kind = 0;

        // ジャンルによってバージョンコードを設定する
        switch (genreNo) {
            // Each case sets four values that must stay paired: the version from the version bean,
            // the JSON path, the t_version fileId (0 to 6 for pickups) and the kind that tags this
            // genre's rows in the pickup table. Example: genre 7 uses highresoNewRelease, fileId 2
            // and kind 3. If one of these is changed without the others, one genre's version is
            // compared against another genre's row.
            case 1: // HOME
                newRelease = StaticInfo.getVersionBean().homeNewRelease;
                url = Property.getPickupAudioJson();
                fileId = 0;
                kind = 1;
                break;
            case 6: // VIDEO
                newRelease = StaticInfo.getVersionBean().videoNewRelease;
                url = Property.getPickupVideoJson();
                fileId = 1;
                kind = 2;
                break;
            case 7: // HIGHRESO
                newRelease = StaticInfo.getVersionBean().highresoNewRelease;
                url = Property.getPickupHighresoJson();
                fileId = 2;
                kind = 3;
                break;
            case 2: // JPN
                newRelease = StaticInfo.getVersionBean().japNewRelease;
                url = Property.getPickupJpnJson();
                fileId = 3;
                kind = 4;
                break;
            case 3: // INT
                newRelease = StaticInfo.getVersionBean().intNewRelease;
                url = Property.getPickupIntJson();
                fileId = 4;
                kind = 5;
                break;
            case 4: // ANIME
                newRelease = StaticInfo.getVersionBean().anmNewRelease;
                url = Property.getPickupAnimeJson();
                fileId = 5;
                kind = 6;
                break;
            case 5: // ASIA
                newRelease = StaticInfo.getVersionBean().asaNewRelease;
                url = Property.getPickupAsiaJson();
                fileId = 6;
                kind = 7;
                break;

            // Genres outside 1 to 7, including 0 and negative numbers, return a non-null bean with
            // a zero-length package array. This makes no network call, does no database work and
            // sets no flag, so callers can still iterate the result.
            default:
                MLog.i("MusicAction getPickupBean() unknown genre:" + genreNo);
                MusicTopBean mbean = new MusicTopBean();
                mbean.packageList = new PackageBean[0];
                return mbean;
        }

        // The check runs the first time this fileId is seen, or whenever force is true. Once the
        // flag is set, later calls skip straight to the table read at the end.
        if (!StaticInfo.getVersionUpState(fileId) || force) {
            // version比較処理
            MLog.d("MusicAction getPickupBean-> pickup check ver code");
            String where = "fileId=" + fileId;
            // First stage: the version already known from the version bean is compared with this
            // fileId's t_version row. Any result other than 2 leads to a download, and 2 skips it.
            int result = InitAction.checkVersion(newRelease, DBController.select("t_version", where));
            if (result != 2) {
                Cursor cursor = null;
                // The download happens only here, so network errors propagate from this point as
                // exceptions.
                bean = getPickupJson(url);
                cursor = DBController.select("t_version", where);
                // Second stage: the version carried inside the downloaded JSON is compared with a
                // freshly selected t_version row. The stored data is replaced only when this check
                // also gives something other than 2.
                result = InitAction.checkVersion(bean.version, cursor);
                if (result != 2) {
                    // 毎回全部入れ替え
                    TablePickup.delete(kind);
                    // Rows are deleted before the insert so that pickups of this kind from an
                    // earlier file never mix with the new ones. Materials referenced by the
                    // packages are merged next. The version row is written last, with the same
                    // result, so the next check sees the new version.
                    TablePickup.insert(bean.packageList, bean.caption, bean.moreLinkPC, kind);
                    TableMaterial.mergeMaterial(bean.packageList);
                    TableVersion.updateVersion(result, bean.version, fileId);
                    MLog.d("MusicAction getPickupBean-> t_pickup:update");
                }
            }
            // The flag is set even when no download was needed. If any step above throws, this
            // line is not reached, so the next call runs the check again.
            StaticInfo.setVersionUpState(fileId, true);
        }
        // The answer always comes from the database, including when the download was skipped, so
        // the screen shows the stored pickups for this kind.
        return TablePickup.select(kind);
    }

    // *************************************************
    // メソッド説明
    // *************************************************
    // バナーを取得
    // *************************************************
    // 引数：url 取得先
    // 戻値：BannerListBean バナー
    // *************************************************
    static public BannerListBean getBannerJson(final String url) throws Exception {
        MLog.d("ver_1.2.4_#8287-> getBannerBean:" + url);
        MoraHttpController http = new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), url, null);
        // Unlike getPickupJson, this method leaves the image paths in the banner entries exactly
        // as they were served.
        BannerListBean bean = http.getBean(BannerListBean.class);
        return bean;
    }

    // *************************************************
    // メソッド説明
    // *************************************************
    // バナーを取得
    // *************************************************
    // 引数：force 強制チェック, genreNo ジャンル
    // 戻値：BannerListBean バナー
    // *************************************************
    static public BannerListBean getBannerBean(boolean force, int genreNo) throws Exception {
        MLog.d("MusicAction getBannerBean-> genreType:" + genreNo);

        long topBanner = 0;
        String url = null;

        int fileId = 0;
        int kind = 0;

        // ジャンルによってバージョンコードを設定する
        switch (genreNo) {
            // Banners use fileIds 8 to 15 and kinds 1 to 8. Among the four genre loaders, only
            // this one accepts genre 8. For any genre the kind is the same as in the pickup and
            // next-break loaders, for example HIGHRESO is kind 3.
            case 1: // HOME
                topBanner = StaticInfo.getVersionBean().homeTopBanner;
                url = Property.getBannerAudioJson();
                fileId = 8;
                kind = 1;
                break;
            case 6: // VIDEO
                topBanner = StaticInfo.getVersionBean().videoTopBanner;
                url = Property.getBannerVideoJson();
                fileId = 9;
                kind = 2;
                break;
            case 7: // HIGHRESO
                topBanner = StaticInfo.getVersionBean().highresoTopBanner;
                url = Property.getBannerHighresoJson();
                fileId = 10;
                kind = 3;
                break;
            case 2: // JPN
                topBanner = StaticInfo.getVersionBean().japTopBanner;
                url = Property.getBannerJpnJson();
                fileId = 11;
                kind = 4;
                break;
            case 3: // INT
                topBanner = StaticInfo.getVersionBean().intTopBanner;
                url = Property.getBannerIntJson();
                fileId = 12;
                kind = 5;
                break;
            case 4: // ANIME
                topBanner = StaticInfo.getVersionBean().anmTopBanner;
                url = Property.getBannerAnimeJson();
                fileId = 13;
                kind = 6;
                break;
            case 5: // ASIA
                topBanner = StaticInfo.getVersionBean().asaTopBanner;
                url = Property.getBannerAsiaJson();
                fileId = 14;
                kind = 7;
                break;
            case 8: // EDUCATE
                topBanner = StaticInfo.getVersionBean().eduTopBanner;
                url = Property.getBannerEduJson();
                fileId = 15;
                kind = 8;
                break;

            // Unknown genres return an empty banner array without any network or database access.
            default:
                MLog.i("MusicAction getBannerBean() unknown genre:" + genreNo);
                BannerListBean bbean = new BannerListBean();
                bbean.packageList = new BannerBean[0];
                return bbean;
        }

        if (!StaticInfo.getVersionUpState(fileId) || force) {
            // version比較処理
            MLog.d("MusicAction getBannerBean-> banner check ver code");
            String where = "fileId=" + fileId;
            int result;
            // This follows the same two-stage check as getPickupBean: the known version decides
            // whether to download, and the downloaded version decides whether to write.
            result = InitAction.checkVersion(topBanner, DBController.select("t_version", where));
            if (result != 2) {
                Cursor cursor = null;
                BannerListBean bean = getBannerJson(url);
                cursor = DBController.select("t_version", where);
                result = InitAction.checkVersion(bean.version, cursor);
                if (result != 2) {
                    // 毎回全部入れ替え
                    DBUtil.delete(null, "t_banner", TableBanner.getWhereKind(kind));
                    TableBanner.insert(bean.packageList, kind);
                    TableVersion.updateVersion(result, bean.version, fileId);
                    MLog.d("MusicAction getBannerBean-> t_banner:update");
                }
            }
            // Marks the check as done for this fileId, so banners are not checked again until
            // force is passed.
            StaticInfo.setVersionUpState(fileId, true);
        }

        // The banner list is always read back from t_banner, even right after a write.
        return TableBanner.select(kind);
    }

    // *************************************************
    // メソッド説明
    // *************************************************
    // フィーチャーを取得
    // *************************************************
    // 引数：url 取得先
    // 戻値：FeatureListBean フィーチャー
    // *************************************************
    static public FeatureListBean getFeatureJson(final String url) throws Exception {
        MLog.d("ver_1.2.4_#8287-> getFeatureBean:" + url);
        MoraHttpController http = new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), url, null);
        // Each call performs one GET and returns the parsed bean. The caption and packages are
        // written by getFeatureBean.
        FeatureListBean bean = http.getBean(FeatureListBean.class);
        return bean;
    }

    // *************************************************
    // メソッド説明
    // *************************************************
    // フィーチャーを取得
    // *************************************************
    // 引数：force 強制チェック, genreNo ジャンル
    // 戻値：FeatureListBean フィーチャー
    // *************************************************
    static public FeatureListBean getFeatureBean(boolean force, int genreNo) throws Exception {
        MLog.d("MusicAction getFeatureBean-> genreType:" + genreNo);
        long featureReleaseDate = 0;
        String url = null;

        int fileId = 0;
        int kind = 0;

        // ジャンルによってバージョンコードを設定する
        switch (genreNo) {
            // Features exist for genres 1, 2, 3, 4 and 7 only. The pairs are: genre 1 uses fileId
            // 17 and kind 1, genre 2 uses 20 and 4, genre 3 uses 21 and 5, genre 4 uses 22 and 6,
            // and genre 7 uses 19 and 3. The cases are not in genre order, so check the fileId and
            // kind pair when adding one.
            case 1: // HOME
                featureReleaseDate = StaticInfo.getVersionBean().homeSpecial;
                url = Property.getFeatureAudioJson();
                fileId = 17;
                kind = 1;
                break;
            case 2: // JPN
                featureReleaseDate = StaticInfo.getVersionBean().japSpecial;
                url = Property.getFeatureJpnJson();
                fileId = 20;
                kind = 4;
                break;
            case 3: // INT
                featureReleaseDate = StaticInfo.getVersionBean().intSpecial;
                url = Property.getFeatureIntJson();
                fileId = 21;
                kind = 5;
                break;
            case 4: // ANIME
                featureReleaseDate = StaticInfo.getVersionBean().anmSpecial;
                url = Property.getFeatureAnimeJson();
                fileId = 22;
                kind = 6;
                break;
            case 7: // HIGHRESO
                featureReleaseDate = StaticInfo.getVersionBean().highresoSpecial;
                url = Property.getFeatureHighresoJson();
                fileId = 19;
                kind = 3;
                break;
            // Genres 5, 6 and 8, and any other value not listed, get an empty feature array with
            // no I/O.
            default:
                MLog.i("MusicAction getFeatureBean() unknown genre:" + genreNo);
                FeatureListBean sbean = new FeatureListBean();
                sbean.packageList = new FeatureBean[0];
                return sbean;
        }

        if (!StaticInfo.getVersionUpState(fileId) || force) {
            // version比較処理
            MLog.d("MusicAction getFeatureBean->  check ver code fileID:"+fileId);

            String where = "fileId=" + fileId;
            int result;
            // Same gate as the other loaders: a download happens only when the known version,
            // compared with the t_version row, gives a result other than 2.
            result = InitAction.checkVersion(featureReleaseDate, DBController.select("t_version", where));
            if (result != 2) {
                Cursor cursor = null;
                FeatureListBean bean = getFeatureJson(url);
                cursor = DBController.select("t_version", where);
                result = InitAction.checkVersion(bean.version, cursor);
                if (result != 2) {
                    // 毎回全部入れ替え
                    DBUtil.delete(null, "t_\uff46eature", TableFeature.getWhereKind(kind));
                    // The caption from the file is stored together with the packages, so it
                    // changes only when a new file version passes the second check.
                    TableFeature.insert(bean.packageList, bean.caption, kind);
                    TableVersion.updateVersion(result, bean.version, fileId);
                    MLog.d("MusicAction getFeatureBean-> t_\uff46eature:update");
                }
            }
            // Set after both stages, so an exception in the download or the write leaves the flag
            // unset and the check is retried on the next call.
            StaticInfo.setVersionUpState(fileId, true);
        }

        // The result is read from the feature table for this kind, whether or not anything was
        // downloaded.
        return TableFeature.select(kind);
    }

    // *************************************************
    // メソッド説明
    // *************************************************
    // NextBreakを取得
    // *************************************************
    // 引数：url 取得先
    // 戻値：NextBreakListBean
    // *************************************************
    static public NextBreakListBean getNextBreakJson(final String url) throws Exception {
        MLog.d("ver_1.2.4_#8287-> getNextBreakBean:" + url);
        MoraHttpController http = new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), url, null);
        // A single GET that returns the parsed NextBreakListBean. The same bean type is also used
        // by the CLPPP-01 and PCKUP-01 getters below.
        NextBreakListBean bean = http.getBean(NextBreakListBean.class);
        return bean;
    }

    // *************************************************
    // メソッド説明
    // *************************************************
    // NextBreakを取得
    // *************************************************
    // 引数：force 強制チェック, genreNo ジャンル
    // 戻値：NextBreakListBean
    // *************************************************
    static public NextBreakListBean getNextBreakBean(boolean force, int genreNo) throws Exception {
        MLog.d("MusicAction getNextBreakBean-> genreType:" + genreNo);

        long nextUpdDate = 0;
        String url = null;

        int fileId = 0;
        int kind = 0;

        // ジャンルによってバージョンコードを設定する
        switch (genreNo) {
            // Next-break lists use fileIds 31 to 37 and kinds 1 to 7, with the same genre-to-kind
            // pairing as pickups and banners. Example: genre 5 (ASIA) uses fileId 37 and kind 7.
            case 1: // HOME
                nextUpdDate = StaticInfo.getVersionBean().homeNextBreak;
                url = Property.getNextBreakAudioJson();
                fileId = 31;
                kind = 1;
                break;
            case 6: // VIDEO
                nextUpdDate = StaticInfo.getVersionBean().videoNextBreak;
                url = Property.getNextBreakVideoJson();
                fileId = 32;
                kind = 2;
                break;
            case 7: // HIGHRESO
                nextUpdDate = StaticInfo.getVersionBean().highresoNextBreak;
                url = Property.getNextBreakHighresoJson();
                fileId = 33;
                kind = 3;
                break;
            case 2: // JPN
                nextUpdDate = StaticInfo.getVersionBean().japNextBreak;
                url = Property.getNextBreakJpnJson();
                fileId = 34;
                kind = 4;
                break;
            case 3: // INT
                nextUpdDate = StaticInfo.getVersionBean().intNextBreak;
                url = Property.getNextBreakIntJson();
                fileId = 35;
                kind = 5;
                break;
            case 4: // ANIME
                nextUpdDate = StaticInfo.getVersionBean().anmNextBreak;
                url = Property.getNextBreakAnimeJson();
                fileId = 36;
                kind = 6;
                break;
            case 5: // ASIA
                nextUpdDate = StaticInfo.getVersionBean().asaNextBreak;
                url = Property.getNextBreakAsiaJson();
                fileId = 37;
                kind = 7;
                break;
            // Genre 8 and any other value not listed return an empty next-break array without
            // network or database access.
            default:
                MLog.i("MusicAction getNextBreakBean() unknown genre:" + genreNo);
                NextBreakListBean bbean = new NextBreakListBean();
                bbean.packageList = new NextBreakBean[0];
                return bbean;
        }

        if (!StaticInfo.getVersionUpState(fileId) || force) {
            // version比較処理
            MLog.d("MusicAction getNextBreakBean->  check ver code fileID:"+fileId);
            String where = "fileId=" + fileId;
            int result;
            // The download happens only when the stored t_version row and the known version give a
            // result other than 2.
            result = InitAction.checkVersion(nextUpdDate, DBController.select("t_version", where));
            if (result != 2) {
                Cursor cursor = null;
                NextBreakListBean bean = getNextBreakJson(url);
                cursor = DBController.select("t_version", where);
                result = InitAction.checkVersion(bean.version, cursor);
                if (result != 2) {
                    // This kind's rows are removed first and then reinserted with the file's
                    // caption. Other kinds stay in t_nextbreak.
                    DBUtil.delete(null, "t_nextbreak", TableNextBreak.getWhereKind(kind));
                    TableNextBreak.insert(bean.packageList, bean.caption, kind);
                    TableVersion.updateVersion(result, bean.version, fileId);
                    MLog.d("MusicAction getNextBreakBean-> t_nextbreak:update");
                }
            }
            // Later calls without force return the stored rows without another version check.
            StaticInfo.setVersionUpState(fileId, true);
        }

        // Always read from the table, so an empty result means nothing is stored for this kind.
        return TableNextBreak.select(kind);
    }

    // *************************************************
    // メソッド説明
    // *************************************************
    // お知らせを取得
    // *************************************************
    // 引数：無
    // 戻値：NoticeListBean お知らせ
    // *************************************************
    static public NoticeListBean getNoticeJson() throws Exception {
        // No version check and no caching: every call makes a GET for the notice file.
        // getNoticeBean decides whether the result is stored.
        MoraHttpController http = new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), Property
                .getNoticeJson(), null);
        NoticeListBean bean = http.getBean(NoticeListBean.class);
        return bean;
    }

    // *************************************************
    // メソッド説明
    // *************************************************
    // HOME画面CLPPP-01を取得
    // *************************************************
    // 引数：無
    // 戻値：NextBreakListBean
    // *************************************************
    static public NextBreakListBean getTopClppp01() throws Exception {
        // Parsed into the next-break list shape but never stored, so each call goes to the
        // network.
        MoraHttpController http = new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), Property
                .getClppp01HomeJson(), null);
        NextBreakListBean bean = http.getBean(NextBreakListBean.class);
        return bean;
    }

    // *************************************************
    // メソッド説明
    // *************************************************
    // HIGHRESO画面CLPPP-01を取得
    // *************************************************
    // 引数：無
    // 戻値：NextBreakListBean
    // *************************************************
    static public NextBreakListBean getHrsClppp01() throws Exception {
        // Same shape and behaviour as getTopClppp01, but with the HIGHRESO path from Property.
        MoraHttpController http = new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), Property
                .getClppp01HrsJson(), null);
        NextBreakListBean bean = http.getBean(NextBreakListBean.class);
        return bean;
    }

    // *************************************************
    // メソッド説明
    // *************************************************
    // JAZZ/CLASSIC画面CLPPP-01を取得
    // *************************************************
    // 引数：無
    // 戻値：NextBreakListBean
    // *************************************************
    static public NextBreakListBean getJazzClassicClppp01() throws Exception {
        // Uses the JAZZ/CLASSIC CLPPP-01 path and returns the parsed list without writing it
        // anywhere.
        MoraHttpController http = new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), Property
                .getClppp01JazzClassicJson(), null);
        NextBreakListBean bean = http.getBean(NextBreakListBean.class);
        return bean;
    }

    // *************************************************
    // メソッド説明
    // *************************************************
    // JPN画面PRDCT-01を取得
    // *************************************************
    // 引数：無
    // 戻値：MusicTopBean
    // *************************************************
    static public MusicTopBean getJpnPrdct01() throws Exception {
        // Returns the server's MusicTopBean directly. getPickupBean, by contrast, builds its
        // MusicTopBean from the pickup table.
        MoraHttpController http = new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), Property
                .getPrdct01JpnJson(), null);
        MusicTopBean bean = http.getBean(MusicTopBean.class);
        return bean;
    }

    // *************************************************
    // メソッド説明
    // *************************************************
    // HOME画面PRDCT-05を取得
    // *************************************************
    // 引数：無
    // 戻値：MusicTopBean
    // *************************************************
    static public MusicTopBean getTopPrdct05() throws Exception {
        // Each call performs one GET for the HOME PRDCT-05 file. There is no version flag, so
        // repeated calls fetch again.
        MoraHttpController http = new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), Property
                .getPrdct05HomeJson(), null);
        MusicTopBean bean = http.getBean(MusicTopBean.class);
        return bean;

    }

    // *************************************************
    // メソッド説明
    // *************************************************
    // HIGHRESO画面PRDCT-05を取得
    // *************************************************
    // 引数：無
    // 戻値：MusicTopBean
    // *************************************************
    static public MusicTopBean getHrsPrdct05() throws Exception {
        // The HIGHRESO variant of PRDCT-05. It is parsed the same way and is not cached.
        MoraHttpController http = new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), Property
                .getPrdct05HrsJson(), null);
        MusicTopBean bean = http.getBean(MusicTopBean.class);
        return bean;
    }

    // *************************************************
    // メソッド説明
    // *************************************************
    // JAZZ/CLASSIC画面PRDCT-05を取得
    // *************************************************
    // 引数：無
    // 戻値：MusicTopBean
    // *************************************************
    static public MusicTopBean getJazzClassicPrdct05() throws Exception {
        // The JAZZ/CLASSIC PRDCT-05 file, fetched and parsed on every call.
        MoraHttpController http = new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), Property
                .getPrdct05JazzClassicJson(), null);
        MusicTopBean bean = http.getBean(MusicTopBean.class);
        return bean;
    }

    // *************************************************
    // メソッド説明
    // *************************************************
    // HOME画面PRDCT-06を取得
    // *************************************************
    // 引数：無
    // 戻値：MusicTopBean
    // *************************************************
    static public MusicTopBean getTopPrdct06() throws Exception {
        // The HOME PRDCT-06 file. Exceptions from the request or parsing propagate to the caller.
        MoraHttpController http = new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), Property
                .getPrdct06HomeJson(), null);
        MusicTopBean bean = http.getBean(MusicTopBean.class);
        return bean;
    }

    // *************************************************
    // メソッド説明
    // *************************************************
    // JAZZ/CLASSIC画面PRDCT-06を取得
    // *************************************************
    // 引数：無
    // 戻値：MusicTopBean
    // *************************************************
    static public MusicTopBean getJazzClassicPrdct06() throws Exception {
        // The JAZZ/CLASSIC PRDCT-06 file, returned as parsed with no local storage.
        MoraHttpController http = new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), Property
                .getPrdct06JazzClassicJson(), null);
        MusicTopBean bean = http.getBean(MusicTopBean.class);
        return bean;
    }

    // *************************************************
    // メソッド説明
    // *************************************************
    // JAZZ/CLASSIC画面PRDCT-07を取得
    // *************************************************
    // 引数：無
    // 戻値：MusicTopBean
    // *************************************************
    static public MusicTopBean getJazzClassicPrdct07() throws Exception {
        // The JAZZ/CLASSIC PRDCT-07 file. Its only source is the network.
        MoraHttpController http = new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), Property
                .getPrdct07JazzClassicJson(), null);
        MusicTopBean bean = http.getBean(MusicTopBean.class);
        return bean;
    }

    // *************************************************
    // メソッド説明
    // *************************************************
    // HIGHRESO画面LNGHT-01を取得
    // *************************************************
    // 引数：無
    // 戻値：MusicTopBean
    // *************************************************
    static public MusicTopBean getHrsLnght01() throws Exception {
        // The HIGHRESO LNGHT-01 file, parsed into MusicTopBean on each call.
        MoraHttpController http = new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), Property
                .getLnght01HighResoJson(), null);
        MusicTopBean bean = http.getBean(MusicTopBean.class);
        return bean;
    }

    // *************************************************
    // メソッド説明
    // *************************************************
    // ANIME画面LNGHT-01を取得
    // *************************************************
    // 引数：無
    // 戻値：MusicTopBean
    // *************************************************
    static public MusicTopBean getAnimeLnght01() throws Exception {
        // The ANIME LNGHT-01 file. It is a direct GET with no version check.
        MoraHttpController http = new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), Property
                .getLnght01AnimeJson(), null);
        MusicTopBean bean = http.getBean(MusicTopBean.class);
        return bean;
    }

    // *************************************************
    // メソッド説明
    // *************************************************
    // INT画面LNGHT-01を取得
    // *************************************************
    // 引数：無
    // 戻値：MusicTopBean
    // *************************************************
    static public MusicTopBean getIntLnght01() throws Exception {
        // The INT LNGHT-01 file. Its path comes from Property, and the result is not cached.
        MoraHttpController http = new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), Property
                .getLnght01IntJson(), null);
        MusicTopBean bean = http.getBean(MusicTopBean.class);
        return bean;
    }

    // *************************************************
    // メソッド説明
    // *************************************************
    // HOME画面PCKUP-01を取得
    // *************************************************
    // 引数：無
    // 戻値：NextBreakListBean
    // *************************************************
    static public NextBreakListBean getTopPckup01() throws Exception {
        // The HOME PCKUP-01 file, parsed into the next-break list shape and not stored.
        MoraHttpController http = new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), Property
                .getPckup01HomeJson(), null);
        NextBreakListBean bean = http.getBean(NextBreakListBean.class);
        return bean;
    }

    // *************************************************
    // メソッド説明
    // *************************************************
    // お知らせを取得
    // *************************************************
    // 引数：force 強制チェック
    // 戻値：NoticeListBean お知らせ
    // *************************************************
    static public NoticeListBean getNoticeBean(boolean force) throws Exception {
        MLog.d("MusicAction getNoticeBean->");
        // Notices have no genre, so a single fixed fileId (16) is used and there is no
        // unknown-input branch.
        int fileId = 0;
        long noticeVer = 0;

        noticeVer = StaticInfo.getVersionBean().notice;
        fileId = 16;

        // The check runs once per session flag, or again when force is true.
        if (!StaticInfo.getVersionUpState(fileId) || force) {
            // version比較処理
            MLog.d("MusicAction getNoticeBean->  check ver code fileID:16");
            String where = "fileId=" + fileId;
            int result;
            // Same first stage as the genre loaders: any result other than 2 downloads the notice
            // file.
            result = InitAction.checkVersion(noticeVer, DBController.select("t_version", where));
            if (result != 2) {
                Cursor cursor = null;
                NoticeListBean bean = getNoticeJson();
                cursor = DBController.select("t_version", where);
                result = InitAction.checkVersion(bean.version, cursor);
                if (result != 2) {
                    // Unlike the genre loaders, no blanket delete comes first: the whole
                    // noticelist is passed to TableNotice.insertOrDelete, which decides which rows
                    // change.
                    TableNotice.insertOrDelete(bean.noticelist);
                    TableVersion.updateVersion(result, bean.version, fileId);
                    MLog.d("MusicAction getNoticeBean-> t_notice:update");
                }
            }
            StaticInfo.setVersionUpState(fileId, true);
        }
        // Always returns what the notice table holds after any update.
        return TableNotice.select();
    }

    // *************************************************
    // メソッド説明
    // 既読フラグを変更する
    // *************************************************
    // 引数:
    // 戻値:
    // *************************************************
    public void updateReadFlg(NoticeBean mNotice, boolean readFlg) throws Exception {
        // The update runs between transaction and commit. If TableNotice.update throws, commit is
        // not reached and the exception reaches the caller.
        DBController.transaction();
        TableNotice.update(mNotice.id, readFlg);
        DBController.commit();
    }

    // *************************************************
    // メッソド Bookmarkに登録する
    // *************************************************
    // 引数: MaterialBean bookmarkKind
    // 戻値:
    // *************************************************
    public void insertBookmark(MaterialBean mMaterial, int bookmarkKind) throws Exception {
        BookmarkBean bookmark = new BookmarkBean();

        // The bookmark kind also decides which number the favorite request carries later: kinds 1
        // to 4 carry materialNo.
        bookmark.bookmarkKind = bookmarkKind;
        bookmark.materialNo = mMaterial.materialNo;

        // GPS data is optional. Without it, registPref keeps the bean's default value and the city
        // name becomes an empty string.
        GPSBean mGpsBean = StaticInfo.getGPSBean();
        String resistCityName = null;
        if (mGpsBean != null) {
            bookmark.registPref = mGpsBean.prefCode;
            resistCityName = mGpsBean.cityName;
        }

        bookmark.registCityName = resistCityName != null ? resistCityName : "";

        Util.L("*********************************resistCityName = " + resistCityName);

        // The registration time is taken when the bookmark is built, before any database write.
        bookmark.registDate = Util.getNowTime();
        // A material with no startDate is marked distFlg "1"; any other material is marked "0".
        if (mMaterial.startDate == null) {
            bookmark.distFlg = "1";
        } else {
            bookmark.distFlg = "0";
        }

        // Only track rows have a track number. Every other material gets Integer.MIN_VALUE as a
        // marker that no track applies.
        if (mMaterial instanceof TrackListBean) {
            bookmark.trackNo = ((TrackListBean) mMaterial).trackNo;
        } else {
            bookmark.trackNo = Integer.MIN_VALUE;
        }

        // The material is merged before the bookmark that refers to it. Both are stored under the
        // current AMS user id before any favorite request is queued, so a queueing failure still
        // leaves the local bookmark in place.
        TableMaterial.mergeMaterial(mMaterial);
        TableBookmark.merge(bookmark, StaticInfo.getAmsUserId());

        // お気にいり登録
        registEveryFavorite(bookmark, mGpsBean);
    }

    // *************************************************
    // メッソド Bookmarkに登録する
    // *************************************************
    // 引数: KeyWordArtistResBean bookmarkKind
    // 戻値:
    // *************************************************
    public void insertBookmarkForArtist(KeyWordArtistResBean artist, int bookmarkKind) throws Exception {
        BookmarkBean bookmark = new BookmarkBean();
        // Artist bookmarks are merged through mergeArtist and sent with artistNo; the favorite
        // request sets artistNo only when this kind is 5.
        bookmark.bookmarkKind = bookmarkKind;

        // --- ARTIST ---
        bookmark.artistNo = artist.artistNo;
        bookmark.artistComment = artist.artistComment;

        Util.L("insertBookmarkForArtist --- 1");
        // The search asks for the first page of up to 3 results for this artist, using sort column
        // 3 and sort order 2. It is used only to read the artist's dates and images from the
        // response.
        KeyWordSearchParamBean searchParam = new KeyWordSearchParamBean();

        // The value is formatted with %d, so artistNo must be an integral value; the search
        // parameter carries it as text.
        String newValue = String.format("%d", bookmark.artistNo);
        searchParam.artistNo = newValue;
        searchParam.count = 3;
        searchParam.page = 1;
        searchParam.kind = "";
        searchParam.sortColumn = 3;
        searchParam.sortOrder = 2;

        // This POST to Property.getMapfServer() runs synchronously on the calling thread. If it
        // throws, nothing is written to the bookmark table and no favorite request is sent.
        MoraHttpController http = new MoraHttpController(Http.Method.POST, Property.getMapfServer(), Property
                .getKeywordSearchDo(), searchParam);
        KeyWordSearchResBean searchResBean = http.getBean(KeyWordSearchResBean.class);
        Util.L("insertBookmarkForArtist --- ");
        // Dates and image fields come from the search response, while the names and comment come
        // from the argument. A change in either source alters what is stored.
        bookmark.displayStartDate = searchResBean.artist.displayStartDate;
        bookmark.updDate = searchResBean.artist.updDate;

        bookmark.artistName = artist.artistName;
        bookmark.artistNameKana = artist.artistNameKana;

        bookmark.artistThumbnail = searchResBean.artist.artistThumbnail;
        bookmark.artistPhoto = searchResBean.artist.artistPhoto;

        // GPS handling is the same as in insertBookmark: the city name falls back to an empty
        // string when there is no GPS bean.
        GPSBean mGpsBean = StaticInfo.getGPSBean();
        String resistCityName = null;
        if (mGpsBean != null) {
            bookmark.registPref = mGpsBean.prefCode;
            resistCityName = mGpsBean.cityName;
        }

        bookmark.registCityName = resistCityName != null ? resistCityName : "";

        bookmark.registDate = Util.getNowTime();

        // Artist bookmarks never refer to a track, so they always get the MIN_VALUE marker.
        bookmark.trackNo = Integer.MIN_VALUE;

        Util.L("*** MERGE ARTIST mArtist.bookmarkKind:" + bookmark.bookmarkKind);
        Util.L("*** MERGE ARTIST mArtist.artistNo:" + bookmark.artistNo);
        Util.L("*** MERGE ARTIST mArtist.artistComment:" + bookmark.artistComment);
        Util.L("*** MERGE ARTIST mArtist.displayStartDate:" + bookmark.displayStartDate);
        Util.L("*** MERGE ARTIST mArtist.updDate:" + bookmark.updDate);
        Util.L("*** MERGE ARTIST mArtist.artistName:" + bookmark.artistName);
        Util.L("*** MERGE ARTIST mArtist.artistNameKana:" + bookmark.artistNameKana);
        Util.L("*** MERGE ARTIST mArtist.artistThumbnail:" + bookmark.artistThumbnail);
        Util.L("*** MERGE ARTIST mArtist.artistPhoto:" + bookmark.artistPhoto);

        // アーティストをBookmarkに登録
        TableBookmark.mergeArtist(bookmark, StaticInfo.getAmsUserId());

        // お気にいり登録
        registEveryFavorite(bookmark, mGpsBean);
    }

    // *************************************************
    // メソッド説明
    // お知らせを１件取得する
    // *************************************************
    // 引数:
    // 戻値:
    // *************************************************
    static public NoticeBean checkNoticeAndUpdateComfirm() throws Exception {

        // Reads only the local notice table; nothing is downloaded here.
        NoticeListBean mNoticeList = TableNotice.select();
        if (mNoticeList == null) {
            TableNotice.updateComfirmTop(mNoticeList, true);
            return null;
        }

        // The finally block runs on every exit from this try, including the early returns for a
        // null or empty array and the exception path. The list is therefore always passed to
        // updateComfirmTop with true after it has been scanned.
        try {

            if (mNoticeList.noticelist == null) {
                return null;
            }
            if (mNoticeList.noticelist.length <= 0) {
                return null;
            }

            // 未読かつ未確認の最初のお知らせを返す
            for (int i = 0; i < mNoticeList.noticelist.length; i++) {
                // The flags are read from the list loaded before the finally update, so this call
                // still sees the earlier values. The array order from TableNotice.select decides
                // which notice wins. Example: the states (read, unconfirmed), (unread, confirmed),
                // (unread, unconfirmed) return the third entry.
                if (!mNoticeList.noticelist[i].readFlg && !mNoticeList.noticelist[i].comfirmTop) {
                    // The global need-notice flag is set only when a notice is returned. No path
                    // in this method sets it back to false.
                    Property.setNeedNoticeFlag(true);
                    return mNoticeList.noticelist[i];
                }
            }

            // Reached when every notice is either read or already confirmed.
            return null;

        } finally {
            TableNotice.updateComfirmTop(mNoticeList, true);
        }
    }

    // お気にいり登録リクエストを送信する
    private void registEveryFavorite(BookmarkBean bookmark, GPSBean mGpsBean) throws Exception {
        MLog.d("ver_1.0.0:registEveryFavorite() SignIn");

        FavoriteRegisterRequestBean favoriteRegisterRequestBean = new FavoriteRegisterRequestBean();

        favoriteRegisterRequestBean.address = bookmark.registCityName;
        // Without GPS, the request keeps prefecture code "99" and the address from the
        // COMMON_STR_NOT_REGIST_GPS_PREF string resource, and latitude and longitude stay unset.
        favoriteRegisterRequestBean.prefectureCode = String.valueOf(99);
        favoriteRegisterRequestBean.address = StaticInfo.getBaseActivity().getString(R.string.COMMON_STR_NOT_REGIST_GPS_PREF);
        if (mGpsBean != null) {
            // With GPS, the address is the prefecture name from Util.getPref followed by the
            // stored city name. The code is zero-padded to two digits: prefCode 7 gives "07" and
            // 13 gives "13".
            favoriteRegisterRequestBean.address = Util.getPref(bookmark.registPref) + bookmark.registCityName;
            favoriteRegisterRequestBean.prefectureCode = String.format("%02d", mGpsBean.prefCode);
            favoriteRegisterRequestBean.latitude = Double.toString(mGpsBean.latitude);
            favoriteRegisterRequestBean.longitude = Double.toString(mGpsBean.longitude);
        }

        favoriteRegisterRequestBean.favoriteKind = bookmark.bookmarkKind;

        // bookmarkKindが1～4の時は楽曲番号を設定する
        if (bookmark.bookmarkKind >= 1 && bookmark.bookmarkKind <= 4) {
            favoriteRegisterRequestBean.materialNo = bookmark.materialNo;
        }

        // bookmarkKindが5の時はアーティスト番号を設定
        if (bookmark.bookmarkKind == 5) {
            favoriteRegisterRequestBean.artistNo = bookmark.artistNo;
        }

        // The conversion value is read from StaticInfo when the request is built, not when it is
        // sent.
        favoriteRegisterRequestBean.conversion = StaticInfo.getConversion();

        // From Android 11 (Build.VERSION_CODES.R, API 30) the request goes through WorkManager.
        // Older versions start FavoriteRegisterIntentService with the whole bean as an extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The keys are the names under which each request field reaches the worker as input
            // data. Renaming or dropping one here changes what FavoriteRegisterWorker receives.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("prefectureCode", favoriteRegisterRequestBean.prefectureCode);
            map.put("address", favoriteRegisterRequestBean.address);
            map.put("latitude", favoriteRegisterRequestBean.latitude);
            map.put("longitude", favoriteRegisterRequestBean.longitude);
            map.put("favoriteKind", favoriteRegisterRequestBean.favoriteKind);
            map.put("materialNo", favoriteRegisterRequestBean.materialNo);
            map.put("artistNo", favoriteRegisterRequestBean.artistNo);
            map.put("conversion", favoriteRegisterRequestBean.conversion);

            Data data = new Data.Builder().putAll(map).build();

            // A one-time request with no constraints set here, so scheduling is left to
            // WorkManager's defaults.
            WorkRequest request = new OneTimeWorkRequest.Builder(FavoriteRegisterWorker.class).setInputData(data)
                    .build();

            // enqueue returns at once and the registration runs later in the background. This
            // method neither waits for nor reports the server's answer.
            WorkManager.getInstance(StaticInfo.getBaseContext()).enqueue(request);
        } else {
            // startService is called on the base context, and the bean travels under the
            // FAVORITE_REGISTER_REQUEST_BEAN key.
            Intent intent = new Intent(StaticInfo.getBaseContext(), FavoriteRegisterIntentService.class);
            intent.putExtra("FAVORITE_REGISTER_REQUEST_BEAN", favoriteRegisterRequestBean);
            StaticInfo.getBaseContext().startService(intent);
        }

    }

    /**
     * Each call creates a new SpecialPageAction for mPdctId; nothing is cached in this class.
     */
    public static SpecialPageAction getSpecialPageAction(String mPdctId) {
        return new SpecialPageAction(mPdctId);
    }

}
