/*
 * Shows one artist's purchase history as a list and lets the user re-download, cancel or inspect
 * each purchase. On first load, getPurchaseHistoryMonthTask either pages the artist's purchases
 * from the server or reads them from the local purchase-history table, and then fills that table
 * month by month while a horizontal bar tracks progress. Each row asks the download DAO whether
 * its purchase is queued, running, failed or done, and redraws when the bound download service
 * reports a change through mServiceListener. A re-download goes through requestReDownload,
 * redownload and addDownloadList, which stage tracks in mDownloadTrackListBeanToAdd and hand them
 * to the service. Before any download starts, showCautionDialog checks storage permission, free
 * space and Wi-Fi.
 */
package jp.co.selrolix.moraroid.activity.menu;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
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
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.system.Os;
import android.system.StructStatVfs;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import jp.co.selrolix.moraroid.activity.download.DownloadList;
import jp.co.selrolix.moraroid.activity.download.DownloadSelect;
import jp.co.selrolix.moraroid.activity.download.bean.DownloadPackageBean;
import jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackBean;
import jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackListBean;
import jp.co.selrolix.moraroid.activity.download.db.DownloadTrackDao;
import jp.co.selrolix.moraroid.activity.download.service.DownloadService;
import jp.co.selrolix.moraroid.activity.download.service.IDownloadService;
import jp.co.selrolix.moraroid.activity.download.service.IDownloadServiceCallback;
import jp.co.selrolix.moraroid.activity.download.utils.DownloadUtils;
import jp.co.selrolix.moraroid.activity.music.MusicPackage;
import jp.co.selrolix.moraroid.activity.preferences.SelectDataStorageLocation;
import jp.co.selrolix.moraroid.activity.search.FlickSearchListener;
import jp.co.selrolix.moraroid.activity.search.ForwardingDiscography;
import jp.co.selrolix.moraroid.adapter.PurchaseHistorySearchSuggestionsAdapter;
import jp.co.selrolix.moraroid.bean.MoraDialogBean;
import jp.co.selrolix.moraroid.bean.MusicPackageBean;
import jp.co.selrolix.moraroid.bean.PurchaseHistoryTermBean;
import jp.co.selrolix.moraroid.bean.PurchaseInquiryConfigBean;
import jp.co.selrolix.moraroid.bean.TrackListBean;
import jp.co.selrolix.moraroid.bean.meta.BaseResBean;
import jp.co.selrolix.moraroid.bean.meta.GetDownloadUrlParamBean;
import jp.co.selrolix.moraroid.bean.meta.GetDownloadUrlResBean;
import jp.co.selrolix.moraroid.bean.meta.GetDownloadUrlResResultBean;
import jp.co.selrolix.moraroid.bean.meta.GetDownloadUrlResTrackBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseHistoryResBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseHistoryResultResBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseRequestResBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.MoraException;
import jp.co.selrolix.moraroid.core.MoraThread;
import jp.co.selrolix.moraroid.core.MoraThreadListener;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.db.TableAccount;
import jp.co.selrolix.moraroid.db.TablePurchaseHistory;
import jp.co.selrolix.moraroid.db.TablePurchaseHistoryMonth;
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
import jp.co.selrolix.moraroid.view.OnListViewItemDoubleTapListener;
import jp.co.selrolix.moraroid.view.OnListViewItemFlickListener;
import jp.co.selrolix.moraroid.webstore.WebStoreAction;
import jp.co.selrolix.moraroid.widget.FlickListViewBookmark;
import jp.co.selrolix.moraroid.widget.ListViewAdapter;
import jp.co.selrolix.moraroid.widget.ListViewLayoutManager;
import jp.co.selrolix.moratouch.R;

public class PurchaseHistoryArtistDetails extends ThreadActivity
		implements SwipeRefreshLayout.OnRefreshListener{
	
	/**
	 * Intent extra keys read in threadOnCreateInit; start fills both of them.
	 */
	public static final String INTENT_ARTIST_NO = "Artistno";
	public static final String INTENT_ARTIST_NAME = "Artistname";
	/**
	 * Static, so the inquiry form URL outlives this activity instance; it is copied from
	 * StaticInfo at the start of every purchase-history task.
	 */
	private static String mInquiryUrl = "";
	private String mIntentArtistNo;
	private String mIntentArtistName;

	/**
	 * True until the first run of getPurchaseHistoryMonthTask finishes its artist-only load; later
	 * runs take the month-by-month branch instead.
	 */
	private Boolean mTargetgetFlag = true;
	private ArrayList<PurchaseHistoryResultResBean> mAdapterList = new ArrayList<PurchaseHistoryResultResBean>();
	private ProgressBar mProgressBar;
	private boolean mIsPurchaseHistoryTask = false;
	private boolean mShowHiresCautionState = false;
	/**
	 * Cleared when the user leaves for another screen, which stops the paging loops in onRefresh
	 * and the history task; only this initializer sets it to true.
	 */
	private boolean mGetPurchaseHistory = true;
	/**
	 * Set to true at the start of each re-download; the dialog methods set it to false so that the
	 * thread does not close the dialog they have just shown.
	 */
	private boolean mCloseDialogFlag = true;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * True between customOnResume and onPause; exceptions sent by the service are shown only while
	 * it is true.
	 */
	private boolean mActive = false;
	/**
	 * Staging list that addDownloadList fills and downloaderAddAndStart hands to the service and
	 * then clears.
	 */
	private DownloadTrackListBean mDownloadTrackListBeanToAdd = new DownloadTrackListBean();
	/**
	 * Overall percent of the running download, written by the progress callback and appended to
	 * the status text in the row.
	 */
	private int mDownloadProgressInt = 0;
	/**
	 * Last status text and progress seen for a running row; getView reuses them when a row's
	 * status has moved on but a download is still in progress.
	 */
	private String recentDownloadStatus = "";
	private int recentDownloadProgress = 0;
	private int recentDownloadProgressMax = 100;
	/**
	 * Purchase ID of the last completion toast, so that a purchase with several tracks shows only
	 * one completion message; a start message resets it to -1.
	 */
	private int mLastCompletePurchaseId = -1;
	/**
	 * Uptime in milliseconds of the last accepted progress update, used to limit list refreshes to
	 * one per second.
	 */
	private float mUpdateProgressTime = 0;
	/**
	 * Item ID passed to downloaderStart; every assignment in this class sets Integer.MIN_VALUE,
	 * which selects startDownloadFirst.
	 */
	private int mClickItemId;
	/**
	 * Whether the tracks being started include hi-res or lossless files; the Wi-Fi caution check
	 * reads it.
	 */
	private boolean mIsInHiresOrLossless;
	/**
	 * Purchase IDs whose re-download request is still in progress; a row in this set shows the
	 * getting-data state and ignores further download taps.
	 */
	private HashSet<Integer> mAddDownloadListPurchaseId = new HashSet<Integer>();

	private Context mContext;
	/**
	 * Months still to be synced into the local table, consumed from index 0 by the history task;
	 * mAllGetMonth keeps the starting count for the progress ratio.
	 */
	private ArrayList<String> mGetMonthList;
	private int mAllGetMonth;
	/**
	 * Row index of the last tapped item; the menu handlers read mAdapterList at this index.
	 */
	private int mClickItemPosition;

	protected IDownloadService mService;

	private static final String LOG_TAG = "PurchaseHistoryArtistDetails->";

	/**
	 * イベントなし時のEmpty表示の設定
	 *
	 */
	private OnListViewGetViewListener emptyViewListener = new OnListViewGetViewListener() {
		// Draws the single placeholder row used when mAdapterList is empty; setClickable(true)
		// makes the row take its own touches.
		@Override
		public View onGetView(Context context, int position, View v, ViewGroup parent) throws Exception {
			((TextView)v.findViewById(R.id.Common_ListItem_Text)).setText(R.string.PURCHASEHISTORY_EMPTY_TEXT);
			setText1Color(v.findViewById(R.id.Common_ListItem_Text));
			v.setClickable(true);
			return v;
		}
	};

	/**
	 * Listviewアイテム表示挙動の設定
	 *
	 */
	private OnListViewGetViewListener listItemViewListener = new OnListViewGetViewListener() {
		// Fills one purchase row: its texts, format and type icons, coupon line and cover art, and
		// then one of five download states found by scanning the download queue, each with its own
		// click action.
		@Override
		public View onGetView(Context context, final int position, View v, ViewGroup parent) throws Exception {
			// リソースのセット
			final PurchaseHistoryResultResBean bean = mAdapterList.get(position);
			// Rows with this label code hide the format, kind, type icon and migration block, and
			// get no re-download entries in the menu.
			final boolean isRelaseItem = "43300001".equals(bean.labelCode);

			// 購入日
			final TextView viewRegDate = ((TextView)v.findViewById(R.id.RegDate));
			viewRegDate.setText(getString(R.string.COMMON_STR_PURCHASE_DATE) + " " + bean.purchaseDate + " " + bean.purchaseTime);
			// レシート番号
			final TextView viewReceiptNo = ((TextView) v.findViewById(R.id.ReceiptNo));
			viewReceiptNo.setText(getString(R.string.COMMON_STR_PURCHASE_RECEIPT_NO) + " " + bean.receiptNo);
			viewReceiptNo.setVisibility(View.VISIBLE);

			LinearLayout releasePurchase = (LinearLayout)v.findViewById(R.id.Layout_ReleasePurchase);
			releasePurchase.setVisibility(View.GONE);
			//レーベルコード43300001の場合, 非表示
			if(!isRelaseItem) {
				// Shown here because it was hidden just above; a recycled view may still have it
				// hidden from an earlier row.
				releasePurchase.setVisibility(View.VISIBLE);

				// フォーマット形態
				String mediaFormatText = "";
				// Util.getMediaFormatTextType turns the format number and media flag into a type
				// code; each case picks a resource string, and an unknown code leaves the text
				// blank, which hides the view below.
				switch(Util.getMediaFormatTextType(bean.mediaFormatNo, String.valueOf(bean.mediaFlg))) {
					case 1:
						//AAC
						mediaFormatText = getString(R.string.PURCHASEHISTORY_MEDIA_FORMAT_TEXT_TYPE_AAC);
						break;
					case 2:
						//AVC
						mediaFormatText = getString(R.string.PURCHASEHISTORY_MEDIA_FORMAT_TEXT_TYPE_AVC);
						break;
					case 12:
						//lossless
						mediaFormatText = getString(R.string.PURCHASEHISTORY_MEDIA_FORMAT_TEXT_TYPE_LOSSLESS);
						break;
					case 11:
						//dsd
						switch (bean.mediaType) {
							// For type code 11 the label depends on mediaType: 9 and 10 each have
							// their own string, and any other value gives no label.
							case 9:
								mediaFormatText = getString(R.string.PURCHASEHISTORY_MEDIA_TYPE_DSF);
								break;
							case 10:
								mediaFormatText = getString(R.string.PURCHASEHISTORY_MEDIA_TYPE_DSDIFF);
								break;
							default:
								mediaFormatText = "";
								break;
						}
						break;
					case 10:
						//flac
						mediaFormatText = getString(R.string.PURCHASEHISTORY_MEDIA_FORMAT_TEXT_TYPE_FLAC);
						break;
					default:
						mediaFormatText = "";
						break;
				}
				TextView viewMediaFormatText = (TextView) v.findViewById(R.id.MediaFormatText);
				if(Util.isEmpty(mediaFormatText)) {
					viewMediaFormatText.setVisibility(View.GONE);
				} else {
					viewMediaFormatText.setVisibility(View.VISIBLE);
					viewMediaFormatText.setText(mediaFormatText);
				}
				// 形態
				String kindText = "";
				// Kind 1, or kind 3 with more than one track, is labelled as a package; for
				// example kind 3 with trackCount 1 gets the single label.
				if (bean.kind == 1 ||
						(bean.kind == 3 && bean.trackCount > 1)) {
					//アルバム
					kindText = getString(R.string.PURCHASEHISTORY_KIND_PACKAGE);
				} else {
					//曲
					kindText = getString(R.string.PURCHASEHISTORY_KIND_SINGLE);
				}
				((TextView) v.findViewById(R.id.KindText)).setText(kindText);

				// 移行フラグが1の場合, 移行表示
				if("1".equals(bean.migrationFlg)) {
					((TextView) v.findViewById(R.id.DLcnt_Migration_Text)).setVisibility(View.VISIBLE);
				}
			}

			// 形態Icon
			ImageView viewTypeIcon = (ImageView) v.findViewById(R.id.TypeIcon);
			// Both icons start hidden so that a recycled view does not keep an icon from another
			// row; only the kind and format cases below show one.
			ImageView viewMediaFormatIcon = (ImageView) v.findViewById(R.id.MediaFormatIcon);
			viewTypeIcon.setVisibility(View.GONE);
			viewMediaFormatIcon.setVisibility(View.GONE);
			//レーベルコード43300001の場合, 非表示

			if(!isRelaseItem){
				if(bean.kind == 3){
					//MV
					viewTypeIcon.setImageResource(R.drawable.type_video_single);
					viewTypeIcon.setVisibility(View.VISIBLE);
				} else {
					switch(bean.mediaFormatNo) {
					case 12:
					case 13:
						viewMediaFormatIcon.setVisibility(View.VISIBLE);
						break;
					case 15:
						viewMediaFormatIcon.setImageResource(R.drawable.logo_lossless);
						viewMediaFormatIcon.setVisibility(View.VISIBLE);
						break;
					default:
						break;
					}
				}
			}

			// 購入地域
			TextView viewPref = ((TextView)v.findViewById(R.id.RegPref));
			String pref = bean.address;
			// The area is shown with its suffix only when it is non-blank and does not end with
			// the not-registered marker string; otherwise the view is hidden.
			if (pref != null &&
					pref.trim().length() > 0 &&
					!pref.endsWith(getString(R.string.COMMON_STR_NOT_PURCHASE_REGIST_GPS_PREF))) {
				//地域が存在し、未登録でない場合のみ表示
				pref += getString(R.string.COMMON_STR_PURCHASE_AREA);
				viewPref.setText(pref);
			} else {
				viewPref.setVisibility(View.GONE);
			}
			// title
			((TextView)v.findViewById(R.id.Title)).setText(bean.title);

			//mora point couponの場合, クーポンID表示
			LinearLayout layoutCoupon = (LinearLayout)v.findViewById(R.id.Layout_Coupon_ID);
			layoutCoupon.setVisibility(View.GONE);
			// Coupon rows show their coupon ID line; for all other rows it stays hidden.
			if(isMoraPointCoupon(bean)) {
				final TextView couponId = (TextView)v.findViewById(R.id.Coupon_ID);
				layoutCoupon.setVisibility(View.VISIBLE);
				couponId.setText(getString(R.string.COMMON_STR_PURCHASE_COUPON_ID) + " " + bean.purchaseCouponId);
			}
			// artist
			((TextView)v.findViewById(R.id.Artist)).setText(bean.artistName);
			// image
			String url;
			// A full-size image name is joined to packageUrl; without one the row uses imageUrl,
			// and an empty result skips the Picasso load.
			if(!Util.isEmpty(bean.fullsizeimage)) {
				url = bean.packageUrl + bean.fullsizeimage;
			} else {
				url = bean.imageUrl;
			}
			ImageView coverArt = ((ImageView)v.findViewById(R.id.CoverArt));
			if(!Util.isEmpty(url)) {
				Picasso.with(getApplicationContext()).load(url).placeholder(R.drawable.nowloading_jacket_200).into(coverArt);
			}

			ProgressBar viewProgressBar = (ProgressBar)v.findViewById(R.id.ITEM_PROGRESS);
			final TextView viewDate = (TextView)v.findViewById(R.id.Common_T2_ReleaseDate);
			final TextView viewProgressText = (TextView)v.findViewById(R.id.Progress_Text);
			ProgressBar viewWaitingDownload = (ProgressBar)v.findViewById(R.id.Waiting_Download);
			ImageView viewDownloadCancelIcon = (ImageView)v.findViewById(R.id.Download_cancel_icon);
			ImageView viewDownloadStopIcon = (ImageView)v.findViewById(R.id.Download_stop_icon);
			TextView viewDownloadCanceling = (TextView)v.findViewById(R.id.Download_canceling);
			TextView viewGettingData = (TextView)v.findViewById(R.id.Getting_Data);
			ImageView viewDownloadIcon = (ImageView)v.findViewById(R.id.Download_Btn);
			TextView viewDownloadComplete = (TextView)v.findViewById(R.id.Download_Complete);
			TextView viewDownloadError = (TextView)v.findViewById(R.id.Download_Error);
			// Every download-state view is reset to invisible first, because list views are
			// recycled and only the branch chosen below shows its own views.
			viewDownloadCancelIcon.setVisibility(View.INVISIBLE);
			viewDownloadStopIcon.setVisibility(View.INVISIBLE);
			viewDownloadIcon.setVisibility(View.INVISIBLE);
			viewWaitingDownload.setVisibility(View.INVISIBLE);
			viewDownloadComplete.setVisibility(View.INVISIBLE);
			viewDownloadError.setVisibility(View.INVISIBLE);
			viewDownloadCanceling.setVisibility(View.INVISIBLE);
			viewGettingData.setVisibility(View.INVISIBLE);
			// 0:未ダウンロード 1:待機中 2:ダウンロード中 3:エラー 4:完了
			int downloadIconType;
			// Starts at complete (4) when StaticInfo has this purchase recorded, else not
			// downloaded (0); a pending request in mAddDownloadListPurchaseId overrides this with
			// waiting (1).
			boolean isDownloaded = StaticInfo.isDownloaded(bean.purchaseId);
			if(isDownloaded) {
				downloadIconType = 4;
			} else {
				downloadIconType = 0;
			}
			int index = 0;
			String statusText = "";
			String downloadGroupId = "";
			int progress = 0;
			int progressMax = 100;
			DownloadPackageBean downloadPackageBean = null;

			if(mAddDownloadListPurchaseId.contains(bean.purchaseId)) {
				downloadIconType = 1;
			}
			// Walks the download queue by index until it finds the first track with this purchase
			// ID; if nothing matches, the state chosen above stays. A new DAO is opened on each
			// pass and closed in finally.
			while ( true ){
				DownloadTrackDao downloadTrackDao = new DownloadTrackDao(getApplicationContext(), false);
				try {
					DownloadTrackListBean downloadTrackListBean = downloadTrackDao.getListForUi();
					DownloadTrackBean downloadTrackBean = downloadTrackDao.getByIndex(index);
					downloadPackageBean = null;
					// A null result means the end of the queue; the loop leaves with
					// downloadPackageBean set to null.
					if ( downloadTrackBean == null ) {
						break;
					}
					downloadGroupId = downloadTrackBean.getDownloadGroupId();
					int purchaseId = downloadTrackBean.getPurchaseId();
					if ( bean.purchaseId != purchaseId ) {
						index++;
						continue;
					}
					// A match past the head of the queue means the purchase is queued behind
					// another download, so the row shows waiting with that track's status text.
					if ( index > 0 ) {
						statusText = downloadTrackBean.getStatusString(context);
						downloadIconType = 1;
						break;
					}
					// For the head of the queue, the package bean of its download group supplies
					// the track counts used to work out overall progress.
					downloadTrackListBean = downloadTrackDao.getListByDownloadGroupId(downloadGroupId);
					downloadPackageBean = downloadTrackListBean.getDownloadPackageBean(downloadTrackBean.getDownloadGroupId());

					int status = downloadTrackBean.getStatus();
					statusText = downloadTrackBean.getStatusString(context);
					// While downloading, the callback's overall percent is appended, e.g. status
					// text plus " (40%)", and kept for later redraws.
					if ( status == DownloadTrackBean.STATUS_DOWNLOADING ) {
						statusText += " (" + Integer.toString(mDownloadProgressInt) + "%)";
						recentDownloadStatus = statusText;
					}

					if (status == DownloadTrackBean.STATUS_DOWNLOADING || status == DownloadTrackBean.STATUS_SUCCESS) {
						if ( downloadPackageBean != null ) {
							int successTrackCnt = downloadPackageBean.getSuccessTrackCnt();
							int totalTrackCnt = downloadPackageBean.getTotalTrackCnt();
							// Progress is counted in hundredths of a track: with 3 of 10 tracks
							// done and the current one at 40, the bar shows 340 of 1000.
							progress = successTrackCnt*100 + downloadTrackBean.getProgress();
							progressMax = totalTrackCnt*100;
						} else {
							progressMax = 100;
							progress = downloadTrackBean.getProgress();
						}
						recentDownloadProgress = progress;
						recentDownloadProgressMax = progressMax;
						downloadIconType = 2;
					} else if ( status == DownloadTrackBean.STATUS_PREPARE || status == DownloadTrackBean.STATUS_SEND_COMPLETE || status == DownloadTrackBean.STATUS_COMPLETE ) {
						// These statuses still show the progress bar, using the track's own
						// progress on the default max of 100.
						progress = downloadTrackBean.getProgress();
						downloadIconType = 2;
					} else if ( status != DownloadTrackBean.STATUS_ERROR &&
							( status != DownloadTrackBean.STATUS_WAITING || mService == null || mService.isDownloadActive() ) ) {
						// Any other status that is not an error, or a waiting status while the
						// service is missing or active, reuses the last running progress if a
						// percent has been seen; otherwise the row shows waiting.
						if ( mDownloadProgressInt > 0 ) {
							statusText = recentDownloadStatus;
							progress = recentDownloadProgress;
							progressMax = recentDownloadProgressMax;
							downloadIconType = 2;
						} else {
							downloadIconType = 1;
						}
					} else {
						// An error, or a waiting status with the service idle, shows state 3 with
						// an error or waiting label that tells the user to check the download
						// list.
						if ( status == DownloadTrackBean.STATUS_ERROR ) {
							statusText = getString(R.string.PURCHASEHISTORY_DOWNLAOD_ERROR_STATUS);
						} else {
							statusText = getString(R.string.PURCHASEHISTORY_DOWNLAOD_WAITING_STATUS);
						}
						downloadIconType = 3;
					}
					break;
				} finally {
					downloadTrackDao.close();
				}
			}
			// 0 shows the download button, 1 waiting or getting data, 2 the progress bar, 3 the
			// error mark and 4 the complete mark.
			switch(downloadIconType) {
			case 0:
				viewDate.setText("");
				viewProgressText.setVisibility(View.INVISIBLE);
				viewProgressBar.setVisibility(View.INVISIBLE);

				// Package purchases get the alternative download icon; other rows keep the
				// layout's icon.
				if((bean.kind == 1) || (bean.kind == 3 && bean.trackCount > 1)) {
					viewDownloadIcon.setImageResource(R.drawable.singledl1);
				}

				viewDownloadIcon.setVisibility(View.VISIBLE);
				// Does the same as reDownloadHandler, but for the row at this position; the set
				// check ignores repeated taps while a request is pending.
				viewDownloadIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						PurchaseHistoryResultResBean bean = mAdapterList.get(position);
						if(mAddDownloadListPurchaseId.contains(bean.purchaseId))
						{
							return;
						}
						mAddDownloadListPurchaseId.add(bean.purchaseId);
						updateListViewItem();

						ArrayList<PurchaseHistoryResultResBean> resBeanList = new ArrayList<PurchaseHistoryResultResBean>();
						resBeanList.add(bean);
						requestReDownload(resBeanList, true);
					}
				});
				break;
			case 2:
				viewDate.setText(statusText);
				viewProgressBar.setVisibility(View.VISIBLE);
				viewProgressBar.setMax(progressMax);
				viewProgressBar.setProgress(progress);
				viewDownloadStopIcon.setVisibility(View.VISIBLE);
				final String clickGroupId = downloadGroupId;
				// Tapping the progress bar cancels the running download; it hides the bar and stop
				// icon and shows the canceling label at once.
				viewProgressBar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View vi) {
						viewProgressBar.setVisibility(View.INVISIBLE);
						viewDownloadStopIcon.setVisibility(View.INVISIBLE);
						viewDownloadCanceling.setVisibility(View.VISIBLE);

						DownloadTrackDao downloadTrackDao = new DownloadTrackDao(getApplicationContext(), false);
						DownloadTrackListBean list = null;
						try {
							list = downloadTrackDao.getList();
						} finally {
							downloadTrackDao.close();
						}
						// Acts only when the clicked row's group is at the head of the queue, so
						// only the group that is downloading can be stopped here.
						if (list == null || list.size() == 0) {
							return;
						}
						String s = list.getDownloadGroupIdByIndex(0);
						if (!s.equals(clickGroupId)) {
							return;
						}
						try {
							// After terminateDownload, this polls isDownloadActive up to 10 times,
							// 200 ms apart, so it waits at most about 2 seconds before editing the
							// list.
							if (mService != null) {
								mService.terminateDownload();

								//terminateDownload呼び出し後は早急に次処理を呼び出すとSQLITE3_BUSYエラーとなる場合があり得るので
								//ダウンロードの終了をDBでポーリングして確認する。
								for (int i=0; mService.isDownloadActive(); i++) {
									if (i >=10) {
										break;
									}
									Thread.sleep(200);
								}

								// Drops the notification and this group, asks the service to
								// resend its list, and deletes temporary files in both internal
								// and external temp directories.
								mService.removeNotification();
								mService.removeListByDownloadGroupId(s);
								mService.requestList();
								DownloadService.clearTempDirectory(PurchaseHistoryArtistDetails.this);
								DownloadService.clearTempDirectoryExternal(PurchaseHistoryArtistDetails.this);

								DownloadTrackDao downloadTrackDao2 = new DownloadTrackDao(getApplicationContext(), false);
								DownloadTrackListBean downloadTrackListBean = null;
								try {
									downloadTrackListBean = downloadTrackDao2.getList();
								} finally {
									downloadTrackDao2.close();
								}
								// If other groups remain queued, downloading restarts with the
								// first of them through the caution checks, beginning with the
								// permission check.
								if( downloadTrackListBean.size() > 0 ) {
									mIsInHiresOrLossless = downloadTrackListBean.IsInHiresOrLossless();
									mClickItemId = Integer.MIN_VALUE;
									showCautionDialog(true, true, true, true, false);
								}
								updateListViewItem();
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(PurchaseHistoryArtistDetails.this, getString(R.string.PURCHASEHISTORY_DOWNLAOD_CANCEL), Toast.LENGTH_SHORT).show();
									}
								});
							}
						} catch (RemoteException e) {
							MLog.e("PurchaseHistoryArtistDetails." + "progressBar.onClick", e);
						} catch (InterruptedException e) {
							MLog.e("PurchaseHistoryArtistDetails." + "progressBar.onClick", e);
						}
					}
				});
				break;
			case 1:
				viewDate.setText(statusText);
				viewProgressText.setVisibility(View.INVISIBLE);
				viewProgressBar.setVisibility(View.INVISIBLE);
				PurchaseHistoryResultResBean packageInfo = mAdapterList.get(position);
				// A row with a pending request shows the getting-data label; a queued row shows
				// the cancel icon and waiting spinner instead.
				if(mAddDownloadListPurchaseId.contains(packageInfo.purchaseId)) {
					viewGettingData.setVisibility(View.VISIBLE);
				} else {
					viewDownloadCancelIcon.setVisibility(View.VISIBLE);
					viewWaitingDownload.setVisibility(View.VISIBLE);
				}
				final ImageView viewDownloadCancel = viewDownloadCancelIcon;
				final String listGroupId = downloadGroupId;
				// Removes a queued group from the service list without calling terminateDownload,
				// since it has not started yet.
				viewWaitingDownload.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View vi) {
						viewDownloadCancel.setVisibility(View.INVISIBLE);
						viewWaitingDownload.setVisibility(View.INVISIBLE);
						viewDownloadCanceling.setVisibility(View.VISIBLE);
						try {
							if (mService != null) {
								mService.removeListByDownloadGroupId(listGroupId);
								mService.requestList();
								updateListViewItem();
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(PurchaseHistoryArtistDetails.this, getString(R.string.PURCHASEHISTORY_DOWNLAOD_CANCEL), Toast.LENGTH_SHORT).show();
									}
								});
							}
						} catch (RemoteException e) {
							MLog.e("PurchaseHistoryArtistDetails." + "waitingDownload.onClick", e);
						}
					}
				});
				break;
			case 3:
				viewDate.setText(statusText + getString(R.string.PURCHASEHISTORY_DOWNLAOD_CHECK_DOWNLOAD_LIST));
				viewDownloadError.setVisibility(View.VISIBLE);
				viewProgressText.setVisibility(View.INVISIBLE);
				viewProgressBar.setVisibility(View.INVISIBLE);
				final String clickGroupIdError = downloadGroupId;
				// Tapping the error mark removes the failed group, but only when it is at the head
				// of the queue, and then restarts any remaining groups.
				viewDownloadError.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						viewDownloadError.setVisibility(View.INVISIBLE);
						viewDownloadCanceling.setVisibility(View.VISIBLE);
						DownloadTrackDao downloadTrackDao = new DownloadTrackDao(getApplicationContext(), false);
						DownloadTrackListBean list = null;
						try {
							list = downloadTrackDao.getList();
						} finally {
							downloadTrackDao.close();
						}
						// An empty queue or a different head group leaves the canceling label
						// showing and changes nothing.
						if (list == null || list.size() == 0) {
							return;
						}
						String s = list.getDownloadGroupIdByIndex(0);
						if (!s.equals(clickGroupIdError))
						{
							return;
						}
						try {
							if (mService != null) {
								mService.removeNotification();
								mService.removeListByDownloadGroupId(s);
								mService.requestList();

								DownloadService.clearTempDirectory(PurchaseHistoryArtistDetails.this);
								DownloadService.clearTempDirectoryExternal(PurchaseHistoryArtistDetails.this);
								DownloadTrackDao downloadTrackDao2 = new DownloadTrackDao(getApplicationContext(), false);
								DownloadTrackListBean downloadTrackListBean = null;
								try {
									downloadTrackListBean = downloadTrackDao2.getList();
								} finally {
									downloadTrackDao2.close();
								}
								if (downloadTrackListBean.size() > 0) {
									mIsInHiresOrLossless = downloadTrackListBean.IsInHiresOrLossless();
									mClickItemId = Integer.MIN_VALUE;
									showCautionDialog(true, true, true, true, false);
								}
								updateListViewItem();
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(PurchaseHistoryArtistDetails.this, getString(R.string.PURCHASEHISTORY_DOWNLAOD_CANCEL), Toast.LENGTH_SHORT).show();
									}
								});
							}
						} catch (RemoteException e) {
							// On a service call failure the error mark comes back and the
							// canceling label is hidden, so the user can try again.
							viewDownloadError.setVisibility(View.VISIBLE);
							viewDownloadCanceling.setVisibility(View.INVISIBLE);
							MLog.e("PurchaseHistoryArtistDetails." + "downloadError.onClick", e);
						}
					}
				});
				break;
			case 4:
				viewDate.setText("");
				viewProgressText.setVisibility(View.INVISIBLE);
				viewProgressBar.setVisibility(View.INVISIBLE);
				viewDownloadComplete.setVisibility(View.VISIBLE);
				if( bean.kind == 1 && downloadPackageBean != null && downloadPackageBean.getTotalTrackCnt() > 1 ||
						bean.kind == 3 && bean.trackCount > 1) {
					viewDownloadComplete.setVisibility(View.VISIBLE);
				} else {
					viewDownloadComplete.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}

			// Text colours are applied to every text view of the row on each call, after all
			// content and visibility is set.
			setText1Color(v.findViewById(R.id.Title));
			setText1Color(v.findViewById(R.id.Coupon_ID));
			setText1Color(v.findViewById(R.id.Artist));
			setText1Color(v.findViewById(R.id.DLsupport_Text));
			setText1Color(v.findViewById(R.id.DLcnt_Migration_Text));
			setText1Color(v.findViewById(R.id.RegDate));
			setText1Color(v.findViewById(R.id.ReceiptNo));
			setText2Color(v.findViewById(R.id.MediaFormatText));
			setText2Color(v.findViewById(R.id.KindText));
			setText2Color(v.findViewById(R.id.ReviewCount));
			setText2Color(v.findViewById(R.id.RegPref));
			return v;
		}
	};

	// リストアイテムをクリックした時の挙動
	private OnListViewItemClickListener listItemClickListener = new OnListViewItemClickListener() {
		// Stores the tapped position for the menu handlers and builds the menu items: one
		// re-download entry for single items or two for packages, a coupon copy entry for coupon
		// rows, and the inquiry entry for all rows.
		@Override
		public void onViewClick(final Context context, final int position, final View v, ViewGroup parentView) throws Exception {
			mClickItemPosition = position;
			final PurchaseHistoryResultResBean bean = mAdapterList.get(position);

			if(bean == null) {
				return;
			}

			final boolean isRelaseItem = "43300001".equals(bean.labelCode);
			//ベースリストに表示するコンポーネントを追加
			ArrayList<MoraDialogBean> listSource = new ArrayList<MoraDialogBean>();

			// Rows with this label code get no re-download entries; a tap on them offers only the
			// coupon copy and the inquiry.
			if(!isRelaseItem) {
				//再ダウンロード(アルバムの場合は選択とアルバム全体)
				if (bean.kind != 1 && (bean.kind != 3 || bean.trackCount <= 1)) {
					listSource.add(new MoraDialogBean(getString(R.string.DIALOG_BTN_STR_REDOWNLOAD), reDownloadHandler));
				} else {
					listSource.add(new MoraDialogBean(getString(R.string.DIALOG_BTN_STR_REDOWNLOAD_SELECT), reDownloadSelectHandler));
					listSource.add(new MoraDialogBean(getString(R.string.DIALOG_BTN_STR_REDOWNLOAD_ALBUM), reDownloadHandler));
				}
			}
			//mora coupon id copy
			if(isMoraPointCoupon(bean)){
				listSource.add(new MoraDialogBean(getString(R.string.DIALOG_BTN_STR_COUPON_ID_COPY), couponIdCopyHandler));
			}
			//購入問い合わせ
			listSource.add(new MoraDialogBean(getString(R.string.DIALOG_BTN_STR_PURCHASE_INQUIRY), purchaseInquiryHandler));
			// メニューダイアログ表示
			closeFragmentDialog();
			// Any open dialog is closed first, and the new menu fragment is kept in
			// MoraActivity.mDialogFragment; commitAllowingStateLoss lets the commit go through
			// even after the state has been saved.
			MoraActivity.mDialogFragment = PurchaseHistory2.MenuDialogFragment.newInstance(bean.title, listSource);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(MoraActivity.mDialogFragment, null);
			ft.commitAllowingStateLoss();

		}
	};

	// リストアイテムをフリックした時の挙動
	private OnListViewItemFlickListener listItemFlickListener = new FlickSearchListener(this, new ForwardingDiscography() {
		// Passes the row's materialNo to the discography search; migrated rows and rows with the
		// label code get Integer.MIN_VALUE instead, and their flick state is cleared.
		@Override
		public void setForwardingHint(Intent intent, int position) {
			PurchaseHistoryResultResBean bean = mAdapterList.get(position);
			if (!"1".equals(bean.migrationFlg) && !"43300001".equals(bean.labelCode)) {
				intent.putExtra("materialNo", bean.materialNo);
			} else {
				((FlickListViewBookmark) mListView).clearFlicking();
				intent.putExtra("materialNo", Integer.MIN_VALUE);
			}
		}
	});

	// リストアイテムをダブルタップした時の挙動
	private OnListViewItemDoubleTapListener listItemDoubleTapListener = new OnListViewItemDoubleTapListener() {
		// A double tap opens the package screen through packageHandler, but only for rows that are
		// neither migrated nor carry the label code.
		@Override
		public void onDoubleTap(View view, int position) throws Exception {
			PurchaseHistoryResultResBean bean = mAdapterList.get(position);
			if (!"1".equals(bean.migrationFlg) && !"43300001".equals(bean.labelCode)) {
				mClickItemPosition = position;
				packageHandler.onClick(view);
			}
		}
	};

	/**
	 * When the download service connects, this keeps its interface in mService and registers
	 * mServiceListener; on disconnect mService is set to null, which the download methods check
	 * before any service call.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MLog.d("PurchaseHistoryArtistDetails.mServiceConnection.onServiceConnected, componentname = " + name + ", ibinder = " + service);
			mService = IDownloadService.Stub.asInterface(service);
			try {
				mService.addListener(mServiceListener);
			} catch (Throwable t) {
				MLog.e("PurchaseHistoryArtistDetails.mServiceConnection.onServiceConnected", t);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			MLog.d("PurchaseHistoryArtistDetails.mServiceConnection.onServiceDisconnected, componentname = " + name);
			mService = null;
		}
	};

	private IDownloadServiceCallback mServiceListener = new IDownloadServiceCallback.Stub() {
		@Override
		public void updateBean(int message, DownloadTrackBean bean) throws RemoteException {
			MLog.d("PurchaseHistoryArtistDetails.updateBean message:" + message);
			// Finds the row index of the updated purchase for logging; it stays -1 when the
			// purchase is not in this artist's list.
			int position = 0;
			boolean isFound = false;
			try {
				int purchaseId = bean.getPurchaseId();
				for (PurchaseHistoryResultResBean resultRes : mAdapterList) {
					if (resultRes.purchaseId == purchaseId) {
						isFound = true;
						break;
					}
					position++;
				}
			} catch (Exception e) {
				MLog.e("PurchaseHistoryArtistDetails.catch Exception", e);
				return;
			}
			if (!isFound) {
				position = -1;
			}
			DownloadTrackDao downloadTrackDao = new DownloadTrackDao(getApplicationContext(), false);
			DownloadPackageBean downloadPackageBean;
			try {
				// Reads the package bean of the track's group for its track counts; the DAO is
				// closed even if the lookup throws.
				downloadPackageBean = downloadTrackDao.getListByDownloadGroupId(bean.getDownloadGroupId()).getDownloadPackageBean(bean.getDownloadGroupId());
			} finally {
				downloadTrackDao.close();
			}
			// Callbacks arrive through the service binder, so toasts are posted to the main looper
			// here.
			Handler handler = new Handler(Looper.getMainLooper());
			// アルバム単位のダウンロードかどうか
			boolean isPackage = bean.getKind() == 1 && downloadPackageBean != null && downloadPackageBean.getTotalTrackCnt() > 1 ||
					bean.getKind() == 3 && bean.getTrackNo() > 1;
			// The toast title is artist and package title for a package download, or artist and
			// track title otherwise, joined by a fullwidth solidus.
			String title;
			if (isPackage) {
				title = bean.getPackageArtist() + "\uff0f" + bean.getPackageTitle();
			} else {
				title = bean.getPackageArtist() + "\uff0f" + bean.getTitle();
			}
			final int index = position;
			boolean isUpdate = true;
			switch (message) {
				// On start, the progress state is reset; the start toast appears for non-package
				// downloads and for the first track of a package, so an album gives one toast
				// rather than one per track.
				case DownloadService.UPDATE_BEAN_MESSAGE_START:
					mLastCompletePurchaseId = -1;
					mUpdateProgressTime = 0;
					if (!isPackage || bean.getTrackNo() == 1) {
						mDownloadProgressInt = 0;
						final String startToastString = getString(R.string.PURCHASEHISTORY_DOWNLAOD_PREFIX) + title + getString(R.string.PURCHASEHISTORY_DOWNLAOD_START_SUFFIX);
						handler.post(new Runnable() {
							@Override
							public void run() {
								MLog.d("PurchaseHistoryArtistDetails.UpdateItem index: " + index);
								Toast.makeText(PurchaseHistoryArtistDetails.this, startToastString, Toast.LENGTH_SHORT).show();
							}
						});
					}
					// A start message does not redraw the list; the first progress or status
					// change does.
					isUpdate = false;
					break;
				case DownloadService.UPDATE_BEAN_MESSAGE_PROGRESS:
					// 進捗更新は1秒間隔
					float now = SystemClock.uptimeMillis();
					// Progress updates closer than 1000 ms to the last accepted one are dropped
					// and do not redraw the list.
					if (now - mUpdateProgressTime < 1000) {
						isUpdate = false;
						break;
					}
					mUpdateProgressTime = now;
					int progress = 0;
					if (downloadPackageBean != null && downloadPackageBean.getTotalTrackCnt() > 0) {
						// Overall percent is done tracks over total times 100, plus the current
						// track's progress divided by the total in integer division: 1 of 4 done
						// with the track at 60 gives 25 + 15 = 40.
						progress = (int) ((float) downloadPackageBean.getSuccessTrackCnt() / downloadPackageBean.getTotalTrackCnt() * 100
								+ bean.getProgress() / downloadPackageBean.getTotalTrackCnt());
					}
					// A redraw happens only when the percent is non-zero and has changed since the
					// last update.
					if (progress != 0 && mDownloadProgressInt != progress) {
						mDownloadProgressInt = progress;
					} else {
						isUpdate = false;
					}
					break;
				case DownloadService.UPDATE_BEAN_MESSAGE_SUCCESS:
				case DownloadService.UPDATE_BEAN_MESSAGE_PREPARE:
				case DownloadService.UPDATE_BEAN_MESSAGE_SEND_COMPLETE:
					break;
				case DownloadService.UPDATE_BEAN_MESSAGE_COMPLETE:
					// Records the purchase as downloaded, so its rows show complete even after the
					// queue entry is removed.
					StaticInfo.addDownloadedPurchaseId(bean.getPurchaseId());
					// Each track of a purchase reports completion; comparing with the last
					// completed ID keeps it to one toast per purchase.
					if (bean.getPurchaseId() != mLastCompletePurchaseId) {
						mLastCompletePurchaseId = bean.getPurchaseId();
						final String cmpToastString = getString(R.string.PURCHASEHISTORY_DOWNLAOD_PREFIX) + title + getString(R.string.PURCHASEHISTORY_DOWNLAOD_COMPLETE_SUFFIX);
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(PurchaseHistoryArtistDetails.this, cmpToastString, Toast.LENGTH_SHORT).show();
							}
						});
					}
					break;
				case DownloadService.UPDATE_BEAN_MESSAGE_ERROR:
					// A terminated error comes from a user cancel, which already shows its own
					// toast, so only other errors get the error toast.
					if (bean.getError() != DownloadTrackBean.ERROR_TERMINATED) {
						final String errToastString = getString(R.string.PURCHASEHISTORY_DOWNLAOD_PREFIX) + title + getString(R.string.PURCHASEHISTORY_DOWNLAOD_ERROR_SUFFIX);
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(PurchaseHistoryArtistDetails.this, errToastString, Toast.LENGTH_LONG).show();
							}
						});
					}
					break;
				default:
					// A message code outside the handled set throws RuntimeException back into the
					// binder call.
					throw new RuntimeException("PurchaseHistoryArtistDetails.Unknown message, message = " + message);
			}
			MLog.d("PurchaseHistoryArtistDetails.updateItem: " + isUpdate);
			// The redraw is posted through mHandler, because updateListViewItem and the adapter
			// have to run on the main thread.
			if (isUpdate) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						MLog.d("PurchaseHistoryArtistDetails.UpdateItem index: " + index);
						updateListViewItem();
					}
				});
			}
		}

		// The service sends the exception as serialized bytes; it is rebuilt with
		// ObjectInputStream and shown through doException on the main thread only while the
		// activity is active. Any failure while decoding is only logged.
		@Override
		public void doException(int message, byte[] bytes) throws RemoteException {
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
				final Exception exception = (Exception) ois.readObject();
				if (mActive) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							PurchaseHistoryArtistDetails.this.doException(exception);
						}
					});
				}
			} catch (Exception e) {
				MLog.e("PurchaseHistoryArtistDetails.mServiceListener.doException", e);
			} finally {
				if (ois != null) {
					try {
						ois.close();
					} catch (Exception e) {
					}
				}
			}
		}

		@Override
		public void updateList(DownloadTrackListBean list) throws RemoteException {
		}
	};

	/**
	 * Opens this screen for one artist; FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance in the
	 * task and clears the activities above it.
	 */
	public static void start(Context context, String artistNo, String artistName) {
		Intent intent = new Intent(context, PurchaseHistoryArtistDetails.class);
		intent.putExtra(INTENT_ARTIST_NO, artistNo);
		intent.putExtra(INTENT_ARTIST_NAME, artistName);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * Swipe-to-refresh reloads the artist's purchases from the server on a plain worker thread,
	 * page by page from page 1, then rebuilds the list on the main thread and stops the spinner.
	 */
	@Override
	public void onRefresh() {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				// The old rows are cleared before the first page arrives, so a failed refresh
				// leaves only the pages read so far.
				mAdapterList.clear();
				int pageNum = 1;
				int totalCnt = 0;
				
				try {
					// Ends when the total count from the server is reached; for example a total of
					// 45 with pages of 20 stops after the third page, at 60 >= 45.
					while (mGetPurchaseHistory) {
						MLog.d(LOG_TAG + "onRefresh() artistNo:" + mIntentArtistNo);
						MLog.d(LOG_TAG + "onRefresh() pageNum:" + pageNum);
						
						PurchaseHistoryResBean purchaseHistoryResBean = PurchaseHistory2.getPurchaseHistoryByArtistNo(pageNum, mIntentArtistNo);
						for (PurchaseHistoryResultResBean resultRes : purchaseHistoryResBean.kindList[0].list) {
							mAdapterList.add(resultRes);
						}
						
						// A navigation away during the request stops paging, but rows from the
						// current page are already added.
						if (!mGetPurchaseHistory) {
							break;
						}
						
						totalCnt += purchaseHistoryResBean.kindList[0].list.length;
						MLog.d(LOG_TAG + "onRefresh() totalCnt:" + totalCnt);
						if (totalCnt >= purchaseHistoryResBean.kindList[0].total) {
							// 取得完了
							break;
						}
						
						pageNum++;
					}
					
					// On success the list rebuild runs on the main thread; on error only the
					// spinner is stopped before doException.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							setListView();
							mSwipeRefreshLayout.setRefreshing(false);
						}
					});
				} catch (Exception e) {
					MLog.e("PurchaseHistoryArtistDetails onRefresh error", e);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mSwipeRefreshLayout.setRefreshing(false);
						}
					});
					doException(e);
				}
			}
		})).start();
	}

	/**
	 * Reads the artist number and name from the intent, sets the layout and toolbar, and sets up
	 * the month progress bar and pull-to-refresh.
	 */
	@Override
	public void threadOnCreateInit() throws Exception {
		final Intent intent = getIntent();
		mIntentArtistNo = intent.getStringExtra(INTENT_ARTIST_NO);
		mIntentArtistName = intent.getStringExtra(INTENT_ARTIST_NAME);
		
		colorId = 1;
		setContentView(R.layout.menu_purchase_history_artist_details);
		Toolbar toolbar = findViewById(R.id.mora_toolbar);
		setSupportActionBar(toolbar);

		mProgressBar = (ProgressBar) findViewById(R.id.ProgressBarHorizontal);
		// Progress is kept in thousandths, as onProgressChanged computes it.
		mProgressBar.setMax(1000);
		mProgressBar.setProgress(0);

		mActionBar = getSupportActionBar();
		showActionBar();
		setBackToolBar(); //バックボタンの設定
		setNavigationView();//左メニュー設定


		setToolBarTitle(getString(R.string.PURCHASEHISTORY_ARTIST_PREFIX) + mIntentArtistName +
				getString(R.string.PURCHASEHISTORY_ARTIST_SUFFIX));
		setShowProgressDialog(false);

		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);
			mSwipeRefreshLayout.setColorSchemeResources(
					R.color.swipe_refresh_color1,
					R.color.swipe_refresh_color2,
					R.color.swipe_refresh_color3,
					R.color.swipe_refresh_color4);
			// The refresh listener is set only when the layout has a swipe view, so onRefresh
			// cannot run without mSwipeRefreshLayout.
			mSwipeRefreshLayout.setOnRefreshListener(this);
		}
	}

	
	@Override
	public void customOnResume() throws Exception {
		// Applies the download sleep preference, marks the activity active for service exception
		// forwarding, and resets any search view left open.
		super.customOnResume();
		setSleepMode(Property.getDownloadUnsleep());
		mActive = true;

		if(mSearchView != null){
			mSearchView.clearFocus();
			mSearchView.setQuery("", false);
			mSearchView.onActionViewCollapsed();
		}
	}

	@Override
	public void threadOnCreate() throws Exception {
		// Builds the list of every month the history covers; getPurchaseHistoryMonthTask uses it
		// from its second run on, and finishSyncMainThread reads its size on every run.
		mGetMonthList = PurchaseHistoryTermBean.createInstanceAllTerm().getMonthList();
		mAllGetMonth = mGetMonthList.size();
	}

	@Override
	public void threadFinishListener() throws Exception {
		// Starts the history load and then binds the download service if no service is connected
		// yet; startService keeps the service running beyond this binding.
		getPurchaseHistoryMonthTask();
		mContext = this;
		if (mService == null) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), DownloadService.class);
			getApplicationContext().startService(intent);
			getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onPause() {
		MLog.d("PurchaseHistoryArtistDetails." + "onPause");
		// Marking the activity inactive here stops service exceptions from opening dialogs while
		// it is in the background.
		mActive = false;
		setSleepMode(false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// The listener is removed before unbinding so the service stops calling into this
			// activity; each step has its own catch, so a failure in the first does not skip the
			// second.
			if (mService != null) {
				mService.removeListener(mServiceListener);
			}
		} catch (Exception e) {
			MLog.e("PurchaseHistoryArtistDetails." + "onDestroy", e);
		}
		try {
			if (mServiceConnection != null) {
				getApplicationContext().unbindService(mServiceConnection);
			}
		} catch (Exception e) {
			MLog.e("PurchaseHistoryArtistDetails." + "onDestroy", e);
		}
	}

	@Override
	protected void setOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_main_purchase_history, menu);
		setSearchView(menu);
	}

	@Override
	protected void setSearchView(Menu menu) {
		try {
			final MenuItem searchItem = menu.findItem(R.id.menu_search_view);
			if(isUseSearchView()) {
				mSearchView = (SearchView) searchItem.getActionView();
				MLog.d("PurchaseHistoryArtistDetails.setSearchView() - Got mSearchView.");
				// Looks up the search text field's ID by name and sets the threshold to 1, so
				// suggestions appear after one typed character.
				int autoCompleteTextViewID = getResources().getIdentifier(String.valueOf(androidx.preference.R.id.search_src_text), null, null);
				AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) mSearchView.findViewById(autoCompleteTextViewID);
				autoCompleteTextView.setThreshold(1);

				// searchSuggestionsAdapter 初期化
				final PurchaseHistorySearchSuggestionsAdapter searchSuggestionsAdapter = new PurchaseHistorySearchSuggestionsAdapter(this);
				mSearchView.setSuggestionsAdapter(searchSuggestionsAdapter);
				mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
					@Override
					public boolean onSuggestionSelect(int i) {
						return false;
					}

					@Override
					public boolean onSuggestionClick(int i) {
						// A tapped suggestion fills the search box from the cursor's suggestion
						// column and submits it; returning true tells the search view the click is
						// handled.
						try {
							if (mSearchView != null && searchSuggestionsAdapter != null) {
								Cursor cursor = searchSuggestionsAdapter.getCursor();
								if (cursor != null) {
									int idx = cursor.getColumnIndex("suggestion");
									if (idx > -1) {
										mSearchView.setQuery(cursor.getString(idx), true);
									}
								}
							}
						}
						catch (Exception e)
						{
							MLog.e("onSuggestionClick error:" + e.getMessage(), e);
						}
						return true;
					}
				});
				mSearchView.setOnQueryTextListener(this);
				mSearchView.setQueryHint(getString(R.string.COMMON_STR_SEARCH_HINT));
				// serachview click listener
				mSearchView.setOnSearchClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if(mActionBar != null){
							isShowSearchView = true;
						}
					}
				});
				//searchview close listener
				mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
					@Override
					public boolean onClose() {
						isShowSearchView = false;
						return false;
					}
				});
			} else {
				searchItem.setVisible(false);
				searchItem.setEnabled(false);
			}
		}
		catch( Exception e )
		{
			MLog.e("setSearchView error:" + e.getMessage(), e);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * An empty query is rejected; a non-empty one stops the history loading and opens
	 * PurchaseHistorySearch with the text under the Keyword extra.
	 */
	@Override
	public boolean onQueryTextSubmit(String s) {
		MLog.d("onQueryTextSubmit");
		if(TextUtils.isEmpty(s))
		{
			return false;
		}
		if(mSearchView != null){
			mSearchView.clearFocus();
			isShowSearchView = false;
		}
		mGetPurchaseHistory = false;
		Intent mainIntent = new Intent(this, PurchaseHistorySearch.class);
		mainIntent.putExtra("Keyword", s);
		startActivity(mainIntent);
		return true;
	}

	/**
	 * Home first closes an open search view; only when none is open does it finish the activity.
	 */
	@Override
	protected void menuSelectHome() {
		if(isShowSearchView) {
			mSearchView.setQuery("", false);
			mSearchView.onActionViewCollapsed();
			isShowSearchView = false;
		}else{
			finish();
		}
	}

	/**
	 * Rebuilds the list from scratch: clears the layout managers, adds either the empty row or one
	 * layout for all rows, and sets a new adapter.
	 */
	private void setListView() {
		mListViewLayouts.clear();
		mListView = (AbsListView)this.findViewById(R.id.Bookmark_ListView);

		MLog.d(LOG_TAG + "getPurchaseHistory() mAdapterList.size():"  + mAdapterList.size());
		if(mAdapterList.size() == 0) {
			setEmptyView();
		} else {
			setHistoryList();
		}

		mListViewAdapter = new ListViewAdapter(mListView, this, mListViewLayouts);
		((ListView)mListView).setAdapter(mListViewAdapter);
		setBGColor(mListView);
	}

	private void setEmptyView() {
		// One row, with no click, flick or double-tap handlers.
		mListViewLayouts.add(new ListViewLayoutManager(1, R.layout.common_list_item_text, emptyViewListener, null, null, null, null));
	}

	/**
	 * A single layout covers mAdapterList.size() rows, all drawn by listItemViewListener; the
	 * long-press slot is null.
	 */
	private void setHistoryList() {
		mListViewLayouts.add(new ListViewLayoutManager(
				mAdapterList.size(),
				R.layout.menu_bookmark_content_list_for_purchase,
				listItemViewListener,
				listItemClickListener,
				null,
				listItemFlickListener,
				listItemDoubleTapListener));
	}

	/**
	 * 購入履歴取得タスク
	 */
	synchronized private void getPurchaseHistoryMonthTask() {
		// Runs one step of the history load on a MoraThread. The first run shows this artist's
		// purchases, from the server if not every month is cached, else from the table. Each later
		// run syncs cached months from mGetMonthList until it downloads a month with at least one
		// purchase. finishSyncMainThread rebuilds the list and starts the next run while months
		// remain, so the work advances one step per thread.
		mIsPurchaseHistoryTask = true;
		MoraThread getponerLinkListTask = new MoraThread(this);
		getponerLinkListTask.setShowProgressDialog(false);
		getponerLinkListTask.start(new MoraThreadListener() {

			@Override
			public Object run() {
				try {
					// The inquiry URL is fetched from the server only once and cached in
					// StaticInfo; later tasks reuse it.
					if(TextUtils.isEmpty(StaticInfo.getInquiryUrl())) {
						StaticInfo.setInquiryUrl(getInquiryUrl());
					}
					mInquiryUrl = StaticInfo.getInquiryUrl();
					int pageNum = 1;
					int totalCnt = 0;
					String currentMonth = "";
					Calendar c = Calendar.getInstance();
					// The current month, as yyyy/MM, is fetched but never marked as done, so it is
					// downloaded again on a later sync.
					currentMonth = new SimpleDateFormat("yyyy/MM").format(c.getTime());
					if(!mTargetgetFlag) {
						while(mGetMonthList.size() > 0) {
							String userId = StaticInfo.getAmsUserId();
							MLog.d("mGetMonthList.get(0): " + mGetMonthList.get(0));
							// A month already marked as done is removed without a request, and
							// only the progress bar moves.
							if (TablePurchaseHistoryMonth.gotFlag(userId, mGetMonthList.get(0))) {
								mGetMonthList.remove(0);
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										onProgressChanged();
									}
								});
								if (!mGetPurchaseHistory) {
									break;
								}
							} else {
								// Old rows for a month are deleted before it is fetched again, so
								// the paging below does not insert duplicate rows.
								TablePurchaseHistory.delete(userId, mGetMonthList.get(0));

								pageNum = 1;
								totalCnt = 0;

								// Pages through one month as onRefresh does, storing each row in
								// the table rather than in the list; a navigation away stops it
								// even between rows.
								while (mGetPurchaseHistory) {
									MLog.d(LOG_TAG + "mGetMonthList getPurchaseHistoryMonthTask() month:" + mGetMonthList.get(0));
									MLog.d(LOG_TAG + "mGetMonthList getPurchaseHistoryMonthTask() pageNum:" + pageNum);

									PurchaseHistoryResBean purchaseHistoryResBean = PurchaseHistory2.getPurchaseHistory(pageNum, mGetMonthList.get(0));

									for (PurchaseHistoryResultResBean resultRes : purchaseHistoryResBean.kindList[0].list) {
										if (!mGetPurchaseHistory) {
											break;
										}
										TablePurchaseHistory.insert(resultRes, userId);
									}

									if (!mGetPurchaseHistory) {
										break;
									}

									totalCnt += purchaseHistoryResBean.kindList[0].list.length;
									MLog.d(LOG_TAG + "getPurchaseHistoryMonthTask() totalCnt:" + totalCnt);
									if (totalCnt >= purchaseHistoryResBean.kindList[0].total) {
										// 取得完了
										break;
									}

									pageNum++;
								}

								if (!mGetPurchaseHistory) {
									break;
								}

								// 当月以外は取得済みとして記録
								if (!mGetMonthList.get(0).equals(currentMonth)) {
									// Only months other than the current one are marked as done,
									// as the comment above says.
									TablePurchaseHistoryMonth.insert(mGetMonthList.get(0), userId);
								}

								mGetMonthList.remove(0);
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										onProgressChanged();
									}
								});
								// 1件以上取得した月で処理を抜ける
								if (totalCnt > 0) {
									// Stops after the first month that returned rows, so each
									// thread does a bounded amount of work; empty months are
									// passed in the same run.
									break;
								}
							}
						}
					}else
					{
						// 全月の取得が完了していなければサーバーから取得、完了済みならDBの指定アーティストのデータを表示
						if (!TablePurchaseHistoryMonth.gotFlagAllMonth(StaticInfo.getAmsUserId())) {
							// If any month is still missing from the table, the artist's purchases
							// are fetched straight from the server into mAdapterList, so the first
							// screen does not wait for the full sync.
							while (mGetPurchaseHistory) {
								MLog.d(LOG_TAG + "threadOnCreate() artistNo:" + mIntentArtistNo);
								MLog.d(LOG_TAG + "threadOnCreate() pageNum:" + pageNum);

								PurchaseHistoryResBean purchaseHistoryResBean = PurchaseHistory2.getPurchaseHistoryByArtistNo(pageNum, mIntentArtistNo);
								for (PurchaseHistoryResultResBean resultRes : purchaseHistoryResBean.kindList[0].list) {
									mAdapterList.add(resultRes);
								}

								if (!mGetPurchaseHistory) {
									break;
								}

								totalCnt += purchaseHistoryResBean.kindList[0].list.length;
								MLog.d(LOG_TAG + "threadOnCreate() totalCnt:" + totalCnt);
								if (totalCnt >= purchaseHistoryResBean.kindList[0].total) {
									// 取得完了
									break;
								}

								pageNum++;
							}
						} else {
							// With every month cached, the list is read from the table, newest
							// purchase first.
							setArtistPurchaseHistoryToAdapter();
						}
						// Later runs take the month-sync branch.
						mTargetgetFlag = false;
					}
				} catch( Exception e ) {
					MLog.e("getPurchaseHistoryTask() error:" + e.getMessage(), e);
					return e;
				}
				return true;
			}

			// On success, saves the first visible row and its offset, rebuilds the list, and
			// scrolls back to the same place so the list does not jump. It starts the next run
			// while months remain and loading has not been stopped. Errors go to doException.
			public void finishSyncMainThread(Object obj) {
				int index = 0;
				int top = 0;
				if (obj instanceof Boolean) {
					if (mListView != null) {
						index = mListView.getFirstVisiblePosition();
						View v = mListView.getChildAt(0);
						top =(v==null)?0:(v.getTop());
					}
					setListView();
					mListViewAdapter.notifyDataSetChanged();
					((ListView)mListView).setSelectionFromTop(index, top);
					if(mGetPurchaseHistory && mGetMonthList.size() > 0) {
						getPurchaseHistoryMonthTask();
					}
				} else if(obj instanceof MAPFException) {
					MAPFException e = (MAPFException) obj;
					doException(e);
				} else if(obj instanceof Exception) {
					doException((Exception) obj);
				}
				mIsPurchaseHistoryTask = false;
			}
		});
	}

	/**
	 * Fetches the inquiry settings JSON with a GET request and returns its form URL; any request
	 * or parse error goes to the caller.
	 */
	private String getInquiryUrl() throws Exception {
		// サーバーから問い合わせ設定を取得
		MoraHttpController controller = new MoraHttpController(Http.Method.GET, Property.getMapfServer(), Property.getPurchaseInquiryConfigJson(), null);
		PurchaseInquiryConfigBean configBean = controller.getBean(PurchaseInquiryConfigBean.class);
		MLog.d(LOG_TAG + "getInquiryUrl() purchaseInquiryFormUrl:" + configBean.purchaseInquiryFormUrl);
		return configBean.purchaseInquiryFormUrl;
	}

	/**
	 * 「購入問い合わせ」クリック
	 */
	private View.OnClickListener purchaseInquiryHandler = new View.OnClickListener() {

		// Closes the menu, stops loading, and opens the inquiry web page with mInquiryUrl and a
		// block of hidden form fields built from the tapped purchase.
		@Override
		public void onClick(View v) {
			closeFragmentDialog();
			mGetPurchaseHistory = false;
			Intent intent = new Intent(PurchaseHistoryArtistDetails.this, NoticeViewWeb.class);
			intent.putExtra("FROMPURCHASEHISTORY_URL", mInquiryUrl);
			intent.putExtra("INQUIRY_POST_STRING", getInquiryParamString());
			intent.putExtra("INQUIRY_AUTH_HOST_STRING", "store.example");
			intent.putExtra("INQUIRY_AUTH_RELM_STRING", "AUTH_REALM_PLACEHOLDER");
			intent.putExtra("INQUIRY_AUTH_USER_STRING", "AUTH_USER_PLACEHOLDER");
			intent.putExtra("INQUIRY_AUTH_PASSWORD_STRING", "AUTH_PASSWORD_PLACEHOLDER");
			startActivity(intent);

		}

		// Builds hidden HTML input fields for the inquiry form from the account and the tapped
		// purchase; each value goes through Util.EscapeForHtml. If the nickname, mail address or
		// date lookup fails, that field is left empty and the rest is still built.
		private String getInquiryParamString() {
			String inquiryParamString = "";
			PurchaseHistoryResultResBean bean = mAdapterList.get(mClickItemPosition);
			String userID = StaticInfo.getAmsUserId();
			String accountName = "";
			String mailAddress = "";
			String date = "";
			String payMethod = "";
			String commonChannel = "";
			String receiptNo = "";
			String packageNo = "";
			String labelCode = "";
			String rebuyFlg = "";
			try {
				accountName = TableAccount.getNickName(userID);
			} catch (Exception e) {
				MLog.e("can't get [%s]'s nickName [%s]", userID, e.getMessage());
			}
			try {
				mailAddress = TableAccount.getMailAddress(userID);
			} catch (Exception e) {
				MLog.e("can't get [%s]'s mailAddress [%s]", userID, e.getMessage());
			}
			try{
				date = Util.getPurchaseDateForInquiryStr(bean.purchaseDate+" "+bean.purchaseTime);
			} catch (Exception e) {
				MLog.e("can't get [%s]'s purchaseDate [%s]", userID, e.getMessage());
			}

			// The pay method is the pay category and pay method joined with no separator.
			payMethod = bean.payCategory + bean.payMethod;
			// The channel comes from the first download entry when it has one; otherwise the field
			// is empty.
			if (bean.downloadList != null && bean.downloadList.length > 0 && bean.downloadList[0].commoChannel != null) {
				commonChannel = bean.downloadList[0].commoChannel;

			}
			receiptNo = bean.receiptNo;
			packageNo = String.valueOf(bean.packageNo);
			labelCode = bean.labelCode;
			rebuyFlg = bean.migrationFlg;
			inquiryParamString += "<input type=\"hidden\" name=\"User_ID\" value=\"" + Util.EscapeForHtml(userID) + "\" style=\"display:none\"> " +
								"<input type=\"hidden\" name=\"Operating_Sysytem\" value=\"" + Util.EscapeForHtml(Build.VERSION.RELEASE) + "\" style=\"display:none\"> " +
								"<input type=\"hidden\" name=\"Account_Name\" value=\"" + Util.EscapeForHtml(accountName) + "\" style=\"display:none\"> " +
								"<input type=\"hidden\" name=\"Mail_Address\" value=\"" + Util.EscapeForHtml(mailAddress) + "\" style=\"display:none\"> " +
								"<input type=\"hidden\" name=\"Carrier\" value=\"" + Util.EscapeForHtml(Property.getCarrierCode()) + "\" style=\"display:none\"> " +
								"<input type=\"hidden\" name=\"Model_Name\" value=\"" + Util.EscapeForHtml(Build.MODEL) + "\" style=\"display:none\"> " +
								"<input type=\"hidden\" name=\"Music_Title\" value=\"" + Util.EscapeForHtml(bean.title) + "\" style=\"display:none\"> " +
								"<input type=\"hidden\" name=\"Artist_Name\" value=\"" + Util.EscapeForHtml(bean.artistName) + "\" style=\"display:none\"> " +
								"<input type=\"hidden\" name=\"Purchase_Date\" value=\"" + Util.EscapeForHtml(date) + "\" style=\"display:none\"> " +
								"<input type=\"hidden\" name=\"Pay_Method\" value=\"" + Util.EscapeForHtml(payMethod) + "\" style=\"display:none\"> " +
								"<input type=\"hidden\" name=\"Common_Channel\" value=\"" + Util.EscapeForHtml(commonChannel) + "\" style=\"display:none\"> " +
								"<input type=\"hidden\" name=\"Receipt_No\" value=\"" + Util.EscapeForHtml(receiptNo) + "\" style=\"display:none\"> " +
								"<input type=\"hidden\" name=\"Package_No\" value=\"" + Util.EscapeForHtml(packageNo) + "\" style=\"display:none\"> " +
								"<input type=\"hidden\" name=\"Label_Code\" value=\"" + Util.EscapeForHtml(labelCode) + "\" style=\"display:none\"> " +
								"<input type=\"hidden\" name=\"Migration_Flg\" value=\"" + Util.EscapeForHtml(rebuyFlg) + "\" style=\"display:none\"> ";
			MLog.d("getInquiryParamString()" + inquiryParamString);
			return inquiryParamString;
		}
	};

	/**
	 * True only for a row with the label code, mediaFormatNo 70 and a non-empty coupon ID; these
	 * rows show the coupon line and the copy entry.
	 */
	private boolean isMoraPointCoupon(PurchaseHistoryResultResBean bean){
		boolean isMoraPointCoupon = false;
		String couponId = bean.purchaseCouponId;

		if("43300001".equals(bean.labelCode)) {
			if(bean.mediaFormatNo == 70 && !Util.isEmpty(couponId)){
				isMoraPointCoupon = true;
			}
		}
		return isMoraPointCoupon;
	}


	/**
	 * 「クーポンIDコピー」
	 */
	private View.OnClickListener couponIdCopyHandler = new View.OnClickListener() {

		// Copies the tapped row's coupon ID to the clipboard, shows a copied toast, and then opens
		// the system share sheet with the same text.
		@Override
		public void onClick(View v) {
			closeFragmentDialog();
			mGetPurchaseHistory = false;
			PurchaseHistoryResultResBean bean = mAdapterList.get(mClickItemPosition);
			String couponId = bean.purchaseCouponId;

			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(getString(R.string.COMMON_STR_PURCHASE_COUPON_ID), couponId);
			clipboard.setPrimaryClip(clip);
			MLog.d("PurchaseHistoryArtidtDetails.onClick()- Seted the current primary clip.");

			Toast.makeText(PurchaseHistoryArtistDetails.this, getString(R.string.COMMON_STR_COPY), Toast.LENGTH_SHORT).show();

			// クーポンIDを共有
			Intent intent = new Intent(Intent.ACTION_SEND)
					.setType("text/plain")
					.putExtra(Intent.EXTRA_TEXT, couponId);

			startActivity(intent);
		}
	};

	/**
	 * 「パッケージを表示」クリック
	 */
	private View.OnClickListener packageHandler = new View.OnClickListener() {

		// Opens the package screen for the tapped row using its package URL and material number.
		@Override
		public void onClick(View v) {
			closeFragmentDialog();
			mGetPurchaseHistory = false;
			PurchaseHistoryResultResBean bean = mAdapterList.get(mClickItemPosition);
			Intent intent = new Intent(PurchaseHistoryArtistDetails.this, MusicPackage.class);
			intent.putExtra("packageurl", bean.packageUrl);
			intent.putExtra("materialno", bean.materialNo);
			startActivity(intent);
		}
	};

	/**
	 * 「選択して再ダウンロード」クリック
	 */
	private View.OnClickListener reDownloadSelectHandler = new View.OnClickListener() {

		// Opens track selection for a package, but first refuses with an alert when the purchase
		// is already in the download queue.
		@Override
		public void onClick(View v) {
			try {
				PurchaseHistoryResultResBean bean = mAdapterList.get(mClickItemPosition);
				if (!checkDuplicatePurchaseId(bean.purchaseId)) {
					return;
				}
				mGetPurchaseHistory = false;
				DownloadSelect.start(PurchaseHistoryArtistDetails.this, mAdapterList.get(mClickItemPosition).purchaseId);
			} catch(Exception e) {
				MLog.e(e.getMessage(), e);
			}
		}
	};

	/**
	 * 「再ダウンロード」クリック
	 */
	private View.OnClickListener reDownloadHandler = new View.OnClickListener() {

		// Re-downloads the whole tapped purchase; the set check ignores repeated taps until the
		// request finishes, and the redraw shows the getting-data state at once.
		@Override
		public void onClick(View v) {
			PurchaseHistoryResultResBean bean = mAdapterList.get(mClickItemPosition);
			if(mAddDownloadListPurchaseId.contains(bean.purchaseId))
			{
				return;
			}
			mAddDownloadListPurchaseId.add(bean.purchaseId);
			updateListViewItem();

			ArrayList<PurchaseHistoryResultResBean> resBeanList = new ArrayList<PurchaseHistoryResultResBean>();
			resBeanList.add(bean);
			requestReDownload(resBeanList, true);
		}
	};

	/**
	 * Checks every purchase against the download queue first and stops at the first duplicate with
	 * an alert, before any thread starts. The request then runs on a MoraThread, and exceptions
	 * come back as its result.
	 */
	private void requestReDownload(final ArrayList<PurchaseHistoryResultResBean> resBeanList, boolean isFromList) {
		closeFragmentDialog();
		for (PurchaseHistoryResultResBean bean : resBeanList) {
			if (!checkDuplicatePurchaseId(bean.purchaseId)) {
				return;
			}
		}
		MoraThread reDownloadTask = new MoraThread(this);
		reDownloadTask.setWaittingTitle(getString(R.string.COMMON_STR_DATA_LOADING));
		reDownloadTask.setCloseFragmentDialog(false);
		reDownloadTask.setShowProgressDialog(false);
		final PurchaseHistoryArtistDetails activity = this;
		reDownloadTask.start(new MoraThreadListener() {
			@Override
			public Object run() throws Exception {
				try{
					// Reset before each request; any caution or alert dialog shown during
					// redownload sets it to false so that the dialog stays open.
					mCloseDialogFlag = true;
					redownload(PurchaseHistoryArtistDetails.this, resBeanList);
					if(mCloseDialogFlag) {
						closeFragmentDialog();
					}
					// Pending marks are removed on both success and failure, so the row leaves the
					// getting-data state either way.
					for (PurchaseHistoryResultResBean bean : resBeanList) {
						mAddDownloadListPurchaseId.remove(bean.purchaseId);
					}
					updateListViewItem();
				} catch(Exception e) {
					for (PurchaseHistoryResultResBean bean : resBeanList) {
						mAddDownloadListPurchaseId.remove(bean.purchaseId);
					}
					updateListViewItem();
					return e;
				}
				return null;
			}

			@Override
			public void finishSyncMainThread(Object obj) throws Exception {
				// A null result means success and needs no action; errors are shown only while the
				// activity is not finishing.
				if (obj == null) {
					return;
				}

				if (obj instanceof MAPFException) {
					if (!activity.isFinishing()) {
						activity.doException((MAPFException)obj);
					}
				} else if (obj instanceof Exception) {
					if (!activity.isFinishing()) {
						activity.doException((Exception)obj);
					}
				}
			}
		});
	}

	/**
	 * Returns false and shows an alert when the download DAO already has tracks for this purchase
	 * ID, and true when it has none.
	 */
	private boolean checkDuplicatePurchaseId(int purchaseId) {
		DownloadTrackDao downloadTrackDao = new DownloadTrackDao(getApplicationContext(), false);
		DownloadTrackListBean downloadTrackListBean = null;
		try {
			downloadTrackListBean = downloadTrackDao.getListByPurchaseId(purchaseId);
		} finally {
			downloadTrackDao.close();
		}
		if(downloadTrackListBean.size() > 0) {
			showAlertDialog(null, getString(R.string.PURCHASEHISTORY_REGISTED_DOWNLOAD_LIST));
			return false;
		}
		return true;
	}

	/**
	 * Shows how many months are synced, in thousandths: with 24 months and 6 left, (24 - 6) / 24 *
	 * 1000 = 750. The bar hides at 1000.
	 */
	private void onProgressChanged() {
		int progress = (int)((float)(mAllGetMonth - mGetMonthList.size()) / (float)mAllGetMonth * 1000);
		mProgressBar.setProgress(progress);
		if(progress == 1000) {
			mProgressBar.setVisibility(View.INVISIBLE);
		} else {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	private void setArtistPurchaseHistoryToAdapter() throws Exception {
		mAdapterList.clear();
		PurchaseHistoryResultResBean[] listArtistPurchaseHistory =
				TablePurchaseHistory.selectByArtistNo(
						StaticInfo.getAmsUserId(),
						mIntentArtistNo,
						"purchaseDate desc, purchaseTime desc");
		for(PurchaseHistoryResultResBean resultRes : listArtistPurchaseHistory) {
			mAdapterList.add(resultRes);
		}

	}

	private void updateListViewItem() {
		try {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mListViewAdapter != null) {
						mListViewAdapter.notifyDataSetChanged();
					}
				}
			});
		} catch (Exception e) {
			MLog.e("PurchaseHistoryArtistDetails listViewUpdateItem()" + " error:" + e.getMessage());
		}
	}

	/**
	 * Sends a re-download request per purchase and collects their download URL IDs in order; only
	 * the first response's waitTime is kept, and it sets how long addDownloadList waits before
	 * asking for URLs.
	 */
	public void redownload(final Context context, ArrayList<PurchaseHistoryResultResBean> resBeanList) throws Exception {
		long[] downloadUrlIds = new long[resBeanList.size()];
		int i = 0;
		int waitTime = 0;
		for (PurchaseHistoryResultResBean bean : resBeanList) {
			MLog.d("redownload() purchaseId:" + bean.purchaseId);
			PurchaseRequestResBean resBean = DownloadUtils.sendRedownloadRequest(bean.purchaseId);
			if (i == 0) {
				waitTime = resBean.waitTime;
			}
			downloadUrlIds[i++] = resBean.downloadUrlId;
		}
		startDownload(context, downloadUrlIds, waitTime, null);
	}

	/**
	 * Passes FLAG_ACTIVITY_SINGLE_TOP as removeFlags and a null track map, so every track of each
	 * purchase is queued.
	 */
	private void startDownload(final Context context, final long[] downloadUrlIds, final int waitTime, final HashMap<Integer, ArrayList<Integer>> selectTrackMap) throws Exception {
		startDownloadPrepare(context, Intent.FLAG_ACTIVITY_SINGLE_TOP, downloadUrlIds, waitTime, false, selectTrackMap);
	}

	/**
	 * Posts the sleep setting to the main thread, sets the loading title unless given the
	 * invalid-list object, and then builds the download list on the calling thread.
	 */
	public void startDownloadPrepare(final Context context, int removeFlags, final long[] downloadUrlIds, final int waitTime, final boolean isPackage, final HashMap<Integer, ArrayList<Integer>> selectTrackMap) throws Exception {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				setSleepMode(Property.getDownloadUnsleep());
			}
		});
		getIntent();
		// Compared by reference: only DownloadList.DOWNLOAD_URL_ID_INVALID_LIST itself counts, not
		// an array with equal contents.
		if (downloadUrlIds != DownloadList.DOWNLOAD_URL_ID_INVALID_LIST) {
			setWaittingTitle(getString(R.string.DOWNLOAD_LIST_LOADING));
		}
		addDownloadList(context, removeFlags, downloadUrlIds, waitTime, isPackage, selectTrackMap);
	}

	/**
	 * Turns download URL IDs into DownloadTrackBeans and passes them to the service. It returns
	 * early for the invalid-list object or when there is no login cookie, waits waitTime seconds,
	 * and then posts a request for each ID, waiting and retrying when the server asks it to.
	 */
	public void addDownloadList(Context context, int removeFlags, final long[] downloadUrlIds, final int waitTime, final boolean isPackage, final HashMap<Integer, ArrayList<Integer>> selectTrackMap) throws Exception{
		if(downloadUrlIds == DownloadList.DOWNLOAD_URL_ID_INVALID_LIST){
			return;
		}

		java.net.HttpCookie cookie = MoraHttpController.getMoraCookie();
		MLog.d("MoraHttpController.getMoraCookie():" + (cookie != null ? "set" : "null"));
		// With no login cookie nothing is requested or queued, and the method returns without an
		// error.
		if(cookie == null){
			return;
		}
		StaticInfo.setWebStoreRedirectUrl(Property.getStoreTopUrlHttp());

		try {
			MLog.d("PurchaseHistoryArtistDetails." + "addDownloadList, getDownloadUrl, wait = " + waitTime);
			// The wait is in seconds: a waitTime of 3 sleeps 3000 ms; an interrupt is ignored.
			Thread.sleep(waitTime * 1000);
		} catch (Exception ex) {
		}

		boolean retry;
		// Cleared before the loop so that beans from an earlier run are not queued again.
		mDownloadTrackListBeanToAdd.clear();
		for (long downloadUrlId : downloadUrlIds) {
			MLog.d("PurchaseHistoryArtistDetails." + "addDownloadList " + "getGetDownloadUrlDo()" + " downloadUrlId:" + downloadUrlId);
			GetDownloadUrlParamBean getDownloadUrlParamBean = new GetDownloadUrlParamBean();
			getDownloadUrlParamBean.downloadUrlId = downloadUrlId;
			// The same download URL ID is requested again as long as the server returns the wait
			// code.
			do {
				retry = false;
				MoraHttpController controller = new MoraHttpController( Http.Method.POST, Property.getMapfServer(), Property.getGetDownloadUrlDo(), getDownloadUrlParamBean);
				GetDownloadUrlResBean resBean = controller.getBean(GetDownloadUrlResBean.class);
				// This result code leads to queuing; each result in resultList becomes one or more
				// track beans, and an empty result list throws MoraException.
				if ( "SM0308000".equals(resBean.resultCode) ){
					if ( resBean != null ) {
						if ( resBean.resultList.length < 1 ) {
							throw(new MoraException("Invalid result, length = " + resBean.resultList.length));
						}
						Handler handler = new Handler(Looper.getMainLooper());
						for ( final GetDownloadUrlResResultBean resultBean : resBean.resultList ) {
							DownloadTrackDao downloadTrackDao = new DownloadTrackDao(getApplicationContext(), false);
							try {
								DownloadTrackListBean downloadTrackListBean = downloadTrackDao.getListByPurchaseId(resultBean.purchaseId);
								// A purchase already in the queue clears the staging list and
								// throws MAPFException, so nothing from this call is queued.
								if (downloadTrackListBean.size() > 0) {
									mDownloadTrackListBeanToAdd.clear();
									final BaseResBean baseResBean = new BaseResBean();
									baseResBean.resultCode = "E_0000108";
									throw new MAPFException(baseResBean, "Registed Purchase ID:" + resultBean.purchaseId + " title:" + resultBean.title);
								}
							} finally {
								downloadTrackDao.close();
							}
							DownloadTrackListBean downloadTrackListBean = new DownloadTrackListBean();
							// The owner ID is the web store ID on tablets and the account user ID
							// elsewhere.
							String moraId = "";
							if (WebStoreAction.isTablet(getApplicationContext())) {
								moraId = WebStoreAction.getWebStoreMoraId();
							} else {
								moraId = StaticInfo.getAmsUserId();
							}
							// Package metadata, if found, gives each track's duration and
							// estimated file size; without it both stay 0.
							MusicPackageBean musicPackageBean = DownloadUtils.getPackageMetaFromImageUrl(resultBean.imageUrl);
							// Kind 1 makes one bean per track in trackList; kind 2 makes a single
							// bean from the result's own fields, with the package title and
							// artist; other kinds add no beans.
							switch (resultBean.kind) {
								case 1:
									for (GetDownloadUrlResTrackBean getDownloadUrlResTrackBean : resultBean.trackList) {
										int duration = 0;
										double fileSize = 0;
										if (musicPackageBean != null) {
											TrackListBean trackListBean = musicPackageBean.getTrackListBeanByTrackNo(getDownloadUrlResTrackBean.trackNo);
											duration = trackListBean.duration;
											fileSize = DownloadUtils.calculateFileSize(trackListBean, duration);
										}
										DownloadTrackBean downloadTrackBean = new DownloadTrackBean(
												resultBean.purchaseId + "_", 0,
												resultBean.title, resultBean.artist, getDownloadUrlResTrackBean.fileUrl, getDownloadUrlResTrackBean.title, getDownloadUrlResTrackBean.artist, resultBean.imageUrl,
												getDownloadUrlResTrackBean.mediaFlg, getDownloadUrlResTrackBean.mediaFormatNo, getDownloadUrlResTrackBean.mediaType,
												getDownloadUrlResTrackBean.bitPerSample, getDownloadUrlResTrackBean.samplingFreq, getDownloadUrlResTrackBean.channelConf, duration, fileSize,
												resultBean.kind, resultBean.purchaseId, moraId, getDownloadUrlResTrackBean.trackNo);
										downloadTrackBean.saveCookie();
										downloadTrackListBean.add(downloadTrackBean);
									}
									break;
								case 2:
									int duration = 0;
									double fileSize = 0;
									if (musicPackageBean != null) {
										TrackListBean trackListBean = musicPackageBean.getTrackListBeanByTrackNo(resultBean.trackNo);
										duration = trackListBean.duration;
										fileSize = DownloadUtils.calculateFileSize(trackListBean, duration);
									}
									DownloadTrackBean downloadTrackBean = new DownloadTrackBean(
											resultBean.purchaseId + "_", 0,
											resultBean.packageInfo.title, resultBean.packageInfo.artist, resultBean.fileUrl, resultBean.title, resultBean.artist, resultBean.imageUrl,
											resultBean.mediaFlg, resultBean.mediaFormatNo, resultBean.mediaType, resultBean.bitPerSample, resultBean.samplingFreq,
											resultBean.channelConf, duration, fileSize, resultBean.kind, resultBean.purchaseId, moraId, resultBean.trackNo);
									downloadTrackBean.saveCookie();
									downloadTrackListBean.add(downloadTrackBean);
									break;
							}
							// When the Util device check returns false, the download directory is
							// set for both values of the flag.
							if (!Util.isWalkman(PurchaseHistoryArtistDetails.this)) {
								downloadTrackListBean.setDownloadDir(PurchaseHistoryArtistDetails.this, false);
								downloadTrackListBean.setDownloadDir(PurchaseHistoryArtistDetails.this, true);
							}
							// With a selection for this purchase, tracks not in it are removed;
							// for example tracks 1 to 5 with [2, 4] selected keep tracks 2 and 4.
							boolean isAllSelect = true;
							ArrayList<Integer> selectTrackList = null;
							if (selectTrackMap != null) {
								selectTrackList = selectTrackMap.get(resultBean.purchaseId);
							}
							if (selectTrackList != null && selectTrackList.size() > 0) {
								for (Iterator<DownloadTrackBean> if_downloadTrackBean_list = downloadTrackListBean.getList().iterator(); if_downloadTrackBean_list.hasNext(); ) {
									if (!selectTrackList.contains(if_downloadTrackBean_list.next().getTrackNo())) {
										if_downloadTrackBean_list.remove();
										isAllSelect = false;
									}
								}
							}
							// When some tracks were removed, each kept track gets its own group
							// ID, purchaseId_trackNo such as 500_2, and the selection flag is set
							// to 1; full purchases keep the group ID set when they were built.
							for (DownloadTrackBean downloadTrackBean1 : downloadTrackListBean.getList()) {
								if (isAllSelect == false) {
									downloadTrackBean1.setDownloadGroupId(downloadTrackBean1.getPurchaseId() + "_" + downloadTrackBean1.getTrackNo());
									downloadTrackBean1.setSelectTrackDownloadFlg(1);
								}
								mDownloadTrackListBeanToAdd.add(downloadTrackBean1);
							}
						}
					}
					MLog.d("PurchaseHistoryArtistDetails." + "Download List Add");
				}
				else if ( "SM0306010".equals(resBean.resultCode) ) {
					// The server asked for a wait: this sleeps resBean.waitTime seconds and then
					// repeats the request for the same ID; any other code throws MoraException.
					try {
						MLog.d("PurchaseHistoryArtistDetails." + "addDownloadList, getDownloadUrl, wait = " + waitTime);
						Thread.sleep(resBean.waitTime * 1000);
					} catch (Exception ex) {
					}
					retry = true;
				} else {
					throw(new MoraException("Unknown result code, resultCode = " + resBean.resultCode));
				}
			} while (retry);
		}
		// Runs only after every ID has been resolved, so a failure part way through queues
		// nothing.
		startServiceAndDownload();
	}

	/**
	 * Binds the service if needed and then hands over the staged tracks; binding is asynchronous,
	 * so if mService is still null, downloaderAddAndStart returns false and the tracks stay
	 * staged.
	 */
	public void startServiceAndDownload() throws Exception {
		if (mService == null) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), DownloadService.class);
			getApplicationContext().startService(intent);
			getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
		downloaderAddAndStart();
	}

	private boolean downloaderAddAndStart() throws RemoteException {
		MLog.d("PurchaseHistoryArtistDetails." + "downloaderAddAndStart");
		if (mService == null) {
			MLog.d("PurchaseHistoryArtistDetails." + "downloaderAddAndStart" + " mService:null");
			return false;
		}
		// Staged tracks are added and the staging list cleared before requestList; then the
		// caution checks run, with startFirst false and all checks on. With nothing staged, only
		// the list is refreshed.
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
	 * Checks in order: storage permission, free space, then Wi-Fi, each only when its flag is set.
	 * The first check that blocks stops the download, refreshes the list and shows its dialog; if
	 * none blocks, the download starts. Callers clear the flags of checks already passed.
	 */
	private void showCautionDialog(boolean startFirst, boolean isWritePermission, boolean isStartCheck, boolean isStorageSpace, boolean isWiFiConnect) {
		MLog.d("PurchaseHistoryArtistDetails." + "showCautionDialog()" +
				" isWritePermission:" + isWritePermission + ",isStorageSpace:" + isStorageSpace + ",isWiFiConnect:" + isWiFiConnect + ",id:" + mClickItemId +
				",IsInHiresOrLossless:" + mIsInHiresOrLossless);

		if (isWritePermission && isShowWriteExternalStoragePermission()) {
			try {
				mService.terminateDownload();
				mService.requestList();
			} catch (Exception e) {
				MLog.e(e.getMessage(), e);
			}
			showWriteExternalStoragePermissionDialog();
		} else if (isStorageSpace && isShowStorageSpaceDialog()) {
			try {
				mService.terminateDownload();
				mService.requestList();
			} catch (Exception e) {
				MLog.e(e.getMessage(), e);
			}
			showStorageSpaceDialog();
		} else if (isWiFiConnect && isShowWiFiConnectDialog()) {
			try {
				mService.terminateDownload();
				mService.requestList();
			} catch (Exception e) {
				MLog.e(e.getMessage(), e);
			}
			showWiFiConnectDialog(false);
		} else {
			cautionStartDownload(startFirst);
		}
	}

	/**
	 * Registers the connectivity receiver and starts the download with mClickItemId; errors are
	 * logged and shown through doException.
	 */
	private void cautionStartDownload(boolean startFirst) {
		try {
			setConnectRecv(this);
			MLog.d("PurchaseHistoryArtistDetails." + "cautionStartDownload" + " id:" + mClickItemId);
			downloaderStart(startFirst, mClickItemId);
		} catch (Exception e) {
			MLog.e("PurchaseHistoryArtistDetails." + "cautionStartDownload" + " error:" + e.getMessage());
			doException(e);
		}
	}

	/**
	 * Returns false when no service is bound, or when the chosen external folder is gone, in which
	 * case an alert offers the storage location screen. From API 26 on the service is started in
	 * the foreground before it is told to download.
	 */
	private boolean downloaderStart(boolean startFirst, int id) throws RemoteException {
		if (mService == null) {
			return false;
		}

		if (DownloadUtils.isExternal(getApplicationContext())) {
			DocumentFile rootDocumentFile = DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(DownloadUtils.getExternalRootStringUri(getApplicationContext())));
			if (rootDocumentFile == null || !rootDocumentFile.exists()) {
				mCloseDialogFlag = false;
				showAlertDialog(0,
						getString(R.string.DOWNLOAD_DIALOG_EXTERNAL_TITLE_CANTACCESS),
						getString(R.string.DOWNLOAD_DIALOG_EXTERNAL_MSG_CANTACCESS),
						getString(R.string.DOWNLOAD_DIALOG_EXTERNAL_OK),
						getString(R.string.DOWNLOAD_DIALOG_EXTERNAL_CANCEL),
						true,
						new AlertDialogFragment.AlertDialogListener() {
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

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), DownloadService.class);
			getApplicationContext().startForegroundService(intent);		}

		// Integer.MIN_VALUE means no item was chosen, so the service starts with the first group
		// in its queue.
		if (id == Integer.MIN_VALUE) {
			mService.startDownloadFirst(startFirst);
		} else {
			mService.startDownload(id, startFirst);
		}
		return true;
	}

	/**
	 * True when there is still data to download and the free space is positive but smaller than
	 * what remains; any error returns false, so the download goes ahead.
	 */
	private boolean isShowStorageSpaceDialog() {
		try {
			long restFileSizeKb = (long) DownloadUtils.getRestFileSize(getApplicationContext());
			if (restFileSizeKb > 0) {
				if (!DownloadUtils.isExternal(this)) {
					String internalPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? getExternalFilesDir(null).getPath() : Environment.getExternalStorageDirectory().getAbsolutePath();
					StatFs stats = new StatFs(internalPath);
					// Internal free space is block size times available blocks: 4096-byte blocks
					// with 1000 free give 4096000 bytes, or 4000 KB, so a 5000 KB download shows
					// the dialog.
					long bytesAvailable = stats.getBlockSizeLong() * stats.getAvailableBlocksLong();
					long freeSizeKb = bytesAvailable / 1024;
					MLog.d("PurchaseHistoryArtistDetails.isShowStorageSpaceDialog() - Got FreeSizeKb.");
					MLog.d("PurchaseHistoryArtistDetails.isShowStorageSpaceDialog() freeSizeKb:" + freeSizeKb + "KB -restFileSize:" + restFileSizeKb + "KB");
					if (freeSizeKb > 0 && freeSizeKb < restFileSizeKb) {
						return true;
					}
				} else {
					// For the external folder, the tree root document is opened and fstatvfs gives
					// block size times free blocks.
					Uri rootUri = Uri.parse(DownloadUtils.getExternalRootStringUri(getApplicationContext()));
					Uri docUri = DocumentsContract.buildDocumentUriUsingTree(rootUri, DocumentsContract.getTreeDocumentId(rootUri));
					ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(docUri, "r");
					StructStatVfs stats = Os.fstatvfs(pfd.getFileDescriptor());
					pfd.close();
					long bytesAvailable = stats.f_bsize * stats.f_bfree;
					long freeSizeKb = bytesAvailable / 1024;
					MLog.d("PurchaseHistoryArtistDetails.isShowStorageSpaceDialog()" + " freeSizeKb:" + freeSizeKb + "KB -restFileSize:" + restFileSizeKb + "KB");
					if (freeSizeKb > 0 && freeSizeKb < restFileSizeKb) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			MLog.e("PurchaseHistoryArtistDetails." + "isShowStorageSpaceDialog" + " error:" + e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Shows the remaining download size with the space message; the positive button opens the
	 * internal storage settings.
	 */
	private void showStorageSpaceDialog() {
		String msg = getString(R.string.DOWNLOAD_LIST_DIALOG_STORAGE_SPACE_MSG) + "\n\n";
		msg += DownloadUtils.getDisplayFileSizeText(getApplicationContext(),
				DownloadUtils.getRestFileSize(getApplicationContext()),
				R.string.download_file_size_text_MB,
				R.string.download_file_size_text_GB);
		mCloseDialogFlag = false;
		showAlertDialog(0,
				null,
				msg,
				getString(R.string.DOWNLOAD_LIST_DIALOG_STORAGE_SPACE_BUTTON),
				getString(R.string.COMMON_STR_CLOSE),
				true,
				new AlertDialogFragment.AlertDialogListener() {
					@Override
					public void onAlertDialogPositiveClick() {
						try {
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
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

	/**
	 * Shows the Wi-Fi prompt only on non-tablets, when the preference is on and the tracks include
	 * hi-res or lossless files, and the active network is not Wi-Fi; any exception returns false.
	 */
	private boolean isShowWiFiConnectDialog() {
		try {
			if (!WebStoreAction.isTablet(getApplicationContext())) {
				if (Property.isViewHiresWiFiConnectDialog()) {
					if (mIsInHiresOrLossless) {
						// Wi-Fi以外で接続中かどうか
						ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
						// API 29 and later read the transport from NetworkCapabilities; older
						// versions use the deprecated NetworkInfo type, and with no active network
						// they return false.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							Network activeNetwork = connManager.getActiveNetwork();
							NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(activeNetwork);
							return !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
						} else {
							NetworkInfo info = connManager.getActiveNetworkInfo();
							return info != null && info.getType() != ConnectivityManager.TYPE_WIFI;
						}
					}
				}
			}
		} catch (Exception e) {
			MLog.e("PurchaseHistoryArtistDetails." + "isShowStorageSpaceDialog" + " error:" + e.getMessage(), e);
		}
		return false;
	}

	/**
	 * The retry dialog after a failed connection is a plain yes/no alert. The first prompt also
	 * shows the remaining size and a do-not-show-again box.
	 */
	private void showWiFiConnectDialog(boolean isRetry) {
		if (isRetry) {
			mCloseDialogFlag = false;
			showAlertDialog(0,
					getString(R.string.DOWNLOAD_LIST_DIALOG_WIFI_TITLE_RETRY),
					getString(R.string.DOWNLOAD_LIST_DIALOG_WIFI_MSG_RETRY),
					getString(R.string.COMMON_STR_OK_JP),
					getString(R.string.COMMON_STR_NO_JP),
					true,
					new AlertDialogFragment.AlertDialogListener() {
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
			String msg = getString(R.string.DOWNLOAD_LIST_DIALOG_WIFI_MSG) + "\n\n";
			msg += DownloadUtils.getDisplayFileSizeText(getApplicationContext(),
					DownloadUtils.getRestFileSize(getApplicationContext()),
					R.string.download_file_size_text_MB,
					R.string.download_file_size_text_GB);
			mCloseDialogFlag = false;
			showCheckBoxDialog(0,
					getString(R.string.DOWNLOAD_LIST_DIALOG_WIFI_TITLE),
					msg,
					getString(R.string.COMMON_STR_NOT_DISPLAY_AGAIN),
					getString(R.string.COMMON_STR_OK_JP),
					getString(R.string.COMMON_STR_NO_JP),
					true,
					new CheckBoxDialogFragment.CheckBoxDialogListener() {
						@Override
						public void onCheckBoxDialogPositiveClick(boolean isChecked) {
							// A checked box turns the preference off, so isShowWiFiConnectDialog
							// returns false from then on.
							Property.setViewHiresWiFiConnectDialog(!isChecked);
							connectWiFiYes();
						}
						@Override
						public void onCheckBoxDialogNegativeClick(boolean isChecked) {
							Property.setViewHiresWiFiConnectDialog(!isChecked);
							connectWiFiNo();
						}
						@Override
						public void onCheckBoxDialogCancel() {
						}
					});
		}
	}

	/**
	 * From API 29 on, apps cannot turn Wi-Fi on, so the system connectivity panel opens with
	 * request code 3, which onActivityResult handles; older versions run WiFiConnectTask.
	 */
	private void connectWiFiYes() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startActivityForResult(new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY), 3);
		} else {
			new WiFiConnectTask().execute();
		}
	}

	/**
	 * Declining Wi-Fi starts the download with every check skipped.
	 */
	private void connectWiFiNo() {
		try {
			showCautionDialog(true, false, false, false, false);
		} catch (Exception e) {
			MLog.e(e.getMessage(), e);
		}
	}

	/**
	 * Turns Wi-Fi on and waits in the background for a Wi-Fi connection, showing a progress dialog
	 * meanwhile; the result picks between starting the download and the retry dialog.
	 */
	private class WiFiConnectTask extends ModernAsyncTask<Void, Void, Boolean> {

		/**
		 * Longest wait for Wi-Fi to become the active network, in milliseconds.
		 */
		private static final long NETWORK_CHANGE_WAIT = 20000;

		public WiFiConnectTask() {
		}

		@Override
		protected void onPreExecute() {
			showProgressAlertDialog(null,
					getString(R.string.PURCHASEWIFICONNECT_CONNECTING),
					false,
					new ProgressDialogFragment.ProgressDialogListener() {
						@Override
						public void onProgressDialogCancel() {
						}
					});
		}

		@Override
		protected void onCancelled() {
			closeFragmentDialog();
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean retval = false;
			try {
				// The connectivity receiver is removed before Wi-Fi is switched, so the switch
				// does not reach it.
				unsetConnectRecv();
				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
				wifiManager.setWifiEnabled(true);
				ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
				boolean isCompleted = false;
				long startTime = System.currentTimeMillis();
				// Polls the active network every 100 ms for up to 20 seconds; a null NetworkInfo
				// counts as not connected.
				for (;;) {
					if (System.currentTimeMillis() >= (startTime + NETWORK_CHANGE_WAIT)) {
						break;
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						Network activeNetwork = connManager.getActiveNetwork();
						NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(activeNetwork);
						isCompleted = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
					} else {
						NetworkInfo netInfo = connManager.getActiveNetworkInfo();
						isCompleted = (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI);
					}
					if (isCompleted) {
						break;
					}
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
				}
				// Waits 3 seconds more after Wi-Fi connects before reporting success.
				if (isCompleted) {
					try {
						Thread.sleep(3000);
					} catch (Exception e) {
					}
				}
				retval = isCompleted;
			} catch (Exception e) {
				MLog.e("PurchaseHistoryArtistDetails." + "wifi connect error:" + e.getMessage());
			}
			return retval;
		}

		/**
		 * On success the download starts with all checks skipped; on failure the retry dialog
		 * appears.
		 */
		@Override
		protected void onPostExecute(final Boolean result) {
			closeFragmentDialog();
			if (result) {
				showCautionDialog(true, false, false, false, false);
			} else {
				showWiFiConnectDialog(true);
			}
		}
	}

	/**
	 * API 33 and later check READ_MEDIA_AUDIO; earlier versions check WRITE_EXTERNAL_STORAGE.
	 */
	private boolean isShowWriteExternalStoragePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return !hasSelfPermission(Manifest.permission.READ_MEDIA_AUDIO);
		} else {
			return !hasSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	/**
	 * Request codes 4 and 1 match the two branches handled in onRequestPermissionsResult.
	 */
	private void showWriteExternalStoragePermissionDialog() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			requestPermissions(new String[] {Manifest.permission.READ_MEDIA_AUDIO}, 4);
		} else {
			requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			switch (requestCode) {
				case 4:
					// Guards against empty result arrays, which come when the request is
					// interrupted, before reading index 0.
					switch(permissions.length > 0 && grantResults.length > 0 ? permissions[0] : "") {
						case android.Manifest.permission.READ_MEDIA_AUDIO:
							// When granted, the download restarts through the remaining checks,
							// with the permission check turned off.
							if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
								showCautionDialog(true, false, true, true, true);
							}
							break;
						default:
							break;
					}
					break;
			}
		} else {
			switch (requestCode) {
				case 1:
					if (permissions.length > 0 && grantResults.length > 0 && android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
						if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
							showCautionDialog(true, false, true, true, true);
						}
					}
					break;
				default:
					break;
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Runs after any permission result: if permissions are still missing and the system will
		// not show a rationale, the alert offers the app's settings page.
		if (!PermissionUtil.hasAllPermissionGranted(this)) {
			if (!PermissionUtil.shouldShowRequestPermissionRationale(this)) {
				mCloseDialogFlag = false;
				showAlertDialog(0,
						null,
						getString(R.string.STORAGE_PERMISSION_DIALOG_TEXT_DOWNLOAD),
						getString(R.string.STORAGE_PERMISSION_DIALOG_OK),
						getString(R.string.STORAGE_PERMISSION_DIALOG_CANCEL),
						false,
						new AlertDialogFragment.AlertDialogListener() {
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
			// Request code 2 reruns the space and Wi-Fi checks.
			case 2:
				showCautionDialog(true, false, false, true, true);
				break;
			// On return from the connectivity panel, the download starts with all checks skipped
			// only if the Wi-Fi check no longer blocks; otherwise nothing happens.
			case 3:
				if (!isShowWiFiConnectDialog()) {
					showCautionDialog(true, false, false, false, false);
				}
				break;
			default:
				break;
		}
	}

}
