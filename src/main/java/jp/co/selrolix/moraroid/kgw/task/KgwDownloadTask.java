package jp.co.selrolix.moraroid.kgw.task;

import android.content.Context;

import java.io.File;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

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
		noticeStatus(DownloadTaskData.STS_CONTENT_DOWNLOADING);
		return download(mDownloadTaskData, () -> downloadPackage(mDownloadTaskData.getUrl(), 0, 100),
				() -> deploy(getActivity(), mDownloadTaskData), code -> mErrorCode = code);
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (mCallback != null && getActivity() != null) {
			report(result, getActivity(), mErrorCode, mCallback::onSucceed, mCallback::onTerminated,
					mCallback::onFailed);
		}
	}

	/**
	 * The steps after the start, shared by the four variants: the download (the base task's
	 * downloadPackage, which skips a file already downloaded), then the deploy; the data's status
	 * records how far they came.
	 *
	 * @return TR_OK, TR_TERMINATE, or TR_ERROR with the error code handed to errorCode (the TR_
	 *         values are the same in every base task)
	 */
	static int download(DownloadTaskData data, IntSupplier downloadPackage, Supplier<String> deploy,
			Consumer<String> errorCode) {
		if (data.getStatus() < DownloadTaskData.STS_CONTENT_BEFORE_DOWNLOAD) {
			data.setStatus(DownloadTaskData.STS_CONTENT_BEFORE_DOWNLOAD);
		}
		int result = downloadPackage.getAsInt();
		if (result != TR_OK) {
			return result;
		}
		if (data.getStatus() < DownloadTaskData.STS_CONTENT_DEPLOYED) {
			String code = deploy.get();
			if (code != null) {
				errorCode.accept(code);
				return TR_ERROR;
			}
			data.setStatus(DownloadTaskData.STS_CONTENT_DEPLOYED);
		}
		data.setStatus(DownloadTaskData.STS_COMPLETED);
		return TR_OK;
	}

	/**
	 * Tells the result of the steps to the task's callback.
	 */
	static void report(int result, Context context, String errorCode, Runnable onSucceed, Runnable onTerminated,
			Consumer<KgwException> onFailed) {
		if (result == TR_OK) {
			onSucceed.run();
		} else if (result == TR_TERMINATE) {
			onTerminated.run();
		} else {
			onFailed.accept(new KgwException(context, errorCode));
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
