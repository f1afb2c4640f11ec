/*
 * Shows the tracks of one earlier purchase so the user can pick some of them and download them
 * again. setListData fetches the purchase and its package metadata into mPackageData and
 * mTrackDataList, and the adapter shows these as a header row, a border row and one checkbox row
 * per track. The download button sends the selected track numbers through a MoraThread into
 * addDownloadList, which polls the download-URL endpoint, builds DownloadTrackBeans, drops the
 * unselected ones and hands the batch to the bound DownloadService. showCautionDialog then checks,
 * in order, the storage permission, free space and WiFi (for hi-res or lossless batches). It
 * either starts the download or stops it and shows a dialog whose answer reruns the checks or
 * finishes the activity. mCloseDialogFlag and mFinishActivityFlag tell the click thread whether a
 * dialog is still waiting for the user.
 */
package jp.co.selrolix.moraroid.activity.download;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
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
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.system.Os;
import android.system.StructStatVfs;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackBean;
import jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackListBean;
import jp.co.selrolix.moraroid.activity.download.db.DownloadTrackDao;
import jp.co.selrolix.moraroid.activity.download.service.DownloadService;
import jp.co.selrolix.moraroid.activity.download.service.IDownloadService;
import jp.co.selrolix.moraroid.activity.download.service.IDownloadServiceCallback;
import jp.co.selrolix.moraroid.activity.download.utils.DownloadUtils;
import jp.co.selrolix.moraroid.activity.preferences.SelectDataStorageLocation;
import jp.co.selrolix.moraroid.adapter.BaseRecyclerViewAdapter;
import jp.co.selrolix.moraroid.bean.MusicPackageBean;
import jp.co.selrolix.moraroid.bean.TrackListBean;
import jp.co.selrolix.moraroid.bean.meta.BaseResBean;
import jp.co.selrolix.moraroid.bean.meta.GetDownloadUrlParamBean;
import jp.co.selrolix.moraroid.bean.meta.GetDownloadUrlResBean;
import jp.co.selrolix.moraroid.bean.meta.GetDownloadUrlResResultBean;
import jp.co.selrolix.moraroid.bean.meta.GetDownloadUrlResTrackBean;
import jp.co.selrolix.moraroid.bean.meta.PurchasePackageInfoBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseRequestResBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseResultResBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseTrackBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.MoraException;
import jp.co.selrolix.moraroid.core.MoraThread;
import jp.co.selrolix.moraroid.core.MoraThreadListener;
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
import jp.co.selrolix.moraroid.valueobject.MainItem;
import jp.co.selrolix.moraroid.webstore.WebStoreAction;
import jp.co.selrolix.moratouch.R;

/**
 * 再ダウンロード選択
 *
 */
public class DownloadSelect extends ThreadActivity {
    /**
     * Extra key that start writes and threadOnCreateInit reads, so both sides must keep using this
     * constant.
     */
    public static final String INTENT_PURCHASE_ID = "purchaseId";
    /**
     * Row kinds for the list. Each MainItem carries one of these, and the adapter returns it
     * unchanged as the RecyclerView view type.
     */
    private static final int ITEM_TYPE_PACKAGE = 1;
    private static final int ITEM_TYPE_TRACK = 2;
    private static final int ITEM_TYPE_BORDER = 3;
    /**
     * Purchase being shown. It is Integer.MIN_VALUE when the intent carried no extra. It is also
     * the only key of the track map the download button builds.
     */
    private int mPurchaseId;
    /**
     * Taken from the redownload response in setListData and sent as the single element of the id
     * array when the download button is pressed.
     */
    private long mDownloadUrlId;
    /**
     * Track rows shared by the adapter, the select-all handler, the button enable check and the
     * click handler. The mIsSelect field of each entry is the only record of what the user picked.
     */
    private ArrayList<TrackData> mTrackDataList = new ArrayList<>();
    /**
     * Set in threadFinishListener. The adapter flips its enabled state as checkboxes change.
     */
    private View mDownLoadButton;

    /**
     * ダウンロード用サービス
     */
    protected IDownloadService mService;
    /**
     * ダイアログアクセス時間書き込み回避フラグ
     */
    private boolean mCloseDialogFlag = true;
    /**
     * ダウンロードリストAdd用リスト
     */
    private DownloadTrackListBean mDownloadTrackListBeanToAdd = new DownloadTrackListBean();
    /**
     * Cleared whenever a caution or permission dialog is shown, so the click thread's success path
     * leaves the activity open for the user's answer. onRequestPermissionsResult sets it back to
     * true before deciding.
     */
    private boolean mFinishActivityFlag = true;
    /**
     * Stays null until the download button is first clicked. The thread and dialog callbacks in
     * this class finish the activity through this field.
     */
    private MoraActivity mActivity = null;
    /** メインリスト */
    private ArrayList<MainItem> mMainList = new ArrayList<>();
    /**
     * Passed to downloaderStart. Integer.MIN_VALUE, which downloaderAddAndStart sets, selects
     * startDownloadFirst instead of startDownload for a specific id.
     */
    private int mClickItemId;
    /** HIRES WiFi検知中かどうか */
    private boolean mIsInHiresOrLossless;
    /**
     * Header row data. It is null until setListData runs and stays null when the purchase kind is
     * neither 1 nor 2.
     */
    private PackageData mPackageData;

    /**
     * Launches this screen for one purchase id, which threadOnCreateInit reads back under
     * INTENT_PURCHASE_ID.
     */
    public static void start(final Activity activity, final int purchaseId) {
        final Intent intent = new Intent(activity, DownloadSelect.class);
        intent.putExtra(INTENT_PURCHASE_ID, purchaseId);
        activity.startActivity(intent);
    }

    @Override
    protected void menuSelectHome() {
        // The toolbar home action simply closes the screen.
        finish();
    }

    @Override
    public void threadOnCreateInit() throws Exception {
        colorId = 3;
        setContentView(R.layout.download_select);
        final Toolbar toolbar = findViewById(R.id.mora_toolbar);
        setSupportActionBar(toolbar);
        showActionBar();
        setBackToolBar();
        // A missing extra yields Integer.MIN_VALUE, and that value is then sent unchanged to the
        // redownload request.
        mPurchaseId = getIntent().getIntExtra(INTENT_PURCHASE_ID,Integer.MIN_VALUE);
    }

    @Override
    public void threadOnCreate() throws Exception {
        // Fetches the purchase and metadata over the network and fills mPackageData and
        // mTrackDataList, which threadFinishListener needs.
        setListData();
    }

    @Override
    public void threadFinishListener() throws Exception {
        // The service is started and bound here, before any click. bindService delivers mService
        // asynchronously through mServiceConnection, and downloaderAddAndStart does nothing while
        // mService is null.
        if(mService == null){
            Intent intent = new Intent();
            intent.setClass(this.getApplicationContext(), DownloadService.class);
            this.getApplicationContext().startService(intent);
            this.getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Reads mPackageData.mTitle, so setListData must already have produced a package for this
        // purchase.
        setToolBarTitle(mPackageData.mTitle);
        setMainList();
        setMainRecyclerView();
        mDownLoadButton = findViewById(R.id.download);
        mDownLoadButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(final View v) {
                // Collects the track numbers whose checkbox is set, in list order, for example [1,
                // 3] when rows 1 and 3 are ticked.
                final ArrayList<Integer> trackNoList = new ArrayList<>();
                for(final TrackData trackData : mTrackDataList){
                    if(trackData.mIsSelect){
                        trackNoList.add(trackData.mTrackNo);
                        MLog.d("DownloadSelect Select TrackNo:"+trackData.mTrackNo);
                    }
                }
                // With nothing selected no thread starts and only a toast is shown.
                if(trackNoList.size() > 0){
                    //ダウンロードIDを設定
                    final HashMap<Integer, ArrayList<Integer>> finalDownloadTrackMap = new HashMap<>();
                    // Only the current purchase is put into the map. addDownloadList looks it up
                    // by each result's purchaseId to filter tracks.
                    finalDownloadTrackMap.put(mPurchaseId, trackNoList);

                    // A one-element array, so addDownloadList requests download URLs for exactly
                    // this purchase's download id.
                    final long[] finalDownloadUrlIdList = {mDownloadUrlId};
                    // mActivity is assigned here because the thread callbacks below and every
                    // later dialog callback finish the screen through it.
                    DownloadSelect.this.mActivity = DownloadSelect.this;
                    final MoraThread thread = new MoraThread(mActivity);
                    thread.setWaittingTitle(mActivity.getString(R.string.COMMON_STR_DATA_LOADING));
                    thread.setCloseFragmentDialog(false);
                    thread.setShowProgressDialog(false);
                    thread.start(new MoraThreadListener(){

                        @Override
                        public Object run() throws Exception {
                            try{
                                // Reset before each run. showCautionDialog, downloaderStart and
                                // onRequestPermissionsResult clear it when they put up a dialog,
                                // and then the waiting dialog is not closed below.
                                DownloadSelect.this.mCloseDialogFlag = true;
                                startDownload(DownloadSelect.this, finalDownloadUrlIdList, 0, finalDownloadTrackMap);
                                if(DownloadSelect.this.mCloseDialogFlag){
                                    closeFragmentDialog();
                                }
                            }catch(final Exception e){
                                // The exception is returned, not thrown, so finishSyncMainThread
                                // receives it as obj and can report it on the main thread.
                                return e;
                            }
                            return null;
                        }

                        @Override
                        public void finishSyncMainThread(final Object obj) throws Exception {
                            // A null result is success, and the screen closes unless a caution
                            // dialog cleared mFinishActivityFlag. Any exception result is reported
                            // and the screen closes.
                            if(obj == null){
                                if (mFinishActivityFlag) {
                                    mActivity.finish();
                                }
                            }else if(obj instanceof MAPFException){
                                // doException is skipped when the activity is already finishing,
                                // but finish is called in both cases.
                                if(!mActivity.isFinishing()){
                                    mActivity.doException((MAPFException)obj);
                                }
                                mActivity.finish();
                            }else if(obj instanceof Exception){
                                if(!mActivity.isFinishing()){
                                    mActivity.doException((Exception)obj);
                                }
                                mActivity.finish();
                            }
                        }
                    });
                } else {
                    //パッケージ、トラック選択なし
                    Toast.makeText(DownloadSelect.this, getString(R.string.COMMON_STR_NO_SELECT), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each cleanup step has its own try, so a failing removeListener still lets the unbind
        // run.
        try {
            if (mService != null) {
                mService.removeListener(mServiceListener);
            }
        } catch (final Exception e) {
            MLog.e("DownloadSelect.onDestroy", e);
        }

        try {
            if (mServiceConnection != null) {
                // Unbinds through the application context, the same context bindService used in
                // threadFinishListener and startServiceAndDownload.
                this.getApplicationContext().unbindService(mServiceConnection);
            }
        } catch (final Exception e) {
            MLog.e("DownloadSelect.onDestroy", e);
        }
    }

    private void setListData() throws Exception {
        // Clears earlier results so that a purchase kind other than 1 or 2 leaves mPackageData
        // null and the track list empty.
        mPackageData = null;
        mTrackDataList = new ArrayList<>();
        // Only resultList[0] of the redownload response is used. The response's downloadUrlId is
        // kept for the later URL request.
        final PurchaseRequestResBean purchaseRequestResBean = DownloadUtils.sendRedownloadRequest(mPurchaseId);
        mDownloadUrlId = purchaseRequestResBean.downloadUrlId;
        final PurchaseResultResBean purchaseResultResBean = purchaseRequestResBean.resultList[0];
        // Package metadata is looked up from the result's image URL. Its track list supplies the
        // per-track sizes shown in the rows.
        final MusicPackageBean musicPackageBean = DownloadUtils.getPackageMetaFromImageUrl(purchaseResultResBean.imageUrl);
        double allFileSize = 0;
        if (musicPackageBean.trackList != null) {
            int index = 0;
            for (final TrackListBean track : musicPackageBean.trackList) {
                // Sizes are summed over every track in the metadata, not only the purchased ones.
                // For example, tracks of 40.5 and 60.0 give a package size of 100.5.
                final double fileSize = DownloadUtils.calculateFileSize(track, track.duration);
                allFileSize += fileSize;
                // index walks in step with the for-each loop, so each computed size is stored back
                // on the same metadata track for lookup below.
                musicPackageBean.trackList[index++].fileSize = fileSize;
            }
        }
        musicPackageBean.fileSize = allFileSize;
        // The cover image URL is the package base URL followed by the full-size image name.
        final String imageUrl = musicPackageBean.packageUrl + musicPackageBean.fullsizeimage;

        // Kind 1 lists every track in the purchase result. The header's track count is the number
        // of purchased tracks, while its size is the metadata total computed above.
        if (purchaseResultResBean.kind == 1) {
            for (final PurchaseTrackBean track : purchaseResultResBean.trackList) {
                // The metadata track with the same track number supplies the size computed in the
                // loop above.
                final TrackListBean metaTrack = musicPackageBean.getTrackListBeanByTrackNo(track.trackNo);
                final TrackData trackData = new TrackData(track.title, track.artist, track.mediaFlg,
                        track.trackNo, track.mediaFormatNo, track.mediaType,
                        track.bitPerSample, track.samplingFreq, metaTrack.fileSize);
                mTrackDataList.add(trackData);
            }
            mPackageData = new PackageData(imageUrl, purchaseResultResBean.title, purchaseResultResBean.artist, purchaseResultResBean.mediaFormatNo, mTrackDataList.size(), musicPackageBean.fileSize);
        } else if (purchaseResultResBean.kind == 2) {
            // Kind 2 is a single track. Its header title, artist and format come from packageInfo,
            // while the row uses the result's own track fields.
            final PurchasePackageInfoBean packageInfoBean = purchaseResultResBean.packageInfo;
            final TrackListBean metaTrack = musicPackageBean.getTrackListBeanByTrackNo(purchaseResultResBean.trackNo);
            final TrackData trackData = new TrackData(purchaseResultResBean.title, purchaseResultResBean.artist, purchaseResultResBean.mediaFlg,
                    purchaseResultResBean.trackNo, purchaseResultResBean.mediaFormatNo, purchaseResultResBean.mediaType,
                    purchaseResultResBean.bitPerSample, purchaseResultResBean.samplingFreq, metaTrack.fileSize);
            mTrackDataList.add(trackData);
            mPackageData = new PackageData(imageUrl, packageInfoBean.title, packageInfoBean.artist, packageInfoBean.mediaFormatNo, mTrackDataList.size(), musicPackageBean.fileSize);
        }
    }

    private void setMainList() {
        mMainList = new ArrayList<>();
        // The list stays empty unless a package and at least one track exist.
        if (mPackageData != null && mTrackDataList.size() > 0) {
            // Layout: package row, border row, then track rows. With three tracks that is five
            // items, with the tracks at positions 2 to 4.
            mMainList.add(new MainItem(ITEM_TYPE_PACKAGE, mPackageData));
            mMainList.add(new MainItem(ITEM_TYPE_BORDER, null));
            for (final TrackData trackData : mTrackDataList) {
                mMainList.add(new MainItem(ITEM_TYPE_TRACK, trackData));
            }
        }
    }

    private void setMainRecyclerView(){
        final RecyclerView mainRecyclerView = findViewById(R.id.main_recycler_view);
        // Vertical linear layout over the application context.
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        mainRecyclerView.setLayoutManager(linearLayoutManager);
        final MainRecyclerAdapter mainRecyclerAdapter = new MainRecyclerAdapter(this, mMainList);
        mainRecyclerView.setAdapter(mainRecyclerAdapter);
        // Tells RecyclerView that content changes do not resize the view itself.
        mainRecyclerView.setHasFixedSize(true);
    }

    /**
     * ダウンロード・サービス・コネクション.
     *
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        /**
         * サービス接続.
         */
        public void onServiceConnected(final ComponentName componentname,
                final IBinder ibinder) {
            MLog.d("DownloadSelect.mServiceConnection.onServiceConnected, componentname = " + componentname + ", ibinder = " + ibinder);
            // Wraps the binder in the service's AIDL interface. From this point
            // downloaderAddAndStart and downloaderStart can talk to the service.
            mService = IDownloadService.Stub.asInterface(ibinder);
            try {
                // A failure to register the listener is only logged, and mService stays set.
                mService.addListener(mServiceListener);
            } catch (final Throwable e) {
                MLog.e("DownloadSelect.mServiceConnection.onServiceConnected", e);
            }
        }

        /**
         * サービス切断.
         */
        public void onServiceDisconnected(final ComponentName componentname) {
            MLog.d("DownloadSelect.mServiceConnection.onServiceDisconnected, componentname = " + componentname);
            // With mService null, downloaderAddAndStart and downloaderStart return false without
            // doing anything.
            mService = null;
        }
    };

    /**
     * ダウンロード・サービス・リスナー.
     *
     */
    private IDownloadServiceCallback mServiceListener = new IDownloadServiceCallback.Stub() {

        @Override
        public void updateBean(final int method,
                final DownloadTrackBean downloadTrackBean)
                throws RemoteException {
        }

        @Override
        public void doException(final int methodNo, final byte[] exception)
                throws RemoteException {
        }

        @Override
        public void updateList(final DownloadTrackListBean downloadTrackListBean)
                throws RemoteException {
        }
    };

    /**
     * ダウンロード開始
     *
     * @param context
     * @param downloadUrlIds
     * @param waitSeconds
     * @param purchaseTrackMap
     * @throws Exception
     */
    public void startDownload(final Context context, final long[] downloadUrlIds, final int waitSeconds, final HashMap<Integer, ArrayList<Integer>> purchaseTrackMap) throws Exception {
        // Used by the download button with no retry and FLAG_ACTIVITY_SINGLE_TOP. The actual work
        // happens in addDownloadList.
        startDownloadPrepare(context, Intent.FLAG_ACTIVITY_SINGLE_TOP, downloadUrlIds, waitSeconds, false, purchaseTrackMap);
    }

    /**
     * ダウンロード開始
     * @param context
     * @param flags
     * @param downloadUrlIds
     * @param waitSeconds
     * @param retryflg
     * @param purchaseTrackMap
     * @throws Exception
     */
    public void startDownloadPrepare(final Context context, final int flags, final long[] downloadUrlIds, final int waitSeconds, final boolean retryflg, final HashMap<Integer, ArrayList<Integer>> purchaseTrackMap) throws Exception {
        // setSleepMode is posted to the main looper, so it runs on the UI thread whichever thread
        // called this method.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setSleepMode(Property.getDownloadUnsleep());
            }
        });

        // ダウンロード開始中、タイトルを設定
        if(downloadUrlIds != DownloadList.DOWNLOAD_URL_ID_INVALID_LIST){
            // The loading title is set only for a real id list, not for the DownloadList sentinel.
            setWaittingTitle(getString(R.string.DOWNLOAD_LIST_LOADING));
        }

        // ダウンロードリストに追加
        addDownloadList(context, flags, downloadUrlIds, waitSeconds, retryflg, purchaseTrackMap);
    }

    /**
     * リストへの追加
     *
     * @param context
     * @param downloadUrlIds
     * @param retryflg
     * @param purchaseTrackMap
     * @throws MoraException
     */
    public void addDownloadList(final Context context, final int flags, final long[] downloadUrlIds, final int waitSeconds, final boolean retryflg, final HashMap<Integer, ArrayList<Integer>> purchaseTrackMap) throws Exception {
        // Compared by identity, so only the exact DownloadList.DOWNLOAD_URL_ID_INVALID_LIST array
        // counts as the sentinel, not an array with equal contents.
        if(downloadUrlIds == DownloadList.DOWNLOAD_URL_ID_INVALID_LIST){
            return;
        }
        MLog.d("MoraHttpController.getMoraCookie():"+MoraHttpController.getMoraCookie());
        // Without a session cookie nothing is requested or added. The caller then sees a normal
        // return and the click thread finishes the screen.
        if(MoraHttpController.getMoraCookie() == null){
            return;
        }
        // The web store redirect URL is set to the store top before the download requests go out.
        StaticInfo.setWebStoreRedirectUrl(Property.getStoreTopUrlHttp());

        GetDownloadUrlParamBean getDownloadUrlParamBean;
        GetDownloadUrlResBean getDownloadUrlResBean;
        DownloadTrackListBean tmpList;
        DownloadTrackBean downloadBean;
        TrackListBean trackListBean;
        double fileSize;
        int duration;
        int purchaseId;
        String webStoreMoraId = "";

        try{
            MLog.d("DownloadSelect.addDownloadList, getDownloadUrl, wait = " + waitSeconds);
            // Optional delay before the first request. The button passes 0, so there is no wait,
            // and an interrupted sleep is ignored.
            Thread.sleep(waitSeconds * 1000);
        }catch (final Exception e2) {
        }

        // Each call builds a fresh batch, and downloaderAddAndStart clears it again after handing
        // it to the service.
        mDownloadTrackListBeanToAdd.clear();
        for(final long downloadUrlId : downloadUrlIds){
            MLog.d("DownloadSelect.addDownloadList getGetDownloadUrlDo() downloadUrlId:"+downloadUrlId);
            getDownloadUrlParamBean = new GetDownloadUrlParamBean();
            getDownloadUrlParamBean.downloadUrlId = downloadUrlId;
            // Polls the download-URL endpoint for one id. The label lets the result-code checks
            // leave or restart this loop directly.
            loop:
            while(true){
                getDownloadUrlResBean =
                new MoraHttpController(
                        Http.Method.POST,
                        Property.getMapfServer(),
                        Property.getGetDownloadUrlDo(),
                        getDownloadUrlParamBean
                        )
                    .getBean(GetDownloadUrlResBean.class);
                // Result code SM0308000 ends polling and the response is used below.
                if("SM0308000".equals(getDownloadUrlResBean.resultCode)){
                    break loop;
                }

                // SM0306010 sleeps for the server's waitTime in seconds (for example 5 gives 5000
                // ms) and posts again, for as long as the server keeps answering so. Any other
                // code throws MoraException and abandons the whole batch.
                if("SM0306010".equals(getDownloadUrlResBean.resultCode)){
                    //SM0306010:ダウンロード待ち
                    try{
                        MLog.d("DownloadSelect.addDownloadList, getDownloadUrl, wait = " + waitSeconds);
                        Thread.sleep(getDownloadUrlResBean.waitTime * 1000);
                    }catch (final Exception e2) {
                    }
                    continue loop;
                }else{
                    //未定義のリターンコード
                    throw new MoraException("Unknown result code, resultCode = " + getDownloadUrlResBean.resultCode);
                }
            }
            if (getDownloadUrlResBean == null) {
                return;
            }
            // An accepted response with no results is treated as an error.
            if (getDownloadUrlResBean.resultList.length < 1) {
                throw new MoraException("Invalid result, length = " + getDownloadUrlResBean.resultList.length);
            }

            new Handler(Looper.getMainLooper());
            for (final GetDownloadUrlResResultBean bean : getDownloadUrlResBean.resultList) {
                // A DAO is opened per result and closed in the finally block, even when the
                // duplicate check throws.
                DownloadTrackDao downloadTrackDao  = new DownloadTrackDao(this.getApplicationContext(),false);
                try {
                    final DownloadTrackListBean downloadTrackBeans = downloadTrackDao.getListByPurchaseId(bean.purchaseId);
                    // If tracks for this purchase are already in the download table, the pending
                    // batch is dropped and a MAPFException with result code E_0000108 is thrown.
                    // The click thread reports it and finishes the screen.
                    if (downloadTrackBeans.size() > 0) {
                        mDownloadTrackListBeanToAdd.clear();
                        final BaseResBean baseResBean = new BaseResBean();
                        baseResBean.resultCode = "E_0000108";
                        throw new MAPFException(baseResBean, "Registed Purchase ID:" + bean.purchaseId + " title:" + bean.title);
                    }
                } finally {
                    downloadTrackDao.close();
                }

                tmpList = new DownloadTrackListBean();
                // The id stored on each bean comes from WebStoreAction on tablets and from
                // StaticInfo.getAmsUserId otherwise.
                if(WebStoreAction.isTablet(getApplicationContext())){
                    webStoreMoraId = WebStoreAction.getWebStoreMoraId();
                }else{
                    webStoreMoraId = StaticInfo.getAmsUserId();
                }
                // ファイルサイズを取得するためにパッケージメタを取得
                final MusicPackageBean packageMeta = DownloadUtils.getPackageMetaFromImageUrl(bean.imageUrl);
                // Kind 1 makes one bean per track of the result, and kind 2 makes a single bean.
                // The metadata is fetched only to fill duration and size.
                switch (bean.kind) {
                case 1:
                    for (final GetDownloadUrlResTrackBean trackBean : bean.trackList) {
                        purchaseId = bean.purchaseId;
                        fileSize = 0;
                        duration = 0;

                        // Without package metadata a track keeps duration 0 and size 0.
                        if (packageMeta != null) {
                            trackListBean = packageMeta.getTrackListBeanByTrackNo(trackBean.trackNo);
                            duration = trackListBean.duration;
                            fileSize = DownloadUtils.calculateFileSize(trackListBean, duration);
                        }

                        // Every bean starts with group id purchaseId followed by "_", for example
                        // "501_", and is regrouped below only when some tracks are filtered out.
                        downloadBean = new DownloadTrackBean(
                                purchaseId + "_",
                                0,
                                bean.title,
                                bean.artist,
                                trackBean.fileUrl,
                                trackBean.title,
                                trackBean.artist,
                                bean.imageUrl,
                                trackBean.mediaFlg,
                                trackBean.mediaFormatNo,
                                trackBean.mediaType,
                                trackBean.bitPerSample,
                                trackBean.samplingFreq,
                                trackBean.channelConf,
                                duration,
                                fileSize,
                                bean.kind,
                                purchaseId,
                                webStoreMoraId,
                                trackBean.trackNo);
                        // cookieを保存
                        downloadBean.saveCookie();
                        // The cookie is saved on the bean before it is queued.
                        tmpList.add(downloadBean);
                    }
                    break;
                case 2:
                    // A single-track result takes its package title and artist from packageInfo
                    // but its file URL and format from the result itself.
                    purchaseId = bean.purchaseId;
                    fileSize = 0;
                    duration = 0;
                    if (packageMeta != null) {
                        trackListBean = packageMeta.getTrackListBeanByTrackNo(bean.trackNo);
                        duration = trackListBean.duration;
                        fileSize = DownloadUtils.calculateFileSize(trackListBean, duration);
                    }

                    downloadBean = new DownloadTrackBean(
                            purchaseId + "_",
                            0,
                            bean.packageInfo.title,
                            bean.packageInfo.artist,
                            bean.fileUrl,
                            bean.title,
                            bean.artist,
                            bean.imageUrl,
                            bean.mediaFlg,
                            bean.mediaFormatNo,
                            bean.mediaType,
                            bean.bitPerSample,
                            bean.samplingFreq,
                            bean.channelConf,
                            duration,
                            fileSize,
                            bean.kind,
                            purchaseId,
                            webStoreMoraId,
                            bean.trackNo);
                    // cookieを保存
                    downloadBean.saveCookie();
                    tmpList.add(downloadBean);
                    break;
                // Any other kind adds nothing, so this result contributes no beans.
                default:
                    break;
                }
                // Download directories are set on the beans, first with false and then with true,
                // except on devices Util.isWalkman reports.
                if(!Util.isWalkman(this)){
                    tmpList.setDownloadDir(this, false);//非外部ストレージを指定
                    tmpList.setDownloadDir(this, true);//外部ストレージを指定
                }
                ArrayList<Integer> trackNoList;
                // A null map or no entry for this purchase means no filtering, so every track is
                // kept.
                if(purchaseTrackMap != null){
                    trackNoList = purchaseTrackMap.get(bean.purchaseId);
                }else{
                    trackNoList = null;
                }
                boolean addAllFlag = true;
                // Removes the unselected tracks. With selection [1, 3] and tracks 1 to 4, tracks 2
                // and 4 are removed and addAllFlag becomes false. If every track is selected
                // nothing is removed and the flag stays true.
                if(trackNoList != null && trackNoList.size() > 0){
                    // 全商品チェック
                    for(final Iterator<DownloadTrackBean> trackBeanIt = tmpList.getList().iterator(); trackBeanIt.hasNext();){
                        if(!trackNoList.contains(trackBeanIt.next().getTrackNo())){
                            trackBeanIt.remove();
                        addAllFlag = false;
                        }
                    }
                }
                for (final DownloadTrackBean trackBean : tmpList.getList()) {
                    // For a partial selection each bean gets its own group id, purchaseId_trackNo
                    // (for example "501_3"), and the select flag 1.
                    if (!addAllFlag) {
                        // 選択された商品のダウンロード
                        trackBean.setDownloadGroupId(trackBean.getPurchaseId() + "_" + trackBean.getTrackNo());
                        trackBean.setSelectTrackDownloadFlg(1);
                    }
                    // Surviving beans are appended to the shared batch that downloaderAddAndStart
                    // sends to the service.
                    mDownloadTrackListBeanToAdd.add(trackBean);
                }
            }
            MLog.d("DownloadSelect.Download List Add");
            // Logs the accumulated batch after each id.
            mDownloadTrackListBeanToAdd.logDump();
        }
        // Reached only after every id has been polled and processed. Any thrown error above skips
        // it.
        startServiceAndDownload();
    }

    /**
     * ダウンロードサービスの起動、ダウンロード開始
     *
     * @throws Exception
     */
    public void startServiceAndDownload() throws Exception {
        // Binds if the service is not connected yet. The binding completes later through
        // mServiceConnection.
        if(mService == null){
            Intent intent = new Intent();
            intent.setClass(this.getApplicationContext(), DownloadService.class);
            this.getApplicationContext().startService(intent);
            this.getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Runs immediately, so it depends on mService already having been delivered, usually by
        // the early bind in threadFinishListener.
        downloaderAddAndStart();
    }

    /**
     * Downloader起動処理
     *
     * @return 起動フラグ(true:起動成功, false:起動失敗)
     * @throws RemoteException
     *             リモート例外
     */
    private boolean downloaderAddAndStart() throws RemoteException {
        MLog.d("DownloadSelect.downloaderAddAndStart");
        // While the service is not bound, the built batch stays in mDownloadTrackListBeanToAdd and
        // nothing is sent.
        if (mService == null) {
            MLog.d("DownloadSelect.downloaderAddAndStart mService:null");
            return false;
        }

        if (mDownloadTrackListBeanToAdd.size() > 0) {
            // The hi-res or lossless flag is read before the batch is cleared, because
            // isShowWiFiConnectDialog later consults it.
            mIsInHiresOrLossless = mDownloadTrackListBeanToAdd.IsInHiresOrLossless();
            mClickItemId = Integer.MIN_VALUE;
            // Hands the batch to the service and then clears the local copy, so the same beans are
            // not sent twice.
            mService.addList(mDownloadTrackListBeanToAdd);
            mDownloadTrackListBeanToAdd.clear();
            // The first start goes through showCautionDialog with every check enabled, so
            // permission, space and WiFi are all verified before downloaderStart runs.
            mService.requestList();

            // HIRES / LOSSLESSの場合はWIFI変更を促す
            showCautionDialog(false, true, true, true, true);
        } else {
            // With an empty batch only the list is refreshed. No checks run and no download
            // starts.
            mService.requestList();
        }
        return true;
    }

    /**
     * 注意喚起ダイアログの表示
     *
     * @param first
     * @param isWritePermission 外部ストレージへ書き込み権限があるかどうか
     * @param isCanAccess 外部ストレージへ書き込みできるかどうか
     * @param isStorageSpace 空き領域確認
     * @param isWiFiConnect WiFi接続状態か
     */
    private void showCautionDialog(final boolean first, final boolean isWritePermission, final boolean isCanAccess, final boolean isStorageSpace, final boolean isWiFiConnect){
        MLog.d("DownloadSelect.showCautionDialog() isWritePermission:"+isWritePermission+",isStorageSpace:"+isStorageSpace+",isWiFiConnect:"+isWiFiConnect+",id:"+mClickItemId+",IsInHiresOrLossless:"+mIsInHiresOrLossless);
        // Each flag enables one check. Only the first failing check acts: it stops the service's
        // download, refreshes the list, clears both flags so the click thread leaves the screen
        // open, and shows its dialog.
        if (isWritePermission && isShowWriteExternalStoragePermission()){
            //権限なし(書き込み)
            try {
                // Service errors here are logged and the dialog is still shown.
                mService.terminateDownload();
                mService.requestList();
            } catch (final Exception e) {
                MLog.e(e.getMessage(), e);
            }
            mCloseDialogFlag = false;
            mFinishActivityFlag = false;
            showWriteExternalStoragePermissionDialog();

        }else if(isStorageSpace && isShowStorageSpaceDialog()){
            //空き領域なし
            try {
                mService.terminateDownload();
                mService.requestList();
            } catch (final Exception e) {
                MLog.e(e.getMessage(), e);
            }
            mCloseDialogFlag = false;
            mFinishActivityFlag = false;
            // The storage dialog's buttons and cancel all finish the screen.
            showStorageSpaceDialog();

        }else if(isWiFiConnect && isShowWiFiConnectDialog()){
            try {
                mService.terminateDownload();
                mService.requestList();
            } catch (final Exception e) {
                MLog.e(e.getMessage(), e);
            }
            mCloseDialogFlag = false;
            mFinishActivityFlag = false;
            // The first-time variant with the do-not-show-again checkbox.
            showWiFiConnectDialog(false);

        }else{
            // OK
            cautionStartDownload(first);
        }
    }


    /**
     * ダウンロード開始
     *
     * @param first
     */
    private void cautionStartDownload(final boolean first){
        try{
            // The connectivity receiver is registered before starting. WiFiConnectTask unregisters
            // it before it switches WiFi on.
            setConnectRecv(this);
            MLog.d("DownloadSelect.cautionStartDownload id:"+mClickItemId);
            downloaderStart(first, mClickItemId);
        }catch(final Exception e){
            MLog.e("DownloadSelect.cautionStartDownload error:"+e.getMessage());
            // Any failure while starting goes to the activity's exception handling instead of
            // propagating to the dialog callbacks that call this method.
            doException(e);
        }
    }

    /**
     * Downloader起動処理
     *
     * @param first 追加してすぐにリクエストしたのかどうか
     * @param id
     *
     * @return 起動フラグ(true:起動成功, false:起動失敗)
     * @throws RemoteException
     *             リモート例外
     */
    private boolean downloaderStart(final boolean first, final int id) throws RemoteException  {
        // Nothing starts without a bound service.
        if ( mService == null ) {
            return false;
        }

        // When downloads go to external storage, the chosen tree URI must still resolve to an
        // existing document.
        if(DownloadUtils.isExternal(getApplicationContext())){
            final DocumentFile extDoc = DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(DownloadUtils.getExternalRootStringUri(getApplicationContext())));
            //外部ストレージアクセスエラー
            if(extDoc == null || !extDoc.exists()){
                // Keeps the click thread from closing this dialog or finishing the screen under
                // it.
                mCloseDialogFlag = false;
                mFinishActivityFlag = false;
                showAlertDialog(0,
                        getString(R.string.DOWNLOAD_DIALOG_EXTERNAL_TITLE_CANTACCESS),
                        getString(R.string.DOWNLOAD_DIALOG_EXTERNAL_MSG_CANTACCESS),
                        getString(R.string.DOWNLOAD_DIALOG_EXTERNAL_OK),
                        getString(R.string.DOWNLOAD_DIALOG_EXTERNAL_CANCEL),
                        true,
                        new AlertDialogFragment.AlertDialogListener() {
                    public void onAlertDialogPositiveClick() {
                        // The positive button opens the storage location screen and closes this
                        // one.
                        final Intent intent = new Intent(getApplicationContext(), SelectDataStorageLocation.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        mActivity.finish();
                    }
                    public void onAlertDialogNegativeClick() {
                        mActivity.finish();
                    }
                    public void onAlertDialogCancel() {
                        mActivity.finish();
                    }
                });
                return false;
            }
        }

        // From Android O the service is also started as a foreground service before the download
        // begins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Intent intent1 = new Intent();
            intent1.setClass(this.getApplicationContext(), DownloadService.class);
            this.getApplicationContext().startForegroundService(intent1);
        }

        // Integer.MIN_VALUE, which downloaderAddAndStart sets, starts the service's first pending
        // download. Any other id starts that item.
        if(id == Integer.MIN_VALUE){
            mService.startDownloadFirst(first);
        }else{
            mService.startDownload(id, first);
        }
        return true;
    }



    /**
     * 空き領域不足ダイアログ表示有無の確認
     * @return
     */
    private boolean isShowStorageSpaceDialog(){
        // Starts as false, so an unknown size or any error lets the download proceed without this
        // dialog.
        boolean showDialog = false;
        long restFileSizeKb = 0;
        try{
            // The remaining download size in KB. A value of 0 or less skips the check.
            restFileSizeKb = (long) DownloadUtils.getRestFileSize(getApplicationContext()); //サイズはKB
            if(restFileSizeKb > 0){
                if(!DownloadUtils.isExternal(this)){
                    String path;
                    // For internal storage the free space is measured on the app-specific external
                    // files directory from Android Q, and on the external storage root before
                    // that.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        path = this.getExternalFilesDir(null).getPath();
                    } else {
                        path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    }
                    final StatFs stat = new StatFs(path);
                    final long blockSize = stat.getBlockSizeLong();
                    final long availableCount = stat.getAvailableBlocksLong();
                    // Free KB is block size times available blocks divided by 1024. For example,
                    // 4096 × 1000 / 1024 = 4000 KB, so a 5000 KB download shows the dialog.
                    final long freeSizeKb = (blockSize * availableCount) / 1024; // サイズはKB
                    MLog.d("DownloadSelect.isShowStorageSpaceDialog() - Got FreeSizeKb.");
                    MLog.d("DownloadSelect.isShowStorageSpaceDialog() freeSizeKb:" + freeSizeKb + "KB -restFileSize:" + restFileSizeKb + "KB");
                    // A free size of 0 never shows the dialog. Only a positive free size below the
                    // remaining size does.
                    showDialog = 0 < freeSizeKb && freeSizeKb < restFileSizeKb;

                }else{
                    // For a storage-access-framework location the tree URI is turned into a
                    // document URI and opened read-only to measure its file system.
                    final Uri treeUri = Uri.parse(DownloadUtils.getExternalRootStringUri(getApplicationContext()));
                    final Uri docuri = DocumentsContract.buildDocumentUriUsingTree(
                            treeUri, DocumentsContract.getTreeDocumentId(treeUri));
                    final ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(docuri, "r");
                    // fstatvfs on the open descriptor gives the file system statistics, and the
                    // descriptor is closed right after.
                    final StructStatVfs stats = Os.fstatvfs(pfd.getFileDescriptor());
                    pfd.close();
                    final long blockSize = stats.f_bsize;
                    // This branch uses the free-block count f_bfree, whereas the internal branch
                    // uses available blocks.
                    final long availableCount = stats.f_bfree;
                    final long freeSizeKb = (blockSize * availableCount) / 1024;// サイズはKB
                    MLog.d("DownloadSelect.isShowStorageSpaceDialog() freeSizeKb:" + freeSizeKb + "KB -restFileSize:" + restFileSizeKb + "KB");
                    showDialog = 0 < freeSizeKb && freeSizeKb < restFileSizeKb;

                }
            }
        }catch(final Exception e){
            MLog.e("DownloadSelect.isShowStorageSpaceDialog error:"+e.getMessage(), e);
            // Any failure (missing URI, permission, I/O) hides the dialog.
            showDialog = false;
        }
        return showDialog;
    }

    /**
     * 空き領域不足ダイアログ表示
     */
    private void showStorageSpaceDialog(){
        // The message appends the remaining size in MB or GB, formatted by DownloadUtils, after a
        // blank line.
        final String message = getString(R.string.DOWNLOAD_LIST_DIALOG_STORAGE_SPACE_MSG)
                + "\n\n"
                + DownloadUtils.getDisplayFileSizeText(
                this.getApplicationContext(),
                DownloadUtils.getRestFileSize(this.getApplicationContext()),
                R.string.download_file_size_text_MB,
                R.string.download_file_size_text_GB);
        showAlertDialog(0,
                null,
                message,
                getString(R.string.DOWNLOAD_LIST_DIALOG_STORAGE_SPACE_BUTTON),
                getString(R.string.COMMON_STR_CLOSE),
                true,
                new AlertDialogFragment.AlertDialogListener() {
            public void onAlertDialogPositiveClick() {
                try{
                    final Intent intent = new Intent();
                    // Opens the system internal-storage settings. If no activity handles it, the
                    // exception is logged and the screen still closes.
                    intent.setAction("android.settings.INTERNAL_STORAGE_SETTINGS");
                    startActivity(intent);
                    mActivity.finish();
                }catch(final Exception e){
                    MLog.e(e.getMessage(), e);
                    mActivity.finish();
                }
            }
            public void onAlertDialogNegativeClick() {
                mActivity.finish();
            }
            public void onAlertDialogCancel() {
                mActivity.finish();
            }
        });
    }



    /**
     * WiFi未接続確認ダイアログ表示有無の確認
     * @return
     */
    private boolean isShowWiFiConnectDialog(){
        boolean showDialog = false;
        try{
            // The WiFi warning applies only on non-tablets, only while the preference allows it,
            // and only when the batch contains hi-res or lossless tracks.
            if (!WebStoreAction.isTablet(getApplicationContext())) {
                if (Property.isViewHiresWiFiConnectDialog()) {
                    if (!mIsInHiresOrLossless){
                        //HIRES、LOSSLESSではないケース
                    }else{
                        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // From Android Q the dialog shows when the active network lacks the
                            // WiFi transport.
                            final Network activeNetwork = connectivityManager.getActiveNetwork();
                            final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                            showDialog = !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                        } else {
                            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
							// Before Q, no active network means no dialog, and any active type
							// other than WiFi shows it.
							if(activeNetworkInfo != null){
								if(activeNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI){
									showDialog = true;
								}else{
									showDialog = false;
								}
							}else {
								//未接続
								showDialog = false;
							}
                        }
                    }
                }
            }
        }catch(final Exception e){
            MLog.e("DownloadSelect.isShowStorageSpaceDialog error:"+e.getMessage(), e);
            showDialog = false;
        }
        return showDialog;
    }

    /**
     * WiFi未接続確認ダイアログ表示
     */
    private void showWiFiConnectDialog(final boolean retry){
        // true is used after a failed automatic connect. It has no checkbox, and its Yes tries
        // connecting again.
        if(retry){
            //リトライダイアログ
            showAlertDialog(0,
                    getString(R.string.DOWNLOAD_LIST_DIALOG_WIFI_TITLE_RETRY),
                    getString(R.string.DOWNLOAD_LIST_DIALOG_WIFI_MSG_RETRY),
                    getString(R.string.COMMON_STR_OK_JP),
                    getString(R.string.COMMON_STR_NO_JP),
                    true,
                    new AlertDialogFragment.AlertDialogListener() {
                public void onAlertDialogPositiveClick() {
                    // Yes tries to connect, and the result flows back into showCautionDialog.
                    connectWiFiYes();
                }
                public void onAlertDialogNegativeClick() {
                    connectWiFiNo();
                    mActivity.finish();
                }
                public void onAlertDialogCancel() {
                    mActivity.finish();
                }
            });
        }else{
            // The message ends with the remaining download size after a blank line.
            final String message = getString(R.string.DOWNLOAD_LIST_DIALOG_WIFI_MSG)
                    + "\n\n"
                    + DownloadUtils.getDisplayFileSizeText(
                    this.getApplicationContext(),
                    DownloadUtils.getRestFileSize(this.getApplicationContext()),
                    R.string.download_file_size_text_MB,
                    R.string.download_file_size_text_GB);
            showCheckBoxDialog(0,
                    getString(R.string.DOWNLOAD_LIST_DIALOG_WIFI_TITLE),
                    message,
                    getString(R.string.COMMON_STR_NOT_DISPLAY_AGAIN),
                    getString(R.string.COMMON_STR_OK_JP),
                    getString(R.string.COMMON_STR_NO_JP),
                    true,
                    new CheckBoxDialogFragment.CheckBoxDialogListener() {
                public void onCheckBoxDialogPositiveClick(final boolean checked) {
                    // Ticking the checkbox stores false, and isShowWiFiConnectDialog then never
                    // shows this warning again.
                    Property.setViewHiresWiFiConnectDialog(!checked);
                    connectWiFiYes();
                }
                public void onCheckBoxDialogNegativeClick(final boolean checked) {
                    // Choosing No also starts the download over the current network before the
                    // screen closes.
                    Property.setViewHiresWiFiConnectDialog(!checked);
                    connectWiFiNo();
                    mActivity.finish();
                }
                public void onCheckBoxDialogCancel() {
                    mActivity.finish();
                }
            });
        }
    }

    /**
     * Wifi接続画面へ
     */
    private void connectWiFiYes(){
        // From Android Q the connectivity settings panel opens with request code 3, which
        // onActivityResult handles. Older versions switch WiFi on directly in WiFiConnectTask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startActivityForResult(new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY), 3);
        } else {
            new WiFiConnectTask().execute();
        }
    }

    /**
     * Wifi接続しない
     */
    private void connectWiFiNo(){
        //注意喚起ダイアログ表示(Wifiの設定変更後も表示)
        try {
            // With every check flag false, showCautionDialog goes straight to cautionStartDownload
            // with first set to true.
            showCautionDialog(true, false, false, false, false);
        } catch (final Exception e) {
            MLog.e(e.getMessage(), e);
        }
    }

    /**
     * 外部ストレージアクセス時の権限確認
     * @return
     */
    private boolean isShowWriteExternalStoragePermission(){
        // From Android 13 the audio-media read permission is checked, and before that the
        // external-storage write permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? !hasSelfPermission(Manifest.permission.READ_MEDIA_AUDIO)
                : !hasSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * 権限なしダイアログ表示
     */
    private void showWriteExternalStoragePermissionDialog() {
        // Request code 4 is used for Android 13 and later and 1 below. onRequestPermissionsResult
        // matches on the same codes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // ANDROID 13
            requestPermissions(new String[]{Manifest.permission.READ_MEDIA_AUDIO}, 4);
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // Reset first, so the closing logic below finishes the screen unless a rerun of
        // showCautionDialog clears the flag again.
        mFinishActivityFlag = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only a grant of the requested permission reruns the checks, now skipping the
            // permission check but keeping the space and WiFi checks.
            if (requestCode == 4 && permissions.length > 0 && grantResults.length > 0) {
                switch (permissions[0]) {
                    case Manifest.permission.READ_MEDIA_AUDIO:
                        // ANDROID 13
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            showCautionDialog(true, false, true, true, true);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            if (requestCode == 1 && permissions.length > 0 && grantResults.length > 0) {
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        showCautionDialog(true, false, true, true, true);
                    }
                }
            }
        }
        // The superclass receives the result after the download checks have run.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The activity finishes when every permission is held or the system can still show a
        // rationale, unless a caution dialog just shown above cleared mFinishActivityFlag and
        // waits for its answer. Otherwise the user is sent to this app's details settings to
        // grant the permission by hand.
        if (PermissionUtil.hasAllPermissionGranted(this) || PermissionUtil.shouldShowRequestPermissionRationale(this)) {
            if (mFinishActivityFlag) {
                mActivity.finish();
            }
        } else {
            // 権限未許可
            mCloseDialogFlag = false;
            showAlertDialog(0, null,
                    getString(R.string.STORAGE_PERMISSION_DIALOG_TEXT_DOWNLOAD),
                    getString(R.string.STORAGE_PERMISSION_DIALOG_OK),
                    getString(R.string.STORAGE_PERMISSION_DIALOG_CANCEL),
                    false, new AlertDialogFragment.AlertDialogListener() {
                        public void onAlertDialogPositiveClick() {
                            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            mActivity.finish();
                        }

                        public void onAlertDialogNegativeClick() {
                            mActivity.finish();
                        }

                        public void onAlertDialogCancel() {
                            mActivity.finish();
                        }
                    });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 comes from the WiFi settings panel. Code 2 reruns the space and WiFi
        // checks.
        switch (requestCode) {
            case 2:
                showCautionDialog(true, false, false, true, true);
                break;
            case 3:
                // After the panel closes, only the WiFi check runs again. If the warning no longer
                // applies, the download has started and the screen closes.
                showCautionDialog(true, false, false, false, true);
                if (!isShowWiFiConnectDialog()){
                    mActivity.finish();
                }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No options menu is shown on this screen.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    // ------------------------------------------------------------- //
    // Inner Class
    // ------------------------------------------------------------- //

    /**
     * WiFi自動接続用タスク
     *
     */
    private class WiFiConnectTask extends ModernAsyncTask<Void, Void, Boolean>{
        /**
         * Longest time in milliseconds to wait for a WiFi connection after enabling WiFi.
         */
        private static final long NETWORK_CHANGE_WAIT  = 20000;//WiFiが接続された状態になるまで待ち時間

        //constructor
        public WiFiConnectTask(){
            super();
        }

        @Override
        protected void onPreExecute() {
            // Shows a progress dialog while connecting. Its cancel callback does nothing.
            showProgressAlertDialog(null, getString(R.string.PURCHASEWIFICONNECT_CONNECTING), false, new ProgressDialogFragment.ProgressDialogListener() {
                @Override
                public void onProgressDialogCancel() {
                }
            });
        }

        /**
         * On cancel the progress dialog opened in onPreExecute is closed.
         */
        @Override
        protected void onCancelled() {
            //ダイアログがモードレスであるためクローズ
            closeFragmentDialog();
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            boolean reuslt = true;
            // Any exception during the connection attempt makes the task report failure.
            try{

                //onConnectReceiverを一旦切断
                unsetConnectRecv();

                //wifiをONに
                ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
                // Enables WiFi and then watches the active network for the WiFi transport.
                final ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                //WiFiが接続されるのを監視
                final long startTime = System.currentTimeMillis();    // 監視開始時間
                // The deadline is 20000 ms after the start.
                final long endTime = startTime + NETWORK_CHANGE_WAIT; // 監視終了時間
                boolean wifiCon = false;
                // Polls about every 100 ms, so at most roughly 200 checks before giving up.
                while (System.currentTimeMillis() < endTime) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        final Network activeNetwork = connectivityManager.getActiveNetwork();
                        final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                        wifiCon = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    } else {
                        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
						if(activeNetworkInfo != null){
							wifiCon = (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI);
						}else{
							wifiCon = false;
						}

                    }

                    if (wifiCon) {
                        break;
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (Exception ignore) {
                        }
                    }
                }
                // 接続できた場合のみ待機
                if (wifiCon) {
                    try {
                        // After WiFi appears, the task waits a further 3000 ms before reporting
                        // success.
                        Thread.sleep(3000);
                    } catch (Exception ignore) {
                    }
                }
                // Failure only when no WiFi was seen before the deadline.
                if(!wifiCon){
                    reuslt = false;
                }
            }catch(final Exception e){
                reuslt = false;
               MLog.e("DownloadSelect.wifi connect error:"+e.getMessage());
            }
            return reuslt;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // The progress dialog closes first in both outcomes.
            closeFragmentDialog();
            // On success the download starts with every check skipped and the screen closes. On
            // failure the retry dialog is shown.
            if(result){
                //注意喚起ダイアログ表示
                showCautionDialog(true, false, false, false, false);
                mActivity.finish();
            }else{
                showWiFiConnectDialog(true);
            }
        }
    }

    /**
     * Header row data built once in setListData.
     */
    private class PackageData {
        String mImageUrl;
        String mTitle;
        String mArtist;
        int mMediaFormatNo;
        /**
         * Number of track rows listed, not the number of tracks in the package metadata.
         */
        int mTrackCnt;
        double mFileSize;

        PackageData(final String mImageUrl, final String mTitle, final String mArtist, final int mMediaFormatNo, final int mTrackCnt, final double mFileSize) {
            this.mImageUrl = mImageUrl;
            this.mTitle = mTitle;
            this.mArtist = mArtist;
            this.mMediaFormatNo = mMediaFormatNo;
            this.mTrackCnt = mTrackCnt;
            this.mFileSize = mFileSize;
        }
    }

    /**
     * One selectable track row built in setListData. The click handler and the select-all logic
     * read mIsSelect.
     */
    private class TrackData {
        String mTitle;
        String mArtist;
        int mMediaFlg;
        int mTrackNo;
        int mMediaFormatNo;
        int mMediaType;
        String mBitPerSample;
        int mSamplingFreq;
        double mFileSize;
        /**
         * Starts false, so nothing is selected when the screen opens.
         */
        boolean mIsSelect;

        TrackData(final String mTitle, final String mArtist, final int mMediaFlg, final int mTrackNo, final int mMediaFormatNo, final int mMediaType, final String mBitPerSample, final int mSamplingFreq, final double mFileSize) {
            this.mTitle = mTitle;
            this.mArtist = mArtist;
            this.mMediaFlg = mMediaFlg;
            this.mTrackNo = mTrackNo;
            this.mMediaFormatNo = mMediaFormatNo;
            this.mMediaType = mMediaType;
            this.mBitPerSample = mBitPerSample;
            this.mSamplingFreq = mSamplingFreq;
            this.mFileSize = mFileSize;
            this.mIsSelect = false;
        }
    }

    /**
     * The adapter keeps a reference to the list passed in (mMainList) and reaches the activity's
     * track list and download button directly.
     */
    private class MainRecyclerAdapter extends BaseRecyclerViewAdapter {
        private ArrayList<MainItem> mAdapterList;

        private MainRecyclerAdapter(final MoraActivity context, final ArrayList<MainItem> list) {
            super();
            init(context);
            // The list object is stored as given, so rows reflect the same TrackData instances
            // that the click handler reads.
            mAdapterList = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            RecyclerView.ViewHolder viewHolder = null;

            // Each row type inflates its own layout. An unknown type returns null.
            switch (viewType) {
                case ITEM_TYPE_PACKAGE:
                    final View rv1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.download_select_package_item, parent, false);
                    viewHolder = new ViewHolderPackage(rv1);
                    break;
                case ITEM_TYPE_TRACK:
                    final View rv2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.download_select_track_item, parent, false);
                    viewHolder = new ViewHolderTrack(rv2);
                    break;
                case ITEM_TYPE_BORDER:
                    final View rv3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_package_border_item, parent, false);
                    viewHolder = new ViewHolderRootLayout(rv3);
                    break;
            }
            return viewHolder;
        }

        @Override
        public int getItemViewType(final int position) {
            // The view type is the MainItem's itemType, one of the ITEM_TYPE constants.
            return mAdapterList.get(position).itemType;
        }

        @Override
        public int getItemCount() {
            return mAdapterList.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder recyclerViewHolder, final int position) {
            int trackCnt;
            String spec;
            double fileSize;

            switch (recyclerViewHolder.getItemViewType()) {
                case ITEM_TYPE_PACKAGE:
                    final PackageData packageData = (PackageData) mAdapterList.get(position).itemData;
                    final ViewHolderPackage vhp = (ViewHolderPackage) recyclerViewHolder;

                    // カバーアート
                    if (!Util.isEmpty(packageData.mImageUrl)) {
                        // The cover loads asynchronously with a placeholder, and only when an
                        // image URL exists.
                        Picasso.with(getApplicationContext()).load(packageData.mImageUrl).placeholder(R.drawable.nowloading_jacket_200).into(vhp.mCoverArt);
                    }

                    // フォーマットアイコン
                    setTypeBarIcon(vhp.mFormatIcon, packageData.mMediaFormatNo);

                    // タイトル
                    vhp.mTitle.setText(packageData.mTitle);

                    // アーティスト
                    vhp.mArtist.setText(packageData.mArtist);

                    // トラック情報
                    trackCnt = packageData.mTrackCnt;
                    // The track count sits between two string resources.
                    final String aStr = getString(R.string.COMMON_STR_ALL) + trackCnt + getString(R.string.COMMON_STR_MELODY);
                    vhp.mTrackCount.setText(aStr);

                    // ファイルサイズ
                    fileSize = packageData.mFileSize;
                    // The total size text uses the package total size strings for MB and GB.
                    final String tStr = DownloadUtils.getDisplayFileSizeText(getApplicationContext(), fileSize, R.string.MUSICPACKAGE_TOTAL_FILE_SIZE_MB, R.string.MUSICPACKAGE_TOTAL_FILE_SIZE_GB);
                    vhp.mFileSizeText.setText(tStr);

                    // 全選択
                    vhp.mSelectAll.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(final View v) {
                            // 未選択の曲があれば全選択、なければ全解除
                            boolean exist = false;
                            // If any track is unselected, all become selected, otherwise all are
                            // cleared. Selections [yes, no] become [yes, yes], and [yes, yes]
                            // become [no, no].
                            for(final TrackData track : mTrackDataList){
                                if(!track.mIsSelect){
                                    exist = true;
                                    break;
                                }
                            }

                            for(final TrackData track : mTrackDataList){
                                track.mIsSelect = exist;
                            }
                            // Rebinds every row so the checkboxes show the new states, then
                            // updates the button.
                            notifyDataSetChanged();
                            updateDownLoadButtonCheckedChange();
                        }
                    });
                    break;
                case ITEM_TYPE_TRACK:
                    // Track rows show the number padded to five characters: track 3 gives "3.   "
                    // and track 12 gives "12.  ".
                    final TrackData trackData = (TrackData) mAdapterList.get(position).itemData;
                    final ViewHolderTrack vht = (ViewHolderTrack) recyclerViewHolder;

                    // アイテム全体
                    vht.mRootLayout.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(final View v) {
                            // Tapping anywhere on the row flips the checkbox, which fires the
                            // checkbox listener, so selection and button state change through one
                            // path.
                            vht.mCheckBox.setChecked(!vht.mCheckBox.isChecked());
                        }
                    });

                    // トラック番号
                    vht.mTrackNo.setText(String.format("%-5s", trackData.mTrackNo + ". "));

                    // タイトル
                    vht.mTitle.setText(trackData.mTitle);

                    // フォーマットアイコン
                    switch (trackData.mMediaFormatNo) {
                        // Formats 12 and 13 restore the layout's original icon and 15 shows the
                        // lossless logo. Other formats hide the icon, so a recycled row never
                        // keeps a stale logo.
                        case 12:
                        case 13:
                            vht.mMediaFormatIcon.setImageDrawable(vht.mDefaultFormatIcon);
                            vht.mMediaFormatIcon.setVisibility(View.VISIBLE);
                            break;
                        case 15:
                            vht.mMediaFormatIcon.setImageResource(R.drawable.logo_lossless);
                            vht.mMediaFormatIcon.setVisibility(View.VISIBLE);
                            break;
                        default:
                            vht.mMediaFormatIcon.setVisibility(View.GONE);
                            break;
                    }

                    // スペック情報
                    switch (Util.getMediaFormatTextType(trackData.mMediaFormatNo, Integer.toString(trackData.mMediaFlg))) {
                        case 10:
                        case 12:
                            spec = Util.getFlacText(trackData.mSamplingFreq, trackData.mBitPerSample, " | ");
                            break;
                        case 11:
                            spec = Util.getDsdText(false, trackData.mMediaType, trackData.mSamplingFreq, trackData.mBitPerSample, " | ");
                            break;
                        case 1:
                            spec = Util.getAacText();
                            break;
                        case 2:
                            spec = Util.getAvcText();
                            break;
                        default:
                            spec = "";
                            break;
                    }
                    vht.mSpecText.setText(spec);

                    // ファイルサイズ
                    fileSize = trackData.mFileSize;
                    // The per-track size text uses the single-file size strings for MB and GB.
                    final String zStr = DownloadUtils.getDisplayFileSizeText(getApplicationContext(), fileSize, R.string.MUSICPACKAGE_FILE_SIZE_MB, R.string.MUSICPACKAGE_FILE_SIZE_GB);
                    vht.mFileSizeText.setText(zStr);

                    // 曲選択
                    vht.mCheckBox.setChecked(trackData.mIsSelect);
                    // The checkbox state is set before the new listener is attached. The listener
                    // finds its TrackData by the holder's current adapter position, so it follows
                    // the row even after rebinding.
                    vht.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                            ((TrackData) mAdapterList.get(vht.getAdapterPosition()).itemData).mIsSelect = isChecked;
                            updateDownLoadButtonCheckedChange();
                        }
                    });
                    break;
                case ITEM_TYPE_BORDER:
                    break;
            }
        }

        private void updateDownLoadButtonCheckedChange(){
            // ダウンロードボタンの制御
            if(mDownLoadButton.isEnabled() != isDownLoadButtonEnabled()){
                // setEnabled is called only when the state actually changes, which happens as the
                // selection goes from none to some or from some to none.
                mDownLoadButton.setEnabled(isDownLoadButtonEnabled());
            }
        }

        /**
         * The button is enabled while at least one track is selected.
         */
        private boolean isDownLoadButtonEnabled() {
            boolean isEnabled = false;
            for(final TrackData tmpTrackData : mTrackDataList){
                if(tmpTrackData.mIsSelect){
                    isEnabled = true;
                    break;
                }
            }
            return isEnabled;
        }

        private class ViewHolderPackage extends RecyclerView.ViewHolder {
            View mRootLayout;
            ImageView mCoverArt;
            ImageView mFormatIcon;
            TextView mTitle;
            TextView mArtist;
            TextView mTrackCount;
            TextView mFileSizeText;
            TextView mSelectAll;

            /**
             * Looks up every header view once, so binding only sets values.
             */
            ViewHolderPackage(final View rootLayout) {
                super(rootLayout);
                mRootLayout = rootLayout;
                mCoverArt = rootLayout.findViewById(R.id.CoverArt);
                mFormatIcon = rootLayout.findViewById(R.id.FormatIcon);
                mTitle = rootLayout.findViewById(R.id.Title);
                mArtist = rootLayout.findViewById(R.id.Artist);
                mTrackCount = rootLayout.findViewById(R.id.TrackCount);
                mFileSizeText = rootLayout.findViewById(R.id.FileSizeText);
                mSelectAll = rootLayout.findViewById(R.id.SelectAll);
            }
        }

        private class ViewHolderTrack extends RecyclerView.ViewHolder {
            View mRootLayout;
            TextView mTrackNo;
            TextView mTitle;
            ImageView mMediaFormatIcon;
            Drawable mDefaultFormatIcon;
            TextView mSpecText;
            TextView mFileSizeText;
            CheckBox mCheckBox;

            private ViewHolderTrack(final View rootLayout) {
                super(rootLayout);
                mRootLayout = rootLayout;
                mTrackNo = rootLayout.findViewById(R.id.TrackNo);
                mTitle = rootLayout.findViewById(R.id.Title);
                mMediaFormatIcon = rootLayout.findViewById(R.id.MediaFormatIcon);
                // Keeps the icon drawn by the layout, so formats 12 and 13 can put it back after a
                // recycled holder showed the lossless logo.
                mDefaultFormatIcon = mMediaFormatIcon.getDrawable();
                mSpecText = rootLayout.findViewById(R.id.SpecText);
                mFileSizeText = rootLayout.findViewById(R.id.FileSizeText);
                mCheckBox = rootLayout.findViewById(R.id.CheckBox);
            }
        }
    }
}
