/*
 * A settings screen that lists preference rows and runs destructive clean-up actions: deleting the
 * download list, the app cache or the search history. customOnCreate binds to DownloadService,
 * asks PreferenceAction for the row beans and builds a view listener and a click listener for each
 * section. setListView turns those into ListViewLayoutManager sections for a ListViewAdapter, and
 * runs again on every resume. Each deletion goes confirmation dialog, then background work in a
 * MoraThread whose Boolean result picks a completion or failure dialog. onDestroy removes the
 * service callback and unbinds.
 */
package jp.co.selrolix.moraroid.activity.preferences;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackBean;
import jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackListBean;
import jp.co.selrolix.moraroid.activity.download.db.DownloadTrackDao;
import jp.co.selrolix.moraroid.activity.download.service.DownloadService;
import jp.co.selrolix.moraroid.activity.download.service.IDownloadService;
import jp.co.selrolix.moraroid.activity.download.service.IDownloadServiceCallback;
import jp.co.selrolix.moraroid.bean.PreferenceBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.MoraThread;
import jp.co.selrolix.moraroid.core.MoraThreadListener;
import jp.co.selrolix.moraroid.db.TableMaterial;
import jp.co.selrolix.moraroid.db.TableSearchHistory;
import jp.co.selrolix.moraroid.fragment.dialog.AlertDialogFragment;
import jp.co.selrolix.moraroid.player.service.IMoraPlayerService;
import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.view.OnListViewGetViewListener;
import jp.co.selrolix.moraroid.view.OnListViewItemClickListener;
import jp.co.selrolix.moraroid.widget.ListViewAdapter;
import jp.co.selrolix.moraroid.widget.ListViewLayoutManager;
import jp.co.selrolix.moratouch.R;

public class VariousPreferences extends MoraActivity {

	/**
	 * 位置情報パーミッションリクエストコード
	 */
	private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;

	/**
	 * Fills the single header row with the settings title; built in customOnCreate before
	 * setListView reads it.
	 */
	private OnListViewGetViewListener headerViewListener;
	/**
	 * Bean array from PreferenceAction; the check box view and click listeners get this same
	 * array, so a row position picks the same bean in both.
	 */
	private PreferenceBean[] GPSUsePrefBean;
	private OnListViewGetViewListener GPSUseViewListener;
	private OnListViewItemClickListener GPSUseClickListener;

	/**
	 * Its length sets the row count of the download-list section in setListView, so it must be
	 * assigned before setListView first runs.
	 */
	private PreferenceBean[] delDownloadListPrefBean;
	private OnListViewGetViewListener delDownloadListViewListener;
	private OnListViewItemClickListener delDownloadListClickListener;

	private PreferenceBean[] delAppCachePrefBean;
	private OnListViewGetViewListener delAppCacheViewListener;
	private OnListViewItemClickListener delAppCacheClickListener;

	private PreferenceBean[] delSearchHistoryPrefBean;
	private OnListViewGetViewListener delSearchHistoryViewListener;
	private OnListViewItemClickListener delSearchHistoryClickListener;

	/**
	 * These three are assigned only on API 24 or later and stay null otherwise; setListView reads
	 * them only under the same version check.
	 */
	private PreferenceBean[] selectDataStorageLocationPrefBean;
	private OnListViewGetViewListener selectDataStorageLocationViewListener;
	private OnListViewItemClickListener selectDataStorageLocationClickListener;

	/**
	 * Null until the asynchronous bind completes and again after a disconnect; clearDownloadList
	 * calls terminateDownload on it.
	 */
	protected IDownloadService mService;
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentname, IBinder ibinder) {
			MLog.d("VariousPreferences.mServiceConnection.onServiceConnected, componentname = " + componentname + ", ibinder = " + ibinder);

			// asInterface wraps the binder in the IDownloadService interface, and the callback
			// stub is then registered with the service.
			mService = IDownloadService.Stub.asInterface(ibinder);
			try {
				mService.addListener(mServiceListener);
			} catch (Throwable e) {
				MLog.e("VariousPreferences.mServiceConnection.onServiceConnected", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentname) {
			MLog.d("VariousPreferences.mServiceConnection.onServiceDisconnected, componentname = " + componentname);
			// Clearing the reference makes onDestroy skip removeListener for a service that is
			// gone.
			mService = null;
		}
	};

	/**
	 * Callback registered with the download service; all three methods have empty bodies, so list
	 * updates, item updates and exception reports are received and ignored.
	 */
	private IDownloadServiceCallback mServiceListener = new IDownloadServiceCallback.Stub() {
		@Override
		public void updateList(DownloadTrackListBean list) throws RemoteException {
		}

		@Override
		public void updateBean(int id, DownloadTrackBean bean) throws RemoteException {

		}

		@Override
		public void doException(int e, byte[] bytes) throws RemoteException {

		}
	};

	@Override
	protected void menuSelectHome() {
		// The toolbar's back/home action just closes this screen.
		finish();
	}

	@Override
	public void customOnCreate() throws Exception {

		this.colorId = 3;
		this.setContentView(R.layout.preference_various);

		//ActionBar
		Toolbar toolbar = this.findViewById(R.id.mora_toolbar);
		this.setSupportActionBar(toolbar);
		this.showActionBar();
		this.setToolBarTitle(this.getTitle().toString());
		this.setBackToolBar();

		//接続エラー時のボタンタイプ
		this.mRetryType = 1;

		//サービス
		if (this.mService == null) {
			Intent intent = new Intent();
			intent.setClass(this.getApplicationContext(), DownloadService.class);
			intent.setAction(IMoraPlayerService.class.getName());
			// Binding is done with the application context, and onDestroy unbinds with the same
			// context; BIND_AUTO_CREATE starts the service if it is not running.
			this.getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// リストビュー情報生成
		PreferenceAction prefAction = new PreferenceAction();
		this.GPSUsePrefBean = prefAction.getGPSUsePreferenceBeans();
		this.delDownloadListPrefBean = prefAction.getDeleteDownloadListPreferenceBeans();
		this.delAppCachePrefBean = prefAction.getDeleteAppCachePreferenceBeans();
		this.delSearchHistoryPrefBean = prefAction.getDeleteHistoryCachePreferenceBeans();



		this.headerViewListener = new HeaderViewListener(R.string.PREFERENCES_TITLE_SETTINGS);

		// View and click listener share one array, so bindPosition indexes the same bean when
		// drawing and when clicking.
		this.GPSUseViewListener = new CheckBoxViewListener(this.GPSUsePrefBean);
		this.GPSUseClickListener = new CheckBoxClickListener(this.GPSUsePrefBean);

		this.delDownloadListViewListener = new NextPageViewListener(this.delDownloadListPrefBean);
		// Flow on click: confirmation dialog; on OK, clear the WebView cache on the calling
		// thread, then run clearDownloadList inside MoraThread.run and show a completion or
		// failure dialog from finishSyncMainThread.
		this.delDownloadListClickListener = new OnListViewItemClickListener() {

			@Override
			public void onViewClick(Context context, final int bindPosition, View contentView, ViewGroup parent) throws Exception {

				VariousPreferences.this.showAlertDialog(
						0,
						null,
						VariousPreferences.this.getString(R.string.COMMON_STR_PREF_DELETE_DOWNLOAD_LIST),
						VariousPreferences.this.getString(R.string.COMMON_STR_OK_JP),
						VariousPreferences.this.getString(R.string.COMMON_STR_NO_JP),
						true,
						new AlertDialogFragment.AlertDialogListener() {

							@Override
							public void onAlertDialogPositiveClick() {

								// WebViewのキャッシュをクリア
								WebView webview = new WebView(VariousPreferences.this.getApplicationContext());
								// clearCache(true) also deletes the WebView cache files on disk,
								// not only the in-memory cache.
								webview.clearCache(true);

								// The waiting title is set before start; run's return value is
								// what finishSyncMainThread receives as obj.
								MoraThread moraThread = new MoraThread(VariousPreferences.this);
								moraThread.setWaittingTitle(VariousPreferences.this.getString(R.string.COMMON_STR_DELETING));
								moraThread.start(new MoraThreadListener() {

									@Override
									public Object run() throws Exception {
										try {
											return VariousPreferences.this.clearDownloadList();
										} catch (Exception e) {
											MLog.e("delDownloadListClickListener error:" + e.getMessage(), e);
											return false;
										}
									}

									@Override
									public void finishSyncMainThread(Object obj) throws Exception {
										// Unboxing cast: obj must be a non-null Boolean, which
										// both paths of run return.
										if ((Boolean) obj) {

											VariousPreferences.this.showAlertDialog(null, VariousPreferences.this.getString(R.string.COMMON_STR_PREF_DELETE_DOWNLOAD_LIST_COMPLETE));
										} else {
											VariousPreferences.this.showAlertDialog(null, VariousPreferences.this.getString(R.string.COMMON_STR_PREF_DELETE_DOWNLOAD_LIST_FAILD));
										}

									}

								});
							}

							@Override
							public void onAlertDialogNegativeClick() {
							}

							@Override
							public void onAlertDialogCancel() {
							}
						});

			}
		};

		this.delAppCacheViewListener = new NextPageViewListener(this.delAppCachePrefBean);
		// App-cache deletion does more than the download-list action: after the WebView cache it
		// empties the internal cache directory and all jacket images, then clears the download
		// list.
		this.delAppCacheClickListener = new OnListViewItemClickListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void onViewClick(Context context, int position, View view, ViewGroup parent) throws Exception {
				VariousPreferences.this.showAlertDialog(
						0,
						null,
						VariousPreferences.this.getString(R.string.COMMON_STR_PREF_DELETE_APP_CACHE),
						VariousPreferences.this.getString(R.string.COMMON_STR_OK_JP),
						VariousPreferences.this.getString(R.string.COMMON_STR_NO_JP),
						true,
						new AlertDialogFragment.AlertDialogListener() {

							@Override
							public void onAlertDialogPositiveClick() {

								// WebViewのキャッシュをクリア
								WebView webview = new WebView(VariousPreferences.this.getApplicationContext());
								webview.clearCache(true);

								MoraThread moraThread = new MoraThread(VariousPreferences.this);
								moraThread.setWaittingTitle(VariousPreferences.this.getString(R.string.COMMON_STR_DELETING));
								moraThread.start(new MoraThreadListener() {

									@Override
									public Object run() throws Exception {
										MLog.d("#4752 dialogDelAppCacheOKClick run");
										try {
											// アプリ内キャッシュ
											AndroidUtil.deleteInternalCacheDir(getBaseContext());

											// ジャケット画像
											TableMaterial.deleteAllImage();

											// When the earlier steps succeed, the overall result
											// is exactly clearDownloadList's result, so a download
											// that will not stop still reports failure.
											return VariousPreferences.this.clearDownloadList();

										} catch (Exception e) {
											MLog.e("#4752 dialogDelAppCacheOKClick error:" + e.getMessage(), e);
											return false;
										}
									}

									@Override
									public void finishSyncMainThread(Object obj) throws Exception {
										if ((Boolean) obj) {

											VariousPreferences.this.showAlertDialog(null, VariousPreferences.this.getString(R.string.COMMON_STR_PREF_DELETE_APP_CACHE_COMPLETE));
										} else {
											VariousPreferences.this.showAlertDialog(null, VariousPreferences.this.getString(R.string.COMMON_STR_PREF_DELETE_APP_CACHE_FAILED));
										}

									}

								});

							}

							@Override
							public void onAlertDialogCancel() {

							}

							@Override
							public void onAlertDialogNegativeClick() {
							}
						}
				);
			}

		};

		this.delSearchHistoryViewListener = new NextPageViewListener(this.delSearchHistoryPrefBean);
		// Search-history deletion touches only TableSearchHistory; unlike the other two actions it
		// does not clear the WebView cache.
		this.delSearchHistoryClickListener = new OnListViewItemClickListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void onViewClick(Context context, int position, View view, ViewGroup parent) throws Exception {
				VariousPreferences.this.showAlertDialog(
						0,
						null,
						VariousPreferences.this.getString(R.string.COMMON_STR_PREF_DELETE_SEARCH_HISTORY),
						VariousPreferences.this.getString(R.string.COMMON_STR_OK_JP),
						VariousPreferences.this.getString(R.string.COMMON_STR_NO_JP),
						true,
						new AlertDialogFragment.AlertDialogListener() {

							@Override
							public void onAlertDialogPositiveClick() {

								MoraThread moraThread = new MoraThread(VariousPreferences.this);
								moraThread.setWaittingTitle(VariousPreferences.this.getString(R.string.COMMON_STR_DELETING));
								moraThread.start(new MoraThreadListener() {

									@Override
									public Object run() throws Exception {

										MLog.d("#4752 dialogDelSearchHistoryOKClick run");

										// Errors are logged and false is returned, so the dialog
										// below reports failure instead of completion.
										try {
											TableSearchHistory.deleteByUserID();
										} catch (Exception e) {
											MLog.e("#4752 dialogDelSearchHistoryOKClick error:" + e.getMessage());
											return false;
										}
										return true;
									}

									@Override
									public void finishSyncMainThread(Object obj) throws Exception {

										MLog.d("#4752 dialogDelSearchHistoryOKClick finishSyncMainThread");
										if ((Boolean) obj) {
											VariousPreferences.this.showAlertDialog(null, VariousPreferences.this.getString(R.string.COMMON_STR_PREF_DELETE_SEARCH_HISTORY_COMPLETE));
										} else {
											// Failure here shows the generic update-failed
											// message, not an action-specific one.
											VariousPreferences.this.showAlertDialog(null, VariousPreferences.this.getString(R.string.ERR_MSG_UPDATE_FAILD));
										}
									}

								});

							}

							@Override
							public void onAlertDialogCancel() {

							}

							@Override
							public void onAlertDialogNegativeClick() {
							}
						}
				);
			}

		};

		//API24以上(Android N以上)で利用可
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// データ保存場所変更
			this.selectDataStorageLocationPrefBean = prefAction.getSelectDataStorageLocationPreferenceBeans();
			// The description row for the data storage setting; its beans come from the same
			// PreferenceAction instance.
			this.selectDataStorageLocationViewListener = new SelectDataStorageViewListener(this.selectDataStorageLocationPrefBean);

			this.selectDataStorageLocationClickListener = new OnListViewItemClickListener() {
				private static final long serialVersionUID = 1L;

				@Override
				public void onViewClick(Context context, int position, View contentView, ViewGroup parent) throws Exception {

					Intent intent = new Intent(context, SelectDataStorageLocation.class);
					// With FLAG_ACTIVITY_CLEAR_TOP, if SelectDataStorageLocation is already in the
					// task, the activities above it are closed and it is brought forward instead
					// of stacking a new copy.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

				}

			};
		}

		// リストビュー設定
		this.setListView();
	}

	/**
	 * Rebuilds the whole list: a one-row header, then the download-list section, then on API 24+
	 * the data storage section; the add order is the on-screen order, and a new adapter is set on
	 * every call.
	 */
	protected void setListView () {
		// Clearing first stops sections from being added twice when this runs again from
		// customOnResume.
		this.mListViewLayouts.clear();
		// Count 1 means one header row; the null click listener makes the header not react to
		// taps.
		this.mListViewLayouts.add(new ListViewLayoutManager(1, R.layout.setting_header, this.headerViewListener, null, null));
		this.mListViewLayouts.add(new ListViewLayoutManager(this.delDownloadListPrefBean.length, R.layout.preference_content_dialog, this.delDownloadListViewListener, this.delDownloadListClickListener, null));

		//API24以上(Android N以上)で利用可
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// The version check must match customOnCreate's, since below API 24 the bean array is
			// null and .length would throw.
			this.mListViewLayouts.add(new ListViewLayoutManager(this.selectDataStorageLocationPrefBean.length, R.layout.preference_content_dialog, this.selectDataStorageLocationViewListener, this.selectDataStorageLocationClickListener, null));
		}

		this.mListView = (ListView) this.findViewById(R.id.Preferences_ListView);

		((ListView) this.mListView).setAdapter(new ListViewAdapter(this.mListView, this, this.mListViewLayouts));
		this.setBGColor(this.mListView);
		// A transparent cache color hint makes the list draw its real background while scrolling
		// instead of a solid hint color.
		this.mListView.setCacheColorHint(Color.TRANSPARENT);

	}

	@Override
	public void customOnResume() throws Exception {
		super.customOnResume();

		// mListView is null until setListView has run from customOnCreate; after that each resume
		// rebuilds the rows, so view listeners read the stored preferences again, for example
		// after returning from SelectDataStorageLocation.
		if(this.mListView != null) {
			this.setListView();
		}
	}


	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removing the callback and unbinding sit in separate try blocks, so a failure in the
		// first still lets the unbind run; unbindService throws if the connection is not bound,
		// and that is only logged.
		try {
			if (this.mService != null) {
				this.mService.removeListener(this.mServiceListener);
			}
		} catch (Exception e) {
			MLog.e("VariousPreferences.onDestroy", e);
		}

		try {
			if (this.mServiceConnection != null) {
				this.getApplicationContext().unbindService(this.mServiceConnection);
			}
		} catch (Exception e) {
			MLog.e("VariousPreferences.onDestroy", e);
		}

	}

	/**
	 * ダウンロードリストをクリアする
	 * @return 成功した場合true
	 */
	private boolean clearDownloadList() {
		// Only the first entry of the UI list decides. Empty list: true. Downloading:
		// terminateDownload, then up to 3 checks one second apart for STATUS_ERROR. Then, if the
		// first entry is STATUS_ERROR or STATUS_WAITING, the table is truncated, both temp
		// directories are cleared and true is returned; any other status gives false. Example: the
		// status turns to error on the third check, at i = 2, after two sleeps (about 2 s), so
		// truncation proceeds.
		boolean result = true;
		// The DAO opened here is closed in the finally block on every return path, including the
		// early returns.
		DownloadTrackDao dao = new DownloadTrackDao(getApplicationContext(), false);
		try {
			DownloadTrackListBean list = dao.getListForUi();
			MLog.d("clearDownloadList size:" + list.size());
			// An empty list counts as already cleared and returns true with nothing deleted.
			if (list.size() <= 0) {
				return true;
			}
			// From here failure is the default, so an exception caught below makes the method
			// return false.
			result = false;
			if (list.getByIndex(0).getStatus() == DownloadTrackBean.STATUS_DOWNLOADING) {
				// ダウンロード中の場合は、終了を待って破棄
				int waitTime = 3;
				MLog.d("clearDownloadList status downloading");
				this.mService.terminateDownload();
				// At most waitTime checks; if the status never becomes error, about 3 s pass and
				// the recheck below decides.
				for (int i = 0; i < waitTime; i++) {
					// The list is read again on each pass so a status written while waiting is
					// seen.
					if (dao.getListForUi().getByIndex(0).getStatus() == DownloadTrackBean.STATUS_ERROR) {
						break;
					}
					Thread.sleep(1000);
					MLog.d("clearDownloadList wait count:" + (i + 1));
				}
			}
			DownloadTrackBean bean = dao.getListForUi().getByIndex(0);
			MLog.d("clearDownloadList status:" + bean.getStatus());
			// Only these two statuses allow deletion; a first entry still downloading, or in any
			// other status, leaves the table and temp files as they are.
			if (bean.getStatus() == DownloadTrackBean.STATUS_ERROR || bean.getStatus() == DownloadTrackBean.STATUS_WAITING) {
				dao.truncate();
				DownloadService.clearTempDirectory(this);
				DownloadService.clearTempDirectoryExternal(this);
				result = true;
			} else {
				return false;
			}
		} catch (Exception e) {
			// The exception is logged at debug level and result keeps the value it had when the
			// exception was thrown.
			MLog.d(e.getMessage(), e);
		} finally {
			dao.close();
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false here means no options menu is shown for this screen.
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false from onPrepareOptionsMenu also stops the menu from being displayed.
		return false;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Layout
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////

	private class HeaderViewListener extends OnListViewGetViewListener {
		/**
		 * A string resource id, passed to setText(int), which resolves it to text.
		 */
		private final int titleString;

		private HeaderViewListener(int titleString) {
			this.titleString = titleString;

		}

		@Override
		public View onGetView(Context context, int position, View contentView, ViewGroup parent) throws Exception {

			TextView headerName = (TextView) contentView.findViewById(R.id.Common_HeaderName);
			headerName.setText(this.titleString);
			VariousPreferences.this.setText2Color(headerName);
			return contentView;
		}
	}


	private class CheckBoxViewListener extends OnListViewGetViewListener {
		private final PreferenceBean[]	prefBean;

		private CheckBoxViewListener(PreferenceBean[] prefBean) {
			this.prefBean = prefBean;
		}

		public View onGetView(Context context, int bindPosition, View contentView, ViewGroup parent) throws Exception {
			// bindPosition indexes this section's bean array; the section's row count is set from
			// the array length, which keeps it in range.
			final PreferenceBean pref = this.prefBean[bindPosition];
			((TextView) contentView.findViewById(R.id.Title)).setText(pref.mTitle);

			((TextView) contentView.findViewById(R.id.Description)).setText(pref.mDescription);

			// Key and default are resource ids resolved to strings; Boolean.parseBoolean yields
			// true only for "true" in any case, so any other default text means unchecked.
			String key          = VariousPreferences.this.getResources().getString(pref.mKey);
			String defaultValue = VariousPreferences.this.getResources().getString(pref.mDefault);
			boolean defval      = Boolean.parseBoolean(defaultValue);
			SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(VariousPreferences.this);
			boolean set = shared_pref.getBoolean(key, defval);

			// GPS使用がONでも位置情報パーミッションがない場合はOFFにする
			if ((key.equals(context.getResources().getString(R.string.KEY_GPS_USE)))
					&& (set == true)
					&& (!VariousPreferences.this.hasSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION))) {
				set = false;
				// commit writes the corrected false synchronously, so a later read of the key
				// already returns false.
				shared_pref.edit().putBoolean(key, set).commit();
			}

			((CheckBox) contentView.findViewById(R.id.CheckBox)).setChecked(set);

			VariousPreferences.this.setText1Color(contentView.findViewById(R.id.Title));
			VariousPreferences.this.setText2Color(contentView.findViewById(R.id.Description));

			return contentView;
		}
	}

	/**
	 * Helpers for a check box click: settingSuccess stores the value and shows it, settingFailed
	 * puts the box back to the opposite value and warns.
	 */
	private class CheckBoxClickListener extends OnListViewItemClickListener {
		private final PreferenceBean[]	prefBean;

		private CheckBoxClickListener(PreferenceBean[] prefBean) {
			this.prefBean = prefBean;

		}

		public void onViewClick(Context context, int bindPosition, View contentView, ViewGroup parent) throws Exception {
			final PreferenceBean pref = this.prefBean[bindPosition];
			String key          = VariousPreferences.this.getResources().getString(pref.mKey);
			String defaultValue = VariousPreferences.this.getResources().getString(pref.mDefault);
			boolean defval      = Boolean.parseBoolean(defaultValue);
			SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(VariousPreferences.this);
			boolean set = shared_pref.getBoolean(key, defval);
			CheckBox chkBox = (CheckBox) contentView.findViewById(R.id.CheckBox);
		}

		private void settingSuccess(CheckBox box, String key, boolean value) {
			SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(VariousPreferences.this);
			// commit saves synchronously before the box is updated, so the stored value and the
			// box agree.
			shared.edit().putBoolean(key, value).commit();
			box.setChecked(value);
		}

		private void settingFailed(CheckBox box, String key, boolean value) {
			// The stored preference is not touched here; only the box is reset to !value and a
			// toast is shown.
			box.setChecked(!value);
			Toast.makeText(VariousPreferences.this, R.string.ERR_MSG_UPDATE_FAILD, Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Draws rows that lead to an action or another page: title and description only, no stored
	 * preference is read.
	 */
	private class NextPageViewListener extends OnListViewGetViewListener {
		private final PreferenceBean[]	prefBean;

		private NextPageViewListener(PreferenceBean[] prefBean) {
			this.prefBean = prefBean;
		}

		public View onGetView(Context context, int bindPosition, View contentView, ViewGroup parent) throws Exception {
			final PreferenceBean pref = this.prefBean[bindPosition];
			((TextView) contentView.findViewById(R.id.Title)).setText(pref.mTitle);

			((TextView) contentView.findViewById(R.id.Description)).setText(pref.mDescription);

			VariousPreferences.this.setText1Color(contentView.findViewById(R.id.Title));
			VariousPreferences.this.setText2Color(contentView.findViewById(R.id.Description));

			return contentView;
		}
	}


	private class SelectDataStorageViewListener extends OnListViewGetViewListener {

		private final PreferenceBean[]	prefBean;

		private SelectDataStorageViewListener(PreferenceBean[] prefBean) {
			this.prefBean = prefBean;
		}

		public View onGetView(Context context, int bindPosition, View contentView, ViewGroup parent) throws Exception  {

			final PreferenceBean pref = this.prefBean[bindPosition];

			// Key and default are resolved as in CheckBoxViewListener, but the preference is read
			// with getString, so the stored value is a string.
			String key          = VariousPreferences.this.getResources().getString(pref.mKey);
			String defaultValue = VariousPreferences.this.getResources().getString(pref.mDefault);

			// 保存データ
			SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(VariousPreferences.this);
			// 現在保存先
			String storage = shared_pref.getString(key, defaultValue);

			// The description text is resolved from its resource id first and then set as plain
			// text.
			StringBuffer sb = new StringBuffer(VariousPreferences.this.getResources().getString(pref.mDescription));

			((TextView) contentView.findViewById(R.id.Title)).setText(pref.mTitle);
			((TextView) contentView.findViewById(R.id.Description)).setText(sb.toString());

			VariousPreferences.this.setText1Color(contentView.findViewById(R.id.Title));
			VariousPreferences.this.setText2Color(contentView.findViewById(R.id.Description));

			return contentView;
		}
	}

}
