/*
 * Static helpers for the download feature. They check the persisted download queue, and they send
 * purchase and redownload requests whose downloadUrlId and waitTime then start the DownloadList
 * screen. They also resolve storage roots and turn names into file-safe path parts, estimate and
 * format file sizes, and build an Intent to play a downloaded file. Queue checks open a
 * DownloadTrackDao per call and close it in a finally block. Several helpers read state from
 * StaticInfo and StorageLocation rather than from parameters.
 */
package jp.co.selrolix.moraroid.activity.download.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.selrolix.moraroid.activity.download.DownloadList;
import jp.co.selrolix.moraroid.activity.download.bean.DownloadPackageBean;
import jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackListBean;
import jp.co.selrolix.moraroid.activity.download.db.DownloadTrackDao;
import jp.co.selrolix.moraroid.activity.download.service.DownloadService;
import jp.co.selrolix.moraroid.activity.download.widget.DownloadDialog;
import jp.co.selrolix.moraroid.activity.preferences.StorageLocation;
import jp.co.selrolix.moraroid.activity.preferences.StorageType;
import jp.co.selrolix.moraroid.appmeasurement.AppMeasurementControl;
import jp.co.selrolix.moraroid.appmeasurement.BeanPurchaseFinish;
import jp.co.selrolix.moraroid.bean.GPSBean;
import jp.co.selrolix.moraroid.bean.MaterialBean;
import jp.co.selrolix.moraroid.bean.MusicPackageBean;
import jp.co.selrolix.moraroid.bean.PurchaseBean;
import jp.co.selrolix.moraroid.bean.TrackListBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseHistoryResultResBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseParamBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseRequestParamBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseRequestResBean;
import jp.co.selrolix.moraroid.bean.meta.RedownloadRequestParamBean;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moratouch.R;

public final class DownloadUtils {


	/**
	 * True when the UI download list is non-empty and its first entry has status 6; a DAO
	 * exception propagates after the DAO is closed.
	 */
	public static boolean checkDownloadErr(Context context) {

		DownloadTrackDao dtDao = new DownloadTrackDao(context, false);
		DownloadTrackListBean downloadList = null;

		try {
			downloadList = dtDao.getListForUi();
		} finally {
			dtDao.close();
		}

		if (0 < downloadList.size() && 6 == downloadList.getByIndex(0).getStatus() ) {
			return true;
		}

		return false;
	}

	public static boolean checkDownloadList(Context context) {

		DownloadTrackDao dtDao = new DownloadTrackDao(context, false);
		DownloadTrackListBean downloadList = null;

		try {
			downloadList = dtDao.getListForUi();
		} finally {
			dtDao.close();
		}

		if (0 < downloadList.size()) {
			return true;
		}

		return false;
	}

	/**
	 * The first check that completes sets the StaticInfo flag, so later calls return false without
	 * showing the dialog again. If something throws before the flag is set, it is only logged,
	 * false is returned and the next call checks again.
	 */
	public static boolean checkDownloadRestart(Context context) {
		MLog.d("ver_1.0.0:checkDownloadRestart()");
		// メモリ上のダウンロードリスト起動状態を判定するフラグが未だチェックされていない（処理されていなかったら）の場合のみ、
		// ダウンロードリスト消化途中か否かを判定。
		boolean ret = false;
		try {
			if (!StaticInfo.getCheckDownloadList() && checkDownloadList(context)) {
				DownloadDialog.showDownloadProgressDialog(context);
				ret = true;
			} else {
				ret = false;
			}
			StaticInfo.setCheckDownloadList(true);
		} catch (Exception e) {
			MLog.d(e.getMessage());
		}
		return ret;
	}

	/**
	 * 購入完了の計測情報があれば計測してから、ダウンロードを開始する
	 */
	public static void startDownload(Context context, long downloadUrlId, int waitTime, BeanPurchaseFinish purchaseFinish) {
		if (purchaseFinish != null) {
			AppMeasurementControl amc = new AppMeasurementControl(context);
			amc.setDefult();
			amc.setScreenName("/appdownload");
			amc.setSiteSection("/appdownload");
			amc.setSiteSubSection("/appdownload");
			amc.setArtistName(purchaseFinish.getArtistName());
			amc.setMaterialNo(String.valueOf(purchaseFinish.getMaterialNo()));
			amc.setPrice(String.valueOf(purchaseFinish.getPrice()));
			amc.setPurchaseId(String.valueOf(purchaseFinish.getPurchaseId()));
			amc.sendPurchaseFinish();
		}
		startDownload(context, new long[] { downloadUrlId }, waitTime, null);
	}

	private static void startDownload(Context context, long[] downloadUrlIdList, int waitTime, HashMap<Integer, ArrayList<Integer>> selectedPackageItems) {
		DownloadList.start(context, Intent.FLAG_ACTIVITY_SINGLE_TOP, downloadUrlIdList, waitTime, false, selectedPackageItems);
	}

	/**
	 * Sends one redownload request per history item in order, then starts one download with all
	 * returned ids; only the first response's waitTime is used. Any failed request throws before
	 * anything starts, and an empty list starts with an empty id array and waitTime 0.
	 */
	public static void redownload(Context context, ArrayList<PurchaseHistoryResultResBean> list) throws Exception {

		int waitTime = 0;
		long[] downloadUrlIdList = new long[list.size()];
		int i = 0;

		for (PurchaseHistoryResultResBean item : list) {
			MLog.d("redownload() purchaseId:" + item.purchaseId );
			//再ダウンロードリクエスト
			PurchaseRequestResBean resBean = sendRedownloadRequest(item.purchaseId);

			if (i == 0) {
				waitTime = resBean.waitTime;
			}
			downloadUrlIdList[i] = resBean.downloadUrlId;
			i++;
		}
		//再ダウンロード
		startDownload(context, downloadUrlIdList, waitTime, null);
	}

	public static PurchaseRequestResBean sendPurchaseRequest(PurchaseBean purchaseBean) throws Exception {

		// 位置情報を取得
		GPSBean gpsBean = StaticInfo.getGPSBean();

		PurchaseRequestParamBean paramBean = new PurchaseRequestParamBean();
		
		// Without GPS data no latitude or longitude is sent; with it, prefCode is padded to two
		// digits, e.g. 7 becomes "07".
		if (null == gpsBean) {
			// GPS都道府県情報が取得できなかった場合は 99 を送信する
			paramBean.prefectureCode = String.valueOf(99);
			paramBean.address = StaticInfo.getBaseActivity().getString(R.string.COMMON_STR_NOT_PURCHASE_REGIST_GPS_PREF);
		} else {
			// prefectureCode は、 GPS 取得したものを優先して送信する
			paramBean.prefectureCode = String.format("%02d", gpsBean.prefCode);
			paramBean.address = gpsBean.prefName + gpsBean.cityName;
			
			paramBean.latitude = Double.toString(gpsBean.latitude);
			paramBean.longitude = Double.toString(gpsBean.longitude);
		}

		paramBean.paymentId = purchaseBean.getPaymentId();

		PurchaseParamBean param = new PurchaseParamBean();
		// The request carries exactly one item, filled below from the package (kind 1) or the
		// track (kind 2); any other kind throws before anything is sent.
		paramBean.purchaseList = new PurchaseParamBean[] { param };

		switch (purchaseBean.getPurchaseKind()) {
		case 1:
			MaterialBean mb = purchaseBean.getMusicPackageBean();
			param.materialNo = mb.materialNo;
			param.price = mb.price;
			param.priceWithoutTax = mb.priceWithoutTax;
			param.labelCode = mb.labelCode;
			param.title = mb.title;
			param.artistName = mb.artistName;
			param.prFlg = mb.prFlg;
			break;
		case 2:
			TrackListBean tb = purchaseBean.getTrackListBean();
			param.materialNo = tb.materialNo;
			param.price = tb.price;
			param.priceWithoutTax = tb.priceWithoutTax;
			param.labelCode = tb.labelCode;
			param.title = tb.title;
			param.artistName = tb.artistName;
			param.prFlg = tb.prFlg;
			break;
		default:
			throw new Exception("DownloadUtils.sendPurchaseRequest, unknown purchase kind, purchaseKind = " + purchaseBean.getPurchaseKind());
		}

		//クーポングループIDが設定されている場合、パラメータに追加
		if (purchaseBean.useCoupon()) {
			param.couponId = purchaseBean.getCouponId();
		}

		//購入リクエストリスト(JSON)の取得
		PurchaseRequestResBean resResBean = (new MoraHttpController(
			Http.Method.POST,
			Property.getMapfServer(),
			Property.getPurchaseRequestDo(),
			paramBean
		)).getBean(PurchaseRequestResBean.class);

		MLog.d("PurchaseHanlder.handleMessage, sendPurchaseRequest()");
		MLog.d("PurchaseHanlder.handleMessage, response, requestUri = " + resResBean.requestUri);
		MLog.d("PurchaseHanlder.handleMessage, response, transactionId = " + resResBean.transactionId);
		MLog.d("PurchaseHanlder.handleMessage, response, purchaseRequestId = " + resResBean.purchaseRequestId);
		MLog.d("PurchaseHanlder.handleMessage, response, memberAuthOkUrl = " + resResBean.memberAuthOkUrl);
		MLog.d("PurchaseHanlder.handleMessage, response, memberAuthNgUrl = " + resResBean.memberAuthNgUrl);
		MLog.d("PurchaseHanlder.handleMessage, response, waitTime = " + resResBean.waitTime);
		MLog.d("PurchaseHanlder.handleMessage, response, downloadUrlId = " + resResBean.downloadUrlId);

		return resResBean;
	}

	public static PurchaseRequestResBean sendRedownloadRequest(int purchaseId) throws Exception {

		MLog.d("DownloadUtils.sendRedownload, purchaseId=" + purchaseId);

		RedownloadRequestParamBean reqParamBean = new RedownloadRequestParamBean();

		reqParamBean.purchaseId = purchaseId;
		reqParamBean.conversion = StaticInfo.getConversion();

		PurchaseRequestResBean resResBean = (new MoraHttpController(
			Http.Method.POST,
			Property.getMapfServer(),
			Property.getRedownloadRequestDo(),
			reqParamBean
		)).getBean(PurchaseRequestResBean.class);

		MLog.d("DownloadUtils.sendRedownload, resultCode=" + resResBean.resultCode);
		return resResBean;
	}

	/**
	 * Returns the ConnectivityManager type of the active network, or -1 when there is none.
	 */
	public static int getCommoChannel(Context context) {
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if (networkInfo != null) {
			return networkInfo.getType();
		} else {
			return -1;
		}
	}

	/**
	 * On Android 11 and later this is the primary volume's directory. On Android 10 it calls
	 * StorageVolume.getPath by reflection on the first listed volume that is primary or has a
	 * UUID. It returns null there if none qualifies or reflection fails. Older versions use the
	 * legacy external storage directory.
	 */
	public static String getStorageRootPath(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			StorageVolume volume   = manager.getPrimaryStorageVolume();
			return volume.getDirectory().getPath();
		}else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
			try {
				StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
				Method getPathMethod = StorageVolume.class.getMethod("getPath");
				for (StorageVolume volume : manager.getStorageVolumes()) {
					boolean isPrimary = volume.isPrimary();
					String uuid = volume.getUuid();
					if (isPrimary) {
						return (String) getPathMethod.invoke(volume);
					}else{
						if (uuid != null) {
							return (String) getPathMethod.invoke(volume);
						}
					}
				}
			} catch (Exception e) {
			}
			return null;
		}else {
			return Environment.getExternalStorageDirectory().toString();
		}
	}

	/**
	 * With isTree the result is the relative "/Download/mora"; otherwise the storage root path is
	 * put in front.
	 */
	public static String getDownloadBaseDir(Context context, boolean isTree) {
		String downloadBaseDir = "";
		if (!isTree) {
			downloadBaseDir += getStorageRootPath(context);
		}

		downloadBaseDir += "/Download/mora";
		return downloadBaseDir;
	}

	/**
	 * Matches only a whole name equal to a reserved Windows device name, case ignored, e.g. "con"
	 * or "COM1".
	 */
	private static final String REGEX_WINDOWS_RESERVE = "^(CON|PRN|AUX|CLOCK\\$|NUL|COM[0-9]|LPT[0-9])$";
	/**
	 * Control characters and " * / : < > ? \ | [ ] + each become an underscore.
	 */
	private static final String REGEX_SPECIAL_CHARACTERS = "[\\p{Cntrl}\"\\*/:<>\\?\\\\|\\[\\]\\+]";
	/**
	 * A leading run of dots or of spaces; the END pattern is the same run at the end.
	 */
	private static final String REGEX_DIR_NG_PATTERN_START = "^\\.+|^ +";
	private static final String REGEX_DIR_NG_PATTERN_END = "\\.+$| +$";

	/**
	 * Prefixes a reserved name with an underscore, so "CON" becomes "_CON"; "CON.txt" is left
	 * alone because the pattern spans the whole string.
	 */
	private static String pathFilterWinReserve(String str) {

		Pattern p = Pattern.compile(REGEX_WINDOWS_RESERVE, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(str);
		if (m.find()) {
			str = "_" + m.group();
		}
		return str;
	}

	public static String pathFilterSpecialChars(String str) {

		Pattern p = Pattern.compile(REGEX_SPECIAL_CHARACTERS);
		Matcher m = p.matcher(str);
		return m.replaceAll("_");
	}

	/**
	 * Replaces the leading run with as many underscores. The run's first character, used as a
	 * regex, turns every character of the run into "_", so "..abc" and "  abc" both give "__abc"
	 * and the length never changes.
	 */
	private static String pathFilterStartPattern(String str) {

		Pattern p = Pattern.compile(REGEX_DIR_NG_PATTERN_START);
		Matcher m = p.matcher(str);
		if (m.find()) {
			String start = m.group();
			str = m.replaceAll(start.replaceAll(start.substring(0, 1), "_"));
		}
		return str;
	}

	/**
	 * Same as the start filter for the trailing run, so "abc.." and "abc  " both become "abc__".
	 */
	private static String pathFilterEndPattern(String str) {

		Pattern p = Pattern.compile(REGEX_DIR_NG_PATTERN_END);
		Matcher m = p.matcher(str);
		if (m.find()) {
			String end = m.group();
			str = m.replaceAll(end.replaceAll(end.substring(0, 1), "_"));
		}
		return str;
	}

	/**
	 * Null and empty strings return unchanged. The reserved-name check sees the unfiltered name
	 * and the edge filters run last, so ".CON" is not prefixed but its leading dot is replaced,
	 * giving "_CON".
	 */
	public static String pathFilter(String str) {

		if (str != null && str.length() >= 1) {
			str = pathFilterWinReserve(str);
			str = pathFilterSpecialChars(str);
			str = pathFilterStartPattern(str);
			str = pathFilterEndPattern(str);
			MLog.d("ver_1.0.2a #5571-> filePathFilter() fileName:" + str);
		}
		return str;
	}

	/**
	 * Returns the text after the last dot, or "" when there is none: "a.b.flac" gives "flac",
	 * "track." gives "".
	 */
	public static String getFileExt(String str) {

		int index = str.lastIndexOf(".");
		String ext = "";
		if (0 <= index) {
			ext = str.substring(index + 1);
		}
		return ext;
	}

	/**
	 * Builds the metadata URL by replacing the image's last path segment with
	 * Property.getPackageMetaJson(), then fetches it. replaceAll treats the segment as a regex and
	 * replaces every match in the whole URL. Any failure is logged and null is returned.
	 */
	public static MusicPackageBean getPackageMetaFromImageUrl(String imagePathUrl) {
		MusicPackageBean packageMeta = null;

		try {

			URL url = new URL(imagePathUrl);
			String[] imgsplit = url.getPath().split("/");
			String packJsonPath = imagePathUrl.replaceAll(imgsplit[imgsplit.length-1], Property.getPackageMetaJson());

			packageMeta = (new MoraHttpController(
					packJsonPath
				)).getBean(MusicPackageBean.class);

		} catch (Exception e) {
			MLog.e(e.getMessage(), e);
		}

		return packageMeta;
	}

	/**
	 * Estimates a size from the track format multiplied by waitTime. For media types 8 to 10, 24
	 * bits, 2 channels and 96000 Hz with waitTime 300 give 24*2*96*300/8 = 172800. Types 6 and 7
	 * use fixed rates 320 and 2128, e.g. 320*300/8 = 12000. Other types, or unparsable
	 * bitPerSample or channelConf, yield 0.
	 */
	public static double calculateFileSize(TrackListBean track, int waitTime){ 
		double fileSize_double = 0;
		try {

			double mediaBitRate = 0;
			int fileSize_int = 0;

			switch(track.mediaType) {
			case 8:
			case 9:
			case 10:
				// Dividing by 1000.0 turns the product into a double before waitTime multiplies
				// it, so it cannot overflow int.
				mediaBitRate = Integer.parseInt(track.bitPerSample) * Integer.parseInt(track.channelConf) * (track.samplingFreq / 1000.0) * waitTime;
				fileSize_double = mediaBitRate / 8;
				break;
			case 6:
				fileSize_int = 320 * waitTime;
				fileSize_double = fileSize_int / 8.0;
				break;
			case 7:
				fileSize_int = 2128 * waitTime;
				fileSize_double = fileSize_int / 8.0;
				break;
			}
			MLog.d("ver_2.4.5 #11555-> fileSize:" + fileSize_double);

		} catch (Exception e) {
			MLog.e(e.getMessage(), e);
		}
		return fileSize_double;
	}

	/**
	 * Non-positive sizes give "". Otherwise the value is divided by 1024 and formatted with
	 * kb_resId, or divided again and formatted with mb_resId once it reaches 1024. For example,
	 * 172800 gives 168.75 with kb_resId and 5000000 gives about 4.77 with mb_resId. A formatting
	 * failure is logged and "" is returned.
	 */
	public static String getDisplayFileSizeText(Context context, double fileSize, int kb_resId, int mb_resId) { 
		String fileSizeStr="";
		int format_id;
		
		if (fileSize > 0) {
			fileSize = fileSize / 1024; //bytes -> kB
			format_id = kb_resId;
			if (fileSize >= 1024) {
				fileSize = fileSize / 1024; //kB-> MB
				format_id = mb_resId;
			}
		} else {
			return fileSizeStr;
		}

		try {
			fileSizeStr = context.getString(format_id, fileSize);
		} catch (Exception e) {
			MLog.e(e.getMessage(), e);
		}
		
		return fileSizeStr;
	}

	/**
	 * Sums getRestFileSize over every package in the UI list; the DAO is closed even if reading
	 * fails.
	 */
	public static double getRestFileSize(Context context){
		DownloadTrackDao mDownDao = new DownloadTrackDao(context, false);

		double restFileSize = 0.0;
		try {
			for (DownloadPackageBean dpb : mDownDao.getListForUi().getPackageList()){
				restFileSize += dpb.getRestFileSize();
			}
		} finally {
			mDownDao.close();
		}
		return restFileSize;
	}

	/**
	 * Returns a view Intent for a downloaded file, or null when checkStartIntent rejects it or any
	 * step throws.
	 */
	public static Intent getPlayerIntent(Context context, int mediaType, String path, boolean isExternal) {
		Intent playIntent = null;
		Uri uri = null;

		try {
			Intent intent;

			intent = new Intent(Intent.ACTION_VIEW);
			String type;
			String mime = null;
			String ext = getFileExt(path);

			// MIME type is video/mp4 for media type 2, "audio/" plus the extension for internal
			// files, and the document provider's type for external ones.
			if(mediaType == 2) {
				//ビデオファイルの種類はmp4以外に想定なし
				type = "video/";
				mime = type + "mp4";
			}else {
				if(!isExternal) {
					type = "audio/";
					mime = type + ext;
				}else {
					mime = DocumentFile.fromSingleUri(context, Uri.parse(path)).getType();
				}
			}

			String[] proj = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA};
			String selection = MediaStore.Audio.Media.DATA + " = ? ";
			String[] selectionArgs = new String[]{path};
			String sortOrder = MediaStore.Audio.Media._ID;
			ContentResolver cr = context.getContentResolver();
			// Looks for a MediaStore audio row whose DATA equals the path; a match gives a content
			// URI built from its _ID, e.g. id 42 appends "/42".
			Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, selection, selectionArgs, sortOrder);

			if( cursor != null){
				try{
					if (cursor.moveToNext()) {
						int idx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
						String data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
						int id = cursor.getInt(idx);

						// 音源のUriを取得
						Uri mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
						uri = Uri.withAppendedPath(mediaUri, Integer.toString(id));
					}
				} catch (Exception e) {
					MLog.e(e.getMessage(), e);
				} finally {
					try {
						cursor.close();
					} catch (Exception e) {
					}
				}
			}

			// Without a MediaStore match, internal files go through FileProvider, whose authority
			// must match the provider declared for the app, and external paths are parsed as URIs.
			// Only this branch adds the read permission grant.
			if (uri == null) {
				//暗黙起動Intentのセットアップ
				if (!isExternal) {
					uri = FileProvider.getUriForFile(context,
							"jp.co.selrolix.moratouch.provider", new File(path));
				} else {
					uri = Uri.parse(path);
				}
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

			intent.setDataAndType(uri, mime);
			if (AndroidUtil.checkStartIntent(context, intent, 3)) {
				playIntent = intent;
			}

	  } catch (Exception e) {
	      MLog.e(e.getMessage(), e);
	  }

	  return playIntent;
	}

	/**
	 * Reloads the saved storage setting on each call and compares it with StorageType.EXTERNAL's
	 * name.
	 */
	public static Boolean isExternal(Context context) {
		StorageLocation inst = StorageLocation.getInstance();
		inst.load(context);

		if(inst.getLocation().equals(StorageType.EXTERNAL.name())) {
			return true;
		} else {
			return false;
		}
	}

	public static String getExternalRootStringUri(Context context) {
		StorageLocation inst = StorageLocation.getInstance();
		inst.load(context);
		return inst.getStrUri();
    }

	//同一ファイル名の場合は連番を付加する
	public static String getFileNameAddedSerialNumber(Context context, Boolean isExternal,  String strRootUri, String path, String artistName ,String fileFormat){

		String resultFileName = null;
		String serial = "";

		if(!isExternal) {
			int number = 0;
			for (number = 0; number < 1000; number++) {
				if (number > 0) {
					serial = "(" + String.valueOf(number) + ")";
				}
				File src = new File(path, artistName + serial + fileFormat);
				if (!src.exists()) {
					break;
				}
			}
		}else {
			DocumentFile src1;
			DocumentFile src2;

			DocumentFile targetFile = null;
			src1 = DocumentFile.fromTreeUri(context, Uri.parse(strRootUri));
			//対象のディレクトリをセット
			targetFile = src1;
			// Each non-empty segment descends one level; a missing segment leaves targetFile null,
			// which counts as no conflict below.
			for(String filePath: path.split("/", 0)) {
				if(!filePath.equals("")) {
					if((targetFile = targetFile.findFile(filePath)) == null) {
						targetFile = null;
						break;
					}
				}
			}

			src2 = DocumentFile.fromTreeUri(context, Uri.parse(strRootUri));
			for(String filePath: DownloadService.getTempDirectory(context, true).split("/", 0)) {
				if(!filePath.equals("")) {
					if((src2 = src2.findFile(filePath)) == null) {
						src2 = null;
						break;
					}
				}
			}

			for(int number = 0; number < 1000; number++) {
				if(number > 0) {
					serial = "(" + String.valueOf(number) + ")";
				}

				// The non-short-circuit & runs both lookups; a name is free only if neither
				// directory holds it.
				if(((targetFile == null || (targetFile.findFile(artistName + serial + fileFormat)) == null) &
					(src2 == null || (src2.findFile(artistName + serial + fileFormat)) == null))) {
					break;
				}
			}
		}

		resultFileName = artistName + serial + fileFormat;

		return resultFileName;
	}

}
