/*
 * Shows the download queue held by DownloadService and starts downloads from it. It can also first
 * turn newly purchased download URL IDs into queue entries. threadOnCreate fetches the URLs with
 * blocking HTTP calls and sleeps, and collects the new beans in mDownloadTrackListBeanToAdd.
 * threadFinishListener then binds the service, and onServiceConnected hands those beans over
 * through downloaderAddAndStart. Service callbacks arrive on binder threads, update
 * mDownloadTrackListBean and post view work to mHandler. Any start first sets mIsInHiresOrLossless
 * and mClickItemId and then runs showCautionDialog, which checks permission, free space and Wi-Fi
 * in that order before cautionStartDownload calls downloaderStart.
 */
package jp.co.selrolix.moraroid.activity.download;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.system.Os;
import android.system.StructStatVfs;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.selrolix.moraroid.activity.account.AccountAction;
import jp.co.selrolix.moraroid.activity.download.bean.DownloadPackageBean;
import jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackBean;
import jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackListBean;
import jp.co.selrolix.moraroid.activity.download.db.DownloadTrackDao;
import jp.co.selrolix.moraroid.activity.download.service.DownloadService;
import jp.co.selrolix.moraroid.activity.download.service.IDownloadService;
import jp.co.selrolix.moraroid.activity.download.service.IDownloadServiceCallback;
import jp.co.selrolix.moraroid.activity.download.utils.DownloadUtils;
import jp.co.selrolix.moraroid.activity.menu.PurchaseHistory2;
import jp.co.selrolix.moraroid.activity.music.MusicTop;
import jp.co.selrolix.moraroid.activity.preferences.SelectDataStorageLocation;
import jp.co.selrolix.moraroid.bean.MusicPackageBean;
import jp.co.selrolix.moraroid.bean.TrackListBean;
import jp.co.selrolix.moraroid.bean.meta.BaseResBean;
import jp.co.selrolix.moraroid.bean.meta.GetDownloadUrlParamBean;
import jp.co.selrolix.moraroid.bean.meta.GetDownloadUrlResBean;
import jp.co.selrolix.moraroid.bean.meta.GetDownloadUrlResResultBean;
import jp.co.selrolix.moraroid.bean.meta.GetDownloadUrlResTrackBean;
import jp.co.selrolix.moraroid.core.MoraException;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.fragment.dialog.AlertDialogFragment;
import jp.co.selrolix.moraroid.fragment.dialog.CheckBoxDialogFragment;
import jp.co.selrolix.moraroid.fragment.dialog.ProgressDialogFragment;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MAPFException;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.ModernAsyncTask;
import jp.co.selrolix.moraroid.util.PermissionUtil;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.view.OnListViewGetViewListener;
import jp.co.selrolix.moraroid.view.OnListViewItemClickListener;
import jp.co.selrolix.moraroid.webstore.WebStoreAction;
import jp.co.selrolix.moraroid.webstore.WebStoreView;
import jp.co.selrolix.moraroid.widget.ListViewAdapter;
import jp.co.selrolix.moraroid.widget.ListViewLayoutManager;
import jp.co.selrolix.moraroid.widget.ProgressingJacketView;
import jp.co.selrolix.moratouch.R;

public class DownloadList extends ThreadActivity {
	/**
	 * Sentinel compared by reference with the array read from the intent, so only a null array
	 * counts as "no URL IDs". The three-argument start passes it, so neither the waiting title nor
	 * the URL fetch runs.
	 */
	public static final long[] DOWNLOAD_URL_ID_INVALID_LIST = null;

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected, so code that talks to
	 * the service first checks it or wraps the call in a catch.
	 */
	protected IDownloadService mService;

	/**
	 * Codes 1 and 4 come back in onRequestPermissionsResult, and codes 2 and 3 in
	 * onActivityResult, where each one resumes the caution chain at a different check.
	 */
	public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 1;
	public static final int REQUEST_CODE_IGNORE_BATTERY_OPTIMIZATIONS = 2;
	public static final int REQUEST_CODE_WIFI_CONNECT = 3;
	public static final int REQUEST_CODE_READ_MEDIA_AUDIO = 4;

	// この値にpositionを足してlistitemのIDとする
	private static final int LIST_ITEM_BASE_ID = 0;
	// Download URL ID リスト
	private static final String PUTEXTRA_DOWNLOAD_URL_ID_LIST = "intent_downloadUrlId_list";
	// ダウンロードURL取得前の待ち時間(秒)
	private static final String PUTEXTRA_WAIT_TIME = "intent_watiTime";
	/**
	 * Read into mIsDirect, which changes what the tablet finish menu item and the back key do.
	 */
	private static final String PUTEXTRA_IS_DIRECT_CALL = "intent_is_direct";
	// 追加ダウンロード時のトラック情報
	private static final String PUTEXTRA_DOWNLOAD_TRACK_MAP = "intent_downloadTrackMap";
	private ListView mListView;
	private Button mBtnMediaPlayer;

	/**
	 * Set from the database row when the service reports UPDATE_BEAN_MESSAGE_COMPLETE. When either
	 * path is non-null, the empty list shows the "complete" text and the media player button.
	 */
	private String mDownloadFilePath = null; // ダウンロード完了後のパス
	private String mDownloadExternalUriString = null; // ダウンロード完了後のパス (リムーバブルメモリ）
	private int mDownloadFileMediaFlg; // ダウンロード完了後のMediaFlg
	/**
	 * Chooses which of the two completed paths the media player button opens. It is read from
	 * DownloadUtils.isExternal at completion time.
	 */
	private boolean mIsExternal;
	/**
	 * True from customOnResume until onPause. Exceptions sent by the service are shown only while
	 * it is true and are otherwise dropped.
	 */
	private boolean mActive = false;
	/**
	 * Binder callbacks run off the main thread, so every view change they cause is posted through
	 * this main-looper handler.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * The UI's copy of the queue. customOnResume reloads it from the database, updateList replaces
	 * it when the service's list version differs, and updateBean overwrites single entries in
	 * place.
	 */
	private DownloadTrackListBean mDownloadTrackListBean = new DownloadTrackListBean();
	/**
	 * Filled by threadOnCreate and drained by downloaderAddAndStart once the service is bound.
	 * Clearing it after addList keeps a second call from queuing the same beans twice.
	 */
	private DownloadTrackListBean mDownloadTrackListBeanToAdd = new DownloadTrackListBean();
	/**
	 * Makes the first updateList rebuild the list view even when the version matches the copy
	 * loaded from the database.
	 */
	private boolean mListCreated = false;
	private boolean mIsDirect = false;
	/**
	 * Set only when the URL fetch path runs. The back key then returns to MusicTop with CLEAR_TOP
	 * instead of just finishing.
	 */
	private boolean mIsAddDownLoad = false;
	/**
	 * Both are set right before each showCautionDialog call. The first decides whether the Wi-Fi
	 * warning applies, and the second picks the item to start, where Integer.MIN_VALUE means "the
	 * first item in the queue".
	 */
	private boolean mIsInHiresOrLossless;
	private int mClickItemId;

	private ServiceConnection mServiceConnection;
	private IDownloadServiceCallback mServiceListener;
	private OnListViewGetViewListener mListViewGetViewListener;
	private OnListViewItemClickListener mListViewItemClickListener;
	private OnListViewGetViewListener mListViewGetViewListenerNoItem;

	/**
	 * Every listener is created here as an anonymous class bound to this instance, so they all
	 * exist before any lifecycle callback can use them.
	 */
	public DownloadList() {
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName componentname, IBinder ibinder) {
				MLog.d("DownloadList.mServiceConnection.onServiceConnected, componentname = " + componentname + ", ibinder = " + ibinder);
				mService = IDownloadService.Stub.asInterface(ibinder);
				try {
					// The listener is registered before downloaderAddAndStart, so callbacks caused
					// by its addList and requestList calls can reach this activity.
					mService.addListener(mServiceListener);
					downloaderAddAndStart();
				} catch (Throwable e) {
					MLog.e("DownloadList.mServiceConnection.onServiceConnected", e);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName componentname) {
				MLog.d("DownloadList.mServiceConnection.onServiceDisconnected, componentname = " + componentname);
				// Later calls see null and skip talking to the service until a new connection
				// arrives.
				mService = null;
			}
		};

		mServiceListener = new IDownloadServiceCallback.Stub() {
			@Override
			public void updateBean(final int message, DownloadTrackBean bean) throws RemoteException {
				final int index;
				try {
					// set returns the index of the matching entry in the current list. If that
					// fails, for example because the list was replaced in between, the update is
					// dropped without touching the views.
					index = mDownloadTrackListBean.set(bean);
				} catch (Exception e) {
					// 一度リストが破棄された場合などに発生することがあるので、キャブらない。
					return;
				}
				// Every message except COMPLETE only needs the row redrawn. An unknown code throws
				// before any redraw is posted.
				switch (message) {
				case DownloadService.UPDATE_BEAN_MESSAGE_START:
				case DownloadService.UPDATE_BEAN_MESSAGE_PROGRESS:
				case DownloadService.UPDATE_BEAN_MESSAGE_SUCCESS:
				case DownloadService.UPDATE_BEAN_MESSAGE_PREPARE:
				case DownloadService.UPDATE_BEAN_MESSAGE_SEND_COMPLETE:
				case DownloadService.UPDATE_BEAN_MESSAGE_ERROR:
					break;
				case DownloadService.UPDATE_BEAN_MESSAGE_COMPLETE: {
					// ダウンロード完了
					DownloadTrackDao dao = new DownloadTrackDao(getApplicationContext(), false);
					try {
						DownloadTrackBean dbBean = dao.getByDownloadGroupId(bean.getDownloadGroupId());
						if (dbBean != null) {
							mDownloadFilePath = dbBean.getDownloadPath();
							mDownloadExternalUriString = dbBean.getDownloadExternalUriString();
							mDownloadFileMediaFlg = dbBean.getMediaFlg();
							mIsExternal = DownloadUtils.isExternal(DownloadList.this);
						}
					} finally {
						dao.close();
					}
					break;
				}
				default:
					throw new RuntimeException("Unknown message, message = " + message);
				}
				// index is final so the posted runnable can use it. updateListViewItem does
				// nothing if that row is not currently attached to the ListView.
				mHandler.post(new Runnable() {
					public void run() {
						updateListViewItem(index);
					}
				});
			}

			@Override
			public void updateList(DownloadTrackListBean listBean) throws RemoteException {
				// The list is replaced only when the version changes. For example, a local version
				// 5 against an incoming 6 swaps the list and rebuilds the views. An incoming 5
				// keeps the current object, and the list is rebuilt only if it was never built.
				final boolean isChange = mDownloadTrackListBean.getListVersion() != listBean.getListVersion();
				if (isChange) {
					mDownloadTrackListBean = listBean;
				}
				mDownloadTrackListBean.logDump();

				if (isChange || !mListCreated) {
					mHandler.post(new Runnable() {
						public void run() {
							createListView();
						}
					});
					// Set on the binder thread right after posting, so later callbacks with the
					// same version skip the rebuild even before createListView has run.
					mListCreated = true;
				}
			}

			@Override
			public void doException(int verApi, final byte[] exception) throws RemoteException {
				ObjectInputStream ois = null;
				try {
					final Exception e;
					ois = new ObjectInputStream(new ByteArrayInputStream(exception));
					e = (Exception) ois.readObject();

					if (mActive) {
						mHandler.post(new Runnable() {
							public void run() {
								DownloadList.this.doException(e);
							}
						});
					}
				} catch (Exception e) {
					MLog.e("DownloadList.mServiceListener.doException", e);
				} finally {
					try {
						// Close errors are ignored so cleanup never throws out of the callback.
						ois.close();
					} catch (Exception e) {
					}
				}
			}
		};

		mListViewGetViewListener = new OnListViewGetViewListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public View onGetView(Context context, int position, View convertView, ViewGroup parent) {
				ProgressingJacketView imCoverArt = (ProgressingJacketView) convertView.findViewById(R.id.CoverArt);
				ImageView imTypeIcon = (ImageView) convertView.findViewById(R.id.TypeIcon);
				TextView textTitle = (TextView) convertView.findViewById(R.id.Common_T2_Title);
				TextView textArtist = (TextView) convertView.findViewById(R.id.Common_T2_Artist);
				TextView textReleaseDate = (TextView) convertView.findViewById(R.id.Common_T2_ReleaseDate);
				ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.ITEM_PROGRESS);
				TextView textFileSize = (TextView) convertView.findViewById(R.id.Common_T2_FileSize);

				setText1Color(textTitle);
				setText1Color(textArtist);
				setText2Color(textFileSize);
				setText2Color(textReleaseDate);

				try {
					if (mDownloadTrackListBean != null) {
						if (mDownloadTrackListBean.size() > position) {
							DownloadTrackBean bean = mDownloadTrackListBean.getByIndex(position);
							convertView.setId(LIST_ITEM_BASE_ID + position);
							// Defaults to one track, giving a progress maximum of 100 when no
							// package bean exists for the row's group.
							int max = 1;
							// Single-track purchases (kind 2) and partly selected packages show
							// the track's own title and artist. Other rows show the package title
							// and artist.
							if (bean.getKind() == 2 || bean.getSelectTrackDownloadFlg() == 1) {
								textTitle.setText(bean.getTitle());
								textArtist.setText(bean.getArtist());
							} else {
								textTitle.setText(bean.getPackageTitle());
								textArtist.setText(bean.getPackageArtist());
							}
							imCoverArt.setImageFrom(Uri.parse(bean.getImageUrl()));
							ImageView typeIcon = (ImageView) convertView.findViewById(R.id.TypeIcon);
							ImageView mediaFormatIcon = (ImageView) convertView.findViewById(R.id.MediaFormatIcon);
							// 11 shows the video-single type icon. 12 and 13 show the format icon
							// with whatever image the layout gives it. 15 sets the lossless logo.
							// Any other value hides both icons.
							switch (bean.getMediaFormatNo()) {
							case 11:
								typeIcon.setVisibility(View.VISIBLE);
								typeIcon.setImageResource(R.drawable.type_video_single);
								mediaFormatIcon.setVisibility(View.GONE);
								break;
							case 12:
							case 13:
								typeIcon.setVisibility(View.GONE);
								mediaFormatIcon.setVisibility(View.VISIBLE);
								break;
							case 15:
								typeIcon.setVisibility(View.GONE);
								mediaFormatIcon.setImageResource(R.drawable.logo_lossless);
								mediaFormatIcon.setVisibility(View.VISIBLE);
								break;
							default:
								typeIcon.setVisibility(View.GONE);
								mediaFormatIcon.setVisibility(View.GONE);
								break;
							}
							DownloadPackageBean packageBean = mDownloadTrackListBean.getDownloadPackageBean(bean.getDownloadGroupId());
							String sizeText = "";
							if (packageBean != null) {
								// Each track adds 100 steps to the bar. For example, a 4-track
								// package gets a maximum of 400, which matches the step * 100 +
								// progress value set in listViewUpdateItem.
								max = packageBean.getTotalTrackCnt();
								sizeText = DownloadUtils.getDisplayFileSizeText(context, packageBean.getTotalFileSize(),
										R.string.download_file_size_text_MB, R.string.download_file_size_text_GB);
							}
							progressBar.setMax(max * 100);
							listViewUpdateItem(position, textReleaseDate, progressBar);

							MLog.d("11555 fileSizeText:" + sizeText);
							textFileSize.setText(sizeText);
						} else {
							MLog.e("mDownloadTrackListBean broken");
							// リストがおかしいのでリストを再作成する
							createListView();
						}
					}
				} catch (Exception e) {
					MLog.e("DownloadList.onGetView", e);
				}
				return convertView;
			}
		};

		// Draws the single row shown when the queue is empty. Row clicks are removed, and the
		// title changes to the "complete" text once a finished file path is known.
		mListViewGetViewListenerNoItem = new OnListViewGetViewListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
				if (convertView != null) {
					convertView.setOnClickListener(null);
				}

				TextView textTitle = (TextView) convertView.findViewById(R.id.Common_T2_Title);
				if (mDownloadFilePath != null | mDownloadExternalUriString != null) {
					textTitle.setText(R.string.DOWNLOAD_LIST_COMPLETE);
				}
				setText1Color(convertView.findViewById(R.id.Common_T2_Title));
				return convertView;
			}
		};

		mListViewItemClickListener = new OnListViewItemClickListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void onViewClick(final Context context, int position, View convertView, ViewGroup parent) {
				// Only row 0 reacts. Every other position returns before reading the list.
				if (position != 0) { // 0番目のみクリック有効・それ以外は無効
					return;
				}
				try {
					int errorCode = mDownloadTrackListBean.getErrorByIndex(position);
					final String downloadGroupId = mDownloadTrackListBean.getDownloadGroupIdByIndex(position);
					// For error 900 the user is asked to delete the group. OK removes it from the
					// service, clears both temp directories and refreshes the list. It then
					// restarts the first queued item through the caution chain if the local list
					// still holds entries.
					if (errorCode == 900) {
						showAlertDialog(0, null, getString(R.string.DOWNLOAD_LIST_DIALOG_DELETE), getString(R.string.COMMON_STR_OK), null, true, new AlertDialogFragment.AlertDialogListener() {
							@Override
							public void onAlertDialogPositiveClick() {
								try {
									if (mService != null) {
										mService.removeNotification();
										mService.removeListByDownloadGroupId(downloadGroupId);
										DownloadService.clearTempDirectory(context);
										DownloadService.clearTempDirectoryExternal(context);
										mService.requestList();
										if (mDownloadTrackListBean.size() > 0) {
											mIsInHiresOrLossless = mDownloadTrackListBean.IsInHiresOrLossless();
											mClickItemId = Integer.MIN_VALUE;
											showCautionDialog(true, true, true, true, true);
										}
									}
								} catch (RemoteException e) {
									MLog.e("DownloadList.mListViewItemClickListener.onViewClick Dialog.onClick", e);
								}
							}

							@Override
							public void onAlertDialogCancel() {
							}

							@Override
							public void onAlertDialogNegativeClick() {
							}
						});
						return;
					}
					// While the service is downloading, taps do nothing. Otherwise the tapped
					// row's id becomes mClickItemId and the full caution chain runs with
					// isUserClicked true.
					if (!mService.isDownloadActive()) {
						mService.requestList();
						mIsInHiresOrLossless = mDownloadTrackListBean.IsInHiresOrLossless();
						mClickItemId = mDownloadTrackListBean.getIdByIndex(position);
						showCautionDialog(true, true, true, true, true);
					}
				} catch (Exception e) {
					MLog.e("DownloadList.mListViewItemClickListener.onViewClick", e);
				}
			}
		};
	}

	/**
	 * Returns false when the service is not bound. With pending beans it computes the hi-res flag
	 * from them, passes them to the service, clears the local copy and runs the caution chain for
	 * the first item with isUserClicked false. Otherwise it only asks for a fresh list.
	 */
	private boolean downloaderAddAndStart() throws RemoteException {
		MLog.d("DownloadList.downloaderAddAndStart");
		if (null == mService) {
			MLog.d("DownloadList.downloaderAddAndStart mService:null");
			return false;
		}
		if (mDownloadTrackListBeanToAdd.size() > 0) {
			mIsInHiresOrLossless = mDownloadTrackListBeanToAdd.IsInHiresOrLossless();
			mClickItemId = Integer.MIN_VALUE;
			mService.addList(mDownloadTrackListBeanToAdd);
			mDownloadTrackListBeanToAdd.clear();
			mService.requestList();
			showCautionDialog(false, true, true, true, true);
		} else {
			mService.requestList();
		}
		return true;
	}

	/**
	 * Returns false without starting anything when unbound or when the chosen external tree is
	 * missing. In that case a dialog offers to open SelectDataStorageLocation to pick storage
	 * again.
	 */
	private boolean downloaderStart(boolean isUserClicked, int id) throws RemoteException {
		if (mService == null) {
			return false;
		}

		if (DownloadUtils.isExternal(getApplicationContext())) {
			DocumentFile externalRoot = DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(DownloadUtils.getExternalRootStringUri(getApplicationContext())));
			if (externalRoot == null || !externalRoot.exists()) {
				showAlertDialog(0, getString(R.string.DOWNLOAD_DIALOG_EXTERNAL_TITLE_CANTACCESS), getString(R.string.DOWNLOAD_DIALOG_EXTERNAL_MSG_CANTACCESS), getString(R.string.DOWNLOAD_DIALOG_EXTERNAL_OK), getString(R.string.DOWNLOAD_DIALOG_EXTERNAL_CANCEL), true, new AlertDialogFragment.AlertDialogListener() {
					@Override
					public void onAlertDialogPositiveClick() {
						Intent intent = new Intent(getApplicationContext(), SelectDataStorageLocation.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}

					@Override
					public void onAlertDialogNegativeClick() {
					}

					@Override
					public void onAlertDialogCancel() {
					}
				});
				return false;
			}
		}

		// From Android O on, the service is also started as a foreground service before the
		// download begins.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final Intent intent = new Intent();
			intent.setClass(getApplicationContext(), DownloadService.class);
			getApplicationContext().startForegroundService(intent);
		}

		// Integer.MIN_VALUE, set by the automatic and delete paths, starts whatever is first in
		// the queue. A real row id starts that item.
		if (id == Integer.MIN_VALUE) {
			mService.startDownloadFirst(isUserClicked);
		} else {
			mService.startDownload(id, isUserClicked);
		}

		return true;
	}

	/**
	 * Refreshes only the status text and progress bar of a visible row. Title, art and size stay
	 * as onGetView drew them.
	 */
	private void updateListViewItem(int position) {
		final View listItem = mListView.findViewById(LIST_ITEM_BASE_ID + position);
		if (listItem == null) {
			return;
		}
		TextView v = (TextView) listItem.findViewById(R.id.Common_T2_ReleaseDate);
		ProgressBar progressBar = (ProgressBar) listItem.findViewById(R.id.ITEM_PROGRESS);

		listViewUpdateItem(position, v, progressBar);
	}

	/**
	 * ダウンロードリストActivity起動時に呼び出す
	 * 
	 * @param context
	 * @param verApi
	 * @param downloadUrlIdList
	 *            ダウンロードURL IDリスト
	 * @param waitingTime
	 *            待ち時間(S)
	 * @param isDirect
	 * @param downloadTrackMap
	 *            追加ダウンロード時のトラック情報
	 */
	public static void start(Context context, int verApi, long[] downloadUrlIdList, int waitingTime, boolean isDirect, HashMap<Integer, ArrayList<Integer>> downloadTrackMap) {
		Intent intent = new Intent(context, DownloadList.class);
		intent.putExtra(PUTEXTRA_DOWNLOAD_URL_ID_LIST, downloadUrlIdList);
		intent.putExtra(PUTEXTRA_WAIT_TIME, waitingTime);
		intent.putExtra(PUTEXTRA_IS_DIRECT_CALL, isDirect);
		intent.putExtra(PUTEXTRA_DOWNLOAD_TRACK_MAP, downloadTrackMap);
		context.startActivity(intent);
	}

	/**
	 * Opens the list without fetching any URLs, so the screen only shows and drives the existing
	 * queue.
	 */
	public static void start(Context context, int verApi, boolean isDirect) {
		start(context, verApi, DOWNLOAD_URL_ID_INVALID_LIST, 0, isDirect, null);
	}

	@Override
	protected boolean isUseSearchView() {
		if (WebStoreAction.isTablet(getApplicationContext())) {
			return false;
		}
		return super.isUseSearchView();
	}

	@Override
	protected void setOptionsMenu(Menu menu) {
		if (WebStoreAction.isTablet(getApplicationContext())) {
			menu.clear();
			MenuInflater inflater = getMenuInflater();
			if (StaticInfo.getWebStoreSignInFlg()) {
				inflater.inflate(R.menu.menu_web_store_signin_download, menu);
			} else {
				inflater.inflate(R.menu.menu_web_store_download, menu);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (WebStoreAction.isTablet(getApplicationContext())) {
			switch (item.getItemId()) {
			case R.id.menu_web_store_download:
				return true;
			case R.id.menu_web_store_finish:
				if (mIsDirect) {
					StaticInfo.setCheckDownloadList(false);
					finish();
				}
				break;
			default:
				break;
			}
			return WebStoreAction.menuItemSelected(this, item);
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void threadOnCreateInit() throws Exception {
		setSleepMode(Property.getDownloadUnsleep());

		if (WebStoreAction.isTablet(getApplicationContext())) {
			setContentView(R.layout.web_store_download_list);
			showActionBar();
		} else {
			mDrawerHighRightId = 6;
			setContentView(R.layout.download_list);
			setBGColor(R.id.background_color);
			setSupportActionBar((Toolbar) findViewById(R.id.mora_toolbar));
			showActionBar();
			setToolBarTitle(getTitle().toString());
			setNavigationView();
		}

		mListView = (ListView) findViewById(R.id.Download_ListView);
		mBtnMediaPlayer = (Button) findViewById(R.id.btn_media_player);
		mBtnMediaPlayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button removes the service notification, then opens the last completed file,
				// using the external URI when mIsExternal is set. With no completed file it does
				// nothing.
				if (mService != null) {
					try {
						mService.removeNotification();
					} catch (RemoteException e) {
						MLog.e("mBtnMediaPlayer onClick()->" + e.getMessage());
					}
				}
				String strPath = null;
				if (!mIsExternal) {
					strPath = mDownloadFilePath;
				} else {
					strPath = mDownloadExternalUriString;
				}
				if (strPath == null) {
					return;
				}
				try {
					String mimeType;
					Intent intent;
					String fileExt = DownloadUtils.getFileExt(strPath);
					// Walkmanの場合はWalkmanアプリで再生する
					if (Util.isWalkman(DownloadList.this)) {
						if (mDownloadFileMediaFlg != 2) {
							try {
								// mp4 maps to audio/mpeg, and every other extension becomes
								// "audio/" plus the extension, so "flac" gives audio/flac.
								if ("mp4".equalsIgnoreCase(fileExt)) {
									mimeType = "audio/mpeg";
								} else if ("flac".equalsIgnoreCase(fileExt)) {
									mimeType = "audio/" + fileExt;
								} else {
									mimeType = "audio/" + fileExt;
								}
								MLog.d("ver_1.2.3 #7971-> Walkman Intent mimeType:" + mimeType);
								intent = new Intent("com.sony.walkman.mediaapp.music.ACTION_PLAY_CONTENT");
								Uri fileUri;
								if (!mIsExternal) {
									fileUri = Uri.parse("file://" + strPath);
								} else {
									fileUri = Uri.parse(strPath);
								}
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								intent.setDataAndType(fileUri, mimeType);
								PurchaseHistory2.start(DownloadList.this);
								startActivity(intent);
								return;
							} catch (Exception e) {
								// 再生できない場合は最近追加した曲の一覧を開く
								MLog.e("error Walkman Intent ACTION_PLAY_CONTENT error:" + e.getMessage());
								intent = new Intent("com.sony.walkman.mediaapp.music.ACTION_RECENTLY_ADDED_VIEW");
								PurchaseHistory2.start(DownloadList.this);
								startActivity(intent);
								return;
							}
						}
						// 動画はWalkmanの動画一覧を開く
						intent = new Intent("com.sony.walkman.mediaapp.video.ACTION_BROWSER_ALL");
						PurchaseHistory2.start(DownloadList.this);
						startActivity(intent);
						return;
					}
				} catch (Exception e) {
					MLog.e("error Walkman Intent ACTION_RECENTLY_ADDED_VIEW error:" + e.getMessage());
				}
				try {
					// DownloadUtils builds the player intent from the media flag and path. A null
					// result starts nothing, and an exception shows the "player not started"
					// alert.
					Intent comIntent = DownloadUtils.getPlayerIntent(getApplicationContext(), mDownloadFileMediaFlg, strPath, mIsExternal);
					if (comIntent != null) {
						PurchaseHistory2.start(DownloadList.this);
						startActivity(comIntent);
					}
				} catch (Exception e) {
					MLog.e("DownloadList.threadOnCreateInit.mBtnMediaPlayer.onClick", e);
					showAlertDialog(null, getString(R.string.PLAYER_NOT_STARTED));
				}
			}
		});
		setBGColor(findViewById(R.id.BG));
		Intent intent = getIntent();
		long[] downloadUrlIdList = intent.getLongArrayExtra(PUTEXTRA_DOWNLOAD_URL_ID_LIST);
		if (downloadUrlIdList != DOWNLOAD_URL_ID_INVALID_LIST) {
			setWaittingTitle(getString(R.string.DOWNLOAD_LIST_LOADING));
		}
	}

	@Override
	public void threadOnCreate() throws Exception {
		Intent intent = getIntent();
		long[] downloadUrlIdList = intent.getLongArrayExtra(PUTEXTRA_DOWNLOAD_URL_ID_LIST);
		mIsDirect = intent.getBooleanExtra(PUTEXTRA_IS_DIRECT_CALL, false);
		@SuppressWarnings("unchecked")
		HashMap<Integer, ArrayList<Integer>> downloadTrackMap = (HashMap<Integer, ArrayList<Integer>>) intent.getSerializableExtra(PUTEXTRA_DOWNLOAD_TRACK_MAP);
		intent.removeExtra(PUTEXTRA_DOWNLOAD_URL_ID_LIST);
		intent.removeExtra(PUTEXTRA_DOWNLOAD_TRACK_MAP);
		if (downloadUrlIdList != DOWNLOAD_URL_ID_INVALID_LIST) {
			MLog.d("MoraHttpController.getMoraCookie():" + MoraHttpController.getMoraCookie());
			// Without the store cookie the method returns at once, leaving mIsAddDownLoad false
			// and nothing pending to add.
			if (MoraHttpController.getMoraCookie() == null) {
				return;
			}
			mIsAddDownLoad = true;
			StaticInfo.setWebStoreRedirectUrl(Property.getStoreTopUrlHttp());
			int waitTime = intent.getIntExtra(PUTEXTRA_WAIT_TIME, 0);
			// 待機
			try {
				MLog.d("DownloadList.threadOnCreate, getDownloadUrl, wait = " + waitTime);
				// The wait is given in seconds. For example, 3 sleeps 3000 ms before the first
				// request.
				Thread.sleep(waitTime * 1000);
			} catch (Exception e) {
			}
			mDownloadTrackListBeanToAdd.clear();
			for (long downloadUrlId : downloadUrlIdList) {
				MLog.d("DownloadList.threadOnCreate getGetDownloadUrlDo() downloadUrlId:" + downloadUrlId);
				GetDownloadUrlParamBean param = new GetDownloadUrlParamBean();
				param.downloadUrlId = downloadUrlId;
				GetDownloadUrlResBean resBean;
				// Posts the request until the result is "SM0308000", which ends the loop. On
				// "SM0306010" it sleeps for the response's waitTime in seconds and tries again.
				// Any other code throws MoraException. There is no retry limit.
				while (true) {
					resBean = (new MoraHttpController(Http.Method.POST, Property.getMapfServer(), Property.getGetDownloadUrlDo(), param))
							.getBean(GetDownloadUrlResBean.class);
					if ("SM0308000".equals(resBean.resultCode)) {
						break;
					}
					if ("SM0306010".equals(resBean.resultCode)) {
						// 待機
						try {
							MLog.d("DownloadList.threadOnCreate, getDownloadUrl, wait = " + waitTime);
							Thread.sleep(resBean.waitTime * 1000);
						} catch (Exception e) {
						}
						continue;
					}
					throw new MoraException("Unknown result code, resultCode = " + resBean.resultCode);
				}
				if (resBean == null) {
					return; // NGの場合は終了
				}
				// An empty result list for a download ID throws and stops the whole batch.
				if (resBean.resultList.length < 1) {
					throw new MoraException("Invalid result, length = " + resBean.resultList.length);
				}

				for (GetDownloadUrlResResultBean result : resBean.resultList) {
					DownloadTrackDao dao = new DownloadTrackDao(getApplicationContext(), false);
					// 登録済みの購入IDの場合はエラーとする
					try {
						// If any purchase ID is already in the database, all beans gathered so far
						// are discarded and MAPFException with result code E_0000108 is thrown, so
						// the batch is added completely or not at all.
						if (dao.getListByPurchaseId(result.purchaseId).size() > 0) {
							mDownloadTrackListBeanToAdd.clear();
							BaseResBean baseRes = new BaseResBean();
							baseRes.resultCode = "E_0000108";
							throw new MAPFException(baseRes, "Registed Purchase ID:" + result.purchaseId + " title:"
									+ result.title);
						}
					} finally {
						dao.close();
					}

					DownloadTrackListBean dtlb = new DownloadTrackListBean();
					String strMoraId = null;
					// On tablets the ID comes from the web store session, otherwise from
					// StaticInfo.getAmsUserId.
					if (WebStoreAction.isTablet(getApplicationContext())) {
						strMoraId = WebStoreAction.getWebStoreMoraId();
					} else {
						strMoraId = StaticInfo.getAmsUserId();
					}
					// Package metadata is looked up from the image URL. When that gives null, each
					// bean gets 0 for both duration and file size.
					MusicPackageBean albumBean = DownloadUtils.getPackageMetaFromImageUrl(result.imageUrl);

					// Kind 1 makes one bean per entry in trackList, with the package title and
					// artist from the result. Kind 2 makes one bean from the result itself, with
					// packageInfo supplying the package fields. Other kinds add nothing. Group IDs
					// start as purchaseId + "_", for example "12345_".
					switch (result.kind) {
					case 1: // アルバム
						double length = 0;
						int duration = 0;
						TrackListBean trackBean = null;
						for (GetDownloadUrlResTrackBean trackResult : result.trackList) {
							if (albumBean != null) {
								trackBean = albumBean.getTrackListBeanByTrackNo(trackResult.trackNo);
								duration = trackBean.duration;
								length = DownloadUtils.calculateFileSize(trackBean, duration);
							} else {
								length = 0;
								duration = 0;
							}
							
							DownloadTrackBean bean = new DownloadTrackBean(result.purchaseId + "_", 0, result.title,
									result.artist, trackResult.fileUrl, trackResult.title, trackResult.artist,
									result.imageUrl, trackResult.mediaFlg, trackResult.mediaFormatNo,
									trackResult.mediaType, trackResult.bitPerSample, trackResult.samplingFreq,
									trackResult.channelConf, duration, length, result.kind, result.purchaseId,
									strMoraId, trackResult.trackNo);
							bean.saveCookie();
							dtlb.add(bean);
						}
						break;
					case 2: // トラック
						if (albumBean != null) {
							trackBean = albumBean.getTrackListBeanByTrackNo(result.trackNo);
							duration = trackBean.duration;
							length = DownloadUtils.calculateFileSize(trackBean, duration);
						} else {
							length = 0;
							duration = 0;
						}

						DownloadTrackBean bean = new DownloadTrackBean(result.purchaseId + "_", 0, result.packageInfo.title,
								result.packageInfo.artist, result.fileUrl, result.title,
								result.artist, result.imageUrl, result.mediaFlg, result.mediaFormatNo,
								result.mediaType, result.bitPerSample, result.samplingFreq, result.channelConf,
								duration, length, result.kind, result.purchaseId,
								strMoraId, result.trackNo);
						bean.saveCookie();
						dtlb.add(bean);
						break;
					}
					// Download directories for both internal and external storage are set on the
					// beans, except when Util.isWalkman is true.
					if (!Util.isWalkman(this)) {
						dtlb.setDownloadDir(DownloadList.this, false);
						dtlb.setDownloadDir(DownloadList.this, true);
					}

					// 指定されたトラックのみを残す
					ArrayList<Integer> addTrackList = null;
					if (downloadTrackMap != null) {
						// 対象のtrackNoリストを得る
						addTrackList = downloadTrackMap.get(result.purchaseId);
					}
					boolean isFullList = true;
					// A filter applies only when the map has a non-empty track list for this
					// purchase. For example, album 12345 with tracks 1 to 3 and the map {12345:
					// [2]} keeps one bean and regroups it as "12345_2" with the select flag 1. If
					// every track is listed, the group stays "12345_".
					if (addTrackList != null && addTrackList.size() > 0) {
						Iterator<DownloadTrackBean> itDtb = dtlb.getList().iterator();
						while (itDtb.hasNext()) {
							DownloadTrackBean bean = itDtb.next();
							if (!addTrackList.contains(bean.getTrackNo())) { // 選ばれていないものは削除
								itDtb.remove();
								isFullList = false;
							}
						}
					}
					// 同じパケージIDのリストを追加
					for (DownloadTrackBean bean : dtlb.getList()) {
						if (!isFullList) { // 一部のトラックのみの場合、トラック単位のグループにする
							bean.setDownloadGroupId(bean.getPurchaseId() + "_" + bean.getTrackNo());
							bean.setSelectTrackDownloadFlg(1);
						}
						mDownloadTrackListBeanToAdd.add(bean);
					}
				}
				MLog.d("Download List Add");
				mDownloadTrackListBeanToAdd.logDump();
			}
		}
	}

	@Override
	public void threadFinishListener() throws Exception {
		if (null == mService) {

			final Intent intent = new Intent();
			intent.setClass(getApplicationContext(), DownloadService.class);
			getApplicationContext().startService(intent);
			getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			downloaderAddAndStart();
		}
	}

	@Override
	public void customOnResume() throws Exception {
		MLog.d("DownloadList.customOnResume");
		setSleepMode(Property.getDownloadUnsleep());
		mActive = true;
		DownloadTrackDao dao = new DownloadTrackDao(getApplicationContext(), false);
		mDownloadTrackListBean = dao.getListForUi();
		dao.close();

		if (null != mService) {
			mService.requestList();
		}
	}

	@Override
	protected void onPause() {
		MLog.d("DownloadList.onPause");
		// With mActive false, service exceptions are no longer shown. The sleep setting is also
		// switched off while the screen is hidden.
		mActive = false;
		setSleepMode(false);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (null != mService) {
				mService.removeListener(mServiceListener);
			}
		} catch (Exception e) {
			MLog.e("DownloadList.onDestroy", e);
		}
		try {
			if (null != mServiceConnection) {
				getApplicationContext().unbindService(mServiceConnection);
			}
		} catch (Exception e) {
			MLog.e("DownloadList.onDestroy", e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && isShowSearchView) {
			menuSelectHome();
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && closeDrawerLayout()) {
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (WebStoreAction.isTablet(this)) {
				if (mIsDirect) {
					finish();
					WebStoreView.start(this, Property.getStoreTopUrlHttp(), true);
					return true;
				} else {
					finish();
					return true;
				}
			}
			if (Property.getFromPaymentClass()) {
				Property.setFromPaymentClass(false);
				AccountAction.exitAccount(MusicTop.class);
				return true;
			}
			if (mIsAddDownLoad) {
				Intent intent = new Intent(this, MusicTop.class);
				// 生成済みのactivityがあれば、それより上のactivityを切り捨て、
				// 指定したactivityを前面に戻す
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			} else {
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A new adapter is built on each call. A non-empty queue gets one row per entry and hides the
	 * player button and caution text. An empty queue gets one placeholder row, the ListView
	 * shrinks to wrap_content, and the button shows only once a completed file is known.
	 */
	private void createListView() {
		ArrayList<ListViewLayoutManager> list = new ArrayList<ListViewLayoutManager>();
		int listSize = mDownloadTrackListBean.size();
		if (listSize > 0) {
			list.add(new ListViewLayoutManager(listSize, R.layout.common_content_download_item, mListViewGetViewListener,
					mListViewItemClickListener, null));
			mBtnMediaPlayer.setVisibility(View.GONE);
			TextView textPlayerCaution = (TextView) findViewById(R.id.txt_player_caution);
			textPlayerCaution.setVisibility(View.GONE);
		} else {
			// ダウンロード中の項目がない場合のメッセージ
			list.add(new ListViewLayoutManager(1, R.layout.common_content_download_none, mListViewGetViewListenerNoItem,
					null, null));
			findViewById(R.id.Download_ListView).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			TextView textPlayerCaution = (TextView) findViewById(R.id.txt_player_caution);
			setText3Color(textPlayerCaution);
			if (mDownloadFilePath != null | mDownloadExternalUriString != null) {
				mBtnMediaPlayer.setVisibility(View.VISIBLE);
				textPlayerCaution.setVisibility(View.VISIBLE);
			} else {
				mBtnMediaPlayer.setVisibility(View.GONE);
				textPlayerCaution.setVisibility(View.GONE);
			}
		}
		mListView.setAdapter(new ListViewAdapter(mListView, this, list));
		setBGColor(mListView);
		mListView.setCacheColorHint(Color.TRANSPARENT);
		MLog.d("DownloadList.createListView, end");
	}

	// リスト項目のステータス表示とプログレスバーを更新する
	private void listViewUpdateItem(int position, TextView v, ProgressBar progressBar) {
		try {
			DownloadTrackBean bean = mDownloadTrackListBean.getByIndex(position);
			DownloadPackageBean packageBean = mDownloadTrackListBean.getDownloadPackageBean(bean.getDownloadGroupId());
			int state = bean.getStatus();
			String text = bean.getStatusString(this);
			// The package percentage adds finished tracks and the current track's share. For
			// example, 4 tracks, 1 finished and this track at 50 give 25 + 50/4 = 37%.
			if (state == DownloadTrackBean.STATUS_DOWNLOADING && packageBean != null && packageBean.getTotalTrackCnt() > 0) {
				// ダウンロード中はパッケージ全体の進捗率を表示する
				text = text
						+ " ("
						+ Integer.toString((int) ((((float) packageBean.getSuccessTrackCnt() / (float) packageBean
								.getTotalTrackCnt()) * 100.0f) + (bean.getProgress() / packageBean
								.getTotalTrackCnt()))) + "%)";
			}
			// Row 0 in error, or waiting while the service is idle, gets a tap hint and loses its
			// bar. Error 900 gets the delete hint, other errors the retry hint, and a 401 error no
			// hint.
			if (position == 0
					&& (state == DownloadTrackBean.STATUS_ERROR || (state == DownloadTrackBean.STATUS_WAITING && mService != null && !mService
							.isDownloadActive()))) {
				int errorCode = bean.getError();
				// 401はリトライ無し
				if (state != DownloadTrackBean.STATUS_ERROR || errorCode != 401) {
					if (bean.getError() != 900) {
						// 空き不足以外のエラーの場合のみをタップでリトライ対象とする
						text += "\n" + getString(R.string.DOWNLOAD_LIST_ITEM_RETRY);
					} else {
						text += "\n" + getString(R.string.DOWNLOAD_LIST_ITEM_DELETE);
					}
				}
				// プログレスバーを見えなくする
				progressBar.setVisibility(View.GONE);
			}
			// Rows in the success state keep whatever text they already show.
			if (state != DownloadTrackBean.STATUS_SUCCESS) {
				v.setText(text);
			}
			// While downloading, the bar uses the package scale set in onGetView. The example
			// above gives 1 * 100 + 50 = 150 of 400. The two completion states reset the maximum
			// to 100 and show the bean's own progress. Any other state makes the bar invisible.
			if (state == DownloadTrackBean.STATUS_DOWNLOADING) {
				int step = 0;
				if (packageBean != null) {
					step = packageBean.getSuccessTrackCnt();
				}
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(step * 100 + bean.getProgress());
			} else if (state == DownloadTrackBean.STATUS_SEND_COMPLETE || state == DownloadTrackBean.STATUS_COMPLETE) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setMax(100);
				progressBar.setProgress(bean.getProgress());
			} else {
				progressBar.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			MLog.e("DownloadList listViewUpdateItem() error:" + e.getMessage());
		}
	}

	// 権限、空き容量、WiFi接続を確認し、問題があればダイアログを表示する
	// 問題がなければダウンロードを開始する
	private void showCautionDialog(boolean isUserClicked, boolean isWritePermission, boolean isThirdPartyDialog, boolean isStorageSpace, boolean isWiFiConnect) {
		MLog.d("showCautionDialog() isWritePermission:" + isWritePermission + ",isStorageSpace:" + isStorageSpace + ",isWiFiConnect:"
				+ isWiFiConnect + ",id:" + mClickItemId + ",IsInHiresOrLossless:" + mIsInHiresOrLossless);
		// ストレージメモリのアクセス許可チェック
		if (isWritePermission == true && isShowWriteExternalStoragePermission()) {
			try {
				mService.terminateDownload();
				mService.requestList();
			} catch (Exception e) {
				MLog.e(e.getMessage(), e);
			}
			showWriteExternalStoragePermissionDialog();
		} else if (isStorageSpace == true && isShowStorageSpaceDialog()) {
			// ストレージメモリの使用量チェック
			try {
				mService.terminateDownload();
				mService.requestList();
			} catch (Exception e) {
				MLog.e(e.getMessage(), e);
			}
			showStorageSpaceDialog();
		} else if (isWiFiConnect == true && isShowWiFiConnectDialog()) {
			try {
				mService.terminateDownload();
				mService.requestList();
			} catch (Exception e) {
				MLog.e(e.getMessage(), e);
			}
			showWiFiConnectDialog(false);
		} else {
			cautionStartDownload(isUserClicked);
		}
	}

	// 警告メッセージ表示後からのダウンロード開始と
	// リストクリック時のダウンロード開始を一箇所にまとめる
	private void cautionStartDownload(boolean isUserClicked) {
		try {
			setConnectRecv(this);
			MLog.d("cautionStartDownload id:" + mClickItemId);
			downloaderStart(isUserClicked, mClickItemId);
		} catch (Exception e) {
			MLog.e("cautionStartDownload error:" + e.getMessage());
			doException(e);
		}
	}

	// ストレージメモリの空き容量が残りのダウンロードサイズに足りないかを判定する
	private boolean isShowStorageSpaceDialog() {
		boolean result = false;
		try {
			final long restFileSize = (long) DownloadUtils.getRestFileSize(getApplicationContext());
			if (restFileSize > 0) {
				if (!DownloadUtils.isExternal(DownloadList.this)) {
					// 端末ストレージのブロックサイズと空きブロック数から空き容量を求める
					StatFs stat;
					String path = "";
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						// From Android Q the app's own external files directory is measured,
						// otherwise the external storage root.
						path = getExternalFilesDir(null).getPath();
					} else {
						path = Environment.getExternalStorageDirectory().getAbsolutePath();
					}
					stat = new StatFs(path);
					final long freeSizeKb = stat.getBlockSizeLong() * stat.getAvailableBlocksLong() / 1024;
					MLog.d("DownloadList.isShowStorageSpaceDialog() - Got FreeSizeKb.");
					MLog.d("isShowStorageSpaceDialog() freeSizeKb:" + freeSizeKb +
							"KB -restFileSize:" + restFileSize + "KB");
					if (freeSizeKb > 0 && freeSizeKb < restFileSize) {
						// ファイルサイズが足りない場合はダイアログ表示のフラグを立てる
						result = true;
					}
				} else {
					// リムーバブルメモリの空き容量
					Uri rootTree = Uri.parse(DownloadUtils.getExternalRootStringUri(getApplicationContext()));
					// Removable storage is measured with fstatvfs on a descriptor for the chosen
					// tree's root document. The descriptor is closed in finally.
					Uri rootUri = DocumentsContract.buildDocumentUriUsingTree(rootTree, DocumentsContract.getTreeDocumentId(rootTree));
					ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(rootUri, "r");
					StructStatVfs vfs;
					try {
						vfs = Os.fstatvfs(pfd.getFileDescriptor());
					} finally {
						pfd.close();
					}
					final long freeSizeKb = (vfs.f_bsize * vfs.f_bfree) / 1024;
					MLog.d("isShowStorageSpaceDialog() freeSizeKb:" + freeSizeKb +
							"KB -restFileSize:" + restFileSize + "KB");
					if (freeSizeKb > 0 && freeSizeKb < restFileSize) {
						// ファイルサイズが足りない場合はダイアログ表示のフラグを立てる
						result = true;
					}
				}
			}
		} catch (Exception e) {
			MLog.e("isShowStorageSpaceDialog error:" + e.getMessage(), e);
		}
		return result;
	}

	// ストレージメモリの空き容量不足ダイアログ
	private void showStorageSpaceDialog() {
		showAlertDialog(0, null,
				getString(R.string.DOWNLOAD_LIST_DIALOG_STORAGE_SPACE_MSG) + "\n\n"
						+ DownloadUtils.getDisplayFileSizeText(getApplicationContext(), DownloadUtils.getRestFileSize(getApplicationContext()),
								R.string.download_file_size_text_MB,
								R.string.download_file_size_text_GB),
				getString(R.string.DOWNLOAD_LIST_DIALOG_STORAGE_SPACE_BUTTON),
				getString(R.string.COMMON_STR_CLOSE),
				true, new AlertDialogFragment.AlertDialogListener() {
					@Override
					public void onAlertDialogPositiveClick() {
						try {
							Intent intent = new Intent();
							// Opens the system internal storage settings so the user can free
							// space. A failure to open them is only logged.
							intent.setAction("android.settings.INTERNAL_STORAGE_SETTINGS");
							startActivity(intent);
						} catch (Exception e) {
							MLog.e(e.getMessage(), e);
						}
					}

					@Override
					public void onAlertDialogNegativeClick() {
					}

					@Override
					public void onAlertDialogCancel() {
					}
				});
	}

	// ハイレゾ・ロスレスをWiFi以外でダウンロードする場合に確認ダイアログを表示するかを判定する
	private boolean isShowWiFiConnectDialog() {
		// Returns true only on phones, only while the hi-res Wi-Fi warning preference is on, only
		// when a hi-res or lossless item is involved, and only when the active network is not
		// Wi-Fi. Below Q, having no active network also returns false.
		boolean result = false;
		try {
			if (!WebStoreAction.isTablet(getApplicationContext())) {
				if (Property.isViewHiresWiFiConnectDialog() && mIsInHiresOrLossless) {
					ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
						result = !nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
					} else {
						@SuppressWarnings("deprecation")
						NetworkInfo info = cm.getActiveNetworkInfo();
						if (info != null) {
							if (info.getType() == ConnectivityManager.TYPE_WIFI) {
								// nop
							} else {
								result = true;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			MLog.e("isShowStorageSpaceDialog error:" + e.getMessage(), e);
		}
		return result;
	}

	// WiFi未接続時のダイアログ
	private void showWiFiConnectDialog(boolean isReCallbackDlg) {
		if (isReCallbackDlg) {
			showAlertDialog(0, getString(R.string.DOWNLOAD_LIST_DIALOG_WIFI_TITLE_RETRY),
					getString(R.string.DOWNLOAD_LIST_DIALOG_WIFI_MSG_RETRY), getString(R.string.COMMON_STR_OK_JP),
					getString(R.string.COMMON_STR_NO_JP), true, new AlertDialogFragment.AlertDialogListener() {
						@Override
						public void onAlertDialogPositiveClick() {
							connectWiFiYes();
						}

						@Override
						public void onAlertDialogNegativeClick() {
							connectWiFiNo();
						}

						@Override
						public void onAlertDialogCancel() {
						}
					});
		} else {
			String message = getString(R.string.DOWNLOAD_LIST_DIALOG_WIFI_MSG) + "\n\n"
					+ DownloadUtils.getDisplayFileSizeText(getApplicationContext(), DownloadUtils.getRestFileSize(getApplicationContext()),
							R.string.download_file_size_text_MB,
							R.string.download_file_size_text_GB);
			showCheckBoxDialog(0, getString(R.string.DOWNLOAD_LIST_DIALOG_WIFI_TITLE),
					message,
					getString(R.string.COMMON_STR_NOT_DISPLAY_AGAIN), getString(R.string.COMMON_STR_OK_JP),
					getString(R.string.COMMON_STR_NO_JP), true, new CheckBoxDialogFragment.CheckBoxDialogListener() {
						@Override
						public void onCheckBoxDialogPositiveClick(boolean checked) {
							Property.setViewHiresWiFiConnectDialog(!checked);
							connectWiFiYes();
						}

						@Override
						public void onCheckBoxDialogNegativeClick(boolean checked) {
							Property.setViewHiresWiFiConnectDialog(!checked);
							connectWiFiNo();
						}

						@Override
						public void onCheckBoxDialogCancel() {
						}
					});
		}

	}

	// WiFi接続を行う
	private void connectWiFiYes() {
		// From Android Q, apps cannot switch Wi-Fi on themselves, so the connectivity panel opens
		// and onActivityResult continues. Older versions run WiFiConnectTask.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startActivityForResult(new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY), REQUEST_CODE_WIFI_CONNECT);
		} else {
			new WiFiConnectTask().execute();
		}
	}

	// WiFi無効Dialogで「No」選択時の処理
	// 強制的にダウンロード開始させる
	private void connectWiFiNo() {
		try {
			// With every check off, showCautionDialog goes straight to cautionStartDownload.
			showCautionDialog(true, false, false, false, false);
		} catch (Exception e) {
			MLog.e(e.getMessage(), e);
		}
	}

	// ストレージメモリのアクセス許可チェック
	private boolean isShowWriteExternalStoragePermission() {
		// Returns true when the permission for this API level is missing: READ_MEDIA_AUDIO from
		// Tiramisu on, WRITE_EXTERNAL_STORAGE before.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return !hasSelfPermission(Manifest.permission.READ_MEDIA_AUDIO);
		} else {
			return !hasSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	// ストレージメモリ アクセス許可の要求
	private void showWriteExternalStoragePermissionDialog() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			requestPermissions(new String[]{Manifest.permission.READ_MEDIA_AUDIO}, REQUEST_CODE_READ_MEDIA_AUDIO);
		} else {
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			switch (requestCode) {
				case REQUEST_CODE_READ_MEDIA_AUDIO: {
					// An empty string stands in when the arrays are empty, because a switch on a
					// null String throws. No case matches it.
					switch (permissions.length > 0 && grantResults.length > 0 ? permissions[0] : "") {
						case Manifest.permission.READ_MEDIA_AUDIO: {
							if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
								// ストレージメモリアクセス許可
								showCautionDialog(true, false, true, true, true);
							}
							break;
						}
					}
				}
			}
		} else {
			switch (requestCode) {
				case REQUEST_CODE_WRITE_EXTERNAL_STORAGE: {
					final String permission = permissions.length > 0 && grantResults.length > 0 ? permissions[0] : null;

					if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						showCautionDialog(true, false, true, true, true);
					}
					break;
				}
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (!PermissionUtil.hasAllPermissionGranted(this)) {
			if (!PermissionUtil.shouldShowRequestPermissionRationale(this)) {
				showAlertDialog(0, null, getString(R.string.STORAGE_PERMISSION_DIALOG_TEXT_DOWNLOAD), getString(R.string.STORAGE_PERMISSION_DIALOG_OK), getString(R.string.STORAGE_PERMISSION_DIALOG_CANCEL), false, new AlertDialogFragment.AlertDialogListener() {
					@Override
					public void onAlertDialogPositiveClick() {
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}

					@Override
					public void onAlertDialogNegativeClick() {
					}

					@Override
					public void onAlertDialogCancel() {
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_IGNORE_BATTERY_OPTIMIZATIONS:
			showCautionDialog(true, false, false, true, true);
			break;
		case REQUEST_CODE_WIFI_CONNECT:
			if (isShowWiFiConnectDialog() == false) {
				// WiFi接続成功の場合
				showCautionDialog(true, false, false, false, false);
			}
			break;
		}
	}

	// WiFiを有効にして接続を待つタスク
	private class WiFiConnectTask extends ModernAsyncTask<Void, Void, Boolean> {
		private static final long NETWORK_CHANGE_WAIT = 20000; // 20sec

		public WiFiConnectTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			showProgressAlertDialog(null, getString(R.string.PURCHASEWIFICONNECT_CONNECTING), false, new ProgressDialogFragment.ProgressDialogListener() {
				@Override
				public void onProgressDialogCancel() {
					// キャンセルを無視
				}
			});
		}

		@Override
		protected void onCancelled() {
			closeFragmentDialog();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = true;
			try {
				// Calls unsetConnectRecv before switching Wi-Fi on. cautionStartDownload calls
				// setConnectRecv again when the download restarts.
				unsetConnectRecv();
				// WiFiを有効にする
				WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				wm.setWifiEnabled(true);
				// 最大20秒間WiFiに接続されるのを待つ
				ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				long start = System.currentTimeMillis();
				boolean isConnect = false;
				NetworkInfo info;
				while (true) {
					// Ends the polling once start + 20000 ms is no later than the current time.
					if (!(start + NETWORK_CHANGE_WAIT > System.currentTimeMillis())) {
						break;
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
						isConnect = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
					} else {
						@SuppressWarnings("deprecation")
						NetworkInfo info1 = cm.getActiveNetworkInfo();
						info = info1;
						if (info == null) {
							isConnect = false;
						} else {
							if (info.getType() == ConnectivityManager.TYPE_WIFI) {
								isConnect = true;
							} else {
								isConnect = false;
							}
						}
					}
					if (isConnect) {
						break;
					}
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						// NOP
					}
				}
				if (isConnect) {
					// 接続後の安定待ち
					try {
						Thread.sleep(3000);
					} catch (Exception e) {
						// NOP
					}
				} else {
					result = false;
				}
			} catch (Exception e) {
				result = false;
				MLog.e("wifi connect error:" + e.getMessage());
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Success restarts the download with every check off. Failure shows the retry dialog,
			// whose yes runs connectWiFiYes and so this task again.
			closeFragmentDialog();
			if (result.booleanValue()) {
				// WiFi接続成功の場合
				showCautionDialog(true, false, false, false, false);
			} else {
				// WiFi接続失敗の場合
				showWiFiConnectDialog(true);
			}
		}
	}
}
