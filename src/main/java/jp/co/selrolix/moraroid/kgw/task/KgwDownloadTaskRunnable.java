/*
 * Runs the trial download on an executor: doInBackground stops with TR_TERMINATE if already
 * terminated; otherwise it posts the downloading status and lets KgwDownloadTask.download fetch
 * and deploy the package, with any error code going into mErrorCode for onPostExecute.
 */
package jp.co.selrolix.moraroid.kgw.task;

import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.kgw.data.DownloadTaskData;

/**
 * 試聴用ダウンロード (内部ストレージ, executor): the steps of KgwDownloadTask.
 */
public class KgwDownloadTaskRunnable extends BaseDownloadTaskRunnable {

	public KgwDownloadTaskRunnable(MoraActivity activity, DownloadTaskData downloadTaskData, DownloadTaskCallback callback) {
		super(activity, downloadTaskData, callback);
	}

	@Override
	protected Integer doInBackground() {
		if (mTerminate) {
			return TR_TERMINATE;
		}
		noticeStatus(DownloadTaskData.STS_CONTENT_DOWNLOADING);
		return KgwDownloadTask.download(mDownloadTaskData, () -> downloadPackage(mDownloadTaskData.getUrl(), 0, 100),
				() -> KgwDownloadTask.deploy(getActivity(), mDownloadTaskData), code -> mErrorCode = code);
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		// The result is reported only when both a callback and a live activity exist; otherwise it
		// is dropped without notice.
		if (mCallback != null && getActivity() != null) {
			KgwDownloadTask.report(result, getActivity(), mErrorCode, mCallback::onSucceed, mCallback::onTerminated,
					mCallback::onFailed);
		}
	}
}
