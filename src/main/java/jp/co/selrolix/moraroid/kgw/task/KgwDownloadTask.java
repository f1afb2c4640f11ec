package jp.co.selrolix.moraroid.kgw.task;

import android.content.Context;

import java.io.File;

import jp.co.selrolix.moraroid.activity.download.service.DownloadTrackThread;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.kgw.data.DownloadTaskData;
import jp.co.selrolix.moraroid.kgw.exception.KgwException;
import jp.co.selrolix.moraroid.net.ResultCode;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;

/**
 * 試聴用ダウンロード (内部ストレージ, AsyncTask)
 * The file at the data's URL is downloaded into the temp file (resumed when an earlier attempt
 * broke off, status 4), then moved to its place under Download/mora (deploy). The data's status
 * follows: 3 before the download, 5 downloaded, 7 deployed, 9 completed; a retry with the same
 * data continues from there.
 */
public class KgwDownloadTask extends BaseDownloadTask {

	public KgwDownloadTask(MoraActivity activity, DownloadTaskData downloadTaskData, DownloadTaskCallback callback) {
		super(activity, downloadTaskData, callback);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		if (mTerminate) {
			return TR_TERMINATE;
		}
		if (mDownloadTaskData.getStatus() < DownloadTaskData.STS_CONTENT_BEFORE_DOWNLOAD) {
			mDownloadTaskData.setStatus(DownloadTaskData.STS_CONTENT_BEFORE_DOWNLOAD);
		}
		noticeStatus(DownloadTaskData.STS_CONTENT_DOWNLOADING);
		int result = downloadPackage(mDownloadTaskData.getUrl(), 0, 100);
		if (result != TR_OK) {
			return result;
		}
		if (mDownloadTaskData.getStatus() < DownloadTaskData.STS_CONTENT_DEPLOYED) {
			mErrorCode = deploy(getActivity(), mDownloadTaskData);
			if (mErrorCode != null) {
				return TR_ERROR;
			}
			mDownloadTaskData.setStatus(DownloadTaskData.STS_CONTENT_DEPLOYED);
		}
		mDownloadTaskData.setStatus(DownloadTaskData.STS_COMPLETED);
		return TR_OK;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		MoraActivity activity = getActivity();
		if (mCallback == null || activity == null) {
			return;
		}
		if (result == TR_OK) {
			mCallback.onSucceed();
		} else if (result == TR_TERMINATE) {
			mCallback.onTerminated();
		} else {
			mCallback.onFailed(new KgwException(activity, mErrorCode));
		}
	}

	/**
	 * Moves the downloaded temp file to the download path (set here) and takes the filter off its
	 * first bytes, as DownloadTrackThread does with a track.
	 *
	 * @return null, or the error code
	 */
	static String deploy(Context context, DownloadTaskData data) {
		try {
			if (Util.isWalkman(context)) {
				data.setDownloadFilePathWalkMan(context, false);
			} else {
				data.setDownloadFilePath(context, false);
			}
			File dstFile = new File(data.getDownloadFilePath());
			File directory = dstFile.getParentFile();
			if (!directory.exists() && !directory.mkdirs()) {
				return ResultCode.APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_DEPLOY_ERROR;
			}
			if (!new File(data.getTempFilePath()).renameTo(dstFile)) {
				return ResultCode.APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_DEPLOY_ERROR;
			}
			DownloadTrackThread.moraFileFilter(dstFile);
			return null;
		} catch (Exception e) {
			MLog.e(e.getMessage(), e);
			return ResultCode.APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_DEPLOY_ERROR;
		}
	}
}
