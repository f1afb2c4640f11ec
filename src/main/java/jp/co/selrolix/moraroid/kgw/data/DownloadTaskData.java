/*
 * Holds everything one download task needs and carries it between Android components as a
 * Parcelable. The public constructor fixes the track metadata and the storage mode, picks the
 * temporary file location, then calls clear() so status and per-download fields start empty.
 * Callers set the URL before calling setDownloadFilePath or setDownloadFilePathWalkMan, because
 * both parse mUrl to derive the extension and target name. In external mode the result is split
 * into a directory in mDownloadFilePath and a name in mExternalDownloadFileName. The two remove
 * methods delete the internal or the external temporary file and only log failures.
 */
package jp.co.selrolix.moraroid.kgw.data;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.selrolix.moraroid.activity.download.service.DownloadService;
import jp.co.selrolix.moraroid.activity.download.utils.DownloadUtils;
import jp.co.selrolix.moraroid.util.MLog;

/**
 * @file DownloadTaskData.java
 * DownloadTask に渡すデータ
 */
public class DownloadTaskData implements Parcelable {
    /** テンポラリファイル名（楽曲データ） */
    private static final String FILENAME_TEMP          = "trial_download.tmp";
    /** テンポラリファイル名 （楽曲データ／外部ストレージ） */
    private static final String FILENAME_TEMP_EXTERMAL = "trial_download.tmp";

    /** ステータス */
    public static final int STS_INIT            = 0;
    /**
     * Task status values kept in mStatus. The class itself only sets STS_INIT, in clear(), and
     * otherwise stores whatever setStatus receives without checking it against these constants.
     */
    public static final int STS_MEP_SIGN_IN_FINISHED      = 1;
    public static final int STS_COMM_AUTH_FINISHED        = 2;
    public static final int STS_CONTENT_BEFORE_DOWNLOAD   = 3;
    public static final int STS_CONTENT_DOWNLOADING       = 4;
    public static final int STS_CONTENT_DOWNLOADED        = 5;
    public static final int STS_COMM_CMT_FINISHED         = 6;
    public static final int STS_CONTENT_DEPLOYED          = 7;
    public static final int STS_COMPLETED                 = 9;


    /**
     * サービスコード
     */
    private String mServiceCode;

    /**
     * ステータス
     */
    private int mStatus;

    /**
     * PIN
     */
    private String mPin;

    /**
     * カバー画像URL
     */
    private String mCoverArtUrl;

    /**
     * 楽曲名
     */
    private String mTitle;

    /**
     * アーティスト名
     */
    private String mArtist;

    /**
     * 楽曲番
     */
    private int mTrackNo;

    /**
     * アルバム名
     */
    private String mPackageName;

    /**
     * アルバムアーティスト
     */
    private String mPackageArtist;

    /**
     * ダウンロードURL
     */
    private String mUrl;

    /**
     * テンポラリファイルパス
     */
    private String mTempFilePath;

    /**
     * ダウンロードファイル拡張子
     */
    private String mDownloadFileExt;

    /**
     * ダウンロードファイルパス
     */
    private String mDownloadFilePath;

    /**
     * セッションID
     */
    private String mSessionId;

    /**
     * 外部ストレージフラグ
     */
    private Boolean mIsExternal;

    /**
     * 外部ストレージルートディレクトリURI
     */
    private String mExternalRootDirUriString;

    /**
     * 外部ストレージのテンポラリファイルURI
     */
    private String mExternalTempUriString;

    /**
     * 外部ストレージのテンポラリファイル名
     */
    private String mExternalTempFileName;

    /**
     * 外部ストレージのダウンロードファイル名
     */
    private String mExternalDownloadFileName;

    /**
     * 外部ストレージのダウンロードファイルURI
     */
    private String mExternalDownloadUriString;

    /**
     * Parcelableなクラスを生成するためのCreatorインターフェース
     */
    public static final Parcelable.Creator<DownloadTaskData> CREATOR =
            new Parcelable.Creator<DownloadTaskData>() {
                @Override
                public DownloadTaskData createFromParcel(Parcel in) {
                    // Rebuilds the object through the private Parcel constructor, so that
                    // constructor must read fields in the order writeToParcel wrote them.
                    return new DownloadTaskData(in);
                }

                @Override
                public DownloadTaskData[] newArray(int size) {
                    return new DownloadTaskData[size];
                }
            };

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors or other special objects.
        return 0;
    }

    /**
     * Parcelへ書き込む
     * @param dest
     * @param flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the wire format: the private Parcel constructor reads in exactly
        // this sequence, so adding, removing or reordering a field needs the same change on both
        // sides.
        dest.writeString(mServiceCode);
        dest.writeString(mPin);
        dest.writeString(mCoverArtUrl);
        dest.writeString(mTitle);
        dest.writeString(mArtist);
        dest.writeInt(mTrackNo);
        dest.writeString(mPackageName);
        dest.writeString(mPackageArtist);
        dest.writeInt(mStatus);
        dest.writeString(mUrl);
        dest.writeString(mTempFilePath);
        dest.writeString(mDownloadFilePath);
        dest.writeString(mDownloadFileExt);
        dest.writeString(mSessionId);
        // The Boolean is sent as its text, "true" or "false", and turned back into a value on
        // reading.
        dest.writeString(mIsExternal.toString());
        dest.writeString(mExternalRootDirUriString);
        dest.writeString(mExternalTempUriString );
        dest.writeString(mExternalTempFileName);
        dest.writeString(mExternalDownloadUriString);
        dest.writeString(mExternalDownloadFileName);
    }

    /**
     * Parcelから復元する
     * @param in
     */
    private DownloadTaskData(Parcel in) {
        mServiceCode    = in.readString();
        mPin            = in.readString();
        mCoverArtUrl    = in.readString();
        mTitle          = in.readString();
        mArtist         = in.readString();
        mTrackNo        = in.readInt();
        mPackageName    = in.readString();
        mPackageArtist  = in.readString();
        mStatus         = in.readInt();
        mUrl            = in.readString();
        mTempFilePath   = in.readString();
        mDownloadFilePath  = in.readString();
        mDownloadFileExt   = in.readString();
        mSessionId         = in.readString();
        // Boolean.parseBoolean gives true only for "true" ignoring case, so a null or any other
        // string restores as false.
        mIsExternal        = Boolean.parseBoolean(in.readString());
        mExternalRootDirUriString = in.readString();
        mExternalTempUriString    = in.readString();
        mExternalTempFileName     = in.readString();
        mExternalDownloadUriString  = in.readString();
        mExternalDownloadFileName  = in.readString();
    }

    /**
     * コンストラクタ
     * @param context
     * @param serviceCode
     * @param pin
     * @param coverArtUrl
     * @param title
     * @param artist
     * @param trackNo
     * @param packageName
     * @param packageArtist
     * @param isExternal
     * @param externalRootDirUriString
     */
    public DownloadTaskData(Context context, String serviceCode, String pin, String coverArtUrl,
                            String title, String artist, int trackNo, String packageName,
                            String packageArtist, Boolean isExternal, String externalRootDirUriString) {
        mServiceCode = serviceCode;
        mPin         = pin;
        mCoverArtUrl = coverArtUrl;
        mTitle       = title;
        mArtist      = artist;
        mTrackNo     = trackNo;
        mPackageName = packageName;
        mPackageArtist = packageArtist;
        mIsExternal = isExternal; //true:外部の場合
        mExternalRootDirUriString = externalRootDirUriString;
        // Internal storage gets a full temporary path built from DownloadService.getTempDirectory
        // plus the fixed name. External storage keeps only the file name and leaves mTempFilePath
        // null, and mExternalTempUriString stays null until setExternalTempUriString is called.
        if (mIsExternal == false) {
            mTempFilePath = DownloadService.getTempDirectory(context, mIsExternal) + "/" + FILENAME_TEMP;
        }
        else // 外部の場合
        {
            //テンポラリディレクトリは指定せず、ファイル名のみ保持する
            mExternalTempFileName = FILENAME_TEMP_EXTERMAL;
        }


        // Running clear() last starts every new task at STS_INIT with no URL, session ID,
        // extension or download target.
        clear();
    }

    /**
     * クリア
     */
    private void clear() {
        // Resets only status and per-download results; metadata, PIN, storage mode and temporary
        // file location are kept.
        mStatus  = STS_INIT;
        mUrl     = null;
        mSessionId  = null;
        mDownloadFilePath = null;
        mDownloadFileExt  = null;
        mExternalDownloadUriString = null;
        mExternalDownloadFileName  = null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // getter setter

    public String getServiceCode() {
        return this.mServiceCode;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setPin(String pin) {
        mPin = pin;
    }

    public String getPin() {
        return mPin;
    }

    public void setCoverArtUrl(String coverArtUrl) {
        mCoverArtUrl = coverArtUrl;
    }

    public String getCoverArtUrl() {
        return mCoverArtUrl;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setArtist(String artist) {
        mArtist = artist;
    }

    public String getArtist() {
        return mArtist;
    }

    public void setTrackNo(int trackNo) {
        mTrackNo = trackNo;
    }

    public int getTrackNo() {
        return mTrackNo;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageArtist(String packageArtist) {
        mPackageArtist = packageArtist;
    }

    public String getPackageArtist() {
        return mPackageArtist;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setTempFilePath(String tempFilePath) {
        mTempFilePath = tempFilePath;
    }

    public String getTempFilePath() {
        return mTempFilePath;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setIsExternal(Boolean isExternal) {
        mIsExternal = isExternal;
    }

    public Boolean getIsExternal() {
        return mIsExternal;
    }

    public void setExternalRootDirUriString(String uriString) {
        mExternalRootDirUriString= uriString;
    }

    public String getExternalRootDirUriString() {
        return mExternalRootDirUriString;
    }

    public void setExternalTempUriString(String uriString) {
        mExternalTempUriString= uriString;
    }

    public String getExternalTempUriString() {
        return mExternalTempUriString;
    }

    public void setExternalTempFileName(String fileName) {
        mExternalTempFileName = fileName;
    }

    public String getExternalTempFileName() {
        return mExternalTempFileName;
    }

    public void setExternalDownloadFileName(String fileName) {
        mExternalDownloadFileName = fileName;
    }

    public String getExternalDownloadFileName() {
        return mExternalDownloadFileName;
    }

    public void setExternalDownloadUriString(String uriString) {
        mExternalDownloadUriString= uriString;
    }

    public String getExternalDownloadUriString() {
        return mExternalDownloadUriString;
    }

    /**
     * ダウンロードファイルパスを設定
     * @param context
     * @param isExternal
     */
    public void setDownloadFilePath(final Context context, final boolean isExternal) {
        // Artist and album become directory names: both go through pathFilter, are cut to their
        // first 80 characters when longer, and the cut text is filtered again.
        String packageArtist = DownloadUtils.pathFilter(mPackageArtist);
        String packageName   = DownloadUtils.pathFilter(mPackageName);
        if (packageArtist.length() > 80) {
            packageArtist = DownloadUtils.pathFilter(packageArtist.substring(0,80));
        }
        if (packageName.length() > 80) {
            packageName = DownloadUtils.pathFilter(packageName.substring(0,80));
        }

        // アーティスト名、アルバム名はファイルパス有効文字のみとする
        String downloadDir = DownloadUtils.getDownloadBaseDir(context, isExternal)
                + "/" + packageArtist
                + "/" + packageName;

        // 曲名は障害になる特殊文字のみ無効とする
        String title = DownloadUtils.pathFilterSpecialChars(mTitle);

        // 楽曲番
        String trackNo = String.format(Locale.getDefault(), "%1$02d", mTrackNo);

        // 保存ファイル名
        String fileName = "";

        // フルパスは244文字以内、ファイル名部は80文字以内とする
        // 最大以内であればそのまま使用、そうでなければ切り詰め

        // ファイル拡張子
        String ext = "";
        String url = mUrl.substring(0, mUrl.indexOf('?') > 0 ? mUrl.indexOf('?') : mUrl.length());
        String arr[] = url.split("/");
        if (arr.length > 0) {
            fileName = arr[arr.length -1];
            // The extension is everything after the last dot, so "song.m4a" gives "m4a" and ext
            // ".m4a". A name without a dot yields the whole name as mDownloadFileExt, because
            // lastIndexOf returns -1.
            mDownloadFileExt = fileName.substring(fileName.lastIndexOf('.') + 1);
            ext = "." + mDownloadFileExt;
        }

        // ファイル名部を生成
        String fileName2 = trackNo + "-" + title + ext;

        // 削減文字数
        int overPathMax = (downloadDir.length() + 1 + fileName2.length()) - 244;
        // How many characters must go: overPathMax measures against the 244-character full-path
        // limit (directory, slash, name), and overNameMax against the 80-character name limit. The
        // larger of the two is the cut applied to the title.
        int overNameMax = fileName2.length() - 80;

        // ファイル名の削減文字数を確定
        int downTotal = overPathMax > overNameMax ? overPathMax : overNameMax;

        // ファイル名部文字数
        int titleMax = 24 - (trackNo.length() + 1 + ext.length());
        // The title is shortened only when a cut is needed and the name exceeds 24 characters, and
        // a shortened name is never below 24. Example with track 3 ("03"), ext ".m4a" and a
        // 100-character title: the name is 107 long and overNameMax is 27, so with a short
        // directory trimLen is 107-27-7=73 and the name becomes 80 characters. If the cut were 90,
        // 107-90=17 is not over 24, so the title keeps titleMax=24-7=17 characters.
        if (downTotal > 0 && fileName2.length() > 24) {
            int trimLen = fileName2.length() - downTotal > 24 ? fileName2.length() - downTotal - (trackNo.length() + 1 + ext.length()) : titleMax;
            title = title.substring(0, trimLen);
        }

        // ファイル名を生成
        String fileName3 = trackNo + "-" + title;

        // 連番
        String serialFileName = DownloadUtils.getFileNameAddedSerialNumber(context, mIsExternal, mExternalRootDirUriString, downloadDir, fileName3, ext);

        // ファイル名削減
        overPathMax = (downloadDir.length() + 1 + serialFileName.length()) - 244;
        // If the name returned by getFileNameAddedSerialNumber still pushes the full path past
        // 244, the album directory is cut by the overflow but kept at one character minimum.
        // downloadDir is then rebuilt with the untrimmed artist.
        if (overPathMax > 0 && packageName.length() > 1) {
            int trimLen = packageName.length() - overPathMax > 1 ? packageName.length() - overPathMax : 1;
            packageName = DownloadUtils.pathFilter(packageName.substring(0, trimLen)).substring(0, trimLen);
            downloadDir = DownloadUtils.getDownloadBaseDir(context, isExternal) + "/" + packageArtist + "/" + packageName;
        }

        // アーティスト名の削減
        overPathMax = (downloadDir.length() + 1 + serialFileName.length()) - 244;
        // Second fallback when the path is still too long: the artist directory is cut by the
        // remaining overflow but not below 33 characters, and artists of 33 characters or fewer
        // are left alone. The shortened artist goes only into downloadDir; packageArtist itself is
        // unchanged.
        if (overPathMax > 0) {
            int artistMax = 33;
            if (packageArtist.length() > artistMax) {
                int trimLen = packageArtist.length() - overPathMax > artistMax ? packageArtist.length() - overPathMax : artistMax;
                String packArtist = DownloadUtils.pathFilter(packageArtist.substring(0, trimLen)).substring(0, trimLen);
                downloadDir = DownloadUtils.getDownloadBaseDir(context, isExternal) + "/" + packArtist + "/" + packageName;
            }
        }

        // 再度、連番を求める
        String filePath = DownloadUtils.getFileNameAddedSerialNumber(context, mIsExternal, mExternalRootDirUriString, downloadDir, fileName3, ext);

        // Because downloadDir may have been shortened, getFileNameAddedSerialNumber was called
        // again for the final directory. Internal storage stores one full path; external storage
        // stores the directory in mDownloadFilePath and the name separately in
        // mExternalDownloadFileName.
        if (!isExternal) {
            mDownloadFilePath = downloadDir + "/" + filePath;
        } else {
            mDownloadFilePath = downloadDir;
            mExternalDownloadFileName = filePath;
        }
    }

    /**
     * ダウンロードファイルパスを設定
     * ウォークマンフィルタ
     * @param context
     * @param isExternal
     */
    public void setDownloadFilePathWalkMan(final Context context, final boolean isExternal) {
        // ファイル名部を分離
        final String url = mUrl.substring(0, mUrl.indexOf('?') > 0 ? mUrl.indexOf('?') : mUrl.length());
        // Builds the name from the URL's own file name instead of the track metadata, after
        // stripping any query string as in setDownloadFilePath. The name must contain a dot, since
        // both the title and the extension are split at the last one; no length trimming or
        // serial-number lookup happens here.
        final String[] arr = url.split("/");
        final String fileName = arr[arr.length - 1];
        final String fileTitle = fileName.substring(0, fileName.lastIndexOf('.'));
        final String fileExt   = fileName.substring(fileName.lastIndexOf('.') + 1);

        // mDownloadFileExt keeps the original extension, while m4a and m4v, in any letter case,
        // are saved under mp4. Example: "track.v2.M4A" gives title "track.v2", saved as
        // "track-v2_<timestamp>.mp4", while mDownloadFileExt stays "M4A".
        mDownloadFileExt = fileExt;

        final String fileExtReplace = "m4a".equalsIgnoreCase(fileExt) ||
                "m4v".equalsIgnoreCase(fileExt) ?
                "mp4" : fileExt;

        // ファイル名のうち、. -> - へ
        final String fileTitleReplace = fileTitle.replace(".", "-");

        // 現在時刻（年月日時分秒） を取得
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // The 14-digit yyyyMMddHHmmss stamp of the current time is formatted in the default locale
        // and time zone and appended after an underscore to tell names apart.
        final Date now = new Date();
        final String date = sdf.format(now);

        // As in setDownloadFilePath, external storage splits the result: the base directory goes
        // in mDownloadFilePath and the name in mExternalDownloadFileName.
        if (!isExternal) {
            mDownloadFilePath = DownloadUtils.getDownloadBaseDir(context, isExternal) + "/" + fileTitleReplace + "_" + date + "." + fileExtReplace;
        } else {
            mDownloadFilePath = DownloadUtils.getDownloadBaseDir(context, isExternal);
            mExternalDownloadFileName = fileTitleReplace + "_" + date + "." + fileExtReplace;
        }
    }

    /**
     * ダウンロードファイルパスを取得
     * @return
     */
    public String getDownloadFilePath() {
        return mDownloadFilePath;
    }

    /**
     * ダウンロードファイルの拡張子を取得
     * @return
     */
    public String getDownloadFileExt() {
        return mDownloadFileExt;
    }

    /**
     * テンポラリ音声ファイルを削除
     */
    public void removeTemporaryFile() {
        MLog.d("removeTemporaryFile() start");
        // File.delete returns false rather than throwing for a missing file, so that case is not
        // logged. Exceptions are logged and not rethrown.
        try {
            String filePath = getTempFilePath();
            if (filePath != null) {
                File file = new File(filePath);
                file.delete();
            }
        } catch (Exception e) {
            MLog.e(e.getMessage(), e);
        }
    }

    /**
     * 外部ストレージ テンポラリ音声ファイルを削除
     */
    public void removeTemporaryFileExternal(final Context context) {
        MLog.d("removeTemporaryFileExternal() start");
        // Returns at once unless DownloadUtils.isExternal reports external storage for this
        // context, regardless of mIsExternal.
        if (!DownloadUtils.isExternal(context)) {
            return;
        }
        // 外部ストレージ　テンポラリ音声ファイルを削除
        try {
            String stringUri = getExternalTempUriString();
            if (stringUri != null) {
                // The temporary file is addressed by the document URI string stored via
                // setExternalTempUriString, not by mExternalTempFileName. Any exception from the
                // content resolver is logged and swallowed.
                DocumentsContract.deleteDocument(context.getContentResolver(), Uri.parse(stringUri));
            }
        } catch (Exception e) {
            MLog.e("removeTemporaryFileExternal() error:" + e.getMessage(), e);
        }
    }
}
