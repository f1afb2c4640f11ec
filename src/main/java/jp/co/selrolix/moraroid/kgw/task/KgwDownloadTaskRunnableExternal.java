package jp.co.selrolix.moraroid.kgw.task;

import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.kgw.data.DownloadTaskData;
import jp.co.selrolix.moraroid.kgw.exception.KgwException;

/**
 * 試聴用ダウンロード (外部ストレージ, executor): the steps of KgwDownloadTask, deployed into the
 * storage tree as KgwDownloadTaskExternal does.
 */
public class KgwDownloadTaskRunnableExternal extends BaseDownloadTaskRunnableExternal {

	public KgwDownloadTaskRunnableExternal(MoraActivity activity, DownloadTaskData downloadTaskData, DownloadTaskCallback callback) {
		super(activity, downloadTaskData, callback);
	}

	@Override
	protected Integer doInBackground() {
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
			mErrorCode = KgwDownloadTaskExternal.deploy(getActivity(), mDownloadTaskData);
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
}
