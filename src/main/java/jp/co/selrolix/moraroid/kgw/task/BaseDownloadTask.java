/*
 * Provides an AsyncTask base for download tasks: it forwards start, stop, progress and status
 * events to an optional DownloadTaskCallback and offers downloadPackage, which fetches a URL into
 * the task data's temp file path through GetContents. Subclasses supply doInBackground and call
 * downloadPackage from it. The status on the shared DownloadTaskData decides whether a download is
 * skipped, resumed or restarted, and mErrorCode carries the failure code out. The active
 * GetContents is kept in a field so terminate() can stop it.
 */
package jp.co.selrolix.moraroid.kgw.task;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import jp.co.selrolix.moraroid.activity.download.service.DownloadTrackThread;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.kgw.data.DownloadTaskData;
import jp.co.selrolix.moraroid.kgw.exception.KgwException;
import jp.co.selrolix.moraroid.kgw.net.GetContents;
import jp.co.selrolix.moraroid.util.MLog;

public abstract class BaseDownloadTask extends AsyncTask<Void, Integer, Integer> {

	/**
	 * Held weakly so the task does not keep the activity alive; getActivity returns null once the
	 * activity is gone.
	 */
	private WeakReference<MoraActivity> mWeakReferenceActivity;
	protected boolean mTerminate = false;
	protected DownloadTaskCallback mCallback;
	/**
	 * Set by downloadPackage on each failure except interruption; a success leaves it unchanged.
	 */
	protected String mErrorCode;
	protected DownloadTaskData mDownloadTaskData;

	protected GetContents mGetContents = null;

	// process status
	protected static final int TR_OK = 0;
	protected static final int TR_ERROR = 9;
	protected static final int TR_TERMINATE = 8;

	public BaseDownloadTask(MoraActivity activity, DownloadTaskData downloadTaskData, DownloadTaskCallback callback) {
		mWeakReferenceActivity = new WeakReference<MoraActivity>(activity);
		this.mDownloadTaskData = downloadTaskData;
		this.mCallback = callback;
	}

	@Override
	protected void onPreExecute() {
		if (this.mCallback != null)
			this.mCallback.onThreadStart();
	}

	/**
	 * Only onThreadStop is sent here and the result is only logged; nothing in this class calls
	 * onSucceed, onFailed or onTerminated.
	 */
	@Override
	protected void onPostExecute(Integer result) {
		MLog.d("onPostExecute: result = " + result);
		if (this.mCallback != null)
			this.mCallback.onThreadStop();
	}

	protected MoraActivity getActivity() {
		return mWeakReferenceActivity.get();
	}

	/**
	 * 終了要求
	 */
	public void terminate() {
		this.mTerminate = true;
		if (mGetContents != null)
			mGetContents.terminate();
	}

	/**
	 * Forwards only the first value; downloadPackage publishes one value per call.
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		if (this.mCallback != null)
			this.mCallback.onProgressUpdated(values[0]);
	}

	protected void noticeStatus(int status) {
		if (this.mCallback != null)
			this.mCallback.onStatusUpdated(status);
	}

	/**
	 * サーバーからパッケージ形式のファイルをダウンロード
	 *
	 * @param url
	 * @param progressMin
	 * @param progressMax
	 * @return 0:成功 8:中断 9:失敗
	 */
	protected int downloadPackage(String url, final int progressMin, final int progressMax) {
		// A status of 5 or more, which a completed download sets, returns TR_OK without starting a
		// transfer.
		if (mDownloadTaskData.getStatus() < 5) {
			try {
				MLog.d("url = " + url);
				// Resumeかどうかを判定
				boolean resume = false;
				if (mDownloadTaskData.getStatus() == 4) {
					resume = true;
				}
				MLog.d("resume = " + resume);
				// ダウンロード処理
				mGetContents = new GetContents(
							url,
							mDownloadTaskData.getTempFilePath(),
							resume,
				new GetContents.DownloadPackageCallback() {
					@Override
					public void updateProgress(int progress) {
						// Maps GetContents' 0..100 onto the caller's range: with progressMin 20,
						// progressMax 60 and progress 50, 20 + 40 * 50 / 100 = 40. Multiplying
						// before dividing keeps integer precision.
						int progressUpdate = progressMin + (progressMax - progressMin) * progress / 100;
						publishProgress(progressUpdate);
					}
				});
				try {
					mGetContents.get(getActivity());
					mDownloadTaskData.setStatus(5);
					DownloadTrackThread.moraFileFilter(new File(mDownloadTaskData.getTempFilePath()));
					return TR_OK;
				} catch (GetContents.ConnectionException e) {
					this.mErrorCode = "E_0001201";
				} catch (GetContents.StatusCodeException e) {
					if (mGetContents.getStatusCode() != HttpURLConnection.HTTP_NOT_FOUND){
						this.mErrorCode = "E_0001202";
					} else {
						this.mErrorCode = "E_0001207";
					}
				} catch (GetContents.ResumeException e) {
					// Resetting to 3 makes the next call start over, since only status 4 resumes.
					mDownloadTaskData.setStatus(3);
					this.mErrorCode = "E_0001203";
				} catch (FileNotFoundException e) {
					MLog.e(e.getMessage(), e);
					this.mErrorCode = "E_0001204";
				} catch (GetContents.CommReadException e) {
					// Status 4 is set only when some bytes arrived, so the next call resumes; with
					// none, the status stays as it was.
					if (mGetContents.getDownloadLength() > 0) {
						mDownloadTaskData.setStatus(4);
					}
					this.mErrorCode = "E_0001205";
				} catch (GetContents.FileWriteException e) {
					MLog.e(e.getMessage(), e);
					this.mErrorCode = "E_0001204";
				} catch (InterruptedException e) {
					// Interruption returns TR_TERMINATE without setting an error code.
					return TR_TERMINATE;
				} catch (GetContents.DownloadLengthException e) {
					this.mErrorCode = "E_0001206";
				}
			} catch (Exception e) {
				MLog.e(e.getMessage(), e);
				this.mErrorCode = "E_0001299";
			}
			return TR_ERROR;
		}
		return TR_OK;
	}

	/**
	 * 処理結果をコールバックするインターフェイス
	 */
	public interface DownloadTaskCallback {
		void onThreadStart();
		void onThreadStop();
		void onProgressUpdated(int progress);
		void onStatusUpdated(int status);
		void onSucceed();
		void onFailed(KgwException err);
		void onTerminated();
	}
}
