/*
 * Reproduces the download task base without AsyncTask. Execute runs onPreExecute on the calling
 * thread, hands doInBackground to a fresh single-thread executor, and posts onPostExecute back to
 * the main looper, tracking PENDING, RUNNING and FINISHED in mStatus. downloadPackage matches the
 * AsyncTask variant, fetching into the temp file path with GetContents, except that progress is
 * posted to the main thread through a Handler. Subclasses override doInBackground and report
 * through the same DownloadTaskCallback methods.
 */
package jp.co.selrolix.moraroid.kgw.task;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.selrolix.moraroid.activity.download.service.DownloadTrackThread;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.kgw.data.DownloadTaskData;
import jp.co.selrolix.moraroid.kgw.exception.KgwException;
import jp.co.selrolix.moraroid.kgw.net.GetContents;
import jp.co.selrolix.moraroid.util.MLog;

public abstract class BaseDownloadTaskRunnable {

	protected boolean mTerminate = false;
	protected DownloadTaskCallback mCallback;
	protected String mErrorCode;
	protected DownloadTaskData mDownloadTaskData;

	protected GetContents mGetContents = null;
	private WeakReference<MoraActivity> mWeakReferenceActivity;
    /**
     * PENDING until execute, RUNNING during the work, FINISHED once onPostExecute has run on the
     * main thread.
     */
    private Status mStatus = Status.PENDING;

	// process status
	protected static final int TR_OK = 0;
	protected static final int TR_ERROR = 9;
	protected static final int TR_TERMINATE = 8;

	private class AsyncRunnable implements Runnable {
		/**
		 * Bound to the main looper, so posts made from the worker thread run on the main thread.
		 */
		Handler handler = new Handler(Looper.getMainLooper());
		private Integer result;

		@Override
		public void run() {
			// Runs on the executor thread; with the default doInBackground the result is null and
			// onPostExecute logs null.
			result = doInBackground();
			handler.post(new Runnable() {
				@Override
				public void run() {
					onPostExecute(result);
					mStatus = Status.FINISHED;
				}
			});
		}
	}

	public BaseDownloadTaskRunnable(MoraActivity activity, DownloadTaskData downloadTaskData, DownloadTaskCallback callback) {
		mWeakReferenceActivity = new WeakReference<>(activity);
		this.mDownloadTaskData = downloadTaskData;
		this.mCallback = callback;
	}

    protected void onPreExecute() {
		if (this.mCallback != null)
			this.mCallback.onThreadStart();
	}

	/**
	 * onPreExecute runs synchronously before submission, so onThreadStart always precedes the
	 * background work.
	 */
	public void execute() {
		mStatus = Status.RUNNING;
		onPreExecute();
		// A new executor per call; shutdown right after submit still lets the queued runnable
		// finish, then the thread ends.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.submit(new AsyncRunnable());
		executor.shutdown();
	}

    protected void onPostExecute(Integer result) {
		MLog.d("BaseDownloadTaskRunnable.onPostExecute: result = " + result);
		if (this.mCallback != null)
			this.mCallback.onThreadStop();
		mStatus = Status.FINISHED;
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
     * Called on the main thread through the Handler post in downloadPackage; forwards only the
     * first value.
     */
    protected void onProgressUpdate(Integer... values) {
		if (this.mCallback != null)
			this.mCallback.onProgressUpdated(values[0]);
	}

	protected void noticeStatus(int status) {
		if (this.mCallback != null)
			this.mCallback.onStatusUpdated(status);
	}

	/**
	 * The status of this async runnable.
	 *
	 */
	public enum Status {
		/**
		 * Indicates that the task has not been executed yet.
		 */
		PENDING,
		/**
		 * Indicates that the task is running.
		 */
		RUNNING,
		/**
		 * Indicates that {@link #onPostExecute} has finished.
		 */
		FINISHED,
	}

    /**
     * Returns the current status of this task.
     *
     * @return The current status.
     */
    public final Status getStatus() {
        return mStatus;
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
		// Status 5 or more, set by a finished download, returns TR_OK at once.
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
						// With progressMin 10, progressMax 90 and progress 25: 10 + 80 * 25 / 100
						// = 30.
						final int progressUpdate = progressMin + (progressMax - progressMin) * progress / 100;
						// Posted to the main thread, as in the AsyncTask variants: the callback
						// updates views.
						new Handler(Looper.getMainLooper()).post(() -> onProgressUpdate(progressUpdate));
					}
				});
				try {
					mGetContents.get(getActivity());
					mDownloadTaskData.setStatus(5);
					// Status is set to 5 before filtering, so even if moraFileFilter throws and
					// the outer catch returns TR_ERROR, a later call skips the download.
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
					// Status 3 drops the resume, since only status 4 resumes.
					mDownloadTaskData.setStatus(3);
					this.mErrorCode = "E_0001203";
				} catch (FileNotFoundException e) {
					MLog.e(e.getMessage(), e);
					this.mErrorCode = "E_0001204";
				} catch (GetContents.CommReadException e) {
					// A read failure after some bytes sets status 4 so the next call resumes; with
					// none, the status is unchanged.
					if (mGetContents.getDownloadLength() > 0) {
						mDownloadTaskData.setStatus(4);
					}
					this.mErrorCode = "E_0001205";
				} catch (GetContents.FileWriteException e) {
					MLog.e(e.getMessage(), e);
					this.mErrorCode = "E_0001204";
				} catch (InterruptedException e) {
					// Returns TR_TERMINATE with no error code.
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
     * Override this method to perform a computation on a background thread.
     */
    protected Integer doInBackground() {
        return null;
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
