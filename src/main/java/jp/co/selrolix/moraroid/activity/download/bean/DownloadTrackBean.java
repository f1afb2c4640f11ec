/*
 * Holds one track's download job: its purchase and media details, its local and external
 * destinations, a saved session cookie, and the status, error code and progress of the download.
 * Instances come from either constructor, both of which go through init, or are rebuilt from a
 * Parcel, which must read fields in exactly the order writeToParcel writes them. setStatus keeps
 * progress and error in step with the status, and getStatusString turns that pair into display
 * text. saveCookie and loadCookie move the HTTP session cookie between MoraHttpController and this
 * object as a tab-separated string. The file-name helpers derive temporary and final names from
 * the download URLs, track number and title.
 */
package jp.co.selrolix.moraroid.activity.download.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.HttpCookie;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.selrolix.moraroid.activity.download.utils.DownloadUtils;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moratouch.R;

/**
 * ダウンロードトラック情報用Bean
 * 
 */
public class DownloadTrackBean implements Parcelable {
	
	/**
	 * デフォルトID。
	 */
	public static final int DEFAULT_ID = -1;

	/**
	 * ダウンロード待ちを表す。
	 */
	public static final int STATUS_WAITING = 0;

	/**
	 * ダウンロード中を表す。
	 */
	public static final int STATUS_DOWNLOADING = 1;

	/**
	 * ダウンロード完了を表す。
	 */
	public static final int STATUS_SUCCESS = 2;

	/**
	 * ダウンロード実行準備中を表す。
	 */
	public static final int STATUS_PREPARE = 3;

	/**
	 * 送信完了を表す。
	 */
	public static final int STATUS_SEND_COMPLETE = 4;

	/**
	 * 同期完了を表す。
	 */
	public static final int STATUS_COMPLETE = 5;

	/**
	 * 失敗を表す。エラーコードごとにメッセージ選択可能。
	 */
	public static final int STATUS_ERROR = 6;

	/**
	 * Error codes are stored in mError and read only while the status is STATUS_ERROR, when
	 * getStatusString maps each one to its own message. ERROR_SYSTEM is the default for both the
	 * short constructor and the one-argument setStatus.
	 */
	public static final int ERROR_SYSTEM = 100;
	public static final int ERROR_TERMINATED = 200;
	public static final int ERROR_SERVER     = 300;
	public static final int ERROR_SD_CARD_ACCESS   = 400;
	public static final int ERROR_SD_CARD_FULL     = 401;
	public static final int ERROR_FATAL    = 900;

	/**
	 * getWalkManFileName rewrites m4a and m4v to mp4, while getDownloadFileName turns mp4 back
	 * into m4v or m4a according to the media flag.
	 */
	public static final String FILE_EXT_MP4 = "mp4";
	public static final String FILE_EXT_M4A = "m4a";
	public static final String FILE_EXT_M4V = "m4v";

	
	/**
	 * Starts as DEFAULT_ID from the short constructor until setId assigns a real value.
	 */
	protected int mId;
	protected String mDownloadGroupId = "";
	protected int mSelectTrackDownloadFlg;
	protected String mPackageTitle;
	protected String mPackageArtist;
	protected String mPackageDownloadDir;
	protected String mPackageDownloadDirExternal;
	protected String mFileUrl;
	/**
	 * Passed through DownloadUtils.pathFilterSpecialChars and possibly shortened before it becomes
	 * part of the download file name.
	 */
	protected String mTitle;
	protected String mArtist;
	protected String mImageUrl;
	/**
	 * getDownloadFileName maps an mp4 extension to m4v when this flag is 2 and to m4a for any
	 * other value.
	 */
	protected int mMediaFlg;
	protected int mMediaFormatNo;
	protected int mMediaType;
	protected String mBitPerSample;
	protected int mSamplingFreq;
	protected String mChannelConf;
	protected int mDuration;
	protected double mFileSize;
	protected int mKind;
	protected int mPurchaseId;
	/**
	 * Source of the extension when getDownloadFileName is asked to read it from this URL, so it
	 * must be set before that call.
	 */
	protected String mDsFileUrl;
	protected String mContentUrl;
	protected String mMoraUserId;
	/**
	 * Becomes the zero-padded prefix of the download file name.
	 */
	protected int mTrackNo;
	/**
	 * Holds more than the session id: saveCookie stores the whole cookie as name, value, domain
	 * and path joined by tabs, and loadCookie splits it back.
	 */
	protected String mCookieMoraSessionId;

	protected String mDownloadTempPath;
	protected String mDownloadPath;

	/**
	 * URI strings for the external-storage copies; the short constructor leaves all three null, as
	 * it does the two plain paths above.
	 */
	protected String mDownloadExternalTempUriString;
	protected String mDownloadExternalTempRenameUriString;
	protected String mDownloadExternalUriString;

	/**
	 * mStatus holds a STATUS_ constant and mError an ERROR_ constant that setStatus updates only
	 * for STATUS_ERROR. setStatus forces mProgress to 0 or 100 for some statuses, while
	 * setProgress stores any value unchecked.
	 */
	protected int mStatus;
	protected int mError;
	protected int mProgress;
	

	/**
	 * Takes every field in the same order that init assigns them.
	 */
	public DownloadTrackBean(int id, String downloadGroupId, int selectTrackDownloadFlg, String packageTitle, String packageArtist, String packageDownloadDir, String packageDownloadDirExternal,
							 String fileUrl, String title, String artist, String imageUrl, int mediaFlg, int mediaFormatNo, int mediaType, String bitPerSample, int samplingFreq, String channelConf,
							 int duration, double fileSize, int kind, int purchaseId, String dsFileUrl, String contentUrl, String moraUserId, int trackNo, String cookieMoraSessionId,
							 String downloadTempPath, String downloadPath, String downloadExternalTempUri, String downloadExternalTempRenameUri, String downloadExternalUri, int status, int error,
							 int progress) {

		init(id, downloadGroupId, selectTrackDownloadFlg, packageTitle, packageArtist, packageDownloadDir, packageDownloadDirExternal, fileUrl, title, artist, imageUrl, mediaFlg, mediaFormatNo,
				mediaType, bitPerSample, samplingFreq, channelConf, duration, fileSize, kind, purchaseId, dsFileUrl, contentUrl, moraUserId, trackNo, cookieMoraSessionId, downloadTempPath,
				downloadPath, downloadExternalTempUri, downloadExternalTempRenameUri, downloadExternalUri, status, error, progress);
	}

	/**
	 * トラックダウンロードBeanのインスタンスを作成する。
	 */
	public DownloadTrackBean(String downloadGroupId, int selectTrackDownloadFlg, String packageTitle, String packageArtist, String fileUrl, String title, String artist, String imageUrl,
							 int mediaFlg, int mediaFormatNo, int mediaType, String bitPerSample, int samplingFreq, String channelConf, int duration, double fileSize, int kind,
							 int purchaseId, String moraUserId, int trackNo) {

		// Only the purchase and media details are passed in. The id starts as DEFAULT_ID, the
		// directories, URLs, cookie and paths start as null, the status is STATUS_WAITING, the
		// error is ERROR_SYSTEM and progress is 0.
		init(DEFAULT_ID, downloadGroupId, selectTrackDownloadFlg, packageTitle, packageArtist, null, null, fileUrl, title, artist, imageUrl, mediaFlg, mediaFormatNo, mediaType, bitPerSample,
				samplingFreq, channelConf, duration, fileSize, kind, purchaseId, null, null, moraUserId, trackNo, null, null, null, null, null, null, STATUS_WAITING, ERROR_SYSTEM, 0);
	}

	/**
	 * Assigns every field exactly as passed, with no checks, so nulls are kept; a null group id
	 * replaces the field's empty-string default.
	 */
	public void init(int id, String downloadGroupId, int selectTrackDownloadFlg, String packageTitle, String packageArtist, String packageDownloadDir, String packageDownloadDirExternal,
					 String fileUrl, String title, String artist, String imageUrl, int mediaFlg, int mediaFormatNo, int mediaType, String bitPerSample, int samplingFreq, String channelConf,
					 int duration, double fileSize, int kind, int purchaseId, String dsFileUrl, String contentUrl, String moraUserId, int trackNo, String cookieMoraSessionId,
					 String downloadTempPath, String downloadPath, String downloadExternalTempUriString, String downloadExternalTempRenameUriString, String downloadExternalUriString,
					 int status, int error, int progress) {

		mId = id;
		mDownloadGroupId = downloadGroupId;
		mSelectTrackDownloadFlg = selectTrackDownloadFlg;
		mPackageTitle = packageTitle;
		mPackageArtist = packageArtist;
		mPackageDownloadDir = packageDownloadDir;
		mPackageDownloadDirExternal = packageDownloadDirExternal;
		mFileUrl = fileUrl;
		mTitle = title;
		mArtist = artist;
		mImageUrl = imageUrl;
		mMediaFlg = mediaFlg;
		mMediaFormatNo = mediaFormatNo;
		mMediaType = mediaType;
		mBitPerSample = bitPerSample;
		mSamplingFreq = samplingFreq;
		mChannelConf = channelConf;
		mDuration = duration;
		mFileSize = fileSize;
		mKind = kind;
		mPurchaseId = purchaseId;
		mDsFileUrl = dsFileUrl;
		mContentUrl = contentUrl;
		mMoraUserId = moraUserId;
		mTrackNo = trackNo;
		mCookieMoraSessionId = cookieMoraSessionId;

		mDownloadTempPath = downloadTempPath;
		mDownloadPath = downloadPath;
		mDownloadExternalTempUriString = downloadExternalTempUriString; 
		mDownloadExternalTempRenameUriString = downloadExternalTempRenameUriString; 
		mDownloadExternalUriString = downloadExternalUriString; 
		mStatus = status;
		mError = error;
		mProgress = progress;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
	 * a field in one method without the other shifts every later read onto the wrong value.
	 */
	private DownloadTrackBean(Parcel parcel) {
        mId = parcel.readInt();
        mDownloadGroupId = parcel.readString();
        mSelectTrackDownloadFlg = parcel.readInt();
		mPackageTitle = parcel.readString();
		mPackageArtist = parcel.readString();
		mPackageDownloadDir = parcel.readString();
		mPackageDownloadDirExternal = parcel.readString();
        mFileUrl = parcel.readString();
		mTitle = parcel.readString();
		mArtist = parcel.readString();
		mImageUrl = parcel.readString();
		mMediaFlg = parcel.readInt();
		mMediaFormatNo = parcel.readInt();
		mMediaType = parcel.readInt();
        mBitPerSample = parcel.readString();
		mSamplingFreq = parcel.readInt();
		mChannelConf = parcel.readString();
		mDuration = parcel.readInt();
		mFileSize = parcel.readDouble();
		mKind = parcel.readInt();
		mPurchaseId = parcel.readInt();
		mDsFileUrl = parcel.readString();
		mContentUrl = parcel.readString();
		mMoraUserId = parcel.readString();
		mTrackNo = parcel.readInt();
		mCookieMoraSessionId = parcel.readString();
		mDownloadTempPath = parcel.readString();
		mDownloadPath = parcel.readString();
		mDownloadExternalTempUriString = parcel.readString(); 
		mDownloadExternalTempRenameUriString = parcel.readString(); 
		mDownloadExternalUriString = parcel.readString(); 
		mStatus = parcel.readInt();
		mError = parcel.readInt();
		mProgress = parcel.readInt();
	}

	/**
	 * Parcelable requires this creator so instances, and arrays of them, can be rebuilt from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<DownloadTrackBean> CREATOR = new Parcelable.Creator<DownloadTrackBean>() {
		@Override
		public DownloadTrackBean createFromParcel(Parcel parcel) {
			return new DownloadTrackBean(parcel);
		}

		@Override
		public DownloadTrackBean[] newArray(int size) {
			return new DownloadTrackBean[size];
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
        // The write order is the read order of the private Parcel constructor; the two must change
        // together.
        parcel.writeInt(mId);
        parcel.writeString(mDownloadGroupId);
        parcel.writeInt(mSelectTrackDownloadFlg);
		parcel.writeString(mPackageTitle);
		parcel.writeString(mPackageArtist);
		parcel.writeString(mPackageDownloadDir);
		parcel.writeString(mPackageDownloadDirExternal);
		parcel.writeString(mFileUrl);
		parcel.writeString(mTitle);
		parcel.writeString(mArtist);
		parcel.writeString(mImageUrl);
        parcel.writeInt(mMediaFlg);
		parcel.writeInt(mMediaFormatNo);
		parcel.writeInt(mMediaType);
		parcel.writeString(mBitPerSample);
		parcel.writeInt(mSamplingFreq);
		parcel.writeString(mChannelConf);
        parcel.writeInt(mDuration);
		parcel.writeDouble(mFileSize);
		parcel.writeInt(mKind);
		parcel.writeInt(mPurchaseId);
		parcel.writeString(mDsFileUrl);
		parcel.writeString(mContentUrl);
		parcel.writeString(mMoraUserId);
		parcel.writeInt(mTrackNo);
		parcel.writeString(mCookieMoraSessionId);
		parcel.writeString(mDownloadTempPath);
		parcel.writeString(mDownloadPath);
		parcel.writeString(mDownloadExternalTempUriString);
		parcel.writeString(mDownloadExternalTempRenameUriString); 
		parcel.writeString(mDownloadExternalUriString); 
        parcel.writeInt(mStatus);
		parcel.writeInt(mError);
		parcel.writeInt(mProgress);
	}

	public String getDownloadGroupId() {
		return mDownloadGroupId;
	}

	public void setDownloadGroupId(String downloadGroupId) {
		mDownloadGroupId = downloadGroupId;
	}

	public int getSelectTrackDownloadFlg() {
		return mSelectTrackDownloadFlg;
	}

	public void setSelectTrackDownloadFlg(int selectTrackDownloadFlg) {
		mSelectTrackDownloadFlg = selectTrackDownloadFlg;
	}

	public String getDsFileUrl() {
		return mDsFileUrl;
	}

	public void setDsFileUrl(String dsFileUrl) {
		mDsFileUrl = dsFileUrl;
	}
	
	public String getContentUrl() {
		return mContentUrl;
	}

	public void setContentUrl(String contentUrl) {
		mContentUrl = contentUrl;
	}

	public String getPackageTitle() {
		return mPackageTitle;
	}

	public String getPackageArtist() {
		return mPackageArtist;
	}

	public String getPackageDownloadDir() {
		return mPackageDownloadDir;
	}

	public void setPackageDownloadDir(String packageDownloadDir) {
		mPackageDownloadDir = packageDownloadDir;
	}

	public String getPackageDownloadDirExternal() {
		return mPackageDownloadDirExternal;
	}

	public void setPackageDownloadDirExternal(String direxternal) {
		mPackageDownloadDirExternal = direxternal;
	}

	public String getFileUrl() {
		return mFileUrl;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getArtist() {
		return mArtist;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public int getMediaFlg() {
		return mMediaFlg;
	}

	public int getMediaFormatNo() {
		return mMediaFormatNo;
	}

	public int getMediaType() {
		return mMediaType;
	}

	public String getBitPerSample() {
		return mBitPerSample;
	}

	public int getSamplingFreq() {
		return mSamplingFreq;
	}

	public String getChannelConf() {
		return mChannelConf;
	}

	public int getDuration() {
		return mDuration;
	}

	public double getFileSize() {
		return mFileSize;
	}

	public int getKind() {
		return mKind;
	}

	public int getPurchaseId() {
		return mPurchaseId;
	}

	public String getMoraUserId() {
		return mMoraUserId;
	}

	public int getTrackNo() {
		return mTrackNo;
	}

	public void setId(int id_) {
		mId = id_;
	}

	public int getId() {
		return mId;
	}

	public String getCookieMoraSessionId() {
		return mCookieMoraSessionId;
	}
	


	/**
	 * Joins name, value, domain and path with tabs, for example name S, value v, domain d and path
	 * / give S, tab, v, tab, d, tab, /. A null cookie gives null, and StringBuilder writes a null
	 * domain or path as the text null.
	 */
	private String formatCookie(HttpCookie cookie) {
		if (cookie == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(cookie.getName());
		sb.append("\t");
		sb.append(cookie.getValue());
		sb.append("\t");
		sb.append(cookie.getDomain());
		sb.append("\t");
		sb.append(cookie.getPath());
		return sb.toString();
	}

	private HttpCookie parseCookie(String cookieString) {
		if (cookieString == null) {
			return null;
		}
		// Expects the four fields written by formatCookie. Fewer than four tab-separated parts
		// throws ArrayIndexOutOfBoundsException, and because split drops trailing empty strings,
		// an empty path also counts as a missing part.
		String[] s = cookieString.split("\t");
		HttpCookie cookie = new HttpCookie(s[0], s[1]);
		cookie.setDomain(s[2]);
		cookie.setPath(s[3]);
		return cookie;
	}

	public void saveCookie() {

		mCookieMoraSessionId = null;

		// Replaces any earlier value. If MoraHttpController returns no cookie, the field ends up
		// null and a later loadCookie adds nothing.
		mCookieMoraSessionId = formatCookie(MoraHttpController.getMoraCookie());
		MLog.d("DownloadTrackBean.saveCookie, saved = " + (mCookieMoraSessionId != null));
	}

	public void loadCookie() throws Exception {

		// Hands the stored cookie back to MoraHttpController; with no saved cookie nothing is
		// added and only the log line records the outcome.
		HttpCookie cookie = parseCookie(mCookieMoraSessionId);
		if(cookie != null) {
			MoraHttpController.addCookie(true, cookie.getName(), cookie.getValue(), cookie.getDomain(), cookie.getPath());
		}

		MLog.d("DownloadTrackBean.loadCookie, loaded = " + (cookie != null));
	}

	
	public void setDownloadTempPath(String downloadTempPath) {
		mDownloadTempPath = downloadTempPath;
	}

	public String getDownloadTempPath() {
		return mDownloadTempPath;
	}

	public void setDownloadPath(String downloadPath) {
		mDownloadPath = downloadPath;
	}

	public String getDownloadPath() {
		return mDownloadPath;
	}

	public void setDownloadExternalTempUriString(String downloadExternalUri) {
		mDownloadExternalTempUriString = downloadExternalUri;
	}

	public String getDownloadExternalTempUriString() {
		return mDownloadExternalTempUriString;
	}

	public void setDownloadExternalTempRenameUriString(String downloadExternalUri) {
		mDownloadExternalTempRenameUriString = downloadExternalUri;
	}

	public String getDownloadExternalTempRenameUriString() {
		return mDownloadExternalTempRenameUriString;
	}

	public void setDownloadExternalUriString(String downloadExternalUri) {
		mDownloadExternalUriString = downloadExternalUri;
	}

	public String getDownloadExternalUriString() {
		return mDownloadExternalUriString;
	}

	public void setStatus(int status) {
		// Passes ERROR_SYSTEM, which takes effect only when the status is STATUS_ERROR.
		setStatus(status, ERROR_SYSTEM);
	}

	public void setStatus(int status, int error) {
		mStatus = status;
		// Waiting and downloading reset progress to 0, and success and complete set it to 100.
		// STATUS_ERROR records the error but keeps progress, and STATUS_PREPARE or
		// STATUS_SEND_COMPLETE change neither. mError is never cleared, so it keeps the last error
		// after the status moves on.
		if (status == STATUS_WAITING || status == STATUS_DOWNLOADING) {
			mProgress = 0;
		}
		else
		if (status == STATUS_SUCCESS || status == STATUS_COMPLETE) {
			mProgress = 100;
		}
		else
		if (status == STATUS_ERROR) {
			mError = error;
		}
	}

	public int getStatus() {
		return mStatus;
	}

	public int getError() {
		return mError;
	}

	public void setProgress(int progress) {
		mProgress = progress;
	}

	public int getProgress() {
		return mProgress;
	}

	public String getStatusString(Context context) {
		// The result always starts with the status caption; a status or error code not listed
		// below adds nothing, which leaves only the caption.
		String statusStr = context.getString(R.string.DOWNLOAD_LIST_CAPTION_STATUS);

		switch (mStatus) {
			case STATUS_WAITING:
				statusStr += context.getString(R.string.DOWNLOAD_LIST_STATUS_WAITING);
				break;
			case STATUS_DOWNLOADING:
				statusStr += context.getString(R.string.DOWNLOAD_LIST_STATUS_DOWNLOADING);
				break;
			case STATUS_SUCCESS:
				statusStr += context.getString(R.string.DOWNLOAD_LIST_STATUS_SUCCESS);
				break;
			case STATUS_PREPARE:
				statusStr += context.getString(R.string.DOWNLOAD_LIST_STATUS_PREPARE);
				break;
			case STATUS_SEND_COMPLETE:
				statusStr += context.getString(R.string.DOWNLOAD_LIST_STATUS_SEND_COMPLETE);
				break;
			case STATUS_COMPLETE:
				statusStr += context.getString(R.string.DOWNLOAD_LIST_STATUS_COMPLETE);
				break;
			case STATUS_ERROR:
				// Within STATUS_ERROR, the message is chosen by mError.
				switch (mError) {
					case ERROR_SYSTEM:
						statusStr += context.getString(R.string.DOWNLOAD_LIST_ERROR_SYSTEM);
						break;
					case ERROR_TERMINATED:
						statusStr += context.getString(R.string.DOWNLOAD_LIST_ERROR_TERMINATED);
						break;
					case ERROR_SERVER:
						statusStr += context.getString(R.string.DOWNLOAD_LIST_ERROR_SERVER);
						break;
					case ERROR_SD_CARD_ACCESS:
						statusStr += context.getString(R.string.DOWNLOAD_LIST_ERROR_SD_CARD_ACCESS);
						break;
					case ERROR_SD_CARD_FULL:
						statusStr += context.getString(R.string.DOWNLOAD_LIST_ERROR_SD_CARD_FULL);
						break;
					case ERROR_FATAL:
						statusStr += context.getString(R.string.DOWNLOAD_LIST_ERROR_FATAL);
						break;
				}
				break;
		}
		return statusStr;
	}

	public boolean checkUserId(String currentUserId) {

		MLog.d("DownloadTrackBean.checkUserId, bean = " + mMoraUserId + ", current = " + currentUserId);

		// A missing id on either side counts as a match, so only two non-null ids can fail. Those
		// are compared after trimming and ignoring case, so " Abc " matches "abc".
		if(currentUserId == null) {
			return true;
		}
		else
		if(mMoraUserId == null) {
			return true;
		}
		else {
			return mMoraUserId.trim().equalsIgnoreCase(currentUserId.trim());
		}
	}

	public String getTempFileName(Boolean isAddedAtHead, String url) {

		// Gives the same name as getWalkManFileName with .tmp appended. Each call takes a fresh
		// timestamp, so two calls can return different names.
		String fileNameGettedFromUrl = getWalkManFileName(isAddedAtHead, url);
		return fileNameGettedFromUrl + ".tmp";
	}

	public String getWalkManFileName(Boolean isAddedAtHead, String url) {
		// A '?' at index 0 is not treated as the start of a query, because only a positive index
		// triggers the cut.
		int exclamation = url.indexOf('?');
		if (exclamation > 0) {
			// '?'移行の文字列を削除する。
			// URLには "ISFK_0001.m4a?client=android" のような文字列もある。
			// その場合、'client=android'を削除してしまう。
			url = url.substring(0, exclamation);
		}
		// A URL made only of slashes splits into an empty array and throws; otherwise the last
		// segment is taken as the file name.
		String[] s = url.split("/");
		if (s.length <= 0) {
			throw new IllegalArgumentException("can't get filename, url = " + url);
		}
		String str = s[s.length - 1];
		// The name must contain a period: without one, lastIndexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException. Only the last period separates name from extension.
		int period = str.lastIndexOf('.');
		String name = str.substring(0, period);
		String ext = str.substring(period+1);

		if (FILE_EXT_M4A.equalsIgnoreCase(ext) || FILE_EXT_M4V.equalsIgnoreCase(ext)) {
			ext = FILE_EXT_MP4;
		}

		// Any remaining periods in the name become hyphens, and a yyyyMMddHHmmss timestamp from
		// the device clock is appended. For example, .../x.y.m4a?client=android gives x-y_, then
		// 14 digits, then .mp4.
		name = name.replace(".", "-");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date();
		StringBuilder sb = new StringBuilder();
		sb.append(name);
		sb.append("_");
		sb.append(sdf.format(date));
		sb.append(".");
		sb.append(ext);
		return sb.toString();
	}

	private String getFileExtFromDsUrl() {

		// Throws NullPointerException if no DS URL has been set.
		String dsUrl = mDsFileUrl;
		String ext = "";

		int exclamation = dsUrl.indexOf('?');
		if (exclamation > 0) {
			// '?'移行の文字列を削除する。
			// URLには "ISFK_0001.m4a?client=android" のような文字列もある。
			// その場合、'client=android'を削除してしまう。
			dsUrl = dsUrl.substring(0, exclamation);
		}
		String[] s = dsUrl.split("/");
		if (s.length > 0) {
			String str = s[s.length - 1];
			// Unlike getWalkManFileName, a segment with no period is returned whole as the
			// extension, because lastIndexOf gives -1 and substring(0) keeps every character.
			int period = str.lastIndexOf('.');
			ext = str.substring(period + 1);
		}
		return ext;
	}

	public String getDownloadFileName(Context context, String externalStorageAppPath, boolean isAddedAtHead, boolean forceGetFileExtFromDsUrl, boolean fromSelectTrackDownloadPackage, String packageDir) {

		// The track number is zero-padded to at least two digits: 3 gives 03, while 123 stays 123.
		String seqNbr = String.format("%1$02d", getTrackNo());

		String originalTitle = getTitle();
		String title = DownloadUtils.pathFilterSpecialChars(originalTitle);

		String ext = "";

		if (forceGetFileExtFromDsUrl) {

			// Only an mp4 extension is renamed, to m4v for media flag 2 and to m4a otherwise; any
			// other extension passes through unchanged, and a period is prefixed below.
			String dsUrlExt = getFileExtFromDsUrl();

			if (FILE_EXT_MP4.equalsIgnoreCase(dsUrlExt)) {
				if (getMediaFlg() == 2) {
					dsUrlExt = FILE_EXT_M4V;
				}
				else {
					dsUrlExt = FILE_EXT_M4A;
				}
			}

			ext = "." + dsUrlExt;
		}
		else {
			// Without the DS URL lookup, the literal xxxx is used with no leading period, and it
			// still counts toward the length limits below.
			ext = "xxxx";
		}

		// フルパスが 244 文字、またはファイル名が 80 文字を超える場合は曲名を切り詰める（ファイル名は最低 24 文字残す）
		int fileSize = seqNbr.length() + 1  + title.length() + ext.length();
		// cutSize is how far the full path (app path, one separator, then the name) exceeds 244,
		// and overSize is how far the name alone exceeds 80; the larger of the two wins. Example:
		// seqNbr 03, ext .m4a and a 100-character title give fileSize 107. With a 50-character
		// path, cutSize is -86 and overSize is 27, so 27 characters are cut.
		int cutSize = externalStorageAppPath.length() + 1 + fileSize - 244;
		int overSize = fileSize - 80;
		if (cutSize <= overSize) {
			cutSize = overSize;
		}
		int minTitleSize = 24 - (seqNbr.length() + 1 + ext.length());
		// Continuing the example, leftSize 80 keeps 73 title characters, giving an 80-character
		// name. With a 230-character path, cutSize is 94 and leftSize 13 is not over 24, so the
		// title drops to minTitleSize 17 and the name is 24 characters even though the path still
		// exceeds 244. Lengths count UTF-16 chars.
		if (cutSize > 0 && fileSize > 24) {
			int leftSize = fileSize - cutSize;
			if (leftSize > 24) {
				title = title.substring(0, leftSize - (seqNbr.length() + 1 + ext.length()));
			}
			else {
				title = title.substring(0, minTitleSize);
			}
		}

		StringBuilder sb = new StringBuilder();
		sb.append(seqNbr);
		sb.append("-");
		sb.append(title);

		// With isAddedAtHead, the base name and extension go to
		// DownloadUtils.getFileNameAddedSerialNumber, which builds the final name; otherwise the
		// two are simply joined.
		return (isAddedAtHead) ? DownloadUtils.getFileNameAddedSerialNumber(context, fromSelectTrackDownloadPackage, packageDir, externalStorageAppPath, sb.toString(), ext) : sb.toString() + ext;
	}

	/**
	 * Logs the title, id, status and error code through MLog.d.
	 */
	public void logDump() {
		MLog.d("DownloadTrackBean, title = " + mTitle);
		MLog.d("DownloadTrackBean, id = " + mId);
		MLog.d("DownloadTrackBean, status = " + mStatus);
		MLog.d("DownloadTrackBean, error = " + mError);
	}

}
