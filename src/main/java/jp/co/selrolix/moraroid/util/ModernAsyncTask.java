/*
 * Runs work off the calling thread, with a new plain Thread for each execute call, and delivers
 * the outcome on the main looper. onPreExecute runs first on the caller's thread, then
 * doInBackground runs on the new thread, and then onPostExecute or onCancelled is posted to the
 * main thread.
 */
package jp.co.selrolix.moraroid.util;

import android.os.Handler;
import android.os.Looper;

/**
 * - ModernAsyncTask<br>
 * - アプリ独自の非同期タスク<br>
 *   execute()を呼んだスレッドでonPreExecute()を実行し、別スレッドでdoInBackground()を実行した後、
 *   メインスレッドで結果をonPostExecute()に渡す。<br>
 *   doInBackground()が例外を投げた場合は結果を渡さずにメインスレッドでonCancelled()を呼ぶ。
 */
public abstract class ModernAsyncTask<Params, Progress, Result> {

	/**
	 * タスクを開始する
	 * @param params doInBackgroundに渡すパラメータ
	 * @return このタスク
	 */
	@SafeVarargs
	public final ModernAsyncTask<Params, Progress, Result> execute(final Params... params) {
		// Runs synchronously before the thread starts, so anything it sets is visible to
		// doInBackground.
		onPreExecute();
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final Result result = doInBackground(params);
					handler.post(new Runnable() {
						@Override
						public void run() {
							onPostExecute(result);
						}
					});
				} catch (RuntimeException e) {
					// Only RuntimeException is caught; an Error ends the thread with no callback
					// posted.
					MLog.e("ModernAsyncTask doInBackground error:" + e.getMessage(), e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							onCancelled();
						}
					});
				}
			}
		}).start();
		return this;
	}

	/**
	 * バックグラウンドスレッドで実行する処理
	 */
	protected abstract Result doInBackground(Params... params);

	/**
	 * execute()を呼んだスレッドで、doInBackground()の前に実行する
	 */
	protected void onPreExecute() {
	}

	/**
	 * メインスレッドでdoInBackground()の結果を受け取る
	 */
	protected void onPostExecute(Result result) {
	}

	/**
	 * doInBackground()が中断した場合にメインスレッドで実行する
	 */
	protected void onCancelled() {
	}
}
