package jp.co.selrolix.moraroid.kgw.task;

import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.kgw.data.DownloadTaskData;

/**
 * BaseDownloadTaskRunnable (executor instead of AsyncTask) that downloads into the external
 * storage tree as BaseDownloadTaskExternal does: downloadPackage is that task's, so the temp file
 * is made under the tree URI and the error codes are the same. Progress reaches the callback on
 * the main thread.
 */
public abstract class BaseDownloadTaskRunnableExternal extends BaseDownloadTaskRunnable {

	/**
	 * The external download step, borrowed from the AsyncTask variant; that task itself is never
	 * executed.
	 */
	private final BaseDownloadTaskExternal mExternal;

	public BaseDownloadTaskRunnableExternal(MoraActivity activity, DownloadTaskData downloadTaskData, DownloadTaskCallback callback) {
		super(activity, downloadTaskData, callback);
		mExternal = new BaseDownloadTaskExternal(activity, downloadTaskData, null) {
			@Override
			protected Integer doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				BaseDownloadTaskRunnableExternal.this.onProgressUpdate(values);
			}
		};
	}

	/**
	 * @return 0:成功 8:中断 9:失敗
	 */
	@Override
	protected int downloadPackage(String url, int progressMin, int progressMax) {
		int result = mExternal.downloadPackage(url, progressMin, progressMax);
		this.mErrorCode = mExternal.mErrorCode;
		return result;
	}

	@Override
	public void terminate() {
		super.terminate();
		mExternal.terminate();
	}

	/**
	 * 処理結果をコールバックするインターフェイス
	 */
	public interface DownloadTaskCallback extends BaseDownloadTaskRunnable.DownloadTaskCallback {
	}
}
