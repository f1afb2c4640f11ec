/*
 * Shows the signed-in user's purchase history for a chosen term and lets the user queue purchases
 * for download again. threadOnCreateInit reads the term from the launch intent, and each
 * customOnResume rebuilds two month queues and starts getPurchaseHistoryMonthTask. That task fills
 * mAdapterList from the local month cache or from paged server requests, and chains further runs
 * until both queues are empty or mGetPurchaseHistory is cleared. Each list row works out its
 * download state from StaticInfo, the pending set mAddDownloadListPurchaseId and the download
 * queue database. Download requests run in this order: redownload, addDownloadList, the bound
 * download service, then showCautionDialog's permission, storage and Wi-Fi checks, which end in
 * downloaderStart.
 */
package jp.co.selrolix.moraroid.activity.menu;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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
import android.os.Bundle;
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
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import jp.co.selrolix.moraroid.activity.account.AccountAction;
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
import jp.co.selrolix.moraroid.activity.music.MusicAction;
import jp.co.selrolix.moraroid.activity.music.MusicPackage;
import jp.co.selrolix.moraroid.activity.preferences.SelectDataStorageLocation;
import jp.co.selrolix.moraroid.activity.search.FlickSearchListener;
import jp.co.selrolix.moraroid.activity.search.ForwardingDiscography;
import jp.co.selrolix.moraroid.adapter.PurchaseHistorySearchSuggestionsAdapter;
import jp.co.selrolix.moraroid.bean.MoraDialogBean;
import jp.co.selrolix.moraroid.bean.MusicPackageBean;
import jp.co.selrolix.moraroid.bean.NoticeBean;
import jp.co.selrolix.moraroid.bean.PurchaseHistoryTermBean;
import jp.co.selrolix.moraroid.bean.PurchaseInquiryConfigBean;
import jp.co.selrolix.moraroid.bean.TrackListBean;
import jp.co.selrolix.moraroid.bean.meta.BaseResBean;
import jp.co.selrolix.moraroid.bean.meta.GetDownloadUrlParamBean;
import jp.co.selrolix.moraroid.bean.meta.GetDownloadUrlResBean;
import jp.co.selrolix.moraroid.bean.meta.GetDownloadUrlResResultBean;
import jp.co.selrolix.moraroid.bean.meta.GetDownloadUrlResTrackBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseHistoryParamBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseHistoryParamByArtistBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseHistoryResBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseHistoryResultResBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseRequestResBean;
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
import jp.co.selrolix.moraroid.fragment.dialog.BaseDialogFragment;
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

/**
 * Background work runs on MoraThread or plain threads and reaches the UI only through mHandler or
 * finishSyncMainThread, because the binder callbacks and loader threads are not the main thread.
 * mAdapterList, mTargetMonthList, mGetMonthList and mAddDownloadListPurchaseId are shared between
 * those threads and the list's view listeners without locking.
 */
public class PurchaseHistory2 extends ThreadActivity implements SwipeRefreshLayout.OnRefreshListener {

    public static final int CAB_SELCT_CNT_MAX = 10;

    public static final String EXIT_APP_FROM_PURCHASE_HISTORY = "EXIT_APP_FROM_PURCHASE_HISTORY";

    /**
     * Row states picked by listItemViewListener. A row starts as DOWNLOAD_BUTTON, becomes COMPLETE
     * when StaticInfo lists its purchase as downloaded, and becomes WAITING while it is in
     * mAddDownloadListPurchaseId. A matching entry in the download queue then overrides this with
     * WAITING, DOWNLOADING or STOP.
     */
    public static final int FIND_BEAN_UPDATE_DOWNLOAD_BUTTON = 0;
    public static final int FIND_BEAN_UPDATE_WAITING = 1;
    public static final int FIND_BEAN_UPDATE_DOWNLOADING = 2;
    public static final int FIND_BEAN_UPDATE_STOP = 3;
    public static final int FIND_BEAN_UPDATE_DOWNLOAD_COMPLETE = 4;

    private static final String LOG_TAG = "PurchaseHistory2->";

    /**
     * Extra key under which start stores the Serializable term bean and threadOnCreateInit reads
     * it back, so the two must stay in step.
     */
    private static final String PARAM_KEY_PURCHASE_HISTORY_TERM_BEAN = "PARAM_KEY_PURCHASE_HISTORY_TERM_BEAN";

    /**
     * Page size sent with each history request. The month loops keep asking for the next page
     * until the rows received reach the total the server reports, so a month with 2500 purchases
     * takes pages 1, 2 and 3.
     */
    public static final int PURCHASE_HISTORY_PARAM_COUNT = 1000;
    /**
     * Sort parameters sent by getPurchaseHistory and getPurchaseHistoryByArtistNo. Both request
     * sorting by the date column in descending order, which matches the descending order used when
     * cached rows are read back from TablePurchaseHistory.
     */
    public static final int PURCHASE_HISTORY_PARAM_SORT_COLUMN_DATE = 3;
    public static final int PURCHASE_HISTORY_PARAM_SORT_ORDER_ASC = 1;
    public static final int PURCHASE_HISTORY_PARAM_SORT_ORDER_DESC = 2;

    /**
     * Credential and realm values passed as intent extras by purchaseInquiryHandler to
     * NoticeViewWeb, together with the inquiry URL and the hidden form fields.
     */
    public static final String inquiryUser = "YOUR_INQUIRY_USER";
    public static final String inquiryPassword = "YOUR_INQUIRY_PASSWORD";
    public static final String inquiryHost = "inquiry.example";
    public static final String inquiryRelm = "mora-test";

    /**
     * Label code that marks coupon purchases. Rows with this labelCode hide the format, kind and
     * icon views, get no re-download entries in the tap menu, and are ignored by flick and
     * double-tap navigation. isMoraPointCoupon also requires it.
     */
    public static final String COUPON_LABEL_DOCOMO = "43300001";

    /**
     * Tab indexes. Only TAB_ARTIST has a handler; selecting it opens another screen and the date
     * tab is selected again.
     */
    public static final int TAB_PURCHASEDATE = 0;
    public static final int TAB_ARTIST = 1;

    /**
     * Form URL for purchase inquiries. It is static and is copied from StaticInfo on every loader
     * run, and the loader fetches it from the server only while StaticInfo holds none.
     */
    private static String mInquiryUrl = "";
    private PurchaseHistoryTermBean mPurchaseHistoryTermBean;

    /**
     * Rows shown in the list. Only the target-month phase of the loader appends to it, from a
     * background thread, while the view and click listeners read it by position. setHistoryList
     * sizes the list from its length at the time the adapter is built.
     */
    private ArrayList<PurchaseHistoryResultResBean> mAdapterList = new ArrayList<PurchaseHistoryResultResBean>();

    private boolean mIsPurchaseHistoryTask = false;

    private boolean           mShowHiresCautionState = false;

    /**
     * Clears the purchase IDs StaticInfo remembers as downloaded, so no row starts in the complete
     * state from an earlier session. It then opens the screen with the term built by
     * createInstanceRecent6month.
     */
    public static void start(Context context) {
        StaticInfo.clearDownloadedPurchaseId();
        PurchaseHistoryTermBean purchaseHistoryTermBean = PurchaseHistoryTermBean
                .createInstanceRecent6month(context);
        start(context, purchaseHistoryTermBean);
    }

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TabLayout mTabLayout;


    /**
     * FLAG_ACTIVITY_CLEAR_TOP without single-top makes Android finish any existing instance of
     * this activity in the task, along with everything above it, and create a new one. onRefresh
     * relies on this to restart the screen with an empty row list.
     */
    public static void start(Context context, PurchaseHistoryTermBean purchaseHistoryTermBean) {
        Intent intent = new Intent(context, PurchaseHistory2.class);
        intent.putExtra(PARAM_KEY_PURCHASE_HISTORY_TERM_BEAN, purchaseHistoryTermBean);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Rebuilds the toolbar menu from scratch on each call and attaches the history search view.
     * menu.clear comes first so that repeated calls do not stack duplicate items.
     */
    @Override
    protected void setOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_main_purchase_history, menu);
        setSearchView(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Consumes no item, so every menu selection falls through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return false;
    }


    @Override
    public void threadOnCreate() throws Exception {

    }

    /**
     * Runs before the layout exists. An intent flagged with EXIT_APP_FROM_PURCHASE_HISTORY
     * finishes the activity immediately and skips all setup. Otherwise the term bean must be
     * present in the extras. setMonthList must run here, because customOnResume reads getMonthList
     * from the same bean.
     */
    @Override
    public void threadOnCreateInit() throws Exception {
        if (getIntent().getBooleanExtra(EXIT_APP_FROM_PURCHASE_HISTORY, false)) {
            setFinish(true);
            finish();
            return;
        }

        mPurchaseHistoryTermBean = (PurchaseHistoryTermBean) getIntent().getExtras().getSerializable(PARAM_KEY_PURCHASE_HISTORY_TERM_BEAN);
        mPurchaseHistoryTermBean.setMonthList();

        colorId = 1;
        setContentView(R.layout.menu_purchase_history);

        Toolbar toolbar = (Toolbar) findViewById(R.id.mora_toolbar);
        setSupportActionBar(toolbar);
        mProgressBar = (ProgressBar) findViewById(R.id.ProgressBarHorizontal);
        // The maximum of 1000 matches onProgressChanged, which scales the loaded-month fraction by
        // PROGRESS_MAX * 10.
        mProgressBar.setMax(1000);
        mProgressBar.setProgress(0);
        mActionBar = getSupportActionBar();
        showActionBar();
        setBackToolBar();
        setNavigationView();
        setToolBarTitle(getString(R.string.PURCHASEHISTORY_PURCHASE));

        Button purchaseDateButton = (Button) findViewById(R.id.purchase_date_button);
        // Shows the term's display text with a fixed suffix removed and a downward triangle
        // appended, to mark the button as a selector.
        purchaseDateButton.setText(mPurchaseHistoryTermBean.getDispText().replace("の購入履歴","") + "   \u25BC");

        purchaseDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag makes the background month loader stop at its next check,
                // before control passes to the term selection screen. This keeps loading from
                // continuing for a screen the user has left.
                mGetPurchaseHistory = false;
                mProgressBar.setVisibility(View.INVISIBLE);
                PurchaseHistorySelect.start(PurchaseHistory2.this);
            }
        });

        setShowProgressDialog(false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        // The refresh layout is optional in the layout, so the pull-to-refresh colours and
        // listener are attached only when it is found.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);
            mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_color1
                    , R.color.swipe_refresh_color2
                    , R.color.swipe_refresh_color3
                    , R.color.swipe_refresh_color4);
            mSwipeRefreshLayout.setOnRefreshListener(this);
        }

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only the artist tab acts. Clearing the return-finish flag keeps customOnResume
                // from finishing this screen when the user comes back. Re-selecting the date tab
                // right away means the date tab is showing on return.
                if (tab.getPosition() == TAB_ARTIST) {
                    mGetPurchaseHistory = false;
                    StaticInfo.setReturnActivityFinishFlag(false);
                    PurchaseHistoryArtist.start(mContext);
                    mTabLayout.getTabAt(TAB_PURCHASEDATE).select();
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    /**
     * Runs on every resume. A return-finish flag set by another screen finishes this one. The
     * search view is collapsed and emptied so that a query does not survive a round trip.
     */
    @Override
    public void customOnResume() throws Exception {
        super.customOnResume();
        if (StaticInfo.getReturnActivityFinishFlag()) {
            StaticInfo.setReturnActivityFinishFlag(false);
            finish();
        }
        setSleepMode(Property.getDownloadUnsleep());
        mActive = true;
        if (mSearchView != null) {
            mSearchView.clearFocus();
            mSearchView.setQuery("", false);
            mSearchView.onActionViewCollapsed();
        }
        MLog.d("PurchaseHistory2->termLastMonth:" + mPurchaseHistoryTermBean.getTermLastMonth());
        MLog.d("PurchaseHistory2->term:" + mPurchaseHistoryTermBean.getTerm());
        // Both month queues are rebuilt on every resume, so a load stopped by leaving the screen
        // resumes from scratch. Months already flagged in TablePurchaseHistoryMonth are read from
        // the cache instead of the server. mAllGetMonth is the progress denominator: a 6-month
        // term and 24 months in the all-term list give 30.
        mTargetMonthList = mPurchaseHistoryTermBean.getMonthList();
        // Months of the full term. The second loader phase uses them only to prefetch into the
        // database, without adding rows to the list.
        mGetMonthList = PurchaseHistoryTermBean.createInstanceAllTerm().getMonthList();
        mAllGetMonth = mTargetMonthList.size() + mGetMonthList.size();
        mGetPurchaseHistory = true;
        getPurchaseHistoryMonthTask();
    }

    /**
     * Pull-to-refresh stops the loader and deletes this user's cached month flags and purchase
     * rows. It then relaunches the activity through start, whose CLEAR_TOP flag replaces this
     * instance, so every month is fetched from the server again. On either failure path the
     * spinner is stopped on the main thread before the error is reported.
     */
    @Override
    public void onRefresh() {
        mGetPurchaseHistory = false;
        final String amsUserId = StaticInfo.getAmsUserId();
        try {
            TablePurchaseHistoryMonth.delete(amsUserId);
            TablePurchaseHistory.delete(amsUserId);
        } catch (Exception e) {
            MLog.e("PurchaseHistory2 refresh error", e);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
            doException(e);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mGetPurchaseHistory = false;
                    PurchaseHistory2.start(PurchaseHistory2.this,mPurchaseHistoryTermBean);
                } catch (Exception e) {
                    MLog.e("PurchaseHistory2 start error", e);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                    doException(e);
                    return;
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });

            }
        }).start();
    }

    /**
     * Set to true by requestReDownload's thread before it calls redownload. Any caution or storage
     * dialog shown along the way sets it to false, so the thread does not close that dialog when
     * it finishes.
     */
    private boolean mCloseDialogFlag = true;
    /**
     * Main-looper handler used to move list refreshes, progress updates and toasts off loader
     * threads and binder callback threads.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * True between customOnResume and onPause. Exceptions sent by the download service are shown
     * only while it is set.
     */
    private boolean mActive = false;
    /**
     * Staging list filled by addDownloadList with the tracks to queue. downloaderAddAndStart
     * passes it to the service and then clears it.
     */
    private DownloadTrackListBean mDownloadTrackListBeanToAdd = new DownloadTrackListBean();
    /**
     * Last overall download percentage computed by the progress callback. The head row appends it
     * to its status text, and it is reset to 0 when a download starts.
     */
    private int mDownloadProgressInt = 0;

    private Context mContext;

    /**
     * Runs after the thread-based creation work. The download service is started with startService
     * as well as bound, so that it keeps running after this activity unbinds. A pending notice is
     * shown first, and the download-restart check runs only when no notice dialog was shown. The
     * notice flag is cleared either way so the notice check happens once.
     */
    @Override
    public void threadFinishListener() throws Exception {
        mContext = this;
        if (mService == null) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), DownloadService.class);
            getApplicationContext().startService(intent);
            getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        boolean ret = false;
        if (StaticInfo.isNoticeFlag()) {
            NoticeBean noticeBean = MusicAction.checkNoticeAndUpdateComfirm();
            if (noticeBean != null) {
                showNoticeDialog(noticeBean);
                ret = true;
            }
        }
        StaticInfo.setNoticeFlag(false);
        if (!ret) {
            DownloadUtils.checkDownloadRestart(this);
        }

    }

    @Override
    protected void onPause() {
        MLog.d("PurchaseHistory2.onPause");
        // Marking the screen inactive stops exceptions from the service being shown while it is in
        // the background.
        mActive = false;
        setSleepMode(false);
        super.onPause();
    }

    /**
     * The listener is removed before unbinding, and each step has its own try so that a failure in
     * the first still lets the connection be released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (mService != null) {
                mService.removeListener(mServiceListener);
            }
        } catch (Exception e) {
            MLog.e("PurchaseHistory2.onDestroy", e);
        }
        try {
            if (mServiceConnection != null) {
                getApplicationContext().unbindService(mServiceConnection);
            }
        } catch (Exception e) {
            MLog.e("PurchaseHistory2.onDestroy", e);
        }
    }

    /**
     * Attaches the suggestions adapter and listeners to the search action view, or hides and
     * disables the search item when isUseSearchView is false. A threshold of 1 makes suggestions
     * appear after the first typed character. Any failure is logged and the menu is left as
     * inflated.
     */
    @Override
    protected void setSearchView(Menu menu) {
        try {
            MenuItem searchMenuItem = menu.findItem(R.id.menu_search_view);
            if (isUseSearchView()) {
                mSearchView = (SearchView) searchMenuItem.getActionView();
                MLog.d("PurchaseHistory2.setSearchView() - Got mSearchView.");

                int id = getResources().getIdentifier(String.valueOf(androidx.preference.R.id.search_src_text), null, null);
                AutoCompleteTextView autoCompleteTextView = mSearchView.findViewById(id);
                autoCompleteTextView.setThreshold(1);

                final PurchaseHistorySearchSuggestionsAdapter searchSuggestionsAdapter = new PurchaseHistorySearchSuggestionsAdapter(this);
                mSearchView.setSuggestionsAdapter(searchSuggestionsAdapter);
                mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                    @Override
                    public boolean onSuggestionSelect(int position) {
                        return false;
                    }

                    // Reads the suggestion column from the adapter's current cursor and submits it
                    // as the query, which leads to onQueryTextSubmit. It returns true so that
                    // SearchView does not apply its own suggestion handling.
                    @Override
                    public boolean onSuggestionClick(int position) {
                        try {
                            if (mSearchView != null) {
                                if (searchSuggestionsAdapter != null) {
                                    Cursor cursor = searchSuggestionsAdapter.getCursor();
                                    if (cursor != null) {
                                        int index = cursor.getColumnIndex("suggestion");
                                        if (index > -1) {
                                            mSearchView.setQuery(cursor.getString(index), true);
                                        }
                                    }
                                }
                            }
                        } catch (final Exception e) {
                            MLog.e("onSuggestionClick error:" + e.getMessage(), e);
                        }
                        return true;
                    }
                });
                mSearchView.setOnQueryTextListener(this);
                mSearchView.setQueryHint(getString(R.string.COMMON_STR_SEARCH_HINT));
                mSearchView.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isShowSearchView records that the search field is expanded; onKeyDown
                        // reads it to close search before the back key does anything else.
                        if (mActionBar != null) {
                            isShowSearchView = true;
                        }
                    }
                });
                mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        isShowSearchView = false;
                        return false;
                    }
                });
            } else {
                searchMenuItem.setVisible(false);
                searchMenuItem.setEnabled(false);
            }
        } catch (Exception e) {
            MLog.e("setSearchView error:" + e.getMessage(), e);
        }
    }

    /**
     * An empty query is declined. Otherwise the loader is stopped and the search runs on a
     * separate screen, which gets the text as the "Keyword" extra.
     */
    @Override
    public boolean onQueryTextSubmit(final String query) {
        MLog.d("onQueryTextSubmit");

        if (TextUtils.isEmpty(query)) {
            return false;
        }
        if (mSearchView != null) {
            mSearchView.clearFocus();
            isShowSearchView = false;
        }
        mGetPurchaseHistory = false;
        Intent intent = new Intent(this, PurchaseHistorySearch.class);
        intent.putExtra("Keyword", query);
        startActivity(intent);
        return true;
    }

    /**
     * The back key is handled in priority order: an open search view first, then an open drawer,
     * then leaving the app. The last case unregisters the connection receiver and sets the
     * exit-application property before finishing. Other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && isShowSearchView) {
            menuSelectHome();
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && closeDrawerLayout()) {
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            unsetConnectRecv();
            Property.setNeedExitApplication(true);
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Offers to open the notice text screen. Only the positive button acts; "later" and cancel
     * just dismiss the dialog.
     */
    private void showNoticeDialog(NoticeBean noticeBean) {
        showAlertDialog(
                R.drawable.ic_notifications_grey600_24dp,
                getString(R.string.DIALOG_BTN_STR_NOTICE_TITLE),
                noticeBean.title,
                getString(R.string.DIALOG_BTN_STR_NOTICE_WATCH),
                getString(R.string.DIALOG_BTN_STR_NOTICE_LATER_WATCH),
                true,
                new AlertDialogFragment.AlertDialogListener() {
                    @Override
                    public void onAlertDialogCancel() {
                    }

                    @Override
                    public void onAlertDialogPositiveClick() {
                        closeFragmentDialog();
                        Intent intent = new Intent(PurchaseHistory2.this, NoticeViewText.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onAlertDialogNegativeClick() {
                    }
                });
    }

    /**
     * Binds the single placeholder row used when there are no purchases. The row is made clickable
     * so that it takes taps itself and is not treated as an item.
     */
    private OnListViewGetViewListener emptyViewListener = new OnListViewGetViewListener() {
        @Override
        public View onGetView(Context context, int position, View view, ViewGroup parent) throws Exception {
            TextView mainText = view.findViewById(R.id.Common_ListItem_Text);
            mainText.setText(R.string.PURCHASEHISTORY_EMPTY_TEXT);
            final View mainTextView = view.findViewById(R.id.Common_ListItem_Text);
            setText1Color(mainTextView);
            view.setClickable(true);
            return view;
        }
    };
    /**
     * Months of the chosen term that are still to be loaded, head first. The loader removes the
     * head once that month is done. setListView shows the empty row only when this is empty and no
     * rows were loaded.
     */
    private ArrayList<String>    mTargetMonthList;

    /**
     * Binds one purchase row. Because row views are reused, every optional view is hidden first
     * and shown again only as the purchase requires. The download area's state comes from
     * StaticInfo, the pending set and a scan of the download queue, and that state picks the
     * visible controls and their click handlers.
     */
    private OnListViewGetViewListener listItemViewListener = new OnListViewGetViewListener() {
        @Override
        public View onGetView(Context context, int position, View view, ViewGroup parent) throws Exception {
            final PurchaseHistoryResultResBean resBean = mAdapterList.get(position);

            final boolean isDocomoCoupon = COUPON_LABEL_DOCOMO.equals(resBean.labelCode);

            TextView purchaseDate = (TextView) view.findViewById(R.id.RegDate);
            purchaseDate.setText(getString(R.string.COMMON_STR_PURCHASE_DATE) +" "+ resBean.purchaseDate + " "+ resBean.purchaseTime);

            TextView receiptNo = (TextView) view.findViewById(R.id.ReceiptNo);
            receiptNo.setText(getString(R.string.COMMON_STR_PURCHASE_RECEIPT_NO) +" "+ resBean.receiptNo);
            receiptNo.setVisibility(View.VISIBLE);

            LinearLayout layoutPurchase = (LinearLayout) view.findViewById(R.id.Layout_ReleasePurchase);
            layoutPurchase.setVisibility(View.GONE);
            if (isDocomoCoupon == false) {
                layoutPurchase.setVisibility(View.VISIBLE);
                String mediaFormatText = "";
                // The text type picks the format label resource. Type 11 has no label of its own
                // and uses mediaType to choose between two labels. Any value not listed leaves the
                // text empty, and the label view is then hidden below.
                switch (Util.getMediaFormatTextType(resBean.mediaFormatNo, String.valueOf(resBean.mediaFlg))) {
                    case 1:
                        mediaFormatText = getString(R.string.PURCHASEHISTORY_MEDIA_FORMAT_TEXT_TYPE_AAC);
                        break;
                    case 2:
                        mediaFormatText = getString(R.string.PURCHASEHISTORY_MEDIA_FORMAT_TEXT_TYPE_AVC);
                        break;
                    case 10:
                        mediaFormatText = getString(R.string.PURCHASEHISTORY_MEDIA_FORMAT_TEXT_TYPE_FLAC);
                        break;
                    case 12: {
                        mediaFormatText = getString(R.string.PURCHASEHISTORY_MEDIA_FORMAT_TEXT_TYPE_LOSSLESS);
                        break;
                    }
                    case 11: {
                        switch (resBean.mediaType) {
                            case 9:
                                mediaFormatText = getString(R.string.PURCHASEHISTORY_MEDIA_TYPE_DSF);
                                break;
                            case 10:
                                mediaFormatText = getString(R.string.PURCHASEHISTORY_MEDIA_TYPE_DSDIFF);
                                break;
                        }
                        break;
                    }
                }
                TextView mediaFormatTextView = (TextView) view.findViewById(R.id.MediaFormatText);
                if (Util.isEmpty(mediaFormatText)) {
                    mediaFormatTextView.setVisibility(View.GONE);
                } else {
                    mediaFormatTextView.setVisibility(View.VISIBLE);
                    mediaFormatTextView.setText(mediaFormatText);
                }

                String kindText = "";
                // && binds tighter than ||, so a row counts as a package when kind is 1, or when
                // kind is 3 with more than one track. Kind 3 with trackCount 1 shows as a single.
                if (resBean.kind == 1 ||
                        resBean.kind == 3 &&
                                resBean.trackCount > 1) {
                    kindText = getString(R.string.PURCHASEHISTORY_KIND_PACKAGE);
                } else {
                    kindText = getString(R.string.PURCHASEHISTORY_KIND_SINGLE);
                }

                TextView kindTextView = (TextView) view.findViewById(R.id.KindText);
                kindTextView.setText(kindText);
                // The migration label is only ever made visible here.
                if ("1".equals(resBean.migrationFlg)) {
                    TextView dLcnt_Migration_Text = (TextView) view.findViewById(R.id.DLcnt_Migration_Text);
                    dLcnt_Migration_Text.setVisibility(View.VISIBLE);
                }
            }

            ImageView videoLogo = view.findViewById(R.id.TypeIcon);
            ImageView hiresLogo = view.findViewById(R.id.MediaFormatIcon);
            videoLogo.setVisibility(View.GONE);
            hiresLogo.setVisibility(View.GONE);

            if (isDocomoCoupon == false) {
                // Kind 3 always gets the video icon. Other kinds show the format logo for
                // mediaFormatNo 12 and 13 with its current image, and for 15 with the lossless
                // image set first.
                if (resBean.kind == 3) {
                    videoLogo.setImageResource(R.drawable.type_video_single);
                    videoLogo.setVisibility(View.VISIBLE);
                } else {
                    switch (resBean.mediaFormatNo) {
                    case 12: {
                        hiresLogo.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 13: {
                        hiresLogo.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 15: {
                        hiresLogo.setImageResource(R.drawable.logo_lossless);
                        hiresLogo.setVisibility(View.VISIBLE);
                        break;
                    }
                    }
                }
            }

            TextView regPref = (TextView) view.findViewById(R.id.RegPref);
            String prefName = resBean.address;
            String notGetPrefName = getString(R.string.COMMON_STR_NOT_PURCHASE_REGIST_GPS_PREF);
            // The purchase area text is shown only when the address is non-blank and does not end
            // with the "not registered" string resource; otherwise the view is hidden.
            if (prefName != null && prefName.trim().length() > 0 && !prefName.endsWith(notGetPrefName)) {
                regPref.setText(prefName + getString(R.string.COMMON_STR_PURCHASE_AREA));
            } else {
                regPref.setVisibility(View.GONE);
            }
            TextView title = (TextView) view.findViewById(R.id.Title);
            title.setText(resBean.title);
            LinearLayout layoutCouponId = (LinearLayout) view.findViewById(R.id.Layout_Coupon_ID);
            layoutCouponId.setVisibility(View.GONE);
            if (isMoraPointCoupon(resBean)) {
                layoutCouponId.setVisibility(View.VISIBLE);
                TextView couponId = (TextView) view.findViewById(R.id.Coupon_ID);
                couponId.setText(getString(R.string.COMMON_STR_PURCHASE_COUPON_ID) +" "+ resBean.purchaseCouponId);

            }
            TextView artist = (TextView) view.findViewById(R.id.Artist);
            artist.setText(resBean.artistName);

            String url;
            // A full-size image name is joined to the package URL. Without one the list thumbnail
            // URL is used, and nothing is loaded when both are empty.
            if (!Util.isEmpty(resBean.fullsizeimage)) {
                url = resBean.packageUrl + resBean.fullsizeimage;
            } else {
                url = resBean.imageUrl;
            }

            ImageView coverArtView = (ImageView) view.findViewById(R.id.CoverArt);
            if (!Util.isEmpty(url)) {
                Picasso.with(getApplicationContext()).load(url).placeholder(R.drawable.nowloading_jacket_200).into(coverArtView);
            }

            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.ITEM_PROGRESS);
            TextView releaseDate = (TextView) view.findViewById(R.id.Common_T2_ReleaseDate);
            TextView progresstext = (TextView) view.findViewById(R.id.Progress_Text);
            ProgressBar waiting_download = (ProgressBar) view.findViewById(R.id.Waiting_Download);
            ImageView downloadCancel = (ImageView) view.findViewById(R.id.Download_cancel_icon);
            ImageView downloadStop = (ImageView) view.findViewById(R.id.Download_stop_icon);
            TextView downloadCanceling = (TextView) view.findViewById(R.id.Download_canceling);
            TextView getting_data = (TextView) view.findViewById(R.id.Getting_Data);
            ImageView download = (ImageView) view.findViewById(R.id.Download_Btn);
            TextView download_complete = (TextView) view.findViewById(R.id.Download_Complete);
            TextView download_error = (TextView) view.findViewById(R.id.Download_Error);

            // Every status control is hidden here so that a reused row carries no leftover state.
            // The state switch below turns on only the controls its state needs.
            downloadCancel.setVisibility(View.INVISIBLE);
            downloadStop.setVisibility(View.INVISIBLE);
            download.setVisibility(View.INVISIBLE);
            waiting_download.setVisibility(View.INVISIBLE);
            download_complete.setVisibility(View.INVISIBLE);
            download_error.setVisibility(View.INVISIBLE);
            downloadCanceling.setVisibility(View.INVISIBLE);
            getting_data.setVisibility(View.INVISIBLE);
            // The pending check runs after the downloaded check, so a purchase being requested
            // again shows as waiting even if it finished earlier.
            int update = FIND_BEAN_UPDATE_DOWNLOAD_BUTTON;
            boolean downloaded = StaticInfo.isDownloaded(resBean.purchaseId);
            if (downloaded) {
                update = FIND_BEAN_UPDATE_DOWNLOAD_COMPLETE;
            }

            if( mAddDownloadListPurchaseId.contains(resBean.purchaseId) ) {
                update = FIND_BEAN_UPDATE_WAITING;
            }

            int rowState = update;
            String statusString  = "";
            int progress = 0;
            int progressMax = 100;
            DownloadPackageBean dpackagebean = null;
            String download_gid = "";
            // Look up this purchase in the download queue; only the head of the queue can be in progress
            for (int index = 0; true; index++) {
                // A new DAO is opened and the UI list reloaded for every index inspected, and the
                // finally block closes it even when continue skips to the next entry. A null bean
                // means the end of the queue, and the row keeps the state chosen above.
                DownloadTrackDao dao = null;
                try {
                    dao = new DownloadTrackDao(getApplicationContext(),false);
                    dao.getListForUi();
                    DownloadTrackBean bean = dao.getByIndex(index);
                    if (bean == null) {
                        break;
                    }
                    download_gid = bean.getDownloadGroupId();
                    int purchaseId = bean.getPurchaseId();
                    if (resBean.purchaseId != purchaseId) {
                        continue;
                    }

                    // Only the queue head gets real progress and status handling. A purchase found
                    // further down is always shown as waiting with its own status text.
                    if (index == 0) {
                        DownloadTrackListBean groupList = dao.getListByDownloadGroupId(download_gid);
                        dpackagebean = groupList.getDownloadPackageBean(bean.getDownloadGroupId());

                        int status = bean.getStatus();
                        statusString = bean.getStatusString(context);
                        if (status == DownloadTrackBean.STATUS_DOWNLOADING) {
                            // The percentage comes from the service callbacks, not from the bean.
                            // The combined text is cached so that the default branch can keep
                            // showing it between state changes.
                            statusString = statusString + " (" + Integer.toString(mDownloadProgressInt) + "%)";
                            recentDownloadStatus = statusString;
                        }
                        switch (status) {
                            case DownloadTrackBean.STATUS_DOWNLOADING:
                            case DownloadTrackBean.STATUS_SUCCESS: {
                                int total = 1;
                                int sucess_cnt = 0;
                                if(dpackagebean != null) {
                                    total = dpackagebean.getTotalTrackCnt();
                                    sucess_cnt = dpackagebean.getSuccessTrackCnt();
                                }
                                // Package progress is measured in track-hundredths. With 10
                                // tracks, 3 finished and the current track at 40, progress is 340
                                // of 1000, which is 34%. Without a package bean, total stays 1 and
                                // the bar shows only the current track out of 100.
                                progress = sucess_cnt*100 + bean.getProgress();
                                progressMax = total*100;
                                recentDownloadProgress = progress;
                                recentDownloadProgressMax = progressMax;
                                rowState = FIND_BEAN_UPDATE_DOWNLOADING;
                                break;
                            }
                            case DownloadTrackBean.STATUS_PREPARE:
                            case DownloadTrackBean.STATUS_SEND_COMPLETE:
                            case DownloadTrackBean.STATUS_COMPLETE: {
                                progress = bean.getProgress();
                                rowState = FIND_BEAN_UPDATE_DOWNLOADING;
                                break;
                            }
                            default: {
                                // Unless the entry is in error, or is waiting while the service is
                                // bound and idle, it counts as in flight. If a percentage was ever
                                // recorded, the last cached text and progress are reused so the
                                // bar stays put; otherwise it shows as waiting. The excluded cases
                                // become STOP with an error or waiting label. Note that a waiting
                                // entry with no bound service falls into the first branch.
                                if (status != DownloadTrackBean.STATUS_ERROR && (status != DownloadTrackBean.STATUS_WAITING || mService == null || mService.isDownloadActive())) {
                                    if (mDownloadProgressInt > 0){
                                        rowState = FIND_BEAN_UPDATE_DOWNLOADING;
                                        statusString = recentDownloadStatus;
                                        progress = recentDownloadProgress;
                                        progressMax = recentDownloadProgressMax;
                                    } else {
                                        rowState = FIND_BEAN_UPDATE_WAITING;
                                    }
                                } else {
                                    if (status == DownloadTrackBean.STATUS_ERROR) {
                                        statusString = getString(R.string.PURCHASEHISTORY_DOWNLAOD_ERROR_STATUS);
                                    } else {
                                        statusString = getString(R.string.PURCHASEHISTORY_DOWNLAOD_WAITING_STATUS);
                                    }
                                    rowState = FIND_BEAN_UPDATE_STOP;
                                }
                                break;
                            }
                        }
                    } else {
                        progressMax = 100;
                        statusString = bean.getStatusString(context);
                        rowState = FIND_BEAN_UPDATE_WAITING;
                    }
                } finally {
                    if (dao != null) {
                        dao.close();
                    }
                }
                // Reached only for the matching entry, since the null check breaks earlier and a
                // mismatch continues. The scan therefore stops at the first queue entry for this
                // purchase.
                break;
            }

            // A final copy of the matched group ID for the click handlers. It stays empty when the
            // purchase is not queued.
            final String download_gid_cp = download_gid;

            switch (rowState){
                case FIND_BEAN_UPDATE_DOWNLOAD_BUTTON: {
                    releaseDate.setText("");
                    progresstext.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    // Without braces the if covers only the image change, so package rows get the
                    // package button image, and every row in this state shows the button.
                    if (resBean.kind == 1 || resBean.kind == 3 && resBean.trackCount > 1)
                        download.setImageResource(R.drawable.singledl1);
                    download.setVisibility(View.VISIBLE);

                    // The pending set guards against double taps. Adding the ID before the request
                    // makes the row redraw at once as "getting data". requestReDownload's thread
                    // removes the ID again when it finishes or fails.
                    download.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            PurchaseHistoryResultResBean bean = mAdapterList.get(position);
                            if( mAddDownloadListPurchaseId.contains(bean.purchaseId) ) {
                                return;
                            }
                            mAddDownloadListPurchaseId.add(bean.purchaseId);
                            updateListViewItem();

                            ArrayList<PurchaseHistoryResultResBean> resBeanList = new ArrayList<>();
                            resBeanList.add(bean);
                            requestReDownload(resBeanList,true);
                        }
                    });
                    break;
                }
                case FIND_BEAN_UPDATE_WAITING:{
                    releaseDate.setText(statusString);
                    progresstext.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    // A purchase still being requested shows only the "getting data" label. A
                    // purchase already in the queue shows the waiting spinner and the cancel icon,
                    // and tapping the spinner cancels it.
                    PurchaseHistoryResultResBean bean = mAdapterList.get(position);
                    if( mAddDownloadListPurchaseId.contains(bean.purchaseId) ) {
                        getting_data.setVisibility(View.VISIBLE);
                    }
                    else{
                        downloadCancel.setVisibility(View.VISIBLE);
                        waiting_download.setVisibility(View.VISIBLE);
                    }

                    // Removes every queued track in this row's download group from the service,
                    // asks the service to re-publish its list and redraws. It then shows the
                    // cancel toast through a main-looper post. A RemoteException is only logged.
                    waiting_download.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            downloadCancel.setVisibility(View.INVISIBLE);
                            waiting_download.setVisibility(View.INVISIBLE);
                            downloadCanceling.setVisibility(View.VISIBLE);
                            try{
                                if (mService != null) {
                                    mService.removeListByDownloadGroupId(download_gid_cp);
                                    mService.requestList();
                                    updateListViewItem();
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(PurchaseHistory2.this, getString(R.string.PURCHASEHISTORY_DOWNLAOD_CANCEL), Toast.LENGTH_SHORT).show();
                                    }
                                });

                                }
                            }catch(RemoteException e) {
                                MLog.e("PurchaseHistory2.waitingDownload.onClick", e);
                            }
                        }
                    });
                    break;
                }
                case FIND_BEAN_UPDATE_DOWNLOADING:{
                    releaseDate.setText(statusString);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setMax(progressMax);
                    progressBar.setProgress(progress);

                    downloadStop.setVisibility(View.VISIBLE);
                    // Stopping applies only when this row's group is the head of the queue;
                    // otherwise the tap does nothing more after the labels change. The handler
                    // terminates the transfer and waits for the service to go idle, then removes
                    // the notification, the group and both temp directories. If other entries
                    // remain, it records whether they contain hi-res or lossless files and
                    // restarts from the first one through showCautionDialog, with the Wi-Fi check
                    // turned off.
                    progressBar.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            progressBar.setVisibility(View.INVISIBLE);
                            downloadStop.setVisibility(View.INVISIBLE);
                            downloadCanceling.setVisibility(View.VISIBLE);

                            DownloadTrackDao dao = null;
                            DownloadTrackListBean Listbean = null;
                            try {
                                dao = new DownloadTrackDao(getApplicationContext(),false);
                                Listbean = dao.getList();
                            } finally {
                                if (dao != null) {
                                    dao.close();
                                }
                            }
                            if (Listbean == null || Listbean.size() == 0) {
                                return;
                            }
                            String gid = Listbean.getDownloadGroupIdByIndex(0);
                            if (!gid.equals(download_gid_cp)) {
                                return;
                            }

                            try{
                                if (mService != null) {
                                    mService.terminateDownload();
                                    int j = 0;
                                    // Wait up to 2 seconds for the running download to stop
                                    while (mService.isDownloadActive() && j < 10) {
                                        Thread.sleep(200);
                                        j++;
                                    }
                                    mService.removeNotification();
                                    mService.removeListByDownloadGroupId(gid);
                                    mService.requestList();
                                    DownloadService.clearTempDirectory(PurchaseHistory2.this);
                                    DownloadService.clearTempDirectoryExternal(PurchaseHistory2.this);
                                    DownloadTrackListBean list = null;
                                    DownloadTrackDao dao_after = new DownloadTrackDao(getApplicationContext(),false);
                                    try {
                                        list = dao_after.getList();
                                    } finally {
                                        dao_after.close();
                                    }
                                    if (list.size() > 0) {
                                        mIsInHiresOrLossless = list.IsInHiresOrLossless();
                                        // Integer.MIN_VALUE tells downloaderStart to call
                                        // startDownloadFirst instead of starting a specific ID.
                                        mClickItemId = Integer.MIN_VALUE;
                                        showCautionDialog(true, true, true, true, false);
                                    }
                                    updateListViewItem();
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(PurchaseHistory2.this, getString(R.string.PURCHASEHISTORY_DOWNLAOD_CANCEL), Toast.LENGTH_SHORT).show();
                                    }
                                });

                                }
                            }catch(RemoteException e) {
                                MLog.e("PurchaseHistory2.progressBar.onClick", e);
                            }catch(InterruptedException e) {
                                MLog.e("PurchaseHistory2.progressBar.onClick", e);
                            }
                        }
                    });
                    break;
                }
                case FIND_BEAN_UPDATE_DOWNLOAD_COMPLETE:{
                    releaseDate.setText("");
                    progresstext.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);

                    // Both branches show the same completion label.
                    if (resBean.kind == 1 && dpackagebean != null && dpackagebean.getTotalTrackCnt() > 1
                            || resBean.kind == 3 && resBean.trackCount > 1) {
                        download_complete.setVisibility(View.VISIBLE);
                    } else {
                        download_complete.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                // A stopped or failed head entry shows its status with a hint to check the
                // download list. Tapping the error icon removes the group in the same way as
                // stopping, without terminating a transfer, and restarts whatever remains. On a
                // RemoteException the error icon comes back and the canceling label is hidden.
                case FIND_BEAN_UPDATE_STOP:{
                    releaseDate.setText(statusString + getString(R.string.PURCHASEHISTORY_DOWNLAOD_CHECK_DOWNLOAD_LIST));
                    download_error.setVisibility(View.VISIBLE);
                    progresstext.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    download_error.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            download_error.setVisibility(View.INVISIBLE);
                            downloadCanceling.setVisibility(View.VISIBLE);

                                    DownloadTrackDao dao = null;
                                    DownloadTrackListBean Listbean = null;
                                    try {
                                        dao = new DownloadTrackDao(getApplicationContext(),false);
                                        Listbean = dao.getList();
                                    } finally {
                                        if (dao != null) {
                                            dao.close();
                                        }
                                    }
                                    if (Listbean == null || Listbean.size() == 0) {
                                        return;
                                    }
                                    // As with stopping, only the group at the head of the queue
                                    // may be removed from here.
                                    String gid = Listbean.getDownloadGroupIdByIndex(0);
                                    if (!gid.equals(download_gid_cp)) {
                                        return;
                                    }

                                    try{
                                        if (mService != null) {
                                            mService.removeNotification();
                                            mService.removeListByDownloadGroupId(gid);
                                            mService.requestList();
                                            DownloadService.clearTempDirectory(PurchaseHistory2.this);
                                            DownloadService.clearTempDirectoryExternal(PurchaseHistory2.this);
                                            DownloadTrackListBean list = null;
                                            DownloadTrackDao dao_after = new DownloadTrackDao(getApplicationContext(),false);
                                            try {
                                                list = dao_after.getList();
                                            } finally {
                                                dao_after.close();
                                            }
                                            if (list.size() > 0) {
                                                mIsInHiresOrLossless = list.IsInHiresOrLossless();
                                                mClickItemId = Integer.MIN_VALUE;
                                                showCautionDialog(true, true, true, true, false);
                                            }
                                            updateListViewItem();
                                            Handler handler = new Handler(Looper.getMainLooper());
                                            handler.post(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                    Toast.makeText(PurchaseHistory2.this, getString(R.string.PURCHASEHISTORY_DOWNLAOD_CANCEL), Toast.LENGTH_SHORT).show();
                                                 }
                                            });

                                        }
                                    }catch(RemoteException e) {
                                        download_error.setVisibility(View.VISIBLE);
                                        downloadCanceling.setVisibility(View.INVISIBLE);
                                        MLog.e("PurchaseHistory2.downloadError.onClick", e);
                                    }
                                }

                    });
                    break;
                }
            }

            // Theme text colours are applied again on every bind, since rows are reused.
            setText1Color(view.findViewById(R.id.Title));
            setText1Color(view.findViewById(R.id.Coupon_ID));
            setText1Color(view.findViewById(R.id.Artist));
            setText1Color(view.findViewById(R.id.DLsupport_Text));
            setText1Color(view.findViewById(R.id.DLcnt_Migration_Text));
            setText1Color(view.findViewById(R.id.RegDate));
            setText1Color(view.findViewById(R.id.ReceiptNo));
            setText2Color(view.findViewById(R.id.MediaFormatText));
            setText2Color(view.findViewById(R.id.KindText));
            setText2Color(view.findViewById(R.id.ReviewCount));
            setText2Color(view.findViewById(R.id.RegPref));
            return view;
        }
    };
    /**
     * Position of the row last tapped or double-tapped. The menu handlers run later from the
     * dialog and read the row through this value, so they act on that row.
     */
    private int mClickItemPosition;
    /**
     * Builds the row menu. Non-coupon package rows get "select tracks" and "whole album", other
     * non-coupon rows a single re-download, point-coupon rows a copy entry, and every row the
     * inquiry entry. Any open dialog is closed first, and commitAllowingStateLoss avoids an
     * exception when the state has already been saved.
     */
    private OnListViewItemClickListener listItemClickListener = new OnListViewItemClickListener() {
        @Override
        public void onViewClick(Context context, int position, View view, ViewGroup parent) throws Exception {
            mClickItemPosition = position;

            final PurchaseHistoryResultResBean resBean = mAdapterList.get(position);
            if (resBean == null) {
                return;
            }

            final boolean isDocomoCoupon = COUPON_LABEL_DOCOMO.equals(resBean.labelCode);

            ArrayList<MoraDialogBean> beans = new ArrayList<MoraDialogBean>();

            if(!isDocomoCoupon) {
                if (resBean.kind == 1 || resBean.kind == 3 && resBean.trackCount > 1) {
                    beans.add(new MoraDialogBean(getString(R.string.DIALOG_BTN_STR_REDOWNLOAD_SELECT), reDownloadSelectHandler));
                    beans.add(new MoraDialogBean(getString(R.string.DIALOG_BTN_STR_REDOWNLOAD_ALBUM), reDownloadHandler));
                } else {
                    beans.add(new MoraDialogBean(getString(R.string.DIALOG_BTN_STR_REDOWNLOAD), reDownloadHandler));
                }
            }
            if (isMoraPointCoupon(resBean)) {
                beans.add(new MoraDialogBean(getString(R.string.DIALOG_BTN_STR_COUPON_ID_COPY), couponIdCopyHandler));
            }
            beans.add(new MoraDialogBean(getString(R.string.DIALOG_BTN_STR_PURCHASE_INQUIRY), purchaseInquiryHandler));

            closeFragmentDialog();

            mDialogFragment = MenuDialogFragment.newInstance(resBean.title, beans);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(mDialogFragment, null);
            ft.commitAllowingStateLoss();
        }
    };
    /**
     * For migrated and coupon rows the flick is cancelled and Integer.MIN_VALUE is sent as the
     * material number; other rows send their real material number to the search screen.
     */
    private OnListViewItemFlickListener listItemFlickListener =
            new FlickSearchListener(this, new ForwardingDiscography() {
                @Override
                public void setForwardingHint(Intent intent, int itemPosi) {

                    if ("1".equals(mAdapterList.get(itemPosi).migrationFlg) || COUPON_LABEL_DOCOMO
                            .equals(mAdapterList.get(itemPosi).labelCode)) {
                        ((FlickListViewBookmark) mListView).clearFlicking();
                        intent.putExtra("materialNo", Integer.MIN_VALUE);
                    } else {
                        intent.putExtra("materialNo", mAdapterList.get(itemPosi).materialNo);
                    }
                }
            });
    /**
     * Double tap opens the package page through packageHandler. It does nothing for migrated and
     * coupon rows.
     */
    private OnListViewItemDoubleTapListener listItemDoubleTapListener = new OnListViewItemDoubleTapListener() {
        @Override
        public void onDoubleTap(View v, int position) throws Exception {
            if ("1".equals(mAdapterList.get(position).migrationFlg)) {
            }else if(COUPON_LABEL_DOCOMO
                    .equals(mAdapterList.get(position).labelCode)) {
            }else {
                mClickItemPosition = position;
                packageHandler.onClick(v);
            }

        }


    };
    /**
     * Percent scale for progress. The header bar uses ten times this as its maximum.
     */
    public static final int PROGRESS_MAX = 100;
    private ProgressBar mProgressBar;


    /**
     * Opens the package detail screen for the remembered row and stops the loader before leaving.
     */
    private View.OnClickListener packageHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeFragmentDialog();
            mGetPurchaseHistory = false;
            PurchaseHistoryResultResBean bean = mAdapterList.get(mClickItemPosition);
            Intent intent = new Intent(PurchaseHistory2.this, MusicPackage.class);
            intent.putExtra("packageurl", bean.packageUrl);
            intent.putExtra("materialno", bean.materialNo);
            startActivity(intent);
        }
    };


    /**
     * Refuses, with an alert, a purchase that already has tracks in the download queue. Otherwise
     * it opens the track selection screen for that purchase ID. Errors are only logged.
     */
    private View.OnClickListener reDownloadSelectHandler = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            try {
                PurchaseHistoryResultResBean bean = mAdapterList.get(mClickItemPosition);
                if (!checkDuplicatePurchaseId(bean.purchaseId)) return;
                mGetPurchaseHistory = false;
                DownloadSelect.start(PurchaseHistory2.this, mAdapterList.get(mClickItemPosition).purchaseId);
            } catch (Exception e) {
                MLog.e(e.getMessage(), e);
            }
        }
    };

    /**
     * Same path as the row's download button: the pending-set guard, an immediate redraw, then a
     * background request for the whole purchase.
     */
    private View.OnClickListener reDownloadHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PurchaseHistoryResultResBean bean = mAdapterList.get(mClickItemPosition);
            if( mAddDownloadListPurchaseId.contains(bean.purchaseId) ) {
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
     * Copies the coupon ID to the clipboard, labelled with the coupon ID string, and confirms with
     * a toast. It then starts a plain-text ACTION_SEND with the same ID so it can be shared.
     */
    private View.OnClickListener couponIdCopyHandler = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            closeFragmentDialog();
            mGetPurchaseHistory = false;
            PurchaseHistoryResultResBean bean = mAdapterList.get(mClickItemPosition);
            String couponId = bean.purchaseCouponId;

            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.COMMON_STR_PURCHASE_COUPON_ID), couponId));
            MLog.d("PurchaseHistory2.onClick()- Seted the current primary clip.");
            Toast.makeText(PurchaseHistory2.this, getString(R.string.COMMON_STR_COPY), Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, couponId);
            startActivity(intent);
        }
    };



    /**
     * Opens the in-app web view for the inquiry form. It passes the form URL, the hidden-field
     * HTML for the remembered row and the values for the HTTP auth challenge.
     */
    private View.OnClickListener purchaseInquiryHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeFragmentDialog();
            mGetPurchaseHistory = false;

            Intent intent;
            intent = new Intent(PurchaseHistory2.this, NoticeViewWeb.class);
            intent.putExtra("FROMPURCHASEHISTORY_URL", mInquiryUrl);
            intent.putExtra("INQUIRY_POST_STRING", getInquiryParamString());
            intent.putExtra("INQUIRY_AUTH_HOST_STRING", inquiryHost);
            intent.putExtra("INQUIRY_AUTH_RELM_STRING", inquiryRelm);
            intent.putExtra("INQUIRY_AUTH_USER_STRING", inquiryUser);
            intent.putExtra("INQUIRY_AUTH_PASSWORD_STRING", inquiryPassword);
            startActivity(intent);

        }

        // Builds the hidden input fields that prefill the inquiry form. Every value passes through
        // Util.EscapeForHtml. Nickname, mail address and date lookups that throw are logged and
        // become empty strings. Common_Channel comes from the first download entry, or is empty.
        // Pay_Method joins category and method with no separator, and field names such as
        // Operating_Sysytem are sent exactly as written.
        private String getInquiryParamString() {
            final PurchaseHistoryResultResBean bean = mAdapterList.get(mClickItemPosition);

            String userId = StaticInfo.getAmsUserId();
            String accountName;
            try {
                accountName = TableAccount.getNickName(userId);
            } catch (Exception e) {
                MLog.e("can't get [%s]'s nickName [%s]", userId, e.getMessage());
                accountName = "";
            }
            String mailAdress;
            try {
                mailAdress = TableAccount.getMailAddress(userId);
            } catch (Exception e) {
                MLog.e("can't get [%s]'s mailAddress [%s]", userId, e.getMessage());
                mailAdress = "";
            }

            String purchaseDate;
            try {
                purchaseDate = Util.getPurchaseDateForInquiryStr(bean.purchaseDate + " " + bean.purchaseTime);
            } catch (Exception e) {
                MLog.e("can't get [%s]'s purchaseDate [%s]", userId, e.getMessage());
                purchaseDate = "";
            }
            String payCategory = bean.payCategory;
            String payMethod = bean.payMethod;
            String commonChannel = bean.downloadList != null && bean.downloadList.length > 0 &&
                    bean.downloadList[0].commoChannel != null ? bean.downloadList[0].commoChannel : "";
            String receiptNo = bean.receiptNo;
            String packageNo = String.valueOf(bean.packageNo);
            String labelCode = bean.labelCode;
            String migrationFlg = bean.migrationFlg;
            String postData = "" + "<input type=\"hidden\" name=\"User_ID\" value=\"" + Util
                    .EscapeForHtml(userId) + "\" style=\"display:none\"> "
                    + "<input type=\"hidden\" name=\"Operating_Sysytem\" value=\"" + Util
                    .EscapeForHtml(Build.VERSION.RELEASE) + "\" style=\"display:none\"> "
                    + "<input type=\"hidden\" name=\"Account_Name\" value=\"" + Util
                    .EscapeForHtml(accountName) + "\" style=\"display:none\"> "
                    + "<input type=\"hidden\" name=\"Mail_Address\" value=\"" + Util
                    .EscapeForHtml(mailAdress) + "\" style=\"display:none\"> "
                    + "<input type=\"hidden\" name=\"Carrier\" value=\"" + Util
                    .EscapeForHtml(Property.getCarrierCode()) + "\" style=\"display:none\"> "
                    + "<input type=\"hidden\" name=\"Model_Name\" value=\"" + Util
                    .EscapeForHtml(Build.MODEL) + "\" style=\"display:none\"> "
                    + "<input type=\"hidden\" name=\"Music_Title\" value=\"" + Util
                    .EscapeForHtml(bean.title) + "\" style=\"display:none\"> "
                    + "<input type=\"hidden\" name=\"Artist_Name\" value=\"" + Util
                    .EscapeForHtml(bean.artistName) + "\" style=\"display:none\"> "
                    + "<input type=\"hidden\" name=\"Purchase_Date\" value=\"" + Util
                    .EscapeForHtml(purchaseDate) + "\" style=\"display:none\"> "
                    + "<input type=\"hidden\" name=\"Pay_Method\" value=\"" + Util
                    .EscapeForHtml(payCategory + payMethod) + "\" style=\"display:none\"> "
                    + "<input type=\"hidden\" name=\"Common_Channel\" value=\"" + Util
                    .EscapeForHtml(commonChannel) + "\" style=\"display:none\"> "
                    + "<input type=\"hidden\" name=\"Receipt_No\" value=\"" + Util
                    .EscapeForHtml(receiptNo) + "\" style=\"display:none\"> "
                    + "<input type=\"hidden\" name=\"Package_No\" value=\"" + Util
                    .EscapeForHtml(packageNo) + "\" style=\"display:none\"> "
                    + "<input type=\"hidden\" name=\"Label_Code\" value=\"" + Util
                    .EscapeForHtml(labelCode) + "\" style=\"display:none\"> "
                    + "<input type=\"hidden\" name=\"Migration_Flg\" value=\"" + Util
                    .EscapeForHtml(migrationFlg) + "\" style=\"display:none\"> ";
            MLog.d("getInquiryParamString()" + postData);
            return postData;
        }
    };


    /**
     * Menu dialog whose title and entries are kept in the argument bundle, so a recreated fragment
     * rebuilds the same buttons. Each entry becomes a full-width button wired to its own click
     * listener.
     */
    public static class MenuDialogFragment extends BaseDialogFragment {
        private static final String BK_TITLE = "title";
        private static final String BK_BEANS = "beans";

        public static MenuDialogFragment newInstance(String title, ArrayList<MoraDialogBean> beans) {
            MenuDialogFragment frag = new MenuDialogFragment();

            Bundle args = new Bundle();
            frag.setCancelable(true);
            args.putString(BK_TITLE, title);
            args.putSerializable(BK_BEANS, beans);
            frag.setArguments(args);

            return frag;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            String title = args.getString(BK_TITLE);
            ArrayList<MoraDialogBean> beans = (ArrayList<MoraDialogBean>) args.getSerializable(BK_BEANS);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            builder.setNegativeButton(getString(R.string.COMMON_STR_CLOSE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogLayout = inflater.inflate(R.layout.common_mora_dialog, null);

            LinearLayout linearLayout = (LinearLayout) dialogLayout.findViewById(R.id.MoraDialog_LinearLayout);

            DisplayMetrics metrics = getResources().getDisplayMetrics();

            float density = metrics.density;
            // Button width is 360 dp-like units scaled by density over 1.5: a density of 3.0 gives
            // 720 px and 1.5 gives 360 px.
            int width = (int) (360.0f * density / 1.5);
            if (beans != null) {
                for (MoraDialogBean bean : beans) {
                    Button button = new Button(getActivity());
                    button.setBackgroundResource(R.drawable.btn_selector_blue);
                    button.setText(bean.getmMenuText());
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                    button.setLayoutParams(params);
                    button.setOnClickListener(bean.getmListener());
                    button.setTextColor(ContextCompat.getColor(getActivity(), R.color.button_text_color));
                    linearLayout.addView(button);
                }
            }

            builder.setView(dialogLayout);

            Dialog dialog = builder.create();
            // Touching outside does not dismiss the dialog, but the back key still does, since
            // newInstance made the fragment cancelable.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }


    /**
     * Cancellation flag for the month loader. customOnResume sets it to true; navigation, search,
     * refresh and the term button set it to false. The loops check it between pages and between
     * rows, so clearing it stops a run part-way through.
     */
    private boolean mGetPurchaseHistory = true;

    /**
     * Months of the full term, used by the prefetch phase after the target months are done.
     */
    private ArrayList<String> mGetMonthList;
    /**
     * Total month count at resume. onProgressChanged compares it with what remains in both queues.
     */
    private int mAllGetMonth;

    /**
     * The target phase runs while target months remain; once the head month produces rows, the run
     * returns so they can be shown. The prefetch phase runs only when no target months remain; it
     * fills the database for the full term without touching the list, and also stops after a month
     * with purchases. finishSyncMainThread then redraws and starts the next run, until both queues
     * are empty or the flag is cleared.
     */
    private synchronized void getPurchaseHistoryMonthTask() {
        mIsPurchaseHistoryTask = true;
        MoraThread thread = new MoraThread(this);
        thread.setShowProgressDialog(false);
        thread.start(new MoraThreadListener() {
            @Override
            public Object run() {
                try {
                    // The inquiry URL is fetched only while StaticInfo holds none, and then reused
                    // across runs and screens.
                    if (TextUtils.isEmpty(StaticInfo.getInquiryUrl())) {
                        StaticInfo.setInquiryUrl(getInquiryUrl());
                    }
                    mInquiryUrl = StaticInfo.getInquiryUrl();

                    Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM");
                    // The current month in yyyy/MM form, in the same format as the queued months.
                    // The current month is never flagged as fetched, so it is requested from the
                    // server on every load.
                    String dateString = sdf.format(StaticInfo.getNowTime());

                    if (mTargetMonthList.size() > 0) {

                        // Load month by month until a month with purchases is found
                        while (true) {
                            if (mTargetMonthList.size() <= 0) break;
                            int cnt = 0;

                            final String userId = StaticInfo.getAmsUserId();
                            MLog.d("mTargetMonthList.get(0): " + mTargetMonthList.get(0));
                            // A month without a fetched flag is loaded from the server. Its cached
                            // rows are deleted first, so that a fetch interrupted earlier does not
                            // leave duplicates when it is inserted again.
                            if (!TablePurchaseHistoryMonth.gotFlag(userId, mTargetMonthList.get(0))) {
                                TablePurchaseHistory.delete(userId, mTargetMonthList.get(0));

                                int pageNum = 1;
                                while (mGetPurchaseHistory) {
                                    MLog.d("PurchaseHistory2->getPurchaseHistoryMonthTask() month:" + mTargetMonthList.get(0));
                                    MLog.d("PurchaseHistory2->getPurchaseHistoryMonthTask() pageNum:" + pageNum);
                                    PurchaseHistoryResBean resBean = getPurchaseHistory(pageNum, mTargetMonthList.get(0));
                                        for (PurchaseHistoryResultResBean bean : resBean.kindList[0].list) {
                                            if (!mGetPurchaseHistory) break;
                                            TablePurchaseHistory.insert(bean, userId);
                                            mAdapterList.add(bean);
                                        }

                                    if (!mGetPurchaseHistory) break;

                                    // With a total of 2500 and pages of 1000, cnt becomes 1000,
                                    // 2000 and 2500, and the loop stops after page 3.
                                    cnt += resBean.kindList[0].list.length;
                                    MLog.d("PurchaseHistory2->getPurchaseHistoryMonthTask() totalCnt:" + cnt);
                                    if (cnt >= resBean.kindList[0].total) break;
                                    pageNum++;
                                }
                                 // A cancelled month stays at the head of the queue without a
                                 // flag, so the next run fetches it again from scratch.
                                 if (!mGetPurchaseHistory) break;

                                if (!mTargetMonthList.get(0).equals(dateString)) {
                                    TablePurchaseHistoryMonth.insert(mTargetMonthList.get(0), userId);
                                }
                                mTargetMonthList.remove(0);

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onProgressChanged();
                                    }
                                });

                            } else {
                                MLog.d("PurchaseHistory2->getPurchaseHistoryMonth fromDB() month:" + mTargetMonthList.get(0));
                                // Flagged months are read from the database, newest first,
                                // matching the server's descending order.
                                PurchaseHistoryResultResBean[] beans = TablePurchaseHistory.select(userId, mTargetMonthList.get(0), "purchaseDate desc, purchaseTime desc");
                                for (PurchaseHistoryResultResBean bean : beans) {
                                    mAdapterList.add(bean);
                                }
                                cnt = beans.length;
                                mTargetMonthList.remove(0);

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onProgressChanged();
                                    }
                                });
                            }
                            // Months with no purchases do not end the run, so empty months are
                            // skipped in one pass until one has rows.
                            if (cnt > 0){
                                break;
                            }
                        }
                    } else {

                        // Prefetch phase: fills TablePurchaseHistory for the full term; nothing it
                        // fetches is added to mAdapterList.
                        while (mGetMonthList.size() > 0) {

                            final String userId = StaticInfo.getAmsUserId();

                            MLog.d("mGetMonthList.get(0): " + mGetMonthList.get(0));
                            if (!TablePurchaseHistoryMonth.gotFlag(userId, mGetMonthList.get(0))) {
                                TablePurchaseHistory.delete(userId, mGetMonthList.get(0));

                                int pageNum = 1;
                                int cnt = 0;
                                while (mGetPurchaseHistory) {
                                    MLog.d("PurchaseHistory2->mGetMonthList getPurchaseHistoryMonthTask() month:" +
                                            mGetMonthList.get(0));
                                    MLog.d("PurchaseHistory2->mGetMonthList getPurchaseHistoryMonthTask() pageNum:" + pageNum);
                                    PurchaseHistoryResBean resBean = getPurchaseHistory(pageNum, mGetMonthList.get(0));
                                        for (PurchaseHistoryResultResBean bean : resBean.kindList[0].list) {
                                            if (!mGetPurchaseHistory) break;
                                            TablePurchaseHistory.insert(bean, userId);
                                        }

                                    if (!mGetPurchaseHistory) break;

                                        cnt += resBean.kindList[0].list.length;

                                    MLog.d("PurchaseHistory2->getPurchaseHistoryMonthTask() totalCnt:" + cnt);

                                    if (cnt >= resBean.kindList[0].total) break;
                                    pageNum++;
                                }

                                if (!mGetPurchaseHistory) break;

                                // In this phase a month is flagged only when the current month no
                                // longer appears anywhere in the remaining list, so months
                                // processed before it stay unflagged.
                                if (!mGetMonthList.contains(dateString) && mGetMonthList.size()>0) {

                                    TablePurchaseHistoryMonth.insert(mGetMonthList.get(0), userId);

                                }
                                if(mGetMonthList.size()>0){
                                    mGetMonthList.remove(0);
                                }
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onProgressChanged();
                                    }
                                });
                                // Cached months in this phase only advance the queue and the
                                // progress, while a fetched month with purchases ends the run.
                                if (cnt > 0 ) break;
                            } else {
                                mGetMonthList.remove(0);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onProgressChanged();
                                    }
                                });

                                if (!mGetPurchaseHistory) break;
                            }
                        }

                    }
                    return true;
                } catch (Exception e) {
                    MLog.e("getPurchaseHistoryTask() error:" + e.getMessage(), e);
                    return e;
                }
            }

            // A Boolean means the run completed or was stopped. The first visible position and its
            // pixel offset are captured before the adapter is rebuilt and restored after, so the
            // list does not jump as rows are added.
            @Override
            public void finishSyncMainThread(Object object) {
                if (object instanceof Boolean) {
                    int position = 0;
                    int top = 0;
                    if (mListView != null) {
                        position = mListView.getFirstVisiblePosition();
                        View view = mListView.getChildAt(0);
                        if (view != null) {
                            top = view.getTop();
                        }
                    }

                    setListView();
                    mListViewAdapter.notifyDataSetChanged();
                    ((ListView) mListView).setSelectionFromTop(position, top);
                    // Chains the next run on the main thread. Because each run stops after one
                    // month with rows, this is how the remaining months get loaded.
                    if (mGetPurchaseHistory && (mTargetMonthList.size() > 0 || mGetMonthList.size() > 0))
                        getPurchaseHistoryMonthTask();
                } else if (object instanceof MAPFException) {
                    MAPFException e = (MAPFException) object;
                    doException(e);
                } else if (object instanceof Exception) {
                    Exception e = (Exception) object;
                    doException(e);
                }
                mIsPurchaseHistoryTask = false;
            }
        });
    }

    /**
     * Layout entry holding one placeholder row with no click, flick or double-tap handlers.
     */
    private void setEmptyView() {
        mListViewLayouts.add(new ListViewLayoutManager(
                1,
                R.layout.common_list_item_text,
                emptyViewListener,
                null,
                null,
                null, null));
    }

    /**
     * The entry captures the row count at the time it is built. Newly loaded rows therefore need
     * setListView to build a new entry; notifyDataSetChanged alone only rebinds the old count.
     */
    private void setHistoryList() {
        mListViewLayouts.add(new ListViewLayoutManager(
                mAdapterList.size(),
                R.layout.menu_bookmark_content_list_for_purchase,
                listItemViewListener,
                listItemClickListener,
                null,
                listItemFlickListener, listItemDoubleTapListener));
    }

    /**
     * Rebuilds the layout list and a new adapter from the current rows. The empty view is chosen
     * only when the target months are exhausted and no rows were found.
     */
    private void setListView() {
        mListViewLayouts.clear();
        mListView = (AbsListView) findViewById(R.id.Bookmark_ListView);
        MLog.d("PurchaseHistory2->getPurchaseHistory() mAdapterList.size():" + mAdapterList.size());
        if (mTargetMonthList.size() == 0 && mAdapterList.size() == 0) {
            setEmptyView();
        } else {
            setHistoryList();
        }
        mListViewAdapter = new ListViewAdapter(mListView, this, mListViewLayouts);
        ((ListView) mListView).setAdapter(mListViewAdapter);
        setBGColor(mListView);
    }

    /**
     * Signs in automatically, then posts one history page for a single month, newest first. The
     * result is parsed into PurchaseHistoryResBean, whose first kindList entry holds the rows and
     * the month's total.
     */
    public static PurchaseHistoryResBean getPurchaseHistory(int page, String month) throws Exception {
        AccountAction.signInAuto();
        PurchaseHistoryParamBean param = new PurchaseHistoryParamBean();
        param.count = PURCHASE_HISTORY_PARAM_COUNT;
        param.page = page;
        param.sortColumn = PURCHASE_HISTORY_PARAM_SORT_COLUMN_DATE;
        param.sortOrder = PURCHASE_HISTORY_PARAM_SORT_ORDER_DESC;
        param.period = month;
        MoraHttpController controller = new MoraHttpController(
                Http.Method.POST,
                Property.getMapfServer(),
                Property.getPurchaseHistoryDo(),
                param);
        PurchaseHistoryResBean bean = controller.getBean(PurchaseHistoryResBean.class);
        return bean;
    }


    /**
     * Same request shape and endpoint as getPurchaseHistory, but filtered by artist number instead
     * of a month.
     */
    public static PurchaseHistoryResBean getPurchaseHistoryByArtistNo(int page, String artistNo) throws Exception {
        AccountAction.signInAuto();
        PurchaseHistoryParamByArtistBean param = new PurchaseHistoryParamByArtistBean();
        param.count = PURCHASE_HISTORY_PARAM_COUNT;
        param.page = page;
        param.sortColumn = PURCHASE_HISTORY_PARAM_SORT_COLUMN_DATE;
        param.sortOrder = PURCHASE_HISTORY_PARAM_SORT_ORDER_DESC;
        param.artistNo = artistNo;
        MoraHttpController controller = new MoraHttpController(
                Http.Method.POST,
                Property.getMapfServer(),
                Property.getPurchaseHistoryDo(),
                param);
        PurchaseHistoryResBean bean = controller.getBean(PurchaseHistoryResBean.class);
        return bean;
    }

    /**
     * Reads the inquiry form URL from the inquiry configuration JSON with a GET that has no
     * parameters.
     */
    private String getInquiryUrl() throws Exception {
        PurchaseInquiryConfigBean res =
                (new MoraHttpController(
                        Http.Method.GET,
                        Property.getMapfServer(),
                        Property.getPurchaseInquiryConfigJson(),
                        null)
                ).getBean(PurchaseInquiryConfigBean.class);
        MLog.d("PurchaseHistory2->getInquiryUrl() purchaseInquiryFormUrl:" + res.purchaseInquiryFormUrl);
        return res.purchaseInquiryFormUrl;
    }

    /**
     * A point coupon needs all three: the coupon label code, media format number 70 and a
     * non-empty coupon ID. Only such rows show the coupon ID and get the copy entry.
     */
    private boolean isMoraPointCoupon(PurchaseHistoryResultResBean resBean) {
        String couponId = resBean.purchaseCouponId;
        return COUPON_LABEL_DOCOMO.equals(resBean.labelCode) && resBean.mediaFormatNo == 70 && !Util.isEmpty(couponId);
    }

    /**
     * Any purchase already in the download queue makes the whole request stop after an alert.
     * Otherwise the work runs on a MoraThread that does not close dialogs on its own. Whether it
     * succeeds or fails, the purchases leave the pending set and the rows are redrawn, so "getting
     * data" never sticks after the thread ends.
     */
    private void requestReDownload(final ArrayList<PurchaseHistoryResultResBean> resBeanList, final boolean showDialog) {
        closeFragmentDialog();
        for (PurchaseHistoryResultResBean bean : resBeanList) {
            if (!checkDuplicatePurchaseId(bean.purchaseId)) return;
        }

        final MoraThread thread = new MoraThread(this);
        thread.setWaittingTitle(getString(R.string.COMMON_STR_DATA_LOADING));
        thread.setCloseFragmentDialog(false);
        thread.setShowProgressDialog(false);
        final PurchaseHistory2 activity = this;
        thread.start(new MoraThreadListener() {
            @Override
            public Object run() throws Exception {
                try {
                    mCloseDialogFlag = true;

                    redownload(activity, resBeanList);

                    if (mCloseDialogFlag) {
                        closeFragmentDialog();
                    }
                    for(PurchaseHistoryResultResBean element : resBeanList) {
                        mAddDownloadListPurchaseId.remove(element.purchaseId);
                    }
                    updateListViewItem();

                    return null;
                } catch (Exception e) {
                    for(PurchaseHistoryResultResBean element : resBeanList) {
                        mAddDownloadListPurchaseId.remove(element.purchaseId);
                    }
                    updateListViewItem();
                    return e;
                }
            }

            @Override
            public void finishSyncMainThread(Object object) throws Exception {
                // A null result is success. Exceptions are shown only while the activity is not
                // finishing.
                if (object == null) return;
                if (object instanceof MAPFException) {
                    if (!activity.isFinishing())
                        doException((MAPFException) object);
                    return;
                } else if (object instanceof Exception) {
                    if (!activity.isFinishing())
                        doException((Exception) object);
                    return;
                }
            }
        });

    }

    /**
     * Looks up queued tracks for the purchase and closes the DAO before deciding. A match shows
     * the "already registered" alert and returns false.
     */
    private boolean checkDuplicatePurchaseId(int purchaseId) {
        DownloadTrackDao dao = new DownloadTrackDao(getApplicationContext(),false);
        DownloadTrackListBean list;
        try {
            list = dao.getListByPurchaseId(purchaseId);
        } finally {
            dao.close();
        }
        if (list.size() > 0) {
            showAlertDialog(null, getString(R.string.PURCHASEHISTORY_REGISTED_DOWNLOAD_LIST));
            return false;
        }
        return true;
    }

    /**
     * The fraction of months done is scaled to the bar's 0 to 1000 range. With 30 months in total
     * and 27 still queued, the bar shows 3/30 * 1000 = 100. It is hidden once it reaches 1000.
     */
    private void onProgressChanged() {
        final int nowProgress = (int) (((float) (mAllGetMonth - mGetMonthList.size() - mTargetMonthList.size()) / (float) mAllGetMonth) * PROGRESS_MAX * 10);
        mProgressBar.setProgress(nowProgress);
        if (nowProgress == PROGRESS_MAX * 10) {
            mProgressBar.setVisibility(View.INVISIBLE);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the refresh to the main looper so that loader threads, binder callbacks and click
     * handlers can all call it.
     */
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
            MLog.e("PurchaseHistory2 listViewUpdateItem() error:" + e.getMessage());
        }
    }


    /**
     * Sends one re-download request per purchase and collects the returned download URL IDs in
     * order. Only the first response's wait time is kept. A null track map means every track is
     * downloaded.
     */
    public void redownload(Context context, ArrayList<PurchaseHistoryResultResBean> resBeanList) throws Exception {
        long[] ids = new long[resBeanList.size()];
        int wait = 0;
        int j = 0;
        for (PurchaseHistoryResultResBean bean : resBeanList) {
            MLog.d("redownload() purchaseId:" + bean.purchaseId);
            PurchaseRequestResBean prresBean = DownloadUtils.sendRedownloadRequest(bean.purchaseId);
            if (j == 0) wait = prresBean.waitTime;
            ids[j] = prresBean.downloadUrlId;
            j++;
        }
        startDownload(context, ids, wait, null);
    }

    private void startDownload(Context context, long[] ids, int wait, HashMap<Integer, ArrayList<Integer>> trackNoMap) throws Exception {
         startDownloadPrepare(context, Intent.FLAG_ACTIVITY_SINGLE_TOP, ids, wait, false, trackNoMap);
    }

    /**
     * The sleep-mode setting is posted to the main thread because this runs on a worker thread.
     * The sentinel list is compared by reference, so only that exact array skips the loading title
     * and the download.
     */
    public void startDownloadPrepare(final Context context, int flag, long[] urlIds, int wait, boolean popupList, HashMap<Integer, ArrayList<Integer>> trackNoMap) throws Exception {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setSleepMode(Property.getDownloadUnsleep());
            }
        });
        getIntent();
        if(urlIds != DownloadList.DOWNLOAD_URL_ID_INVALID_LIST) {
            setWaittingTitle(getString(R.string.DOWNLOAD_LIST_LOADING));
        }
        addDownloadList(context, flag, urlIds, wait, popupList, trackNoMap);

    }

    /**
     * Turns download URL IDs into queued tracks. It returns quietly for the sentinel list or when
     * no session cookie exists. Each ID is polled until the server answers with a result list or
     * an unknown code. Each result becomes track beans, and the staged tracks are handed to the
     * service at the end.
     */
    public void addDownloadList(Context context, final int flag, long[] downloadUrlIds, int wait, boolean popupList, HashMap<Integer, ArrayList<Integer>> trackNoMap) throws Exception {

        if(downloadUrlIds == DownloadList.DOWNLOAD_URL_ID_INVALID_LIST){
            return;
        }

        if(MoraHttpController.getMoraCookie() == null){
            return;
        }

        StaticInfo.setWebStoreRedirectUrl(Property.getStoreTopUrlHttp());
        try {
            MLog.d("PurchaseHistory2.addDownloadList, getDownloadUrl, wait = " + wait);
            // The server's wait time is in seconds: a wait of 3 sleeps 3000 ms before the first
            // URL request. An interrupted sleep is ignored.
            Thread.sleep(wait * 1000);
        } catch (Exception e) {
        }

        boolean isWalkman = Util.isWalkman(this);

        // Cleared first so that tracks left from an earlier failed call are not sent with this
        // one.
        mDownloadTrackListBeanToAdd.clear();
        for (long urlIds : downloadUrlIds) {
            MLog.d("PurchaseHistory2.addDownloadList getGetDownloadUrlDo() downloadUrlId:" + urlIds);
            GetDownloadUrlParamBean param = new GetDownloadUrlParamBean();
            param.downloadUrlId = urlIds;
            while (true) {
                GetDownloadUrlResBean bean = new MoraHttpController(
                    Http.Method.POST,
                    Property.getMapfServer(),
                    Property.getGetDownloadUrlDo(),
                    param
                ).getBean(GetDownloadUrlResBean.class);
                // This result code carries the download URLs and ends polling for this ID. The
                // second code below means "not ready": the loop sleeps the returned waitTime
                // seconds and asks again. Any other code throws.
                if ("SM0308000".equals(bean.resultCode)) {
                    if (bean == null) return;
                    if (bean.resultList.length < 1) throw new MoraException(
                        "Invalid result, length = " + bean.resultList.length);

                    new Handler(Looper.getMainLooper());

                    for (GetDownloadUrlResResultBean resultBean : bean.resultList) {
                        DownloadTrackDao dao = new DownloadTrackDao(getApplicationContext(),false);
                        try {
                            DownloadTrackListBean list = dao.getListByPurchaseId(resultBean.purchaseId);
                            // A purchase already in the queue aborts the whole call with an
                            // MAPFException carrying a result code. The staging list is cleared
                            // first so nothing partial is queued.
                            if (list.size() > 0) {
                                mDownloadTrackListBeanToAdd.clear();
                                BaseResBean bres = new BaseResBean();
                                bres.resultCode = "E_0000108";
                                throw new MAPFException(bres, "Registed Purchase ID:" + resultBean.purchaseId + " title:" + resultBean.title);
                            }
                        } finally {
                            dao.close();
                        }

                        DownloadTrackListBean trackListToAdd = new DownloadTrackListBean( );
                        String moraId = null;
                        // Tablets use the web store's ID, and other devices use the signed-in
                        // user's ID.
                        if (WebStoreAction.isTablet(getApplicationContext())) {
                            moraId = WebStoreAction.getWebStoreMoraId();
                        } else {
                            moraId = StaticInfo.getAmsUserId();
                        }
                        MusicPackageBean metaBean = DownloadUtils.getPackageMetaFromImageUrl(resultBean.imageUrl);

                        // Kind 1 yields one bean per track in trackList, with the package title
                        // and artist. Kind 2 yields a single bean whose package fields come from
                        // packageInfo. Other kinds add nothing. Duration and size are filled only
                        // when package metadata was found.
                        switch (resultBean.kind) {
                            case 1: {
                                for(GetDownloadUrlResTrackBean trackBean:resultBean.trackList) {
                                    double sizeKB = 0.0d;
                                    int duration = 0;
                                    if(metaBean != null) {
                                        TrackListBean tlBean = metaBean.getTrackListBeanByTrackNo(trackBean.trackNo);
                                        duration = tlBean.duration;
                                        sizeKB = DownloadUtils.calculateFileSize(tlBean, duration);
                                    }

                                    // Every track of a purchase shares the group ID
                                    // "<purchaseId>_", for example "12345_", so removing the group
                                    // cancels the whole purchase.
                                    DownloadTrackBean browBean = new DownloadTrackBean(
                                            resultBean.purchaseId + "_",
                                            0,
                                            resultBean.title,
                                            resultBean.artist,
                                            trackBean.fileUrl,
                                            trackBean.title,
                                            trackBean.artist,
                                            resultBean.imageUrl,
                                            trackBean.mediaFlg,
                                            trackBean.mediaFormatNo,
                                            trackBean.mediaType,
                                            trackBean.bitPerSample,
                                            trackBean.samplingFreq,
                                            trackBean.channelConf,
                                            duration,
                                            sizeKB,
                                            resultBean.kind,
                                            resultBean.purchaseId,
                                            moraId,
                                            trackBean.trackNo);
                                    browBean.saveCookie();
                                    trackListToAdd.add(browBean);
                                }
                                break;
                            }
                            case 2: {
                                double sizeKB = 0.0d;
                                int duration = 0;
                                if(metaBean != null) {
                                    TrackListBean tlBean = metaBean.getTrackListBeanByTrackNo(resultBean.trackNo);
                                    duration = tlBean.duration;
                                    sizeKB = DownloadUtils.calculateFileSize(tlBean, duration);
                                }

                                DownloadTrackBean browBean = new DownloadTrackBean(
                                    resultBean.purchaseId + "_",
                                    0,
                                    resultBean.packageInfo.title,
                                    resultBean.packageInfo.artist,
                                    resultBean.fileUrl,
                                    resultBean.title,
                                    resultBean.artist,
                                    resultBean.imageUrl,
                                    resultBean.mediaFlg,
                                    resultBean.mediaFormatNo,
                                    resultBean.mediaType,
                                    resultBean.bitPerSample,
                                    resultBean.samplingFreq,
                                    resultBean.channelConf,
                                    duration,
                                    sizeKB,
                                    resultBean.kind,
                                    resultBean.purchaseId,
                                    moraId,
                                        resultBean.trackNo);
                                browBean.saveCookie();
                                trackListToAdd.add(browBean);

                                break;
                            }
                        }
                        // Download directories are set for both the internal and the external
                        // case, except on Walkman devices.
                        if (!isWalkman) {
                            trackListToAdd.setDownloadDir(this,false);
                            trackListToAdd.setDownloadDir(this,true);
                        }

                        // filter stays true unless a track is removed. With a map entry of [2, 5]
                        // for a 10-track package, 8 tracks are removed and filter becomes false.
                        // The two remaining tracks then get their own groups, "12345_2" and
                        // "12345_5", and the select-download flag.
                        boolean filter = true;
                        ArrayList<Integer> trackNoList = null;
                        if (trackNoMap != null) {
                            trackNoList = trackNoMap.get(resultBean.purchaseId);
                        }
                        if (trackNoList != null && trackNoList.size() > 0) {
                            filter = true;
                            Iterator<DownloadTrackBean> iter = trackListToAdd.getList().iterator();
                            while (iter.hasNext()) {
                                if (trackNoList.contains(iter.next().getTrackNo()) == false) {
                                    iter.remove();
                                    filter = false;
                                }
                            }
                        } else filter = true;

                        for (DownloadTrackBean b : trackListToAdd.getList()) {
                            if (filter == false) {
                                b.setDownloadGroupId(b.getPurchaseId() + "_" + b.getTrackNo());
                                b.setSelectTrackDownloadFlg(1);
                            }
                            mDownloadTrackListBeanToAdd.add(b);
                        }
                    }
                    MLog.d("PurchaseHistory2.Download List Add");
                    break;
                } else if ("SM0306010".equals(bean.resultCode)) {
                    try {
                        MLog.d("PurchaseHistory2.addDownloadList, getDownloadUrl, wait = " + wait);
                        Thread.sleep(bean.waitTime * 1000);
                    } catch (Exception e) {
                    }
                } else {
                    throw new MoraException("Unknown result code, resultCode = " + bean.resultCode);
                }
            }
        }
        // Reached only after every URL ID has produced its tracks.
        startServiceAndDownload();
    }



    /**
     * Download service proxy. It is set when the binding connects and set back to null on
     * disconnect, so callers check for null.
     */
    protected IDownloadService        mService;

    /**
     * Registering the callback as soon as the binding connects is what lets updateBean and
     * doException reach this screen.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MLog.d("PurchaseHistory2.mServiceConnection.onServiceConnected, componentname = " + name + ", ibinder = " + service);
            mService = IDownloadService.Stub.asInterface(service);
            try {
                mService.addListener(mServiceListener);
            } catch (Throwable e) {
                MLog.e("PurchaseHistory2.mServiceConnection.onServiceConnected", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MLog.d("PurchaseHistory2.mServiceConnection.onServiceDisconnected, componentname = " + name);
            mService = null;
        }

    };

    /**
     * Service callbacks. They arrive on binder threads, so every toast and list refresh is posted
     * to the main looper.
     */
    private IDownloadServiceCallback mServiceListener = new IDownloadServiceCallback.Stub() {
        @Override
        public void updateList(DownloadTrackListBean bean) throws RemoteException {
        }

        // Finds the row index of the purchase, or -1, which is used only in logs. It loads the
        // package bean of the track's group and builds the "artist / title" text for toasts:
        // multi-track packages use the package title, and other downloads use the track title.
        @Override
        public void updateBean(final int message, final DownloadTrackBean bean) throws RemoteException {

            MLog.d("PurchaseHistory2.updateBean message:" + message);
            boolean updateItem = false;
            int index = 0;
            try {
                final int pid = bean.getPurchaseId();
                boolean bCont = false;
                for (PurchaseHistoryResultResBean bn : mAdapterList) {
                    if (bn.purchaseId == pid) {
                        bCont = true;
                        break;
                    }
                    index++;
                }
                if (!bCont) index = -1;

            } catch(Exception e) {
                MLog.e("PurchaseHistory2.catch Exception", e);
                return;
            }

            final int index_cp = index;
            DownloadPackageBean dpackagebean = null;
            DownloadTrackDao dao = new DownloadTrackDao(getApplicationContext(),false);
            try {
                DownloadTrackListBean groupList = dao.getListByDownloadGroupId(bean.getDownloadGroupId());
                dpackagebean = groupList.getDownloadPackageBean(bean.getDownloadGroupId());
            } finally {
                dao.close();
            }

            Handler handler = new Handler(Looper.getMainLooper());
            String displayMessage = "";
            if(bean.getKind() == 1 && dpackagebean != null && dpackagebean.getTotalTrackCnt() > 1 ||
                    bean.getKind() == 3 && bean.getTrackNo() > 1) {
                displayMessage = bean.getPackageArtist()+"／"+bean.getPackageTitle();
            } else {
                displayMessage = bean.getPackageArtist()+"／"+bean.getTitle();
            }

            switch(message) {
                // Resets throttling and the completion marker. Multi-track packages toast only
                // when track 1 starts, so one start toast appears per package.
                case DownloadService.UPDATE_BEAN_MESSAGE_START:{
                    mLastCompletePurchaseId = -1;
                    mUpdateProgressTime = 0;
                    if(  bean.getKind() == 1 && dpackagebean != null && dpackagebean.getTotalTrackCnt() > 1 ||
                            bean.getKind() == 3 && bean.getTrackNo() > 1) {
                        if(bean.getTrackNo() != 1) break;
                    }
                    mDownloadProgressInt = 0;
                    final String startToastString = getString(R.string.PURCHASEHISTORY_DOWNLAOD_PREFIX) +
                            displayMessage +
                            getString(R.string.PURCHASEHISTORY_DOWNLAOD_START_SUFFIX);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            MLog.d("PurchaseHistory2.UpdateItem index: " + index_cp);
                            Toast.makeText(PurchaseHistory2.this, startToastString, Toast.LENGTH_SHORT).show();
                        }
                    });

                    break;
                }
                // Updates are throttled to one per second of uptime. With 4 tracks and 1 finished,
                // the finished part is 25; a track at 50 adds 50 / 4 in integer division, which is
                // 12, giving 37. Nothing is computed without a package bean, and the row redraws
                // only when the percentage changes and is not zero.
                case DownloadService.UPDATE_BEAN_MESSAGE_PROGRESS:{
                    float nowTime = SystemClock.uptimeMillis();
                    if (nowTime - mUpdateProgressTime < 1000) {
                        break;
                    }
                    mUpdateProgressTime = nowTime;
                    int progress = 0;
                    if (dpackagebean != null && dpackagebean.getTotalTrackCnt() > 0 ) {
                        int sucess_cnt = dpackagebean.getSuccessTrackCnt();
                        int total = dpackagebean.getTotalTrackCnt();
                        float all = (float)sucess_cnt/(float)total * 100;
                        float now = bean.getProgress()/total;
                        progress = (int)(all + now);
                    }
                    if(progress != 0 && mDownloadProgressInt != progress) {
                        updateItem = true;
                        mDownloadProgressInt = progress;
                    }
                    break;
                }
                // Marks the purchase as downloaded so its row shows the complete state. Since
                // every track reports completion, the toast is shown only for the first completion
                // of each purchase.
                case DownloadService.UPDATE_BEAN_MESSAGE_COMPLETE:{
                    updateItem = true;
                    StaticInfo.addDownloadedPurchaseId(bean.getPurchaseId());
                    if (bean.getPurchaseId() != mLastCompletePurchaseId) {
                        mLastCompletePurchaseId = bean.getPurchaseId();
                        final String cmpToastString = getString(R.string.PURCHASEHISTORY_DOWNLAOD_PREFIX) +
                                displayMessage +
                                getString(R.string.PURCHASEHISTORY_DOWNLAOD_COMPLETE_SUFFIX);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PurchaseHistory2.this, cmpToastString, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    break;
                }

                // A transfer ended by terminateDownload still redraws the row but shows no error
                // toast.
                case DownloadService.UPDATE_BEAN_MESSAGE_ERROR:{
                    updateItem = true;
                    if (bean.getError() == DownloadTrackBean.ERROR_TERMINATED) break;
                    final String  errToastString = getString(R.string.PURCHASEHISTORY_DOWNLAOD_PREFIX) +
                            displayMessage +
                            getString(R.string.PURCHASEHISTORY_DOWNLAOD_ERROR_SUFFIX);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PurchaseHistory2.this, errToastString, Toast.LENGTH_LONG).show();
                        }
                    });
                    break;
                }


                case DownloadService.UPDATE_BEAN_MESSAGE_SUCCESS:
                    updateItem = true;
                    break;
                case DownloadService.UPDATE_BEAN_MESSAGE_PREPARE:
                    updateItem = true;
                    break;
                case DownloadService.UPDATE_BEAN_MESSAGE_SEND_COMPLETE:
                    updateItem = true;
                    break;

                // Any message code not listed throws out of the callback.
                default:
                    throw new RuntimeException("PurchaseHistory2.Unknown message, message = " + message);
            }

            MLog.d("PurchaseHistory2.updateItem: " + updateItem);
            if (updateItem) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MLog.d("PurchaseHistory2.UpdateItem index: " + index_cp);
                        updateListViewItem();
                    }
                });
            }
        }


        // The service sends exceptions as Java-serialized bytes. They are read back and handed to
        // the activity's doException on the main thread, only while the screen is active; read
        // failures are only logged.
        @Override
        public void doException(final int message, byte[] data) throws RemoteException {
            ObjectInputStream inputStream = null;
            try {
                inputStream = new ObjectInputStream(new ByteArrayInputStream(data));
                final Exception e = (Exception) inputStream.readObject();
                if (mActive) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            PurchaseHistory2.this.doException(e);
                        }
                    });
                }
            } catch (Exception e) {
                MLog.e("PurchaseHistory2.mServiceListener.doException", e);
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (Exception e) {
                }
            }

        }

    };

    /**
     * Runs the pre-download checks in order: write permission, free space, then Wi-Fi for hi-res
     * or lossless content. Each flag enables one check. The first check that fails halts the
     * service, refreshes its list and shows its dialog; if none fails, the download starts. Each
     * dialog's follow-up calls back in with the checks already passed switched off.
     */
    private void showCautionDialog(boolean async, boolean isWritePermission, boolean isList, boolean isStorageSpace, boolean isWiFiConnect) {
        MLog.d("PurchaseHistory2.showCautionDialog() isWritePermission:" + isWritePermission + ",isStorageSpace:" + isStorageSpace +
                ",isWiFiConnect:" + isWiFiConnect +
                ",id:" + mClickItemId + ",IsInHiresOrLossless:" + mIsInHiresOrLossless);
        if (isWritePermission && isShowWriteExternalStoragePermission()) {
            try{
                mService.terminateDownload();
                mService.requestList();
            }catch (Exception e) {
                MLog.e(e.getMessage(), e);
            }

            showWriteExternalStoragePermissionDialog();
        } else if (isStorageSpace && isShowStorageSpaceDialog()) {
            try{
                mService.terminateDownload();
                mService.requestList();
            }catch (Exception e) {
                MLog.e(e.getMessage(), e);
            }

            showStorageSpaceDialog();
        } else if (isWiFiConnect && isShowWiFiConnectDialog()) {
            try{
                mService.terminateDownload();
                mService.requestList();
            }catch (Exception e) {
                MLog.e(e.getMessage(), e);
            }

            showWiFiConnectDialog(false);
        } else {
            cautionStartDownload(async);
        }
    }

    /**
     * Registers the connection receiver before starting, so that network changes during the
     * download are observed. Start failures are reported through doException.
     */
    private void cautionStartDownload(boolean async) {
        try {
            setConnectRecv(this);
            MLog.d("PurchaseHistory2.cautionStartDownload id:" + mClickItemId);
            downloaderStart(async, mClickItemId);
        } catch (Exception e) {
            MLog.e("PurchaseHistory2.cautionStartDownload error:" + e.getMessage());
            doException(e);
        }
    }
    /**
     * Which queue entry to start. Integer.MIN_VALUE, the only value assigned in this class, means
     * the first entry.
     */
    private int     mClickItemId;
    /**
     * Whether the queued tracks include hi-res or lossless files. It is refreshed from the queue
     * before each caution check, and the Wi-Fi dialog depends on it.
     */
    private boolean mIsInHiresOrLossless;

    /**
     * Returns false without adding anything when the service is not bound, which leaves the staged
     * tracks in place. Otherwise it queues them, clears the staging list and runs every caution
     * check before starting. With nothing staged it only asks the service to re-publish its list.
     */
    private boolean downloaderAddAndStart() throws RemoteException {
        MLog.d("PurchaseHistory2.downloaderAddAndStart");
        if (mService == null) {
            MLog.d("PurchaseHistory2.downloaderAddAndStart mService:null");
            return false;
        }

        if (mDownloadTrackListBeanToAdd.size() > 0 ) {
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
     * When downloads go to a user-picked tree URI that no longer resolves, it offers the storage
     * location screen and returns false without starting. On Android O and later the service is
     * started as a foreground service before downloading begins.
     */
    private boolean downloaderStart(boolean async, int id) throws RemoteException {
        if (mService == null) return false;

        if (DownloadUtils.isExternal(getApplicationContext())) {
            Uri externalRootUri = Uri.parse(DownloadUtils.getExternalRootStringUri(getApplicationContext()));
            DocumentFile file = DocumentFile.fromTreeUri(getApplicationContext(), externalRootUri);
            if (file == null || !file.exists()) {
                mCloseDialogFlag = false;
                showAlertDialog(
                    0,
                    getString(R.string.DOWNLOAD_DIALOG_EXTERNAL_TITLE_CANTACCESS),
                    getString(R.string.DOWNLOAD_DIALOG_EXTERNAL_MSG_CANTACCESS),
                    getString(R.string.DOWNLOAD_DIALOG_EXTERNAL_OK),
                    getString(R.string.DOWNLOAD_DIALOG_EXTERNAL_CANCEL),
                    true,
                    new AlertDialogFragment.AlertDialogListener() {
                        @Override
                        public void onAlertDialogCancel() {
                        }

                        @Override
                        public void onAlertDialogPositiveClick() {
                            Intent intent = new Intent(getApplicationContext(), SelectDataStorageLocation.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }

                        @Override
                        public void onAlertDialogNegativeClick() {
                        }
                    });
                return false;
            }
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), DownloadService.class);
            getApplicationContext().startForegroundService(intent);
        }
        if (id == Integer.MIN_VALUE) {
            mService.startDownloadFirst(async);
        } else {
            mService.startDownload(id, async);
        }

        return true;
    }

    /**
     * Needed size and free space are both in KB. Free space is block size times available blocks
     * divided by 1024: 4096 bytes times 1,000,000 blocks gives 4,000,000 KB. The external tree
     * uses fstatvfs on an opened descriptor of the tree document. The dialog is needed only when
     * free space is known, above zero and below the needed size; any error counts as no dialog.
     */
    private boolean isShowStorageSpaceDialog() {
        boolean ret = false;
        try {
            long restFileSize_VerifyHlsDirectory = (long) DownloadUtils.getRestFileSize(getApplicationContext());
            if(restFileSize_VerifyHlsDirectory > 0){
                long freeSizeKb = 0;
                if(!DownloadUtils.isExternal(this)) {
                    String path;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        path = getExternalFilesDir(null).getPath();
                    } else {
                        path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    }
                    StatFs stat = new StatFs(path);
                    freeSizeKb = stat.getBlockSizeLong() * stat.getAvailableBlocksLong() / 1024L;
                    MLog.d("PurchaseHistory2.isShowStorageSpaceDialog() - Got FreeSizeKb.");
                    MLog.d("PurchaseHistory2.isShowStorageSpaceDialog() freeSizeKb:" + freeSizeKb + "KB -restFileSize:" + restFileSize_VerifyHlsDirectory + "KB");
                    if (freeSizeKb > 0 && freeSizeKb < restFileSize_VerifyHlsDirectory) {
                        ret = true;
                    }
                }else{
                    Uri externalRootUri = Uri.parse(DownloadUtils.getExternalRootStringUri(getApplicationContext()));
                    Uri docUri = DocumentsContract.buildDocumentUriUsingTree(externalRootUri, DocumentsContract.getTreeDocumentId(externalRootUri));
                    ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(docUri, "r");
                    StructStatVfs stat = Os.fstatvfs(pfd.getFileDescriptor());
                    pfd.close();
                    freeSizeKb = stat.f_bsize * stat.f_bfree/1024;

                    MLog.d("PurchaseHistory2.isShowStorageSpaceDialog() freeSizeKb:" + freeSizeKb + "KB -restFileSize:" + restFileSize_VerifyHlsDirectory + "KB");
                    if(freeSizeKb > 0 && freeSizeKb < restFileSize_VerifyHlsDirectory){
                        ret = true;
                    }
                }
            }
        } catch (Exception e) {
            MLog.e("PurchaseHistory2.isShowStorageSpaceDialog error:" + e.getMessage(), e);
        }
        return ret;
    }

    /**
     * Shows the needed download size and offers the internal storage settings. It sets
     * mCloseDialogFlag to false so that requestReDownload's thread leaves the dialog open.
     */
    private void showStorageSpaceDialog() {
        String message = getString(R.string.DOWNLOAD_LIST_DIALOG_STORAGE_SPACE_MSG) + "\n\n"
            + DownloadUtils.getDisplayFileSizeText(getApplicationContext(), DownloadUtils.getRestFileSize(getApplicationContext()), R.string
            .download_file_size_text_MB, R.string.download_file_size_text_GB);
        mCloseDialogFlag = false;
        showAlertDialog(
            0,
            null,
            message,
            getString(R.string.DOWNLOAD_LIST_DIALOG_STORAGE_SPACE_BUTTON),
            getString(R.string.COMMON_STR_CLOSE),
            true,
            new AlertDialogFragment.AlertDialogListener() {
                @Override
                public void onAlertDialogCancel() {
                }

                @Override
                public void onAlertDialogPositiveClick() {
                    try {
                        final Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                        startActivity(intent);
                    } catch (Exception e) {
                        MLog.e(e.getMessage(), e);
                    }
                }

                @Override
                public void onAlertDialogNegativeClick() {
                }
            });
    }

    /**
     * Needed only on non-tablets, with the preference on, for hi-res or lossless content, and when
     * the active network is not Wi-Fi. Before Android Q, having no active network does not trigger
     * it. Any exception counts as no dialog.
     */
    private boolean isShowWiFiConnectDialog() {
        boolean ret = false;
        try {
            if (!WebStoreAction.isTablet(getApplicationContext()) && Property.isViewHiresWiFiConnectDialog()) {
                if (mIsInHiresOrLossless) {
                    ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Network network = connectivityManager.getActiveNetwork();
                        NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
                        if (!nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            ret = true;
                        }
                    } else {
                        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                        if (info != null && info.getType() != ConnectivityManager.TYPE_WIFI) {
                            ret = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            MLog.e("PurchaseHistory2.isShowStorageSpaceDialog error:" + e.getMessage(), e);
        }
        return ret;
    }

    /**
     * The true variant is the retry prompt shown after a failed Wi-Fi attempt. The false variant
     * shows the download size with a "don't show again" box. Either button stores the opposite of
     * the box's state into the preference, so a ticked box turns the check off.
     */
    private void showWiFiConnectDialog(final boolean cacelButton) {
        if (cacelButton) {
            mCloseDialogFlag = false;
            showAlertDialog(
                0,
                getString(R.string.DOWNLOAD_LIST_DIALOG_WIFI_TITLE_RETRY),
                getString(R.string.DOWNLOAD_LIST_DIALOG_WIFI_MSG_RETRY),
                getString(R.string.COMMON_STR_OK_JP),
                getString(R.string.COMMON_STR_NO_JP),
                true,
                new AlertDialogFragment.AlertDialogListener() {
                    @Override
                    public void onAlertDialogCancel() {
                    }

                    @Override
                    public void onAlertDialogPositiveClick() {
                        PurchaseHistory2.this.connectWiFiYes();
                    }

                    @Override
                    public void onAlertDialogNegativeClick() {
                        PurchaseHistory2.this.connectWiFiNo();
                    }
                });
        } else {
            String message = getString(R.string.DOWNLOAD_LIST_DIALOG_WIFI_MSG) + "\n\n"
                + DownloadUtils.getDisplayFileSizeText(getApplicationContext(), DownloadUtils.getRestFileSize(getApplicationContext()), R.string
                .download_file_size_text_MB, R.string.download_file_size_text_GB);
            mCloseDialogFlag = false;
            showCheckBoxDialog(
                0,
                getString(R.string.DOWNLOAD_LIST_DIALOG_WIFI_TITLE),
                message,
                getString(R.string.COMMON_STR_NOT_DISPLAY_AGAIN),
                getString(R.string.COMMON_STR_OK_JP),
                getString(R.string.COMMON_STR_NO_JP),
                true,
                new CheckBoxDialogFragment.CheckBoxDialogListener() {
                    @Override
                    public void onCheckBoxDialogPositiveClick(boolean isChecked) {
                        Property.setViewHiresWiFiConnectDialog(!isChecked);
                        PurchaseHistory2.this.connectWiFiYes();
                    }

                    @Override
                    public void onCheckBoxDialogNegativeClick(boolean isChecked) {
                        Property.setViewHiresWiFiConnectDialog(!isChecked);
                        PurchaseHistory2.this.connectWiFiNo();
                    }

                    @Override
                    public void onCheckBoxDialogCancel() {
                    }
                });
        }
    }

    /**
     * On Android Q and later the system connectivity panel opens with request code 3, and
     * onActivityResult continues from there. Older versions turn Wi-Fi on directly in
     * WiFiConnectTask.
     */
    private void connectWiFiYes() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            Intent panelIntent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
            startActivityForResult(panelIntent,3);
        } else {
            new WiFiConnectTask().execute();
        }
    }

    /**
     * Declining Wi-Fi starts the download with every check turned off.
     */
    private void connectWiFiNo() {
        try {
            showCautionDialog(true, false, false, false, false);
        } catch (Exception e) {
            MLog.e(e.getMessage(), e);
        }
    }

    /**
     * Shows a progress dialog, turns Wi-Fi on, then polls the active network every 100 ms until it
     * is Wi-Fi or the deadline passes. A successful connection gets 3 more seconds before the
     * result is true. On success the download starts with no further checks; on failure the retry
     * prompt appears.
     */
    private class WiFiConnectTask extends ModernAsyncTask<Void, Void, Boolean> {
        /**
         * Twenty seconds of polling before the task gives up on Wi-Fi.
         */
        private static final long NETWORK_CHANGE_WAIT	= 20 * 1000;

        @Override
        protected void onPreExecute() {
            showProgressAlertDialog(null, getString(R.string.PURCHASEWIFICONNECT_CONNECTING), false, new ProgressDialogFragment.ProgressDialogListener(){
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
        protected Boolean doInBackground(Void... params) {
            boolean ret = true;
            try {
                unsetConnectRecv();
                WifiManager wfm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wfm.setWifiEnabled(true);

                ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                int connectMask = 0;
                long deadline = System.currentTimeMillis() + NETWORK_CHANGE_WAIT;
                while (System.currentTimeMillis() < deadline) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Network network = connectivityManager.getActiveNetwork();
                        NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
                        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            connectMask = 1;
                        } else {
                            connectMask = 0;
                        }
                    } else {
                        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                            connectMask = 1;
                        } else {
                            connectMask = 0;
                        }
                    }
                    if (connectMask != 0) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
                // Give the new Wi-Fi connection time to settle
                if (connectMask != 0) {
                    try {
                        Thread.sleep(3000);
                    } catch (Exception e) {
                    }
                }
                if (connectMask != 1) {
                    ret = false;
                } else {
                    ret = true;
                }
            } catch (Exception e) {
                ret = false;
                MLog.e("PurchaseHistory2.wifi connect error:" + e.getMessage());
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean connect) {
            closeFragmentDialog();
            if (connect) {
                PurchaseHistory2.this.showCautionDialog(true, false, false, false, false);
            } else {
                PurchaseHistory2.this.showWiFiConnectDialog(true);
            }
        }
    }

    /**
     * Android 13 and later check READ_MEDIA_AUDIO, and older versions check
     * WRITE_EXTERNAL_STORAGE. The matching request codes are 4 and 1, and
     * onRequestPermissionsResult expects exactly these.
     */
    private boolean isShowWriteExternalStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return !hasSelfPermission(Manifest.permission.READ_MEDIA_AUDIO);
        } else {
            return !hasSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private void showWriteExternalStoragePermissionDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[] { Manifest.permission.READ_MEDIA_AUDIO }, 4);
        } else {
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
        }
    }

    /**
     * A grant for the matching request code resumes the checks after the permission step. When
     * some permission is still missing and Android will not show a rationale, a dialog offers the
     * app's settings page, since the system will not ask again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if(requestCode == 4 && permissions.length > 0 && grantResults.length > 0) {
                switch (permissions[0]) {
                    case Manifest.permission.READ_MEDIA_AUDIO: {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            showCautionDialog(true, false, true, true, true);
                        }
                        break;
                    }
                }
            }
        } else {
            if (requestCode == 1 && permissions.length > 0 && grantResults.length > 0 &&
                    Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0]) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                showCautionDialog(true, false, true, true, true);
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (!PermissionUtil.hasAllPermissionGranted(this) && !PermissionUtil.shouldShowRequestPermissionRationale(this)) {
            mCloseDialogFlag = false;
            showAlertDialog(
                0,
                null,
                getString(R.string.STORAGE_PERMISSION_DIALOG_TEXT_DOWNLOAD),
                getString(R.string.STORAGE_PERMISSION_DIALOG_OK),
                getString(R.string.STORAGE_PERMISSION_DIALOG_CANCEL),
                false,
                new AlertDialogFragment.AlertDialogListener() {
                    @Override
                    public void onAlertDialogCancel() {
                    }

                    @Override
                    public void onAlertDialogPositiveClick() {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                    @Override
                    public void onAlertDialogNegativeClick() {
                    }

                });
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            // Code 3 is the Wi-Fi panel: the download starts only if the Wi-Fi check now passes.
            // Code 2 re-runs the storage and Wi-Fi checks.
            case 3:
                if(!isShowWiFiConnectDialog()){
                    showCautionDialog(true, false, false, false, false);
                }
                break;
            case 2:
                showCautionDialog(true, false, false, true, true);
                break;
        }
    }

    /**
     * bindService connects asynchronously, so right after a new bind mService can still be null.
     * In that case downloaderAddAndStart returns false and the staged tracks are not added.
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

    /**
     * Last downloading status, progress and maximum of the queue head. The default state branch
     * reuses them so the row keeps its bar while the head entry changes state.
     */
    private String  recentDownloadStatus    = "";
    private int     recentDownloadProgress  = 0;
    private int     recentDownloadProgressMax  = PROGRESS_MAX;
    /**
     * Purchase ID of the last completion toast. It is reset to -1 at each start so that a new
     * download of the same purchase toasts again.
     */
    private int mLastCompletePurchaseId = -1;
    /**
     * Uptime in milliseconds of the last accepted progress callback, used for the one-second
     * throttle.
     */
    private float mUpdateProgressTime = 0;
    /**
     * Purchase IDs whose re-download request is in progress. It guards against double requests and
     * makes their rows show "getting data"; requestReDownload's thread removes them.
     */
    private HashSet<Integer>  mAddDownloadListPurchaseId = new HashSet<Integer>();

}
