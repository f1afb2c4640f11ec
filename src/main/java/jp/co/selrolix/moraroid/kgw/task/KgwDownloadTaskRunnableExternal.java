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
		noticeStatus(DownloadTaskData.STS_CONTENT_DOWNLOADING);
		return KgwDownloadTask.download(mDownloadTaskData, () -> downloadPackage(mDownloadTaskData.getUrl(), 0, 100),
				() -> KgwDownloadTaskExternal.deploy(getActivity(), mDownloadTaskData), code -> mErrorCode = code);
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
