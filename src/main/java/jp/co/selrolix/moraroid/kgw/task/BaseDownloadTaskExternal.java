/*
 * Provides the same AsyncTask download base as the file-path variant, but stores the package in a
 * document tree addressed by the task data's external root URI. Before the transfer,
 * downloadPackage walks the temp directory path under that tree and creates missing folders. It
 * then either reuses the previous temp document for a resume or deletes and recreates it, and
 * saves the document URI on DownloadTaskData. GetContentsExternal writes to that URI and
 * moraFileFilter reads it afterwards, while folder or file creation failures get their own error
 * code.
 */
package jp.co.selrolix.moraroid.kgw.task;

import android.net.Uri;
import android.os.AsyncTask;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import jp.co.selrolix.moraroid.activity.download.service.DownloadService;
import jp.co.selrolix.moraroid.activity.download.service.DownloadTrackThreadExternal;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.kgw.data.DownloadTaskData;
import jp.co.selrolix.moraroid.kgw.exception.KgwException;
import jp.co.selrolix.moraroid.kgw.net.GetContentsExternal;
import jp.co.selrolix.moraroid.util.MLog;

public abstract class BaseDownloadTaskExternal extends AsyncTask<Void, Integer, Integer> {

	private WeakReference<MoraActivity> mWeakReferenceActivity;
	protected boolean mTerminate = false;
	protected DownloadTaskCallback mCallback;
	protected String mErrorCode;
	protected DownloadTaskData mDownloadTaskData;

	protected GetContentsExternal mGetContents = null;

	// process status
	protected static final int TR_OK = 0;
	protected static final int TR_ERROR = 9;
	protected static final int TR_TERMINATE = 8;

	public BaseDownloadTaskExternal(MoraActivity activity, DownloadTaskData downloadTaskData, DownloadTaskCallback callback) {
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
	 * Only onThreadStop is sent here and the result is only logged.
	 */
	@Override
	protected void onPostExecute(Integer result) {
		MLog.d("BaseDownloadTaskExternal.onPostExecute: result = " + result);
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
		// Status 5 or more returns TR_OK with no storage or network work.
		if (mDownloadTaskData.getStatus() < 5) {
			try {
				MLog.d("BaseDownloadTaskExternal.url = " + url);
				// Resumeかどうかを判定
				boolean resume = false;
				// Status 4 asks for a resume, but the temp document check below can still turn it
				// off.
				if (mDownloadTaskData.getStatus() == 4) {
					resume = true;
				}
				MLog.d("BaseDownloadTaskExternal.resume = " + resume);

				// ディレクトリーの有無の確認および作成
				Uri dirUri = Uri.parse(mDownloadTaskData.getExternalRootDirUriString());
				DocumentFile docDir = DocumentFile.fromTreeUri(getActivity().getApplicationContext(), dirUri);

				// Split with limit 0 drops trailing empty segments and the check below skips the
				// leading one, so "/a/b/" yields "", "a", "b" and only "a" then "b" are visited.
				String[] stringArray = DownloadService.getTempDirectory(getActivity().getApplicationContext(), true).split("/", 0);

				for (String str : stringArray) {
					if (!str.equals("")) {
						// Each segment is reused when present and created otherwise, so docDir
						// ends at the deepest folder and repeated calls find the folders made
						// earlier.
						DocumentFile item = docDir.findFile(str);
						if (item != null) {
							docDir = item;
						}
						else {
							docDir = docDir.createDirectory(str);
						}
					}
				}
				// A null or missing folder throws FileWriteAccessException, which the outer catch
				// maps to E_0001221.
				if (docDir == null || docDir.exists() == false) {
					throw new FileWriteAccessException(new Exception("ExternalTempDirectory createDirectory failed: path " + DownloadService.getTempDirectory(getActivity().getApplicationContext(), true)));
				}
				// 前回のテンポラリファイルの有無を判定
				if (resume) {
					DocumentFile f = docDir.findFile(mDownloadTaskData.getExternalTempFileName());
					if (f != null && f.exists()) {
						// 前回のテンポラリファイルが存在する場合は、テンポラリファイル情報を更新
						String tempUri = f.getUri().toString();
						// Keeps GetContentsExternal pointed at the document that holds the earlier
						// bytes.
						mDownloadTaskData.setExternalTempUriString(tempUri);
					} else {
						// テンポラリファイルがなければ、resumeではなくダウンロード処理開始とみなす
						resume = false;
					}
				}
				// Resumeでなければたとえテンポラリファイルが存在しても上書き
				if (resume == false) {
					// 同名のファイルがある場合には削除
					DocumentFile f = docDir.findFile(mDownloadTaskData.getExternalTempFileName());
					if (f != null && f.exists()) {
						// Deleting first gives the download a new empty document under the same
						// display name.
						DocumentsContract.deleteDocument(getActivity().getApplicationContext().getContentResolver(), f.getUri());
					}
					// テンポラリファイルの作成
					f = docDir.createFile(null, mDownloadTaskData.getExternalTempFileName());
					if (f == null || f.exists() == false) {
						throw new FileWriteAccessException(new Exception("ExternalTempDirectory createFile failed: path " + DownloadService.getTempDirectory(getActivity().getApplicationContext(), true) + mDownloadTaskData.getExternalTempFileName()));
					}
					String tempUri = f.getUri().toString();
					// This URI is what GetContentsExternal writes to and what moraFileFilter reads
					// on success.
					mDownloadTaskData.setExternalTempUriString(tempUri);
				}

				// ダウンロード処理
				mGetContents = new GetContentsExternal(
							url,
							mDownloadTaskData.getExternalTempUriString(),
							resume,
				new GetContentsExternal.DownloadPackageCallback() {
					@Override
					public void updateProgress(int progress) {
						// Same scaling as the other variants: progressMin 0, progressMax 100 and
						// progress 37 give 37.
						int progressUpdate = progressMin + (progressMax - progressMin) * progress / 100;
						publishProgress(progressUpdate);
					}
				});
				try {
					mGetContents.get(getActivity());
					mDownloadTaskData.setStatus(5);
					DownloadTrackThreadExternal.moraFileFilter(getActivity(), Uri.parse(mDownloadTaskData.getExternalTempUriString()));
					return TR_OK;
				} catch (GetContentsExternal.ConnectionException e) {
					this.mErrorCode = "E_0001201";
				} catch (GetContentsExternal.StatusCodeException e) {
					if (mGetContents.getStatusCode() != HttpURLConnection.HTTP_NOT_FOUND){
						this.mErrorCode = "E_0001202";
					} else {
						this.mErrorCode = "E_0001207";
					}
				} catch (GetContentsExternal.ResumeException e) {
					// Status 3 makes the next call start fresh, deleting and recreating the temp
					// document.
					mDownloadTaskData.setStatus(3);
					this.mErrorCode = "E_0001203";
				} catch (FileNotFoundException e) {
					MLog.e(e.getMessage(), e);
					this.mErrorCode = "E_0001204";
				} catch (GetContentsExternal.CommReadException e) {
					// Status becomes 4 only when some bytes were written, so the next call reuses
					// the document.
					if (mGetContents.getDownloadLength() > 0) {
						mDownloadTaskData.setStatus(4);
					}
					this.mErrorCode = "E_0001205";
				} catch (GetContentsExternal.FileWriteException e) {
					MLog.e(e.getMessage(), e);
					this.mErrorCode = "E_0001204";
				} catch (InterruptedException e) {
					return TR_TERMINATE;
				} catch (GetContentsExternal.DownloadLengthException e) {
					this.mErrorCode = "E_0001206";
				}
			} catch (FileWriteAccessException e) {
				MLog.e(e.getMessage(), e);
				this.mErrorCode = "E_0001221";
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

	/**
	 * An inner class, so each instance references the enclosing task; it wraps a cause whose
	 * message names the failed path for the log.
	 */
	public class FileWriteAccessException extends IOException{
		public FileWriteAccessException(Exception e) {
			super(e);
		}
	}
}
