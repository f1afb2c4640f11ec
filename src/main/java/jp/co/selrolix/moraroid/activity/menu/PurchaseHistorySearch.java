/*
 * Shows the signed-in user's purchase history filtered by a keyword, and lets the user re-download
 * purchases through a bound download service. On every resume, matching rows are first loaded from
 * the local purchase history table. A background task then pages through the server history month
 * by month, stores the rows locally and starts itself again until no month is left, fetching is
 * switched off through mGetPurchaseHistory, or a run fails. Each row's download state is worked
 * out when the row is drawn, from the download queue table, the set of IDs being requested and the
 * downloaded IDs in StaticInfo. The service callback shows toasts and redraws the list as
 * downloads progress. A re-download asks the server for download URL IDs, polls until the URLs are
 * ready, builds track beans and hands them to the service, then runs the storage permission, free
 * space and Wi-Fi checks in that order before the service is told to start.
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
import android.view.MenuInflater;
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
import java.io.FileDescriptor;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import jp.co.selrolix.moraroid.bean.meta.PurchaseHistoryParamBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseHistoryParamByArtistBean;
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

/**
 * 購買履歴（キーワード検索）画面
 */
public class PurchaseHistorySearch extends ThreadActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Prefix for debug log lines; setSearchView replaces its "->" with "." to build a method-style
     * tag.
     */
    private static final String LOG_TAG = "PurchaseHistorySearch->";

    /**
     * Extra key under which start() stores the keyword and threadOnCreateInit reads it back.
     */
    public static final String INTENT_KEYWORD = "Keyword";

    /**
     * Also the maximum of the horizontal progress bar, so month progress is drawn in 1000 steps;
     * each server page request asks for up to this many rows.
     */
    public static final int PURCHASE_HISTORY_PARAM_COUNT = 1000; // mdapにポストするカウントの値
    /**
     * getPurchaseHistory and getPurchaseHistoryByArtistNo send sort column 3 with order 2, so
     * every page comes back newest purchase first.
     */
    public static final int PURCHASE_HISTORY_PARAM_SORT_COLUMN_DATE = 3; // 日付
    public static final int PURCHASE_HISTORY_PARAM_SORT_ORDER_ASC = 1; // 昇順
    public static final int PURCHASE_HISTORY_PARAM_SORT_ORDER_DESC = 2; // 降順

    /**
     * Label code that marks coupon rows. Such rows hide the release and format layout and the type
     * icons, offer no re-download entries, and ignore flicks and double taps. They count as point
     * coupons when isMoraPointCoupon also holds.
     */
    public static final String COUPON_LABEL_DOCOMO = "43300001";

    public static final int CAB_SELCT_CNT_MAX = 10;

    /*
     * 購買お問い合わせ用
     */
    public static final String inquiryRelm = "mora-test";
    /**
     * Host, realm, user and password are sent together as extras to NoticeViewWeb by
     * purchaseInquiryHandler, next to the form URL and the hidden-field string built for the
     * selected row.
     */
    public static final String inquiryHost = "inquiry.example";
    public static final String inquiryUser = "YOUR_INQUIRY_USER";
    public static final String inquiryPassword = "YOUR_INQUIRY_PASSWORD";
    /**
     * Form URL copied from StaticInfo by the background month task, which fetches it once through
     * getInquiryUrl when StaticInfo holds none. It stays empty until that task has run, and
     * because it is static it is shared by every instance of this screen.
     */
    private static String mInquiryUrl = "";

    private Context mContext;
    private String mKeyword;
    /**
     * Rows shown in the list, in list-position order; the row, click, flick and double-tap
     * listeners index straight into it with their position. setSearchResultToAdapter refills it
     * from the local table, and the target-month branch of the background task appends to it from
     * a worker thread.
     */
    private ArrayList<PurchaseHistoryResultResBean> mAdapterList = new ArrayList<PurchaseHistoryResultResBean>();
    /**
     * Months whose fetched rows are also appended to mAdapterList. Rebuilt as an empty list on
     * every resume. setListView shows the empty view only while this list and mAdapterList are
     * both empty.
     */
    private ArrayList<String> mTargetMonthList; // 更新対象になる購買履歴月リスト
    /**
     * Months still to be fetched into the local table only, taken from the all-term bean on each
     * resume; the head month is removed as it is processed.
     */
    private ArrayList<String> mGetMonthList; // 今回のフラグ更新で取得する購買履歴の月リスト
    /**
     * Month count fixed at resume, before any month is removed, and used as the denominator in
     * onProgressChanged.
     */
    private int mAllGetMonth; // 全取得対象になる購買履歴月数
    /**
     * Set when getPurchaseHistoryMonthTask starts a run and cleared when that run's result is
     * handled on the main thread.
     */
    private boolean mIsPurchaseHistoryTask = false;
    private boolean mShowHiresCautionState = false;
    /**
     * Checked between pages and between rows, so clearing it stops the fetch after the current
     * request. The interrupted month is neither flagged nor removed from its list, and
     * customOnResume sets the flag back to true.
     */
    private boolean mGetPurchaseHistory = true; // 画面遷移時などに購買情報取得を中断するフラグ
    /**
     * requestReDownload's worker sets this true before redownload and closes the fragment dialog
     * afterwards only if it is still true. Every path here that opens an alert, check-box or Wi-Fi
     * dialog during that work sets it false, so the dialog just opened stays up.
     */
    private boolean mCloseDialogFlag = true;

    private int mClickItemPosition; // クリックしたリストのポジション
    /**
     * Every download path in this class stores Integer.MIN_VALUE here before showCautionDialog,
     * which makes downloaderStart call startDownloadFirst rather than startDownload with an ID.
     */
    private int mClickItemId; // クリックしたリストのパッケージのユニークな値
    /**
     * Read by isShowWiFiConnectDialog; set from the pending or still-queued track list just before
     * the caution checks run.
     */
    private boolean mIsInHiresOrLossless; // ハイレゾかロスレスを含むかどうか

    /**
     * Main-thread handler used to move list redraws, progress bar updates and service exceptions
     * off binder and worker threads onto the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * True from customOnResume until onPause; the service's doException callback forwards errors
     * to the screen only while it is set.
     */
    private boolean mActive = false;
    /**
     * Beans built by addDownloadList and waiting to be handed to the service. Cleared at the start
     * of each build, when a duplicate purchase is found, and after downloaderAddAndStart passes
     * them to addList.
     */
    private DownloadTrackListBean mDownloadTrackListBeanToAdd = new DownloadTrackListBean();
    /**
     * Overall percent of the running download, as last computed in updateBean. Rows append it to
     * the DOWNLOADING status text, START resets it to 0, and a value above 0 lets rows reuse the
     * cached recent values below.
     */
    private int mDownloadProgressInt = 0;
    /**
     * Status text and progress of the head-of-queue row, cached when it was last drawn in the
     * DOWNLOADING or SUCCESS state. A later draw reuses them when the head row is in any other
     * non-error status and mDownloadProgressInt is above 0.
     */
    private String recentDownloadStatus = "";
    private int recentDownloadProgress = 0;
    private int recentDownloadProgressMax = 100;
    /**
     * Purchase ID of the last COMPLETE message that raised a toast. Another COMPLETE for the same
     * ID shows no second toast; START resets the value to -1.
     */
    private int mLastCompletePurchaseId = -1;
    /**
     * Uptime in ms of the last PROGRESS message that was let through; messages arriving within
     * 1000 ms of it are dropped.
     */
    private float mUpdateProgressTime = 0;
    /**
     * Purchase IDs whose re-download request is being prepared. It blocks a second tap on the same
     * item and makes the row show the getting-data label. requestReDownload's worker removes each
     * item's ID when it ends, with or without an error.
     */
    private HashSet<Integer> mAddDownloadListPurchaseId = new HashSet<Integer>();

    /**
     * Service proxy, set in onServiceConnected and nulled in onServiceDisconnected; most call
     * sites check it for null before use.
     */
    protected IDownloadService mService;

    /**
     * Horizontal bar for month-fetch progress, scaled from 0 to PURCHASE_HISTORY_PARAM_COUNT;
     * onProgressChanged hides it once it reaches the maximum.
     */
    private ProgressBar mProgressBar;
    /**
     * Pulling it reloads only from the local table in onRefresh; it starts no server fetch.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout; // スワイプで更新するレイアウト

    /**
     * 購買履歴（キーワード検索）画面を開く
     * @param context コンテキスト
     * @param keyword キーワード
     */
    public static void start(Context context, String keyword) {
        // The keyword travels as the INTENT_KEYWORD extra. With CLEAR_TOP, an instance already on
        // the back stack is brought forward and the activities above it are finished.
        Intent intent = new Intent(context, PurchaseHistorySearch.class);
        intent.putExtra(INTENT_KEYWORD,keyword);
        // タスクの重複を防ぐ
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public void threadOnCreateInit() throws Exception {
        // インテント情報の取得
        Intent intent = getIntent();
        // Null when the screen is started without the extra; the value is shown in the search view
        // and used as the local search term.
        mKeyword = intent.getStringExtra(INTENT_KEYWORD);
        // タイトルバーを設定する
        colorId = 1;
        setContentView(R.layout.menu_purchase_history_search);
        final Toolbar toolBar = findViewById(R.id.mora_toolbar);
        setSupportActionBar(toolBar);

        // プログレスバーの設定
        mProgressBar = (ProgressBar) findViewById(R.id.ProgressBarHorizontal);
        // The scale matches onProgressChanged, which maps the fraction of processed months onto
        // 0..PURCHASE_HISTORY_PARAM_COUNT.
        mProgressBar.setMax(PURCHASE_HISTORY_PARAM_COUNT);
        mProgressBar.setProgress(0);

        mActionBar = getSupportActionBar();
        showActionBar();
        setBackToolBar();
        setNavigationView();
        setToolBarTitle(getString(R.string.PURCHASEHISTORY_SEARCH));
        setShowProgressDialog(false);

        //SwipeRefreshLayout発行（スワイプで更新）
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        // The refresh layout may be absent from the layout; without it no pull-to-refresh listener
        // is set.
        if(mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);
            mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_color1, R.color.swipe_refresh_color2,
                    R.color.swipe_refresh_color3, R.color.swipe_refresh_color4);
            mSwipeRefreshLayout.setOnRefreshListener(this);
        }
    }

    @Override
    public void customOnResume() throws Exception {
        // Runs on every resume, so the month lists, the displayed rows and the background fetch
        // are all rebuilt each time the screen returns to the front.
        super.customOnResume();
        //Unsleepが有効であればスリープモードの禁止をトグルする
        setSleepMode(Property.getDownloadUnsleep());

        mActive = true;
        // 取得対象の購買履歴月リストを作成する
        mTargetMonthList = new ArrayList<String>();
        // The all-term bean supplies the full month list. Only mGetMonthList is filled from it;
        // mTargetMonthList starts empty.
        PurchaseHistoryTermBean termBean = PurchaseHistoryTermBean.createInstanceAllTerm();
        mGetMonthList = termBean.getMonthList();
        // Example: 24 months in the term and an empty target list give 24, so onProgressChanged
        // reports 0 until the first month is removed.
        mAllGetMonth = mTargetMonthList.size() + mGetMonthList.size();

        /* 初期描画処理 */
        // DBから検索結果を取得してリストビューに設定する（画面に出す）
        setSearchResultToAdapter();
        // Local rows are drawn before any network call so the list appears at once; the background
        // task updates it later.
        setListView();

        // Reset because leaving for another screen cleared it; without the reset, the new task
        // would stop before its first page.
        mGetPurchaseHistory = true;
        // 通信処理で購買履歴を取得する（バックグラウンドで処理する）
        getPurchaseHistoryMonthTask();

    }

    @Override
    public void onRefresh() {
        // Reloads the matching rows from the local table on a worker thread. The list rebuild and
        // the end of the refresh spinner are posted to the main thread, and the spinner is also
        // stopped when the reload fails.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mAdapterList.clear();
                try {
                    setSearchResultToAdapter();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setListView();
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                } catch(Exception e) {
                    MLog.e("PurchaseHistorySearch onRefresh error",e);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                    doException(e);
                }
            }
        }).start();

    }

    @Override
    public void threadOnCreate() throws Exception { }

    @Override
    public void threadFinishListener() throws Exception {
        // Starts the download service and binds it when no proxy is held. Starting it as well as
        // binding keeps the service running after unbindService in onDestroy. mService only
        // becomes usable once onServiceConnected fires.
        mContext = this;
        if (mService == null) {
            Intent serviceIntent = new Intent();
            serviceIntent.setClass(getApplicationContext(), DownloadService.class);
            getApplicationContext().startService(serviceIntent);
            getApplicationContext().bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onPause() {
        MLog.d("PurchaseHistorySearch.onPause");
        // Clearing mActive stops service exceptions from being shown while the screen is in the
        // background; the sleep block set on resume is also released.
        mActive = false;
        // スリープモードの禁止を解除する
        setSleepMode(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listener removal and unbinding each sit in their own try block, so a failure in one
        // still lets the other run. The listener is removed first, while the proxy is still bound.
        try {
            if (mService != null)
                mService.removeListener(mServiceListener);
        } catch(Exception e) {
            MLog.e("PurchaseHistorySearch.onDestroy", e);
        }
        try {
            if (mServiceConnection != null)
                getApplicationContext().unbindService(mServiceConnection);
        } catch(Exception e) {
            MLog.e("PurchaseHistorySearch.onDestroy", e);
        }
    }

    @Override
    protected void setOptionsMenu(Menu menu) {
        // Rebuilds the menu from scratch each time it is set, then expands the search view with
        // the current keyword.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main_purchase_history, menu);

        setSearchView(menu);

        if (mSearchView != null) {
            mSearchView.onActionViewExpanded();
            // The keyword is filled in without being submitted (false), and focus is cleared so
            // the soft keyboard does not open over the list.
            mSearchView.setQuery(mKeyword, false);
            mSearchView.clearFocus();
        }
    }

    /**
     * SearchView の設定
     * @param menu オプションメニュー
     */
    @Override
    protected void setSearchView(final Menu menu) {
        try {
            // When isUseSearchView is false, the search item is hidden and disabled instead. Any
            // exception during setup is logged and the menu stays as inflated.
            final MenuItem mi = menu.findItem(R.id.menu_search_view);
            if (isUseSearchView()) {
                mSearchView = (SearchView)mi.getActionView();
                MLog.d(LOG_TAG.replace("->", ".") + "setSearchView() - Got mSearchView.");
                // The query text field is found by resource ID so its auto-complete threshold can
                // be lowered.
                final int autoCompleteTextViewID = getResources().getIdentifier(
                        String.valueOf(androidx.preference.R.id.search_src_text), null, null);
                final AutoCompleteTextView searchAutoComplete =
                        (AutoCompleteTextView) mSearchView.findViewById(autoCompleteTextViewID);
                //Set The Number Of Characters The User Must Type
                searchAutoComplete.setThreshold(1);

                // Picking a suggestion reads its "suggestion" column from the adapter cursor and
                // submits it, which runs onQueryTextSubmit with that text.
                final PurchaseHistorySearchSuggestionsAdapter
                        searchSuggestionsAdapter = new PurchaseHistorySearchSuggestionsAdapter(this);
                mSearchView.setSuggestionsAdapter(searchSuggestionsAdapter);
                mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                    @Override
                    public boolean onSuggestionSelect(int position) {
                        // Returning false leaves keyboard selection of a suggestion to
                        // SearchView's default handling.
                        return false;
                    }

                    @Override
                    public boolean onSuggestionClick(int position) {
                        try {
                            if((mSearchView != null) && (searchSuggestionsAdapter != null)) {
                                Cursor cur = searchSuggestionsAdapter.getCursor();
                                if(cur != null) {
                                    int index = cur.getColumnIndex("suggestion");
                                    // A cursor without a suggestion column gives -1, and then
                                    // nothing is submitted.
                                    if(index > -1)
                                        mSearchView.setQuery(cur.getString(index), true);
                                }
                            }
                        } catch(Exception e) {
                            MLog.e("onSuggestionClick error:" + e.getMessage(), e);
                        }
                        // Returning true tells SearchView the click was handled, so it does not
                        // apply its own default query rewrite.
                        return true;
                    }
                });
                // The activity itself is the query listener, so a submit reaches onQueryTextSubmit
                // below.
                mSearchView.setOnQueryTextListener(this);
                mSearchView.setQueryHint(getString(R.string.COMMON_STR_SEARCH_HINT));
                mSearchView.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isShowSearchView is marked open only when an action bar exists. onClose
                        // always marks it closed and returns false, so SearchView still collapses
                        // itself.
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
                mi.setVisible(false);
                mi.setEnabled(false);
            }
        } catch (Exception e) {
            MLog.e("setSearchView error:" + e.getMessage(), e);
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Returns true so the menu is displayed; nothing is changed here before each display.
        return true;
    }

    /**
     * 検索テキストが送信された際に呼び出される（キーワード検索実行）
     * @param query 検索テキスト
     * @return 成否
     */
    @Override
    public boolean onQueryTextSubmit (String query) {
        MLog.d("onQueryTextSubmit");
        // An empty query returns false, which leaves SearchView to handle it and keeps the old
        // keyword and rows.
        if (TextUtils.isEmpty(query)) {
            return false;
        }
        if (mSearchView != null) {
            mSearchView.clearFocus(); // Searchviewのクローズ
            isShowSearchView = false;
        }
        // The new keyword replaces mKeyword and the list is rebuilt from the local table only; no
        // server fetch is started.
        mKeyword = query;

        try {
            // A failure in the local query is reported through doException, but the list is still
            // rebuilt from whatever mAdapterList holds.
            setSearchResultToAdapter();
        } catch (Exception e) {
            doException(e);
        }
        setListView();
        return true;
    }

    @Override
    protected void menuSelectHome() {
        // SearchViewを閉じる
        if (mSearchView != null) {
            mSearchView.clearFocus(); // Searchviewのクローズ
        }
        // Home closes this screen; focus is cleared first so the keyboard is dismissed.
        finish();
    }

    /**
     * リストビューを生成する.
     * 作成したリストビューをActivityに配置.
     */
    private void setListView() {
        // Rebuilds the layout list and a new adapter on each call. Callers that care about the
        // scroll position must save and restore it, as the month task's finish handler does.
        mListViewLayouts.clear(); // レイアウトを全クリア
        mListView = (AbsListView)
                findViewById(R.id.Bookmark_ListView);
        MLog.d(LOG_TAG + "getPurchaseHistory() mAdapterList.size():" + mAdapterList.size());
        // The empty view appears only when there are no rows and no target month is pending.
        // Pending target months with no rows produce a history section with zero entries instead.
        if (mTargetMonthList.size() == 0 && mAdapterList.size() == 0) {
            // データがない場合は、空を表示する
            setEmptyView();
        } else {
            // データがある場合は、購買履歴を表示する
            // 購買履歴リスト
            setHistoryList();
        }

        // The adapter is built from mListViewLayouts; the list view is cast to ListView for
        // setAdapter.
        mListViewAdapter = new ListViewAdapter(mListView,
                this, mListViewLayouts);
        ((ListView)mListView).setAdapter(mListViewAdapter);
        setBGColor(mListView);

    }

    /**
     * 空リストを生成する.
     */
    private void setEmptyView() {
        // One row using the common text layout, with no click, flick or double-tap listeners.
        mListViewLayouts.add(new ListViewLayoutManager(1,
                R.layout.common_list_item_text,
                emptyViewListener, null, null, null, null));
    }

    /**
     * 空リスト生成のリスナ
     */
    private OnListViewGetViewListener emptyViewListener
            = new OnListViewGetViewListener() {
        @Override
        public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
            // Sets the empty-result message and its color, and marks the row clickable, which in a
            // ListView makes the row view take its own taps.
            TextView text = (TextView)convertView.findViewById(R.id.Common_ListItem_Text);
            text.setText(R.string.PURCHASEHISTORY_SEARCH_EMPTY_TEXT);
            setText1Color(convertView.findViewById(R.id.Common_ListItem_Text));
            convertView.setClickable(true);
            return convertView;
        }
    };

    /**
     * 購買履歴リストを表示する
     */
    private void setHistoryList() {
        // One section with a row for each adapter entry, wired to the view, click, flick and
        // double-tap listeners; the fourth listener slot is left null.
        mListViewLayouts.add(new ListViewLayoutManager(mAdapterList.size(),
                R.layout.menu_bookmark_content_list_for_purchase,
                listItemViewListener,
                listItemClickListener,
                null,
                listItemFlickListener,
                listItemDoubleTapListener));
    }

    /**
     * 購買履歴リストビューのリスナ
     */
    private OnListViewGetViewListener listItemViewListener
            = new OnListViewGetViewListener() {
        @Override
        public View onGetView(Context context, final int position, View convertView, ViewGroup parent) throws Exception {
            // Fills a purchase row, then works out its download state. Every redraw from
            // updateListViewItem therefore re-reads the download queue table for each visible row.
            PurchaseHistoryResultResBean purchasedHistoryItem = (mAdapterList.get(position));

            // クーポン（ドコモラベル）かどうか
            boolean isTelFormat = COUPON_LABEL_DOCOMO.equals(purchasedHistoryItem.labelCode);

            // 購入日の設定
            String purchaseDate = getString(R.string.COMMON_STR_PURCHASE_DATE) + " " + purchasedHistoryItem.purchaseDate + " " + purchasedHistoryItem.purchaseTime;
            ((TextView)convertView.findViewById(R.id.RegDate)).setText(purchaseDate);

            // レシートNOの設定
            TextView receiptNoMsgView = ((TextView)convertView.findViewById(R.id.ReceiptNo));
            // The receipt line is always made visible, whatever state a recycled view was left in.
            String receiptNoMsg = getString(R.string.COMMON_STR_PURCHASE_RECEIPT_NO) + " " + purchasedHistoryItem.receiptNo;
            receiptNoMsgView.setText(receiptNoMsg);
            receiptNoMsgView.setVisibility(View.VISIBLE);

            // 発売・購入情報レイアウト
            if (isTelFormat) {
                ((LinearLayout)convertView.findViewById(R.id.Layout_ReleasePurchase)).setVisibility(View.GONE);
            } else {
                ((LinearLayout)convertView.findViewById(R.id.Layout_ReleasePurchase)).setVisibility(View.VISIBLE);

                // フォーマットタイプの設定
                String mediaFormatTextType;
                // Util.getMediaFormatTextType merges the item's format number and media flag into
                // one code. Codes not listed below, and DSD with an unlisted media type, get an
                // empty label, which hides the format text.
                int mediaFlg = Util.getMediaFormatTextType(purchasedHistoryItem.mediaFormatNo, String.valueOf(purchasedHistoryItem.mediaFlg));
                switch (mediaFlg) {
                    case 1: // AAC
                        mediaFormatTextType = getString(R.string.PURCHASEHISTORY_MEDIA_FORMAT_TEXT_TYPE_AAC);
                        break;
                    case 2: // AVC
                        mediaFormatTextType = getString(R.string.PURCHASEHISTORY_MEDIA_FORMAT_TEXT_TYPE_AVC);
                        break;
                    case 12: // LOSSLESS
                        mediaFormatTextType = getString(R.string.PURCHASEHISTORY_MEDIA_FORMAT_TEXT_TYPE_LOSSLESS);
                        break;
                    case 10: // FLAC
                        mediaFormatTextType = getString(R.string.PURCHASEHISTORY_MEDIA_FORMAT_TEXT_TYPE_FLAC);
                        break;
                    case 11: // DSD
                        switch (purchasedHistoryItem.mediaType) {
                            case 9: // DSF
                                mediaFormatTextType = getString(R.string.PURCHASEHISTORY_MEDIA_TYPE_DSF);
                                break;
                            case 10: // DSDIFF
                                mediaFormatTextType = getString(R.string.PURCHASEHISTORY_MEDIA_TYPE_DSDIFF);
                                break;
                            default: // 例外だが何もしない
                                mediaFormatTextType = "";
                        }
                        break;
                    default: // 例外だが何もしない
                        mediaFormatTextType = "";
                }

                // フォーマット表示の設定
                TextView mediaFormatTextView = ((TextView)convertView.findViewById(R.id.MediaFormatText));
                if (Util.isEmpty(mediaFormatTextType)) {
                    mediaFormatTextView.setVisibility(View.GONE);
                } else {
                    mediaFormatTextView.setVisibility(View.VISIBLE);
                    mediaFormatTextView.setText(mediaFormatTextType);
                }

                // 種別の設定
                String kindText;
                // The same kind test also picks the re-download menu entries in the click listener
                // and the download button image in state 0.
                if (purchasedHistoryItem.kind == 1 ||
                        (purchasedHistoryItem.kind == 3 && purchasedHistoryItem.trackCount > 1)){
                    // アルバムもしくは複数トラックの動画の場合
                    kindText = getString(R.string.PURCHASEHISTORY_KIND_PACKAGE);
                } else {
                    // 楽曲もしくは単独トラックの動画
                    kindText = getString(R.string.PURCHASEHISTORY_KIND_SINGLE);
                }
                ((TextView)convertView.findViewById(R.id.KindText)).setText(kindText);

                // 移行情報の表示
                if("1".equals(purchasedHistoryItem.migrationFlg)) {
                    ((TextView)convertView.findViewById(R.id.DLcnt_Migration_Text)).setVisibility(View.VISIBLE);
                }
            }

            // 商品種別アイコンの設定
            ImageView typeIconView = ((ImageView)convertView.findViewById(R.id.TypeIcon));
            ImageView mediaFormatIconView = ((ImageView)convertView.findViewById(R.id.MediaFormatIcon));
            // Both icons start hidden so a recycled view does not keep the previous row's icon.
            typeIconView.setVisibility(View.GONE);
            mediaFormatIconView.setVisibility(View.GONE);
            if (!isTelFormat) {
                // Kind 3 shows the video icon. For other kinds, format numbers 12 and 13 show the
                // format icon without setting an image here, and 15 first sets the lossless logo.
                if (purchasedHistoryItem.kind == 3) {
                    typeIconView.setImageResource(R.drawable.type_video_single);
                    typeIconView.setVisibility(View.VISIBLE);
                } else {
                    switch (purchasedHistoryItem.mediaFormatNo) {
                        case 12:
                        case 13:
                            mediaFormatIconView.setVisibility(View.VISIBLE);
                            break;
                        case 15: // ロスレス
                            mediaFormatIconView.setImageResource(R.drawable.logo_lossless);
                            mediaFormatIconView.setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }
                }
            }

            // 購入地域の表示
            TextView regPrefTextView = ((TextView)convertView.findViewById(R.id.RegPref));
            String regPref = purchasedHistoryItem.address;
            String isNotRegistedGPSText = getString(R.string.COMMON_STR_NOT_PURCHASE_REGIST_GPS_PREF);
            // The region is hidden when the address is null, blank or ends with the not-registered
            // text; otherwise the area suffix is appended and the text shown.
            if (regPref == null || regPref.trim().length() <= 0 || regPref.endsWith(isNotRegistedGPSText)) {
                regPrefTextView.setVisibility(View.GONE);
            } else {
                regPref += getString(R.string.COMMON_STR_PURCHASE_AREA);
                regPrefTextView.setText(regPref);
            }

            // タイトル名の設定
            ((TextView)convertView.findViewById(R.id.Title)).setText(purchasedHistoryItem.title);

            // クーポンレイアウトは初期状態では非表示
            LinearLayout couponLayout = ((LinearLayout)convertView.findViewById(R.id.Layout_Coupon_ID));
            couponLayout.setVisibility(View.GONE);
            if (isMoraPointCoupon(purchasedHistoryItem)) {
                // moraポイントクーポンの場合のみ表示する
                couponLayout.setVisibility(View.VISIBLE);
                ((TextView)convertView.findViewById(R.id.Coupon_ID)).setText(
                        getString(R.string.COMMON_STR_PURCHASE_COUPON_ID) + " " + purchasedHistoryItem.purchaseCouponId);
            }

            // アーティスト名の設定
            ((TextView)convertView.findViewById(R.id.Artist)).setText(purchasedHistoryItem.artistName);

            // ジャケット画像の設定
            String imageUrl;
            // A full-size image name is appended to the package URL. Without one the item's own
            // image URL is used, and with neither no image load starts.
            if (!Util.isEmpty(purchasedHistoryItem.fullsizeimage)) {
                imageUrl = purchasedHistoryItem.packageUrl + purchasedHistoryItem.fullsizeimage;
            } else {
                imageUrl = purchasedHistoryItem.imageUrl;
            }

            ImageView coverArtView = ((ImageView)convertView.findViewById(R.id.CoverArt));
            if (!Util.isEmpty(imageUrl)) {
                // Picasso shows the loading jacket placeholder until the cover image arrives.
                Picasso.with(getApplicationContext()).load(imageUrl)
                        .placeholder(R.drawable.nowloading_jacket_200).into(coverArtView);

            }
            final ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.ITEM_PROGRESS);
            TextView releaseDateTextView = (TextView)convertView.findViewById(R.id.Common_T2_ReleaseDate);
            TextView progressTextView = (TextView)convertView.findViewById(R.id.Progress_Text);

            final ProgressBar waitingDownload = (ProgressBar)convertView.findViewById(R.id.Waiting_Download);
            final ImageView downloadCancelIcon = (ImageView)convertView.findViewById(R.id.Download_cancel_icon);
            final ImageView downloadStopIcon = (ImageView)convertView.findViewById(R.id.Download_stop_icon);
            final TextView downloadCanceling = (TextView)convertView.findViewById(R.id.Download_canceling);
            TextView gettingData = (TextView)convertView.findViewById(R.id.Getting_Data);

            ImageView downloadBtn = (ImageView)convertView.findViewById(R.id.Download_Btn);
            TextView downloadComplete = (TextView)convertView.findViewById(R.id.Download_Complete);
            final TextView downloadError = (TextView)convertView.findViewById(R.id.Download_Error);
            // Every download-state view starts hidden; the chosen state below makes only its own
            // views visible.
            downloadCancelIcon.setVisibility(ImageView.INVISIBLE);
            downloadStopIcon.setVisibility(ImageView.INVISIBLE);
            downloadBtn.setVisibility(ImageView.INVISIBLE);
            waitingDownload.setVisibility(ProgressBar.INVISIBLE);
            downloadComplete.setVisibility(TextView.INVISIBLE);
            downloadError.setVisibility(TextView.INVISIBLE);
            downloadCanceling.setVisibility(TextView.INVISIBLE);
            gettingData.setVisibility(TextView.INVISIBLE);

            // 表示状態（0:ダウンロードボタン 1:ダウンロード待ち 2:ダウンロード中 3:エラー 4:ダウンロード済み）
            int displayState;
            // Initial state: 4 if StaticInfo lists the purchase as downloaded, else 0. A pending
            // request in mAddDownloadListPurchaseId overrides either with 1, and a queue match
            // found below overrides again.
            if (StaticInfo.isDownloaded(purchasedHistoryItem.purchaseId)) {
                displayState = 4;
            } else {
                displayState = 0;
            }
            if (mAddDownloadListPurchaseId.contains(purchasedHistoryItem.purchaseId)) {
                displayState = 1;
            }

            int progress = 0;
            int progressMax = 100;
            int progressVisibility = View.INVISIBLE;
            String text = "";
            String clickGroupId = "";
            DownloadPackageBean packageBean = null;

            // ダウンロードリストから該当する購買IDを探す
            for (int i = 0; ; i++) {
                DownloadTrackDao dao = new DownloadTrackDao(getApplicationContext(), false);
                try {
                    dao.getListForUi();

                    DownloadTrackBean model = dao.getByIndex(i);
                    if (model == null) break;
                    clickGroupId = model.getDownloadGroupId();
                    int modelPurchaseId = model.getPurchaseId();

                    if (purchasedHistoryItem.purchaseId != modelPurchaseId) {
                        continue;
                    }

                    // Index 0 is the head of the queue, the only row whose status is read for an
                    // active download; a match further down is always shown as waiting.
                    if (i == 0) {
                        // 先頭のダウンロード（処理中）のステータス判定
                        packageBean = dao.getListByDownloadGroupId(clickGroupId).getDownloadPackageBean(model.getDownloadGroupId());
                        int status = model.getStatus();
                        text = model.getStatusString(context);

                        if (status == DownloadTrackBean.STATUS_DOWNLOADING) {
                            // Example: the status text with mDownloadProgressInt at 45 becomes the
                            // text followed by " (45%)", which is also cached for later draws.
                            text = text + " (" + Integer.toString(mDownloadProgressInt) + "%)";
                            recentDownloadStatus = text;
                        }

                        if (status == DownloadTrackBean.STATUS_DOWNLOADING || status == DownloadTrackBean.STATUS_SUCCESS) {
                            int totalTrackCnt;
                            int successTrackCnt;
                            if (packageBean != null) {
                                totalTrackCnt = packageBean.getTotalTrackCnt();
                                successTrackCnt = packageBean.getSuccessTrackCnt();
                            } else {
                                totalTrackCnt = 1;
                                successTrackCnt = 0;
                            }
                            // Progress counts each whole track as 100. Example: 2 of 4 tracks done
                            // with the current track at 50 gives 250 out of 400. Without a package
                            // bean the download is treated as one track with none done.
                            progress = (successTrackCnt * 100) + model.getProgress();
                            progressMax = totalTrackCnt * 100;

                            recentDownloadProgress = progress;
                            recentDownloadProgressMax = progressMax;
                            displayState = 2;
                            progressVisibility = View.VISIBLE;
                        } else if (status == DownloadTrackBean.STATUS_PREPARE || status == DownloadTrackBean.STATUS_SEND_COMPLETE || status == DownloadTrackBean.STATUS_COMPLETE) {
                            progress = model.getProgress();
                            displayState = 2;
                            progressVisibility = View.VISIBLE;
                        } else if (status == DownloadTrackBean.STATUS_ERROR || (status == DownloadTrackBean.STATUS_WAITING && mService != null && !mService.isDownloadActive())) {
                            if (status == DownloadTrackBean.STATUS_ERROR) {
                                text = getString(R.string.PURCHASEHISTORY_DOWNLAOD_ERROR_STATUS);
                            } else {
                                text = getString(R.string.PURCHASEHISTORY_DOWNLAOD_WAITING_STATUS);
                            }
                            displayState = 3;
                        } else if (mDownloadProgressInt > 0) {
                            text = recentDownloadStatus;
                            progress = recentDownloadProgress;
                            progressMax = recentDownloadProgressMax;
                            displayState = 2;
                            progressVisibility = View.VISIBLE;
                        } else {
                            displayState = 1;
                        }
                    } else {
                        // 先頭以外はダウンロード待ち
                        text = model.getStatusString(context);
                        displayState = 1;
                    }
                    break;
                } finally {
                    dao.close();
                }
            }

            // ReleaseDateの設定
            switch (displayState) {
                // Downloading: text, bar and stop icon are shown, and tapping the progress bar
                // cancels this download group.
                case 2:
                    releaseDateTextView.setText(text);
                    progressBar.setMax(progressMax);
                    progressBar.setProgress(progress);
                    progressBar.setVisibility(progressVisibility);
                    downloadStopIcon.setVisibility(ImageView.VISIBLE);

                    final String clickGroupIdDownloading = clickGroupId;
                    progressBar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The views switch to the canceling label before the queue is checked.
                            progressBar.setVisibility(View.INVISIBLE);
                            downloadStopIcon.setVisibility(ImageView.INVISIBLE);
                            downloadCanceling.setVisibility(View.VISIBLE);
                            DownloadTrackDao dao = new DownloadTrackDao(getApplicationContext(), false);
                            DownloadTrackListBean downloadTrackListBean;
                            try {
                                downloadTrackListBean = dao.getList();
                            } finally {
                                dao.close();
                            }
                            if (downloadTrackListBean != null && downloadTrackListBean.size() != 0) {
                                // Cancels only while the tapped group is still at the head of the
                                // queue; if the queue has moved on, the tap does nothing more.
                                String clickGroupIdCurrent = downloadTrackListBean.getDownloadGroupIdByIndex(0);
                                if (!clickGroupIdCurrent.equals(clickGroupIdDownloading))
                                    return;
                                try {
                                    if (mService != null) {
                                        // After terminateDownload, isDownloadActive is polled up
                                        // to 10 times, 200 ms apart, so the wait before removing
                                        // the group is at most 2 seconds.
                                        mService.terminateDownload();
                                        for (int i = 0; mService.isDownloadActive() && i < 10; i++) {
                                            Thread.sleep(200);
                                        }

                                        mService.removeNotification();
                                        mService.removeListByDownloadGroupId(clickGroupIdCurrent);
                                        mService.requestList();

                                        // Temporary files are cleared for both the internal and
                                        // the external download location after the group is
                                        // removed.
                                        DownloadService.clearTempDirectory(PurchaseHistorySearch.this);
                                        DownloadService.clearTempDirectoryExternal(PurchaseHistorySearch.this);

                                        DownloadTrackDao dao1 = new DownloadTrackDao(getApplicationContext(), false);
                                        try {
                                            downloadTrackListBean = dao1.getList();
                                        } finally {
                                            dao1.close();
                                        }
                                        // If other groups remain queued, the caution checks run
                                        // again with isResume true and the Wi-Fi check off. The
                                        // service then starts the first queued item, because
                                        // mClickItemId is Integer.MIN_VALUE.
                                        if (downloadTrackListBean.size() > 0) {
                                            mIsInHiresOrLossless = downloadTrackListBean.IsInHiresOrLossless();
                                            mClickItemId = Integer.MIN_VALUE;

                                            showCautionDialog(true, true, true, true, false);
                                        }

                                        // updateListViewItem posts its redraw, so the rows are
                                        // redrawn after this handler returns.
                                        updateListViewItem();

                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(PurchaseHistorySearch.this, getString(R.string.PURCHASEHISTORY_DOWNLAOD_CANCEL), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                } catch (RemoteException e) {
                                    MLog.e("PurchaseHistorySearch.progressBar.onClick", e);
                                } catch (InterruptedException e) {
                                    MLog.e("PurchaseHistorySearch.progressBar.onClick", e);
                                }
                            }
                        }
                    });
                    break;
                // Downloaded: only the completed label is shown; the progress text and bar are
                // hidden.
                case 4:
                    releaseDateTextView.setText("");
                    progressTextView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    downloadComplete.setVisibility(TextView.VISIBLE);

                    if ((purchasedHistoryItem.kind == 1 && packageBean != null && packageBean.getTotalTrackCnt() > 1) ||
                            (purchasedHistoryItem.kind == 3 && purchasedHistoryItem.trackCount > 1)) {
                        downloadComplete.setVisibility(TextView.VISIBLE);
                    } else {
                        downloadComplete.setVisibility(TextView.VISIBLE);
                    }
                    break;

                case 3:
                    // Error or stalled waiting: the text is followed by a hint to check the
                    // download list. Tapping the error label removes this group from the queue
                    // without calling terminateDownload.
                    releaseDateTextView.setText(text + getString(R.string.PURCHASEHISTORY_DOWNLAOD_CHECK_DOWNLOAD_LIST));
                    downloadError.setVisibility(TextView.VISIBLE);
                    progressTextView.setVisibility(progressVisibility);
                    progressBar.setVisibility(progressVisibility);

                    final String clickGroupIdError = clickGroupId;
                    downloadError.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            downloadError.setVisibility(View.INVISIBLE);
                            downloadCanceling.setVisibility(View.VISIBLE);
                            DownloadTrackDao dao = new DownloadTrackDao(getApplicationContext(), false);
                            DownloadTrackListBean downloadTrackListBean;
                            try {
                                downloadTrackListBean = dao.getList();
                            } finally {
                                dao.close();
                            }
                            // An empty queue, or a head group other than this row's, ends the tap
                            // here.
                            if (downloadTrackListBean == null || downloadTrackListBean.size() == 0) {
                                return;
                            }

                            String clickGroupIdCurrent = downloadTrackListBean.getDownloadGroupIdByIndex(0);
                            if (!clickGroupIdCurrent.equals(clickGroupIdError))
                                return;

                            try {
                                if (mService != null) {
                                    mService.removeNotification();
                                    mService.removeListByDownloadGroupId(clickGroupIdCurrent);
                                    mService.requestList();

                                    DownloadService.clearTempDirectory(PurchaseHistorySearch.this);
                                    DownloadService.clearTempDirectoryExternal(PurchaseHistorySearch.this);

                                    DownloadTrackDao dao1 = new DownloadTrackDao(getApplicationContext(), false);
                                    try {
                                        downloadTrackListBean = dao1.getList();
                                    } finally {
                                        dao1.close();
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
                                            Toast.makeText(PurchaseHistorySearch.this, getString(R.string.PURCHASEHISTORY_DOWNLAOD_CANCEL), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } catch (RemoteException e) {
                                // On a service error the error label is shown again and the
                                // canceling label hidden.
                                downloadError.setVisibility(View.VISIBLE);
                                downloadCanceling.setVisibility(View.INVISIBLE);
                                MLog.e("PurchaseHistorySearch.downloadError.onClick", e);
                            }
                        }
                    });
                    break;
                // Waiting: a pending request shows the getting-data label. A queued item shows a
                // spinner with a cancel icon, and tapping the spinner removes its group from the
                // queue.
                case 1:
                    releaseDateTextView.setText(text);
                    progressTextView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    PurchaseHistoryResultResBean item = mAdapterList.get(position);
                    if (mAddDownloadListPurchaseId.contains(item.purchaseId)) {
                        gettingData.setVisibility(View.VISIBLE);
                    } else {
                        downloadCancelIcon.setVisibility(ImageView.VISIBLE);
                        waitingDownload.setVisibility(ProgressBar.VISIBLE);
                    }

                    final String clickGroupIdQueued = clickGroupId;
                    waitingDownload.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            downloadCancelIcon.setVisibility(ImageView.INVISIBLE);
                            waitingDownload.setVisibility(View.INVISIBLE);
                            downloadCanceling.setVisibility(View.VISIBLE);
                            try {
                                if (mService != null) {
                                    // Only the queue entry is removed here; unlike the downloading
                                    // case, there is no terminateDownload, temp cleanup or
                                    // restart.
                                    mService.removeListByDownloadGroupId(clickGroupIdQueued);
                                    mService.requestList();

                                    updateListViewItem();

                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(PurchaseHistorySearch.this, getString(R.string.PURCHASEHISTORY_DOWNLAOD_CANCEL), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } catch (RemoteException e) {
                                MLog.e("PurchaseHistorySearch.waitingDownload.onClick", e);
                            }
                        }
                    });
                    break;
                // Not downloaded and not queued: the download button is shown, and multi-track
                // items switch its image to singledl1.
                case 0:
                    releaseDateTextView.setText("");
                    progressTextView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);

                    if (purchasedHistoryItem.kind == 1 ||
                            (purchasedHistoryItem.kind == 3 && purchasedHistoryItem.trackCount > 1))
                    {
                        downloadBtn.setImageResource(R.drawable.singledl1);
                    }

                    downloadBtn.setVisibility(View.VISIBLE);

                    downloadBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position comes from the draw call, so the tap acts on whatever
                            // mAdapterList holds at that index when the button is pressed.
                            PurchaseHistoryResultResBean item = mAdapterList.get(position);
                            // A purchase already pending is ignored, so a double tap sends one
                            // request. The ID is added and the list redrawn before the request, so
                            // the row switches to getting data at once.
                            if (mAddDownloadListPurchaseId.contains(item.purchaseId))
                                return;

                            mAddDownloadListPurchaseId.add(item.purchaseId);
                            updateListViewItem();

                            ArrayList<PurchaseHistoryResultResBean> array = new ArrayList<PurchaseHistoryResultResBean>();
                            array.add(item);
                            requestReDownload( array, true);
                        }
                    });

                    break;
                default:
                    break;
            }

            // 文字色の設定
            setText1Color( convertView.findViewById(R.id.Title) );
            setText1Color( convertView.findViewById(R.id.Coupon_ID) );
            setText1Color( convertView.findViewById(R.id.Artist) );
            setText1Color( convertView.findViewById(R.id.DLsupport_Text) );
            setText1Color( convertView.findViewById(R.id.DLcnt_Migration_Text) );
            setText1Color( convertView.findViewById(R.id.RegDate) );
            setText1Color( convertView.findViewById(R.id.ReceiptNo) );

            setText2Color( convertView.findViewById(R.id.MediaFormatText) );
            setText2Color( convertView.findViewById(R.id.KindText) );
            setText2Color( convertView.findViewById(R.id.ReviewCount) );
            setText2Color( convertView.findViewById(R.id.RegPref) );

            return convertView;
        }
    };

    /**
     * 購買履歴リストのクリックイベントのリスナ
     */
    private OnListViewItemClickListener listItemClickListener
            = new OnListViewItemClickListener() {
        @Override
        public void onViewClick(Context context, int position, View view, ViewGroup parent) throws Exception {
            // The position is stored for the menu handlers, which all read mAdapterList at
            // mClickItemPosition when an entry is chosen.
            mClickItemPosition = position;
            PurchaseHistoryResultResBean purchasedHistoryItem = mAdapterList.get(mClickItemPosition);
            if (purchasedHistoryItem == null) {
                return; // EMPTY画面など
            }

            boolean isTelFormat = COUPON_LABEL_DOCOMO.equals(purchasedHistoryItem.labelCode);

            // メニュー内容の作成
            ArrayList<MoraDialogBean> items = new ArrayList<MoraDialogBean>();
            // Coupon-label rows get no re-download entries. Multi-track items get select-download
            // and whole-album entries, others a single re-download entry. Copy coupon ID is added
            // for point coupons, and the purchase inquiry entry always comes last.
            if(!isTelFormat) {
                if (purchasedHistoryItem.kind == 1 ||
                        (purchasedHistoryItem.kind == 3 && purchasedHistoryItem.trackCount > 1))
                {
                    // アルバムの場合は選択ダウンロードも表示する
                    items.add(new MoraDialogBean(getString(R.string.DIALOG_BTN_STR_REDOWNLOAD_SELECT) , reDownloadSelectHandler));
                    items.add(new MoraDialogBean(getString(R.string.DIALOG_BTN_STR_REDOWNLOAD_ALBUM) , reDownloadHandler));
                } else {
                    items.add(new MoraDialogBean(getString(R.string.DIALOG_BTN_STR_REDOWNLOAD) , reDownloadHandler));
                }
            }

            if(isMoraPointCoupon(purchasedHistoryItem)) {
                // クーポンIDコピー
                items.add(new MoraDialogBean(getString(R.string.DIALOG_BTN_STR_COUPON_ID_COPY) , couponIdCopyHandler));
            }
            items.add( new MoraDialogBean(getString(R.string.DIALOG_BTN_STR_PURCHASE_INQUIRY), purchaseInquiryHandler));

            // Any open fragment dialog is closed and the new menu dialog is stored in
            // MoraActivity.mDialogFragment. commitAllowingStateLoss lets it be added even after
            // the activity state has been saved.
            closeFragmentDialog();
            MoraActivity.mDialogFragment = PurchaseHistory2.MenuDialogFragment.newInstance(purchasedHistoryItem.title, items);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(MoraActivity.mDialogFragment, null);
            transaction.commitAllowingStateLoss();

        }
    };

    /**
     * 購買履歴リストのフリックイベントのリスナ
     */
    private OnListViewItemFlickListener listItemFlickListener =
            new FlickSearchListener(this, new ForwardingDiscography() {
                // Migrated and coupon-label rows stop the flick. Other rows put their materialNo
                // into the intent given for that position.
                @Override
                public void setForwardingHint(Intent intent, int position) {
                    // 移行データやクーポンの場合は、リストをフリックさせない
                    if (!"1".equals(mAdapterList.get(position).migrationFlg) &&
                            !COUPON_LABEL_DOCOMO.equals(mAdapterList.get(position).labelCode)) {
                        intent.putExtra("materialNo", mAdapterList.get(position).materialNo);
                    } else {
                        // Nullチェックするので適当な値
                        ((FlickListViewBookmark)mListView).clearFlicking();
                        intent.putExtra("materialNo", Integer.MIN_VALUE);
                    }
                }
            });

    /**
     * 購買履歴リストのダブルタップイベントのリスナ
     */
    private OnListViewItemDoubleTapListener listItemDoubleTapListener
            = new OnListViewItemDoubleTapListener() {
        @Override
        public void onDoubleTap(View view, int position) throws Exception {
            // ダブルタップ処理
            if (!"1".equals(mAdapterList.get(position).migrationFlg) &&
                    !COUPON_LABEL_DOCOMO.equals(mAdapterList.get(position).labelCode)) {
                // Eligible rows open the package screen through packageHandler, with the same
                // exclusions as flicking; other rows ignore the double tap.
                mClickItemPosition = position;
                packageHandler.onClick(view);
            }
        }
    };

    /**
     * パッケージ画面を開くハンドラー
     */
    private View.OnClickListener packageHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Stops the background fetch before leaving, then opens MusicPackage with the row's
            // package URL and material number; the fetch restarts on the next resume.
            closeFragmentDialog();
            mGetPurchaseHistory = false;
            PurchaseHistoryResultResBean purchasedHistoryItem = mAdapterList.get(mClickItemPosition);
            Intent intent = new Intent(PurchaseHistorySearch.this, MusicPackage.class);
            intent.putExtra("packageurl", purchasedHistoryItem.packageUrl);
            intent.putExtra("materialno", purchasedHistoryItem.materialNo);
            startActivity(intent);
        }
    };
    /**
     * パッケージメニューの 「再ダウンロード(選択)」ボタンのハンドラー
     */
    private View.OnClickListener reDownloadSelectHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // If the purchase is already in the download queue, the duplicate check shows an
                // alert and nothing else happens. Otherwise the background fetch is stopped and
                // DownloadSelect opens for that purchase ID.
                int purchaseId = mAdapterList.get(mClickItemPosition).purchaseId;
                if (!checkDuplicatePurchaseId(purchaseId)) {
                    return;
                }

                mGetPurchaseHistory = false;
                DownloadSelect.start(PurchaseHistorySearch.this, mAdapterList.get(mClickItemPosition).purchaseId);
            } catch (Exception e) {
                MLog.e(e.getMessage(), e);
            }
        }
    };

    /**
     * Whole re-download from the row menu. It follows the same path as the row's download button:
     * a pending purchase is ignored, otherwise the ID is marked pending and the list redrawn
     * before requestReDownload.
     */
    private View.OnClickListener reDownloadHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PurchaseHistoryResultResBean item = mAdapterList.get(mClickItemPosition);
            if (mAddDownloadListPurchaseId.contains(item.purchaseId))
                return;

            mAddDownloadListPurchaseId.add(item.purchaseId);
            updateListViewItem();
            ArrayList<PurchaseHistoryResultResBean> array = new ArrayList<PurchaseHistoryResultResBean>();
            array.add(item);
            requestReDownload( array, true);
        }
    };
    /**
     * パッケージメニューの 「クーポンIDコピー」ボタンのハンドラー
     */
    private View.OnClickListener couponIdCopyHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Copies the coupon ID as plain text, labeled with the coupon ID string, and shows a
            // copied toast. It then opens an ACTION_SEND intent carrying the same text. The
            // background fetch is stopped first because another screen will open.
            closeFragmentDialog();
            mGetPurchaseHistory = false;
            String couponId = mAdapterList.get(mClickItemPosition).purchaseCouponId;
            // クリップボードにテキストコピー
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

            clipboardManager.setPrimaryClip(ClipData.newPlainText(getString(R.string.COMMON_STR_PURCHASE_COUPON_ID), couponId));
            MLog.d("PurchaseHistoryArtidtDetails.onClick()- Seted the current primary clip.");
            Toast.makeText(PurchaseHistorySearch.this, getString(R.string.COMMON_STR_COPY), Toast.LENGTH_SHORT).show();

            Intent sendIntent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, couponId);
            startActivity(sendIntent);

        }
    };

    /**
     * パッケージメニューの 「購買お問い合わせ」ボタンのハンドラー
     */
    private View.OnClickListener purchaseInquiryHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens NoticeViewWeb with the form URL, the hidden-field string for the selected row
            // and the authentication extras; mInquiryUrl is empty if the month task has not yet
            // stored it.
            closeFragmentDialog();
            mGetPurchaseHistory = false;
            Intent intent = new Intent(PurchaseHistorySearch.this, NoticeViewWeb.class);
            intent.putExtra("FROMPURCHASEHISTORY_URL", mInquiryUrl);
            intent.putExtra("INQUIRY_POST_STRING", getInquiryParamString());
            intent.putExtra("INQUIRY_AUTH_HOST_STRING",inquiryHost);
            intent.putExtra("INQUIRY_AUTH_RELM_STRING",inquiryRelm);
            intent.putExtra("INQUIRY_AUTH_USER_STRING", inquiryUser);
            intent.putExtra("INQUIRY_AUTH_PASSWORD_STRING", inquiryPassword);
            startActivity(intent);
        }

        /**
         * お問い合わせフォームに送信するパラメータ文字列を生成する
         */
        private String getInquiryParamString() {
            // A nickname, mail address or date lookup that fails is logged and sent as an empty
            // value, so the form string is always built.
            String inquiry = "";
            PurchaseHistoryResultResBean purchasedHistoryItem = mAdapterList.get(mClickItemPosition);
            String userId = StaticInfo.getAmsUserId();
            String nickname = "";
            try {
                nickname = TableAccount.getNickName(userId);
            } catch (Exception e) {
                MLog.e("can't get [%s]'s nickName [%s]", userId, e.getMessage());
            }
            String mailAddress = "";
            try {
                mailAddress = TableAccount.getMailAddress(userId);
            } catch (Exception e) {
                MLog.e("can't get [%s]'s mailAddress [%s]", userId, e.getMessage());
            }
            String purchaseDate = "";
            try {
                purchaseDate = Util.getPurchaseDateForInquiryStr(purchasedHistoryItem.purchaseDate + " " + purchasedHistoryItem.purchaseTime);
            } catch (Exception e) {
                MLog.e("can't get [%s]'s purchaseDate [%s]", userId, e.getMessage());
            }
            // Pay_Method is the category and the method joined with no separator, e.g. category
            // "A" and method "1" give "A1".
            String payCategory =  purchasedHistoryItem.payCategory;
            String payMethod = purchasedHistoryItem.payMethod;
            String commoChannel = "";
            // The channel comes from the first download entry only; it stays empty when there is
            // no entry or the entry has no channel.
            if (purchasedHistoryItem.downloadList != null
                    && purchasedHistoryItem.downloadList.length > 0
                    && purchasedHistoryItem.downloadList[0].commoChannel != null) {
                commoChannel = purchasedHistoryItem.downloadList[0].commoChannel;
            }
            String receiptNo = purchasedHistoryItem.receiptNo;
            String packageNo = String.valueOf(purchasedHistoryItem.packageNo);
            String labelCode = purchasedHistoryItem.labelCode;
            String migrationFlg = purchasedHistoryItem.migrationFlg;

            // Every value goes through Util.EscapeForHtml before being placed in the value
            // attribute of a hidden input.
            inquiry += "<input type=\"hidden\" " + "name=\"User_ID\" " + "value=\"" + Util.EscapeForHtml(userId) + "\" " + "style=\"display:none\"> " +
                    "<input type=\"hidden\" " + "name=\"Operating_Sysytem\" " + "value=\"" + Util.EscapeForHtml(Build.VERSION.RELEASE) + "\" " + "style=\"display:none\"> " +
                    "<input type=\"hidden\" " + "name=\"Account_Name\" " + "value=\"" + Util.EscapeForHtml(nickname) + "\" " + "style=\"display:none\"> " +
                    "<input type=\"hidden\" " + "name=\"Mail_Address\" " + "value=\"" + Util.EscapeForHtml(mailAddress) + "\" " + "style=\"display:none\"> " +
                    "<input type=\"hidden\" " + "name=\"Carrier\" " + "value=\"" + Util.EscapeForHtml(Property.getCarrierCode()) + "\" " + "style=\"display:none\"> " +
                    "<input type=\"hidden\" " + "name=\"Model_Name\" " + "value=\"" + Util.EscapeForHtml(Build.MODEL) + "\" " + "style=\"display:none\"> " +
                    "<input type=\"hidden\" " + "name=\"Music_Title\" " + "value=\"" + Util.EscapeForHtml(purchasedHistoryItem.title) + "\" " + "style=\"display:none\"> " +
                    "<input type=\"hidden\" " + "name=\"Artist_Name\" " + "value=\"" + Util.EscapeForHtml(purchasedHistoryItem.artistName) + "\" " + "style=\"display:none\"> " +
                    "<input type=\"hidden\" " + "name=\"Purchase_Date\" " + "value=\"" + Util.EscapeForHtml(purchaseDate) + "\" " + "style=\"display:none\"> " +
                    "<input type=\"hidden\" " + "name=\"Pay_Method\" " + "value=\"" + Util.EscapeForHtml(payCategory + payMethod) + "\" " + "style=\"display:none\"> " +
                    "<input type=\"hidden\" " + "name=\"Common_Channel\" " + "value=\"" + Util.EscapeForHtml(commoChannel) + "\" " + "style=\"display:none\"> " +
                    "<input type=\"hidden\" " + "name=\"Receipt_No\" " + "value=\"" + Util.EscapeForHtml(receiptNo) + "\" " + "style=\"display:none\"> " +
                    "<input type=\"hidden\" " + "name=\"Package_No\" " + "value=\"" + Util.EscapeForHtml(packageNo) + "\" " + "style=\"display:none\"> " +
                    "<input type=\"hidden\" " + "name=\"Label_Code\" " + "value=\"" + Util.EscapeForHtml(labelCode) + "\" " + "style=\"display:none\"> " +
                    "<input type=\"hidden\" " + "name=\"Migration_Flg\" " + "value=\"" + Util.EscapeForHtml(migrationFlg) + "\" " + "style=\"display:none\"> ";
            MLog.d("getInquiryParamString()" + inquiry);
            return inquiry;
        }

    };

    // 購買履歴（期間指定）を取得する
    public static PurchaseHistoryResBean getPurchaseHistory(int page, String period) throws Exception {
        // Signs in automatically, then posts one page request of up to
        // PURCHASE_HISTORY_PARAM_COUNT rows for the given period, newest first; the month task
        // starts at page 1. Being static, it works without an activity instance.
        AccountAction.signInAuto();
        PurchaseHistoryParamBean purchaseHistoryParamBean = new PurchaseHistoryParamBean();
        purchaseHistoryParamBean.count = PURCHASE_HISTORY_PARAM_COUNT;
        purchaseHistoryParamBean.page = page;
        purchaseHistoryParamBean.sortColumn = PURCHASE_HISTORY_PARAM_SORT_COLUMN_DATE;
        purchaseHistoryParamBean.sortOrder = PURCHASE_HISTORY_PARAM_SORT_ORDER_DESC;
        purchaseHistoryParamBean.period = period;
        PurchaseHistoryResBean purchaseHistory = new MoraHttpController(Http.Method.POST,
                Property.getMapfServer(), Property.getPurchaseHistoryDo(),
                purchaseHistoryParamBean).getBean(PurchaseHistoryResBean.class);
        return purchaseHistory;
    }

    // 購買履歴（アーティスト指定）を取得する
    public static PurchaseHistoryResBean getPurchaseHistoryByArtistNo(int page, String artistNo) throws Exception {
        // Same request as getPurchaseHistory, filtered by artist number instead of period.
        AccountAction.signInAuto();
        PurchaseHistoryParamByArtistBean purchasehistoryByArtistBean = new PurchaseHistoryParamByArtistBean();
        purchasehistoryByArtistBean.count = PURCHASE_HISTORY_PARAM_COUNT;
        purchasehistoryByArtistBean.page = page;
        purchasehistoryByArtistBean.sortColumn = PURCHASE_HISTORY_PARAM_SORT_COLUMN_DATE;
        purchasehistoryByArtistBean.sortOrder = PURCHASE_HISTORY_PARAM_SORT_ORDER_DESC;
        purchasehistoryByArtistBean.artistNo = artistNo;
        PurchaseHistoryResBean purchaseHistory = new MoraHttpController(Http.Method.POST,
                Property.getMapfServer(), Property.getPurchaseHistoryDo(),
                purchasehistoryByArtistBean).getBean(PurchaseHistoryResBean.class);
        return purchaseHistory;
    }

    /**
     * お問い合わせフォームのURLを取得する
     */
    private String getInquiryUrl() throws Exception {
        // GETs the inquiry config JSON from the server and returns its form URL field; network and
        // parse errors reach the caller.
        PurchaseInquiryConfigBean purchaseInquiryConfigBean = new MoraHttpController(Http.Method.GET,
                Property.getMapfServer(), Property.getPurchaseInquiryConfigJson(), null)
                .getBean(PurchaseInquiryConfigBean.class);

        final String inquiryUrl = purchaseInquiryConfigBean.purchaseInquiryFormUrl;
        MLog.d(LOG_TAG + "getInquiryUrl() purchaseInquiryFormUrl:" + inquiryUrl);
        return inquiryUrl;
    }

    /**
     * moraポイントクーポンかどうかを判定する
     *
     * @param item 購買履歴
     * @return moraポイントクーポンの場合true
     */
    private boolean isMoraPointCoupon(PurchaseHistoryResultResBean item) {
        // True only for the coupon label code together with format number 70 and a non-empty
        // coupon ID; such rows show the coupon ID line and offer the copy entry.
        String purchaseCouponId = item.purchaseCouponId;

        return COUPON_LABEL_DOCOMO.equals(item.labelCode)
                && item.mediaFormatNo == 70
                && !Util.isEmpty(purchaseCouponId);
    }

    private void requestReDownload(final ArrayList<PurchaseHistoryResultResBean> resBeanList, final boolean showDialog) {
        // Every item is checked against the download queue first, and the first duplicate shows an
        // alert and stops. Otherwise redownload runs on a MoraThread without a progress dialog.
        closeFragmentDialog();

        for (PurchaseHistoryResultResBean item : resBeanList) {
            if (!checkDuplicatePurchaseId(item.purchaseId)) {
                return;
            }
        }

        MoraThread thread = new MoraThread(this);
        thread.setWaittingTitle(getString(R.string.COMMON_STR_DATA_LOADING));
        thread.setCloseFragmentDialog(false);
        thread.setShowProgressDialog(false);
        final PurchaseHistorySearch activity = this;
        thread.start(new MoraThreadListener() {
            @Override
            public Object run() throws Exception {
                try {
                    // Reset at the start of each run, so only a dialog opened during this run
                    // keeps the fragment dialog from being closed.
                    mCloseDialogFlag = true;
                    redownload(PurchaseHistorySearch.this, resBeanList);

                    if (mCloseDialogFlag) closeFragmentDialog();
                    // Pending IDs are released on success and on failure, so the rows leave the
                    // getting-data state either way.
                    for (PurchaseHistoryResultResBean item : resBeanList) {
                        mAddDownloadListPurchaseId.remove(item.purchaseId);
                    }
                    updateListViewItem();
                } catch (Exception e) {
                    for (PurchaseHistoryResultResBean item : resBeanList) {
                        mAddDownloadListPurchaseId.remove(item.purchaseId);
                    }
                    updateListViewItem();
                    // The exception is returned rather than thrown so that finishSyncMainThread
                    // can show it.
                    return e;
                }
                return null;
            }
            @Override
            public void finishSyncMainThread(Object result) throws Exception {
                // null以外はエラー処理
                if (result == null) {
                    return;
                }
                // MAPFException、その他Exceptionで処理を分ける
                if (result instanceof MAPFException) {
                    MAPFException e = (MAPFException)result;
                    // Errors are shown only while the activity is not finishing; a result arriving
                    // after the screen is closing is dropped.
                    if(!activity.isFinishing())
                        ((MoraActivity)activity).doException(e);
                } else if (result instanceof Exception) {
                    if(!activity.isFinishing())
                        ((MoraActivity)activity).doException((Exception)result);
                }
            }
        });
    }

    /**
     * 一覧の再描画(どのスレッドからも呼べる)
     */
    private void updateListViewItem() {
        // Posting to the main handler lets binder and worker threads ask for a redraw.
        // notifyDataSetChanged re-runs onGetView for the visible rows, which re-reads the download
        // queue. Nothing happens before an adapter exists.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListViewAdapter != null) {
                    mListViewAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Sends one re-download request per item and collects the returned download URL IDs in item
     * order. Only the first response's wait time is kept and applied before asking for URLs.
     * Example: two items returning waits of 5 and 3 give a 5-second wait.
     */
    public void redownload(Context context, ArrayList<PurchaseHistoryResultResBean> resBeanList) throws Exception {
        // パッケージまたは楽曲毎にループ
        int wait = 0;
        int index = 0;
        long[] downloadUrlIdList = new long[resBeanList.size()];
        for (PurchaseHistoryResultResBean item : resBeanList) {
            MLog.d("redownload() purchaseId:" + item.purchaseId);
            PurchaseRequestResBean purchaseRequestResBean = DownloadUtils
                    .sendRedownloadRequest(item.purchaseId);
            if (index == 0) {
                wait = purchaseRequestResBean.waitTime;
            }
            downloadUrlIdList[index] = purchaseRequestResBean.downloadUrlId;
            index++;
        }
        // No track selection is passed, so every track of each purchase is queued.
        startDownload(context, downloadUrlIdList, wait, null);
    }

    private void startDownload(Context context, long[] jDownloadUrlIdList, int wait, HashMap<Integer, ArrayList<Integer>> selectList) throws Exception {
        // Forwards to startDownloadPrepare, passing Intent.FLAG_ACTIVITY_SINGLE_TOP in the
        // imageSize position, false for isCheckAlbum, and the given selection unchanged.
        startDownloadPrepare(context, Intent.FLAG_ACTIVITY_SINGLE_TOP, jDownloadUrlIdList, wait, false,  selectList);
    }

    /**
     * ダウンロードの準備をしてダウンロードリストに追加する
     * @param context
     * @param imageSize
     * @param jDownloadUrlIdList ダウンロードURL IDのリスト
     * @param wait
     * @param isCheckAlbum
     * @throws Exception
     */
    public void startDownloadPrepare(Context context, int imageSize, long[] jDownloadUrlIdList, int wait, boolean isCheckAlbum, HashMap<Integer, ArrayList<Integer>> selectList) throws Exception {
        // This method can run off the main thread (redownload calls it from requestReDownload's
        // worker), so the sleep setting is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                //Unsleepが有効であればスリープモードの禁止をトグルする
                PurchaseHistorySearch.this.setSleepMode(Property.getDownloadUnsleep());
            }
        });

        //リクエストが失敗していれば中断
        if (jDownloadUrlIdList == DownloadList.DOWNLOAD_URL_ID_INVALID_LIST)
            return;

        setWaittingTitle(getString(R.string.DOWNLOAD_LIST_LOADING));

        //ダウンロードリストに追加
        addDownloadList(context, imageSize, jDownloadUrlIdList, wait, isCheckAlbum, selectList);
    }

    /**
     * ダウンロードURLを取得し、ダウンロードするトラック情報を追加する。
     * @param context
     * @param imageSize
     * @param jDownloadUrlIdList
     * @param wait
     * @param isCheckAlbum
     * @throws Exception
     */
    public void addDownloadList(Context context, int imageSize, long[] jDownloadUrlIdList, int wait, boolean isCheckAlbum, HashMap<Integer, ArrayList<Integer>> selectList) throws Exception {
        //リクエストが失敗していれば中断
        if (jDownloadUrlIdList == DownloadList.DOWNLOAD_URL_ID_INVALID_LIST)
            return;
        MLog.d("MoraHttpController.getMoraCookie() exists:" + (MoraHttpController.getMoraCookie() != null));
        // Without a session cookie nothing is queued and the method returns without an error.
        if(MoraHttpController.getMoraCookie() == null)
            return;
        // The store top URL is stored as the web store redirect URL before the download URLs are
        // requested.
        String redirectUrl = Property.getStoreTopUrlHttp();
        StaticInfo.setWebStoreRedirectUrl(redirectUrl);
        try {
            MLog.d("PurchaseHistorySearch.addDownloadList, getDownloadUrl, wait = " + wait);
            // Waits the server-given number of seconds, e.g. a wait of 3 sleeps 3000 ms; an
            // interrupt only ends the wait early.
            Thread.sleep(wait * 1000);
        } catch (Exception e) {
            // ignore
        }

        // Clearing first drops beans left over from an earlier call that never reached the
        // service.
        mDownloadTrackListBeanToAdd.clear();

        for (long downloadUrlId : jDownloadUrlIdList) {
            MLog.d("PurchaseHistorySearch.addDownloadList getGetDownloadUrlDo() downloadUrlId:" + downloadUrlId);
            GetDownloadUrlParamBean getDownloadUrlParamBean = new GetDownloadUrlParamBean();
            getDownloadUrlParamBean.downloadUrlId = downloadUrlId;
            // Repeats the request for this downloadUrlId until the code handled as ready arrives.
            // The second code sleeps response.waitTime seconds and asks again; any other code
            // throws MoraException.
            while (true) {
                //ダウンロードURL生成処理実行
                GetDownloadUrlResBean response = new MoraHttpController(Http.Method.POST,
                        Property.getMapfServer(), Property.getGetDownloadUrlDo(),
                        getDownloadUrlParamBean).getBean(GetDownloadUrlResBean.class);

                String resultCode = response.resultCode;
                if ("SM0308000".equals(resultCode)) {
                    if (response == null)
                        return;
                    // An empty result list counts as invalid and aborts the whole call with
                    // MoraException.
                    if (response.resultList.length < 1) {
                        throw new MoraException("Invalid result, length = " + response.resultList.length);
                    }

                    for (GetDownloadUrlResResultBean result : response.resultList) {
                        //再ダウンロード時にダウンロードリストのPurchaseIdの重複を禁止
                        DownloadTrackDao dao = new DownloadTrackDao(getApplicationContext(), false);
                        try {
                            DownloadTrackListBean downloadTrackListBean = dao.getListByPurchaseId(result.purchaseId);
                            if (downloadTrackListBean.size() > 0) {
                                mDownloadTrackListBeanToAdd.clear();
                                // メッセージを表示（エラー）
                                BaseResBean base = new BaseResBean();
                                base.resultCode = "E_0000108";
                                throw new MAPFException(base,
                                        "Registed Purchase ID:" + result.purchaseId
                                                + " title:" + result.title);
                            }
                        } finally {
                            dao.close();
                        }

                        DownloadTrackListBean list = new DownloadTrackListBean();
                        String moraId;
                        // Tablets use the web store ID, other devices the user ID, as the owner
                        // recorded in each bean.
                        if (WebStoreAction.isTablet(getApplicationContext())) {
                            moraId = WebStoreAction.getWebStoreMoraId();
                        } else {
                            moraId = StaticInfo.getAmsUserId();
                        }
                        // Track durations and file sizes come from package metadata found through
                        // the image URL; without that metadata both stay 0.
                        MusicPackageBean packageBean = DownloadUtils.getPackageMetaFromImageUrl(result.imageUrl);

                        // Kind 1 adds one bean per track from the track list. Kind 2 adds a single
                        // bean that takes its package title and artist from packageInfo. Other
                        // kinds add nothing.
                        switch (result.kind) {
                            case 1: // アルバム（トラックごとに追加）
                                for (GetDownloadUrlResTrackBean track : result.trackList) {
                                    int trackTime = 0;
                                    double fileSize = 0;
                                    if (packageBean != null) {
                                        TrackListBean trackBean = packageBean.getTrackListBeanByTrackNo(track.trackNo);
                                        trackTime = trackBean.duration;
                                        fileSize = DownloadUtils.calculateFileSize(trackBean, trackTime);
                                    }

                                    DownloadTrackBean downloadBean = new DownloadTrackBean(
                                            result.purchaseId + "_",
                                            0,
                                            result.title,
                                            result.artist,
                                            track.fileUrl,
                                            track.title,
                                            track.artist,
                                            result.imageUrl,
                                            track.mediaFlg,
                                            track.mediaFormatNo,
                                            track.mediaType,
                                            track.bitPerSample,
                                            track.samplingFreq,
                                            track.channelConf,
                                            trackTime,
                                            fileSize,
                                            result.kind,
                                            result.purchaseId,
                                            moraId,
                                            track.trackNo
                                    );
                                    downloadBean.saveCookie();
                                    list.add(downloadBean);
                                }
                                break;
                            case 2: // 単曲
                                int trackTime = 0;
                                double fileSize = 0;
                                if (packageBean != null) {
                                    TrackListBean trackBean = packageBean.getTrackListBeanByTrackNo(result.trackNo);
                                    trackTime = trackBean.duration;
                                    fileSize = DownloadUtils.calculateFileSize(trackBean, trackTime);
                                }
                                DownloadTrackBean downloadBean = new DownloadTrackBean(
                                        result.purchaseId + "_",
                                        0,
                                        result.packageInfo.title,
                                        result.packageInfo.artist,
                                        result.fileUrl,
                                        result.title,
                                        result.artist,
                                        result.imageUrl,
                                        result.mediaFlg,
                                        result.mediaFormatNo,
                                        result.mediaType,
                                        result.bitPerSample,
                                        result.samplingFreq,
                                        result.channelConf,
                                        trackTime,
                                        fileSize,
                                        result.kind,
                                        result.purchaseId,
                                        moraId,
                                        result.trackNo
                                );
                                downloadBean.saveCookie();
                                list.add(downloadBean);
                                break;
                            default:
                                break;
                        }

                        if(!Util.isWalkman(this)) {
                            list.setDownloadDir(this, false);
                            list.setDownloadDir(this, true);
                        }

                        boolean isDownloadAlbum = true;
                        ArrayList<Integer> trackNoList = null;
                        // With a selection for this purchase, tracks whose numbers are not
                        // selected are removed. If any was removed, the remaining beans get group
                        // ID purchaseId_trackNo and the select-track flag 1. Example: purchase 500
                        // with tracks 1 to 3 and selection [1, 3] keeps groups "500_1" and
                        // "500_3".
                        if(selectList != null)
                            trackNoList = selectList.get(result.purchaseId);
                        if (trackNoList != null && trackNoList.size() > 0) {
                            isDownloadAlbum = true;
                            Iterator<DownloadTrackBean> iterator = list.getList().iterator();
                            while (iterator.hasNext()) {
                                DownloadTrackBean bean = iterator.next();
                                Integer trackNo = bean.getTrackNo();
                                if (!trackNoList.contains(trackNo)) {
                                    isDownloadAlbum = false;
                                    iterator.remove();
                                }
                            }
                        }
                        // Beans join the pending list only after filtering, so deselected tracks
                        // never reach the service.
                        for (DownloadTrackBean bean : list.getList()) {
                            if (!isDownloadAlbum) {
                                bean.setDownloadGroupId(bean.getPurchaseId() + "_" + bean.getTrackNo());
                                bean.setSelectTrackDownloadFlg(1);
                            }
                            mDownloadTrackListBeanToAdd.add(bean);
                        }
                    }
                    MLog.d("PurchaseHistorySearch.Download List Add");
                    // Leaves the retry loop once this downloadUrlId's results are built.
                    break;
                } else if ("SM0306010".equals(resultCode)) {
                    try {
                        MLog.d("PurchaseHistorySearch.addDownloadList, getDownloadUrl, wait = " + wait);
                        Thread.sleep(response.waitTime * 1000);
                    } catch (Exception e) {
                        // ignore
                    }
                } else {
                    // Any other result code aborts the call; beans already built for earlier IDs
                    // stay in mDownloadTrackListBeanToAdd until the next call clears them.
                    throw new MoraException("Unknown result code, resultCode = " + resultCode);
                }
            }
        }
        // Reached only after every downloadUrlId has been resolved, so the beans for all items are
        // handed over together.
        startServiceAndDownload();
    }

    public void startServiceAndDownload() throws Exception {
        // Binding started here completes asynchronously. If no proxy was held,
        // downloaderAddAndStart finds mService null, returns false and leaves the beans pending.
        if (mService == null) {
            Intent serviceIntent = new Intent();
            serviceIntent.setClass(getApplicationContext(), DownloadService.class);
            getApplicationContext().startService(serviceIntent);
            getApplicationContext().bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        downloaderAddAndStart();
    }
    private boolean downloaderAddAndStart() throws RemoteException {
        MLog.d("PurchaseHistorySearch.downloaderAddAndStart");
        if (mService == null) {
            MLog.d("PurchaseHistorySearch.downloaderAddAndStart mService:null");
            return false;
        }

        // With beans pending, it records whether any is hi-res or lossless for the Wi-Fi check and
        // marks the start as first-in-queue. The list is handed to the service and cleared, the
        // service is asked to publish its list, and every caution check runs with isResume false.
        // With nothing pending it only asks for the list.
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

    private void showCautionDialog(boolean isResume, boolean isWritePermission, boolean isServiceRunning, boolean isStorageSpace, boolean isWiFiConnect) {
        MLog.d("PurchaseHistorySearch.showCautionDialog() isWritePermission:" + isWritePermission + ",isStorageSpace:" + isStorageSpace + ",isWiFiConnect:" + isWiFiConnect + ",id:" + mClickItemId + ",IsInHiresOrLossless:" + mIsInHiresOrLossless);

        // Checks run in the order permission, free space, Wi-Fi, each only when its flag is set.
        // The first check that needs the user stops any running download, has the service
        // republish its list, shows its dialog and returns. Passing every enabled check starts the
        // download, and isResume is passed on as downloaderStart's isWiFiConnect argument. Callers
        // resuming after a dialog switch off the checks already passed.
        if (isWritePermission) {
            if (isShowWriteExternalStoragePermission()) {
                try {
                    mService.terminateDownload();
                    mService.requestList();
                } catch (Exception e) {
                    MLog.e(e.getMessage(), e);
                }
                showWriteExternalStoragePermissionDialog();
                return;
            }
        }

        if (isStorageSpace) {
            if (isShowStorageSpaceDialog()) {
                try {
                    mService.terminateDownload();
                    mService.requestList();
                } catch (Exception e) {
                    MLog.e(e.getMessage(), e);
                }
                showStorageSpaceDialog();
                return;
            }
        }
        if (isWiFiConnect) {
            if (isShowWiFiConnectDialog()) {
                try {
                    mService.terminateDownload();
                    mService.requestList();
                } catch (Exception e) {
                    MLog.e(e.getMessage(), e);
                }
                showWiFiConnectDialog(false);
                return;
            }
        }

        cautionStartDownload(isResume);
    }

    private void cautionStartDownload(boolean isWiFiConnect) {
        try {
            // Registers the connectivity receiver through setConnectRecv before starting; any
            // failure is passed to doException.
            setConnectRecv(this);

            MLog.d("PurchaseHistorySearch.cautionStartDownload id:" + mClickItemId);
            downloaderStart(isWiFiConnect, mClickItemId);
        } catch (Exception e) {
            MLog.e("PurchaseHistorySearch.cautionStartDownload error:" + e.getMessage());
            doException(e);
        }
    }

    private boolean downloaderStart(boolean isWiFiConnect, int id) throws RemoteException {
        // Returns false when no proxy is held.
        if (mService == null) {
            return false;
        }

        // When downloads go to an external tree that cannot be opened or no longer exists, an
        // alert is shown instead and nothing starts.
        if (DownloadUtils.isExternal(getApplicationContext())) {
            DocumentFile targetFileDir = DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(DownloadUtils.getExternalRootStringUri(getApplicationContext())));
            if (targetFileDir == null || !targetFileDir.exists()) {
                // Keeps requestReDownload's worker from closing the alert shown next. Its positive
                // button opens SelectDataStorageLocation in a new task; the other buttons do
                // nothing.
                mCloseDialogFlag = false;
                showAlertDialog(0, getString(R.string.DOWNLOAD_DIALOG_EXTERNAL_TITLE_CANTACCESS), getString(R.string.DOWNLOAD_DIALOG_EXTERNAL_MSG_CANTACCESS), getString(R.string.DOWNLOAD_DIALOG_EXTERNAL_OK), getString(R.string.DOWNLOAD_DIALOG_EXTERNAL_CANCEL), true,
                        new AlertDialogFragment.AlertDialogListener(){
                            @Override
                            public void onAlertDialogPositiveClick() {
                                final Intent intent = new Intent(getApplicationContext(), SelectDataStorageLocation.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                            @Override
                            public void onAlertDialogNegativeClick() {
                            }
                            @Override
                            public void onAlertDialogCancel() {
                            }
                        }
                );
                return false;
            }
        }

        // From Android 8 the service is also started as a foreground service before the download
        // begins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent serviceIntent = new Intent();
            serviceIntent.setClass(getApplicationContext(), DownloadService.class);
            getApplicationContext().startForegroundService(serviceIntent);
        }

        // Integer.MIN_VALUE means start from the head of the queue; any other value names the item
        // to start.
        if (id == Integer.MIN_VALUE) {
            mService.startDownloadFirst(isWiFiConnect);
        } else {
            mService.startDownload(id, isWiFiConnect);
        }
        return true;
    }

    /**
     * Callback the service calls on its binder threads, so UI work in it is posted to the main
     * looper.
     */
    private IDownloadServiceCallback mServiceListener = new IDownloadServiceCallback.Stub() {
        @Override
        public void updateList(DownloadTrackListBean downloadTrackListBean) throws RemoteException {
            // UIの更新はupdateBeanで行う
        }

        @Override
        public void updateBean(int message, DownloadTrackBean bean) throws RemoteException {
            MLog.d("PurchaseHistorySearch.updateBean message:" + message);

            // Finds the adapter index of the bean's purchase, or -1 when it is absent; the index
            // is only logged.
            Iterator<PurchaseHistoryResultResBean> iterator;
            int index = 0;
            try {
                int modelPurchaseId = bean.getPurchaseId();

                boolean containFlg = false;
                for (iterator = mAdapterList.iterator(); iterator.hasNext();) {
                    PurchaseHistoryResultResBean item = iterator.next();
                    if (item.purchaseId == modelPurchaseId) {
                        containFlg = true;
                        break;
                    }
                    index++;
                }
                if (!containFlg) index = -1;
            } catch (Exception e) {
                MLog.e("PurchaseHistorySearch.catch Exception", e);
                return;
            }

            // The download group's package bean supplies track totals for the title and the
            // progress; it may be null.
            DownloadTrackDao dao = new DownloadTrackDao(getApplicationContext(), false);
            DownloadPackageBean packageBean;
            try {
                packageBean = dao.getListByDownloadGroupId(bean.getDownloadGroupId()).getDownloadPackageBean(bean.getDownloadGroupId());
            } finally {
                dao.close();
            }

            boolean updateItem = true;
            final Handler handler = new Handler(Looper.getMainLooper());
            String packageTitle;

            // Multi-track downloads are titled with the package title and single tracks with the
            // track title, both after the package artist and a full-width slash.
            if ((bean.getKind() == 1 && packageBean != null && packageBean.getTotalTrackCnt() > 1) ||
                    (bean.getKind() == 3 && bean.getTrackNo() > 1))
            {
                packageTitle = bean.getPackageArtist() + "／" + bean.getPackageTitle();
            } else {
                packageTitle = bean.getPackageArtist() + "／" + bean.getTitle();
            }

            switch (message) {
                case DownloadService.UPDATE_BEAN_MESSAGE_START: { // ダウンロード開始
                    // Resets the completion and throttle state. A toast appears only for the first
                    // track, meaning a single-track download or track number 1 of a multi-track
                    // package, and the list is not redrawn.
                    mLastCompletePurchaseId = -1;
                    mUpdateProgressTime = 0;
                    int totalTrackNo = 1;
                    boolean isMultiTrack =
                            (bean.getKind() == 1 && packageBean != null && packageBean.getTotalTrackCnt() > 1) ||
                                    (bean.getKind() == 3 && bean.getTrackNo() > 1);
                    boolean isFirstTrack = !(isMultiTrack && bean.getTrackNo() != totalTrackNo);

                    if (isFirstTrack) {
                        mDownloadProgressInt = 0;
                        final String toastString = getString(R.string.PURCHASEHISTORY_DOWNLAOD_PREFIX) + packageTitle + getString(R.string.PURCHASEHISTORY_DOWNLAOD_START_SUFFIX);
                        final int idx = index;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                MLog.d("PurchaseHistorySearch.UpdateItem index: " + idx);
                                Toast.makeText(PurchaseHistorySearch.this, toastString, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    updateItem = false;
                    break;
                }
                case DownloadService.UPDATE_BEAN_MESSAGE_PROGRESS: { // 進捗
                    float currentTime = SystemClock.uptimeMillis();
                    // Example: uptimes of 5000 then 5600 ms drop the second message, while 6100
                    // would pass.
                    if (currentTime - mUpdateProgressTime < 1000) {
                        updateItem = false;
                        break;
                    }
                    mUpdateProgressTime = currentTime;

                    int progress;
                    if (packageBean == null || packageBean.getTotalTrackCnt() <= 0) {
                        progress = 0;
                    } else {
                        // Percent is done tracks divided by total tracks times 100, plus the
                        // current track's progress divided by the total. Example: 2 of 4 done with
                        // the track at 50 gives 50 + 12 = 62. A missing package or a zero total
                        // gives 0.
                        progress = (int) (((float) packageBean.getSuccessTrackCnt() / packageBean.getTotalTrackCnt()) * 100f + bean.getProgress() / packageBean.getTotalTrackCnt());
                    }
                    // The row is redrawn only when the percent is non-zero and has changed.
                    if (progress != 0 && mDownloadProgressInt != progress) {
                        mDownloadProgressInt = progress;
                    } else {
                        updateItem = false;
                    }
                    break;
                }
                // These statuses need no toast; they only redraw the list.
                case DownloadService.UPDATE_BEAN_MESSAGE_SUCCESS:
                case DownloadService.UPDATE_BEAN_MESSAGE_PREPARE:
                case DownloadService.UPDATE_BEAN_MESSAGE_SEND_COMPLETE:
                    break;
                case DownloadService.UPDATE_BEAN_MESSAGE_COMPLETE: // ダウンロード完了
                    // Recording the ID in StaticInfo makes the row show the downloaded state on
                    // its next draw.
                    StaticInfo.addDownloadedPurchaseId(bean.getPurchaseId());
                    if (bean.getPurchaseId() != mLastCompletePurchaseId) {
                        mLastCompletePurchaseId = bean.getPurchaseId();
                        final String toastString = getString(R.string.PURCHASEHISTORY_DOWNLAOD_PREFIX) + packageTitle + getString(R.string.PURCHASEHISTORY_DOWNLAOD_COMPLETE_SUFFIX);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PurchaseHistorySearch.this, toastString, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    break;
                case DownloadService.UPDATE_BEAN_MESSAGE_ERROR: // ダウンロードエラー
                    // ERROR_TERMINATED raises no toast; other errors show a long toast.
                    if (bean.getError() != DownloadTrackBean.ERROR_TERMINATED) {
                        final String toastString = getString(R.string.PURCHASEHISTORY_DOWNLAOD_PREFIX) + packageTitle + getString(R.string.PURCHASEHISTORY_DOWNLAOD_ERROR_SUFFIX);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PurchaseHistorySearch.this, toastString, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    break;
                default:
                    // An unknown message throws out of the callback before any redraw.
                    throw new RuntimeException("PurchaseHistorySearch.Unknown message, message = " + message);
            }
            MLog.d("PurchaseHistorySearch.updateItem: " + updateItem);

            // The redraw is posted to the main handler, which then calls updateListViewItem.
            if (updateItem) {
                final int idx = index;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MLog.d("PurchaseHistorySearch.UpdateItem index: " + idx);
                        updateListViewItem();
                    }
                });
            }
        }

        @Override
        public void doException(int code, byte[] exceptionSerialized) throws RemoteException {
            // The service sends the exception in serialized form. It is read back with
            // ObjectInputStream and shown through the activity's doException on the main thread,
            // only while mActive. Read failures are logged, and the stream is closed in finally.
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new ByteArrayInputStream(exceptionSerialized));
                final Exception e = (Exception)ois.readObject();
                if (mActive) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            PurchaseHistorySearch.this.doException(e);
                        }
                    });
                }
            } catch (Exception e) {
                MLog.e("PurchaseHistorySearch.mServiceListener.doException", e);
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (Exception e2) {
                    }
                }
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            MLog.d("PurchaseHistorySearch.mServiceConnection.onServiceConnected, componentname = " + componentName + ", ibinder = " + iBinder);
            // Turns the binder into the service proxy and registers the callback; a registration
            // failure is logged and the proxy is kept.
            mService = IDownloadService.Stub.asInterface(iBinder);
            try {
                mService.addListener(mServiceListener);
            } catch (Throwable t) {
                MLog.e("PurchaseHistorySearch.mServiceConnection.onServiceConnected", t);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            MLog.d("PurchaseHistorySearch.mServiceConnection.onServiceDisconnected, componentname = " + componentName);
            // After a disconnect, calls that check mService skip their service work until the next
            // bind.
            mService = null;
        }
    };


    /**
     * 再ダウンロード時にダウンロードリストのPurchaseIdの重複を禁止
     *
     * @param purchaseId
     * @return 重複がなければtrue
     */
    private boolean checkDuplicatePurchaseId(int purchaseId) {
        // Looks the purchase up in the download queue table; any existing row shows the
        // already-registered alert and returns false.
        DownloadTrackDao dao = new DownloadTrackDao(getApplicationContext(), false);
        DownloadTrackListBean downloadTrackListBean;
        try {
            downloadTrackListBean = dao.getListByPurchaseId(purchaseId);
        } finally {
            dao.close();
        }
        if (downloadTrackListBean.size() > 0) {
            // メッセージを表示（エラー）
            showAlertDialog(null,
                    getString(R.string.PURCHASEHISTORY_REGISTED_DOWNLOAD_LIST));	// message
            return false;
        }
        return true;
    }

    private void onProgressChanged() {
        // Processed months over all months, scaled to PURCHASE_HISTORY_PARAM_COUNT. Example: 24
        // months with 6 left gives (24 - 6 - 0) / 24 × 1000 = 750; at 1000 the bar is hidden.
        int progress = (int) (((float) (mAllGetMonth - mGetMonthList.size() - mTargetMonthList.size()) / (float) mAllGetMonth) * PURCHASE_HISTORY_PARAM_COUNT);

        // Progressの進捗を設定する
        mProgressBar.setProgress(progress);
        if (progress == PURCHASE_HISTORY_PARAM_COUNT) {
            // プログレスが全部終了したら消す
            mProgressBar.setVisibility(View.INVISIBLE);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 購買情報取得（DB）し、アダプタに生成する
     */
    private void setSearchResultToAdapter() throws Exception {
        // Replaces the rows with the signed-in user's local rows matching mKeyword; server data
        // appears here only once the month task has stored it.
        this.mAdapterList.clear();
        for(PurchaseHistoryResultResBean purchasedHistoryItem
                : TablePurchaseHistory.selectByKeyword(StaticInfo.getAmsUserId(), mKeyword)){
            mAdapterList.add(purchasedHistoryItem);
        }
    }

    private synchronized void getPurchaseHistoryMonthTask() {
        // Synchronized so that two callers cannot start at the same moment. Each run processes
        // months until one yields rows, and the finish handler starts the next run while months
        // remain.
        mIsPurchaseHistoryTask = true;
        MoraThread thread = new MoraThread(this);
        thread.setShowProgressDialog(false);
        thread.start(new MoraThreadListener(){
            @Override
            public Object run() {
                // 購買履歴を通信処理で取得する
                try {
                    // お問い合わせURLが未取得の場合は取得する
                    if (TextUtils.isEmpty(StaticInfo.getInquiryUrl())) {
                        // The inquiry URL is fetched once and cached in StaticInfo, then copied to
                        // mInquiryUrl for the inquiry handler.
                        StaticInfo.setInquiryUrl(getInquiryUrl());
                    }
                    mInquiryUrl = StaticInfo.getInquiryUrl();

                    // Current month in yyyy/MM form, compared with the months in the lists. The
                    // current month is never flagged as fetched, so it is fetched again on each
                    // pass.
                    SimpleDateFormat sdr = new SimpleDateFormat("yyyy/MM");
                    String monthForm = sdr.format(StaticInfo.getNowTime());
                    // Target-month branch: rows go both to the table and to mAdapterList, and the
                    // do-while repeats while the month just handled had no rows.
                    if (mTargetMonthList.size() > 0) {
                        int totalCnt = 0;
                        do {
                            if (mTargetMonthList.size() <= 0) {
                                break;
                            }
                            String userId = StaticInfo.getAmsUserId();
                            MLog.d("mTargetMonthList.get(0): " + mTargetMonthList.get(0));
                            // For an unflagged month, its local rows are deleted and pages are
                            // fetched from 1 until the running count reaches the server total.
                            // Example: a total of 2500 gives pages of 1000, 1000 and 500, stopping
                            // when the count reaches 2500.
                            if (!TablePurchaseHistoryMonth.gotFlag(userId, mTargetMonthList.get(0))) {
                                TablePurchaseHistory.delete(userId, mTargetMonthList.get(0));
                                int pageNum = 1;
                                totalCnt = 0;
                                while (mGetPurchaseHistory) {
                                    MLog.d(LOG_TAG + "getPurchaseHistoryMonthTask() month:" + mTargetMonthList.get(0));
                                    MLog.d(LOG_TAG + "getPurchaseHistoryMonthTask() pageNum:" + pageNum);
                                    PurchaseHistoryResBean purchaseHistory = getPurchaseHistory(pageNum, mTargetMonthList.get(0));
                                    // Only the first entry of kindList is read.
                                    for (PurchaseHistoryResultResBean purchasedHistoryItem : purchaseHistory.kindList[0].list) {
                                        if (!mGetPurchaseHistory) {
                                            break;
                                        }
                                        TablePurchaseHistory.insert(purchasedHistoryItem, userId);
                                        mAdapterList.add(purchasedHistoryItem);
                                    }
                                    if (!mGetPurchaseHistory) {
                                        break;
                                    }
                                    totalCnt += purchaseHistory.kindList[0].list.length;
                                    MLog.d(LOG_TAG + "getPurchaseHistoryMonthTask() totalCnt:" + totalCnt);
                                    if (totalCnt >= purchaseHistory.kindList[0].total) {
                                        // 全てのレコードを取得した場合、ループを抜ける
                                        break;
                                    }
                                    pageNum++;
                                }
                                // When fetching is switched off mid-month, the month stays
                                // unflagged and at the head of its list, so the next run deletes
                                // and fetches it again.
                                if (!mGetPurchaseHistory) {
                                    break;
                                }
                                // 表示対象のデータを取得し終わったらFlagをたてる
                                // 今月自体であればフラグを立てない（データ更新のため。）
                                if (!mTargetMonthList.get(0).equals(monthForm)) {
                                    TablePurchaseHistoryMonth.insert(mTargetMonthList.get(0), userId);
                                }
                                // Removing the head month and then posting onProgressChanged moves
                                // the bar forward on the main thread.
                                mTargetMonthList.remove(0);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onProgressChanged();
                                    }
                                });
                            } else {
                                // A flagged month is read from the table, newest first, with no
                                // network call.
                                MLog.d(LOG_TAG + "getPurchaseHistoryMonth fromDB() month:" + mTargetMonthList.get(0));
                                PurchaseHistoryResultResBean[] purchaseHistoryResultResBeans =
                                        TablePurchaseHistory.select(userId, mTargetMonthList.get(0), "purchaseDate desc");
                                for (PurchaseHistoryResultResBean purchasedHistoryItem : purchaseHistoryResultResBeans) {
                                    mAdapterList.add(purchasedHistoryItem);
                                }
                                totalCnt = purchaseHistoryResultResBeans.length;

                                mTargetMonthList.remove(0);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onProgressChanged();
                                    }
                                });
                            }
                        } while (totalCnt <= 0); // 件数があれば、リストを更新するためループを抜ける
                    } else {
                        // All-month branch: rows go to the table only. Flagged months are skipped,
                        // and the loop stops after the first month that had rows or when fetching
                        // is switched off.
                        while (mGetMonthList.size() > 0) {
                            String userId = StaticInfo.getAmsUserId();
                            MLog.d("mGetMonthList.get(0): " + mGetMonthList.get(0));
                            if (!TablePurchaseHistoryMonth.gotFlag(userId, mGetMonthList.get(0))) {
                                TablePurchaseHistory.delete(userId, mGetMonthList.get(0));

                                int pageNum = 1;
                                int totalCnt = 0;
                                while (mGetPurchaseHistory) {
                                    MLog.d(LOG_TAG + "mGetMonthList getPurchaseHistoryMonthTask() month:" + mGetMonthList.get(0));
                                    MLog.d(LOG_TAG + "mGetMonthList getPurchaseHistoryMonthTask() pageNum:" + pageNum);
                                    PurchaseHistoryResBean purchaseHistory = getPurchaseHistory(pageNum, mGetMonthList.get(0));
                                    for (PurchaseHistoryResultResBean purchasedHistoryItem : purchaseHistory.kindList[0].list) {
                                        if (!mGetPurchaseHistory) {
                                            break;
                                        }
                                        TablePurchaseHistory.insert(purchasedHistoryItem, userId);
                                    }
                                    if (!mGetPurchaseHistory) {
                                        break;
                                    }
                                    totalCnt += purchaseHistory.kindList[0].list.length;
                                    MLog.d(LOG_TAG + "getPurchaseHistoryMonthTask() totalCnt:" + totalCnt);
                                    if (totalCnt >= purchaseHistory.kindList[0].total) {
                                        // 全てのレコードを取得した場合、ループを抜ける
                                        break;
                                    }
                                    pageNum++;
                                }
                                if (!mGetPurchaseHistory) {
                                    break;
                                }

                                // The month is flagged only once the current month is no longer in
                                // the list.
                                if (!mGetMonthList.contains(monthForm) && mGetMonthList.size() > 0) {
                                    TablePurchaseHistoryMonth.insert(mGetMonthList.get(0), userId);

                                }
                                if (mGetMonthList.size() > 0) {
                                    mGetMonthList.remove(0);
                                }
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onProgressChanged();
                                    }
                                });
                                // Stopping after a month with rows hands over to
                                // finishSyncMainThread, which redraws the list and starts the next
                                // run.
                                if (totalCnt > 0) {
                                    break; // データがある月を取得したらループを抜ける
                                }

                            } else {
                                mGetMonthList.remove(0);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onProgressChanged();
                                    }
                                });
                            }
                            if (!mGetPurchaseHistory) {
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    MLog.e("getPurchaseHistoryTask() error:" + e.getMessage(), e);
                    // Errors are returned as the result and shown by finishSyncMainThread; months
                    // not yet removed stay in their lists.
                    return e;
                }
                return true;
            }

            @Override
            public void finishSyncMainThread(Object result) {
                // On success, the first visible position and its pixel offset are saved, the list
                // is rebuilt, and the same spot is restored with setSelectionFromTop. Another run
                // starts only while fetching is allowed and months remain; an error ends the
                // chain.
                if (result instanceof Boolean) {
                    // スクロール位置を保持してリストを更新する
                    int index = 0;
                    int top = 0;
                    if (mListView != null) {
                        index = mListView.getFirstVisiblePosition();
                        View view = mListView.getChildAt(0);
                        if (view != null) {
                            top = view.getTop();
                        }
                    }
                    setListView();
                    mListViewAdapter.notifyDataSetChanged();
                    ((ListView)mListView).setSelectionFromTop(index, top);

                    if (mGetPurchaseHistory &&
                            (mTargetMonthList.size() > 0 || mGetMonthList.size() > 0)) {
                        getPurchaseHistoryMonthTask();
                    }
                } else if (result instanceof MAPFException) {
                    MAPFException e = (MAPFException)result;
                    doException(e);
                } else if (result instanceof Exception) {
                    doException((Exception)result);
                }
                // Cleared for every result type, success or error.
                mIsPurchaseHistoryTask = false;
            }
        });
    }

    /**
     * WiFiをONにしてWiFi接続を待つタスク
     */
    private class WiFiConnectTask extends ModernAsyncTask<Void, Void, Boolean> {
        /** WiFi接続待ち20秒 */
        private static final long NETWORK_CHANGE_WAIT = 20 * 1000L;

        /**
         * コンストラクタ
         */
        public WiFiConnectTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            // Shows the connecting progress dialog while Wi-Fi is brought up; its cancel callback
            // does nothing.
            showProgressAlertDialog(null,
                    getString(R.string.PURCHASEWIFICONNECT_CONNECTING), false,
                    new ProgressDialogFragment.ProgressDialogListener(){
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
        protected Boolean doInBackground(Void... args) {
            // Unregisters the connectivity receiver, turns Wi-Fi on, then polls the active network
            // every 100 ms for up to 20 seconds. Once Wi-Fi is active it waits 3 more seconds
            // before reporting true. Any exception is logged and reported as false.
            boolean isConnected = false;
            try {
                unsetConnectRecv();
                WifiManager wifiman = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiman.setWifiEnabled(true);
                ConnectivityManager network = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                long waiting = System.currentTimeMillis() + NETWORK_CHANGE_WAIT;
                while (System.currentTimeMillis() < waiting) {
                    // From Android 10 the active network's capabilities are checked for Wi-Fi
                    // transport; older versions check the active network info type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (network.getNetworkCapabilities(network.getActiveNetwork()).hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            isConnected = true;
                        }
                    } else {
                        NetworkInfo info = network.getActiveNetworkInfo();
                        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                            isConnected = true;
                        }
                    }

                    if (isConnected)
                        break;

                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }

                // 接続できた場合は安定するまで待つ
                if (isConnected) {
                    try {
                        Thread.sleep(3000);
                    } catch (Exception e) {
                    }
                }

            } catch (Exception e) {
                MLog.e("PurchaseHistorySearch.wifi connect error:" + e.getMessage());
                return false;
            }
            return isConnected;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            closeFragmentDialog();

            // When connected, the download starts straight away with every check off; when not
            // connected, the retry dialog is shown.
            if (result) {
                showCautionDialog(true, false, false, false, false);
            } else {
                // 接続未成立
                showWiFiConnectDialog(true);
            }
        }
    }

    private boolean isShowWriteExternalStoragePermission() {
        // From Android 13 the audio media read permission is checked, before that external storage
        // write; true means the permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return !hasSelfPermission(Manifest.permission.READ_MEDIA_AUDIO);
        } else {
            return !hasSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private void showWriteExternalStoragePermissionDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Request codes 4 and 1 match the branches in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.READ_MEDIA_AUDIO}, 4);
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    private boolean isShowStorageSpaceDialog(){
        // True only when bytes remain to be downloaded and the free space in KB is above 0 but
        // below the remaining size; any error gives false.
        boolean isDialog = false;
        try {
            long restFileSize = (long) DownloadUtils.getRestFileSize(getApplicationContext());

            if (restFileSize > 0) {
                if (!DownloadUtils.isExternal(this)) {
                    long freeSizeKb;
                    // Internal targets are measured on the app's external files directory from
                    // Android 10, and on the external storage root before that. Example: 4096-byte
                    // blocks with 500000 available give 2000000 KB.
                    String checkPath = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? getExternalFilesDir(null).getPath() : Environment.getExternalStorageDirectory().getAbsolutePath());
                    final StatFs stat = new StatFs(checkPath);
                    freeSizeKb = stat.getBlockSizeLong() * stat.getAvailableBlocksLong() / 1024L;
                    MLog.d("PurchaseHistorySearch.isShowStorageSpaceDialog() - Got FreeSizeKb.");
                    MLog.d("PurchaseHistorySearch.isShowStorageSpaceDialog() freeSizeKb:" + freeSizeKb + "KB -restFileSize:" + restFileSize + "KB");
                    if (freeSizeKb > 0 && freeSizeKb < restFileSize) {
                        isDialog = true;
                    }
                } else {
                    // External tree targets open the tree's root document, read its free blocks
                    // with fstatvfs, and close the descriptor right after.
                    Uri targetFileDir = Uri.parse(DownloadUtils.getExternalRootStringUri(getApplicationContext()));
                    final Uri targetFile = DocumentsContract.buildDocumentUriUsingTree(targetFileDir,DocumentsContract.getTreeDocumentId(targetFileDir));
                    ParcelFileDescriptor pfdDownloadFile = getContentResolver().openFileDescriptor(targetFile, "r");
                    FileDescriptor fdDownloadFile = pfdDownloadFile.getFileDescriptor();
                    StructStatVfs stat_vfs = Os.fstatvfs(fdDownloadFile);
                    pfdDownloadFile.close();
                    final long blockSize = stat_vfs.f_bsize;
                    final long freeSizeKb = stat_vfs.f_bfree * blockSize / 1024L;
                    MLog.d("PurchaseHistorySearch.isShowStorageSpaceDialog() freeSizeKb:" + freeSizeKb + "KB -restFileSize:" + restFileSize + "KB");
                    if (freeSizeKb > 0 && freeSizeKb < restFileSize) {
                        isDialog = true;
                    }
                }
            }
        } catch (Exception e) {
            MLog.e("PurchaseHistorySearch.isShowStorageSpaceDialog error:" + e.getMessage(), e);
        }
        return isDialog;
    }

    private void showStorageSpaceDialog() {
        // The message ends with the remaining download size in MB or GB.
        String message = getString(R.string.DOWNLOAD_LIST_DIALOG_STORAGE_SPACE_MSG);
        message += "\n\n";
        message += DownloadUtils.getDisplayFileSizeText(getApplicationContext(), DownloadUtils.getRestFileSize(getApplicationContext()),
                R.string.download_file_size_text_MB, R.string.download_file_size_text_GB);

        mCloseDialogFlag = false;
        showAlertDialog(0, null,
                message,
                getString(R.string.DOWNLOAD_LIST_DIALOG_STORAGE_SPACE_BUTTON),	// positiveBtnId
                getString(R.string.COMMON_STR_CLOSE),	// negativeBtnId
                true,
                new AlertDialogFragment.AlertDialogListener(){
                    @Override
                    public void onAlertDialogPositiveClick() {
                        try {
                            // ストレージ設定画面を開く
                            Intent intent = new Intent();
                            // The positive button opens the internal storage settings screen
                            // through a raw action string; if no activity handles it, the
                            // exception is logged.
                            intent.setAction("android.settings.INTERNAL_STORAGE_SETTINGS");
                            startActivity(intent);
                        }
                        catch (Exception e ) {
                            MLog.e( e.getMessage(), e);
                        }
                    }
                    @Override
                    public void onAlertDialogNegativeClick() {
                    }
                    @Override
                    public void onAlertDialogCancel() {
                    }
                }
        );
    }

    private boolean isShowWiFiConnectDialog(){
        // True only on non-tablets with the Wi-Fi reminder turned on, pending hi-res or lossless
        // tracks, and an active network other than Wi-Fi. Before Android 10 a missing active
        // network gives false; errors are logged and give false.
        boolean isDialog = false;
        try {
            if (!WebStoreAction.isTablet(getApplicationContext())) {
                boolean isHires = Property.isViewHiresWiFiConnectDialog();
                if (isHires) {
                    if (mIsInHiresOrLossless) {
                        ConnectivityManager network = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            isDialog = !network.getNetworkCapabilities(network.getActiveNetwork()).hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                        } else {
                            NetworkInfo info = network.getActiveNetworkInfo();
                            if (info != null && info.getType() != ConnectivityManager.TYPE_WIFI) {
                                isDialog = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            MLog.e("PurchaseHistorySearch.isShowStorageSpaceDialog error:" + e.getMessage(), e);
        }
        return isDialog;
    }

    private void showWiFiConnectDialog(boolean isRetry) {
        // The retry form is a plain yes/no alert. The first form shows the remaining size and a
        // do-not-show-again box, and either button stores the opposite of the box into the
        // reminder setting before acting.
        if (isRetry) {
            mCloseDialogFlag = false;
            showAlertDialog(0, getString(R.string.DOWNLOAD_LIST_DIALOG_WIFI_TITLE_RETRY),
                    getString(R.string.DOWNLOAD_LIST_DIALOG_WIFI_MSG_RETRY),
                    getString(R.string.COMMON_STR_OK_JP),	// positiveBtnId
                    getString(R.string.COMMON_STR_NO_JP),	// negativeBtnId
                    true,
                    new AlertDialogFragment.AlertDialogListener(){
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
                    }
            );
        } else {
            String message = getString(R.string.DOWNLOAD_LIST_DIALOG_WIFI_MSG);
            message += "\n\n";
            message += DownloadUtils.getDisplayFileSizeText(getApplicationContext(), DownloadUtils.getRestFileSize(getApplicationContext()),
                    R.string.download_file_size_text_MB, R.string.download_file_size_text_GB);
            mCloseDialogFlag = false;
            showCheckBoxDialog(0, getString(R.string.DOWNLOAD_LIST_DIALOG_WIFI_TITLE),
                    message,
                    getString(R.string.COMMON_STR_NOT_DISPLAY_AGAIN),	// checkBoxText
                    getString(R.string.COMMON_STR_OK_JP),	// positiveBtnId
                    getString(R.string.COMMON_STR_NO_JP),	// negativeBtnId
                    true,
                    new CheckBoxDialogFragment.CheckBoxDialogListener(){
                        @Override
                        public void onCheckBoxDialogPositiveClick(boolean isChecked) {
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
                    }
            );
        }
    }

    private void connectWiFiYes() {
        //Wi-Fi設定画面を表示
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startActivityForResult(new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY), 3);
        } else {
            new WiFiConnectTask().execute();
        }
    }

    private void connectWiFiNo() {
        try {
            // Declining Wi-Fi starts the download on the current network, with every check off.
            showCautionDialog(true, false, false, false, false);
        }
        catch (Exception e ) {
            MLog.e( e.getMessage(), e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant of the requested permission resumes the checks from free space and Wi-Fi, with
        // the permission check off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (requestCode == 4 && permissions.length > 0 && grantResults.length > 0) {
                switch (permissions[0]) {
                    case Manifest.permission.READ_MEDIA_AUDIO:
                        if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        showCautionDialog(true, false, true, true, true);
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If not every permission is granted and no rationale should be shown, an alert offers the
        // app's settings page.
        if (!PermissionUtil.hasAllPermissionGranted(this)) {
            // 権限が許可されなかった場合
            if (!PermissionUtil.shouldShowRequestPermissionRationale(this)) {
                mCloseDialogFlag = false;
                // The positive button opens this app's details page in system settings as a new
                // task; the negative and cancel callbacks do nothing.
                showAlertDialog(0, null,
                        getString(R.string.STORAGE_PERMISSION_DIALOG_TEXT_DOWNLOAD),
                        getString(R.string.STORAGE_PERMISSION_DIALOG_OK),
                        getString(R.string.STORAGE_PERMISSION_DIALOG_CANCEL),
                        false,
                        new AlertDialogFragment.AlertDialogListener(){
                            @Override
                            public void onAlertDialogPositiveClick() {
                                // 設定アプリを開く
                                final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                            @Override
                            public void onAlertDialogNegativeClick() {
                            }
                            @Override
                            public void onAlertDialogCancel() {
                            }
                        }
                );
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 resumes with the free space and Wi-Fi checks. Code 3, the return from the
        // connectivity panel, starts the download only when the Wi-Fi check now passes; otherwise
        // nothing further happens here.
        switch (requestCode) {
            case 2:
                showCautionDialog(true, false, false, true, true);
                break;
            case 3: // WiFi設定画面からの復帰
                if (!isShowWiFiConnectDialog()) {
                    showCautionDialog(true, false, false, false, false);
                }
                break;
            default:
                break;
        }
    }
}
