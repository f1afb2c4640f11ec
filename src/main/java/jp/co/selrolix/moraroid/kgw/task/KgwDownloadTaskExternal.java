package jp.co.selrolix.moraroid.kgw.task;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.FileNotFoundException;

import jp.co.selrolix.moraroid.activity.download.service.DownloadService;
import jp.co.selrolix.moraroid.activity.download.service.DownloadTrackThreadExternal;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.kgw.data.DownloadTaskData;
import jp.co.selrolix.moraroid.net.ResultCode;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;

/**
 * 試聴用ダウンロード (外部ストレージ, AsyncTask): the steps of KgwDownloadTask in the storage tree
 * chosen by the user; the deploy renames the temp document and moves it into the download
 * directory, as DownloadTrackThreadExternal does with a track.
 */
public class KgwDownloadTaskExternal extends BaseDownloadTaskExternal {

	public KgwDownloadTaskExternal(MoraActivity activity, DownloadTaskData downloadTaskData, DownloadTaskCallback callback) {
		super(activity, downloadTaskData, callback);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		if (mTerminate) {
			return TR_TERMINATE;
		}
		noticeStatus(DownloadTaskData.STS_CONTENT_DOWNLOADING);
		return KgwDownloadTask.download(mDownloadTaskData, () -> downloadPackage(mDownloadTaskData.getUrl(), 0, 100),
				() -> deploy(getActivity(), mDownloadTaskData), code -> mErrorCode = code);
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (mCallback != null && getActivity() != null) {
			KgwDownloadTask.report(result, getActivity(), mErrorCode, mCallback::onSucceed, mCallback::onTerminated,
					mCallback::onFailed);
		}
	}

	/**
	 * Renames the downloaded temp document to the download file name (set here), moves it from the
	 * temp directory into the download directory and takes the filter off its first bytes.
	 *
	 * @return null, or the error code
	 */
	static String deploy(Context context, DownloadTaskData data) {
		ContentResolver resolver = context.getContentResolver();
		DocumentFile tempDirectory;
		DocumentFile downloadDirectory;
		try {
			if (Util.isWalkman(context)) {
				data.setDownloadFilePathWalkMan(context, true);
			} else {
				data.setDownloadFilePath(context, true);
			}
			DocumentFile root = DocumentFile.fromTreeUri(context, Uri.parse(data.getExternalRootDirUriString()));
			tempDirectory = directory(root, DownloadService.getTempDirectory(context, true));
			downloadDirectory = directory(root, data.getDownloadFilePath());
		} catch (Exception e) {
			MLog.e(e.getMessage(), e);
			return ResultCode.APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_WRITE_ACCESS_ERROR;
		}
		if (tempDirectory == null || downloadDirectory == null) {
			return ResultCode.APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_WRITE_ACCESS_ERROR;
		}

		Uri renamed;
		try {
			renamed = DocumentsContract.renameDocument(resolver, Uri.parse(data.getExternalTempUriString()),
					data.getExternalDownloadFileName());
		} catch (FileNotFoundException e) {
			MLog.e(e.getMessage(), e);
			return ResultCode.APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_RENAME_FILE_NOT_FOUND_ERROR;
		} catch (Exception e) {
			MLog.e(e.getMessage(), e);
			return ResultCode.APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_RENAME_UNKNOWN_ERROR;
		}
		if (renamed == null) {
			return ResultCode.APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_RENAME_RETURN_NULL_ERROR;
		}
		// removeTemporaryFileExternal finds the document under its new name
		data.setExternalTempUriString(renamed.toString());

		Uri moved;
		try {
			moved = DocumentsContract.moveDocument(resolver, renamed, tempDirectory.getUri(), downloadDirectory.getUri());
		} catch (FileNotFoundException e) {
			MLog.e(e.getMessage(), e);
			return ResultCode.APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_MOVE_FILE_NOT_FOUND_ERROR;
		} catch (Exception e) {
			MLog.e(e.getMessage(), e);
			return ResultCode.APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_MOVE_UNKNOWN_ERROR;
		}
		if (moved == null) {
			return ResultCode.APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_MOVE_RETURN_NULL_ERROR;
		}
		data.setExternalDownloadUriString(moved.toString());

		try {
			DownloadTrackThreadExternal.moraFileFilter(context, moved);
			return null;
		} catch (Exception e) {
			MLog.e(e.getMessage(), e);
			return ResultCode.APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_DEPLOY_ERROR;
		}
	}

	/**
	 * The directory at the path under the tree, made where missing; null when it can't be made.
	 */
	private static DocumentFile directory(DocumentFile root, String path) {
		DocumentFile directory = root;
		for (String name : path.split("/")) {
			if (directory == null || name.isEmpty()) {
				continue;
			}
			DocumentFile child = directory.findFile(name);
			directory = child != null ? child : directory.createDirectory(name);
		}
		return directory;
	}
}
