/*
 * Builds a genre-specific music home screen as one vertical RecyclerView whose rows are MainItem
 * entries, each tagged with one of the ITEM_TYPE constants. setListData runs off the main thread
 * and fetches every section into fields. Main-thread code then calls setMainList to turn those
 * fields into mMainList, and setMainRecyclerView to attach a new MainRecyclerAdapter to that list.
 * A genre TabLayout in the app bar changes StaticInfo's genre type and calls refreshAll, while a
 * recommended/ranking sub-tab inside the list rebuilds only the rows after the ranking-tab row. A
 * Handler-driven runnable auto-scrolls the top banner; flingStart starts it, and flingStop halts
 * it on pause and on any touch, key-down or trackball event.
 */
package jp.co.selrolix.moraroid.activity.music;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.co.selrolix.moraroid.activity.download.utils.DownloadUtils;
import jp.co.selrolix.moraroid.activity.init.InitAction;
import jp.co.selrolix.moraroid.activity.menu.MenuAction;
import jp.co.selrolix.moraroid.activity.menu.Notice;
import jp.co.selrolix.moraroid.activity.menu.NoticeViewText;
import jp.co.selrolix.moraroid.adapter.BaseRecyclerViewAdapter;
import jp.co.selrolix.moraroid.adapter.musictop.BannerAdapter;
import jp.co.selrolix.moraroid.adapter.musictop.RankingAlbumAdapter;
import jp.co.selrolix.moraroid.adapter.musictop.RankingSingleAdapter;
import jp.co.selrolix.moraroid.adapter.musictop.UserMenuAdapter;
import jp.co.selrolix.moraroid.bean.BannerListBean;
import jp.co.selrolix.moraroid.bean.BlogBean;
import jp.co.selrolix.moraroid.bean.BlogListBean;
import jp.co.selrolix.moraroid.bean.FeatureListBean;
import jp.co.selrolix.moraroid.bean.MaterialBean;
import jp.co.selrolix.moraroid.bean.MenuBean;
import jp.co.selrolix.moraroid.bean.MusicTopBean;
import jp.co.selrolix.moraroid.bean.NextBreakListBean;
import jp.co.selrolix.moraroid.bean.NoticeBean;
import jp.co.selrolix.moraroid.bean.NoticeListBean;
import jp.co.selrolix.moraroid.bean.PackageBean;
import jp.co.selrolix.moraroid.bean.PackageMoaiListBean;
import jp.co.selrolix.moraroid.bean.RankingListBean;
import jp.co.selrolix.moraroid.core.Messenger;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.MoraWebView;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.SignInHandler;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.db.TableSearchHistory;
import jp.co.selrolix.moraroid.fragment.dialog.AlertDialogFragment;
import jp.co.selrolix.moraroid.holder.common.TitleViewHolder;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.valueobject.MainItem;
import jp.co.selrolix.moraroid.widget.recyclerview.SmoothScrollerLinearLayoutManager;
import jp.co.selrolix.moraroid.xml.BlogXmlParser;
import jp.co.selrolix.moratouch.R;

/**
 * Implementing SwipeRefreshLayout.OnRefreshListener lets the pull-to-refresh gesture reach
 * onRefresh, which registers this activity as the listener in threadOnCreateInit. The nested
 * MainRecyclerAdapter reads and writes many of the fields below directly, so the activity and
 * adapter share one set of state.
 */
public class MusicTop extends ThreadActivity implements SwipeRefreshLayout.OnRefreshListener {

    public static final int BLOG_MAX_CNT = 5;
    /**
     * The TAB_TYPE values double as tab indexes: setTabLayout adds "recommended" first and "rank"
     * second, then selects getTabAt(mTabType), so 0 and 1 must stay in that order.
     */
    private static final int TAB_TYPE_RECOMMENDED = 0;
    private static final int TAB_TYPE_RANK = 1;
    private int mTabType = TAB_TYPE_RECOMMENDED;
    /**
     * These values are both MainItem.itemType and RecyclerView view types; getItemViewType returns
     * them unchanged and onCreateViewHolder switches on them, so every value must stay distinct.
     * Several title types share one layout and differ only in how onBindViewHolder fills the
     * "more" link.
     */
    private static final int ITEM_TYPE_TOP_BANNER = 1 ;//　トップバナー
    private static final int ITEM_TYPE_RANKING_TAB = 2 ;//　ランキングスタブ
    private static final int ITEM_TYPE_RANKING_TAB_DUMMY = 3 ;//　ランキングスタブ ダミー
    private static final int ITEM_TYPE_TITLE = 4 ;//　タイトル
    private static final int ITEM_TYPE_BANNER = 5 ;//　バナー
    private static final int ITEM_TYPE_BANNER_GRID = 6 ;//　バナーグリッド (フィーチャー)
    private static final int ITEM_TYPE_PACKAGE = 7 ;//　個別ジャケ
    private static final int ITEM_TYPE_TITLE_PICK_UP = 8 ;//　タイトル( Pickup 等ジャケ用)
    private static final int ITEM_TYPE_TITLE_FEATURE = 9 ;//　タイトル( Feature用)
    private static final int ITEM_TYPE_TOPICS = 10 ;// ブログ
    private static final int ITEM_TYPE_TITLE_TOPICS = 11 ;// ブログ用　タイトル
    private static final int ITEM_TYPE_NOTICE = 12 ;// お知らせ
    private static final int ITEM_TYPE_TITLE_NOTICE = 13 ;// お知らせ用　タイトル
    private static final int ITEM_TYPE_USER_MENU = 14 ;// ユーザー設定メニュー
    private static final int ITEM_TYPE_COPY_RIGHT = 99 ;//　コピーライト
    private static final int ITEM_TYPE_RANK_SINGLE = 21 ;//　シングルランキング
    private static final int ITEM_TYPE_RANK_ALBUM = 22 ;//　アルバムランキング
    private static final int ITEM_TYPE_TITLE_MORE_LINK = 23 ;//　タイトル(MorePCリンクあり)
    private static final int ITEM_TYPE_TITLE_EMPTY = 24 ;//　タイトル
    private static final int ITEM_TYPE_CREATE_SHORTCUT = 25 ;//　ショートカット作成

    /**
     * Caps the number of feature cells used to size the two-column feature grid; with 11 features
     * the height is computed as if there were 8, which gives 4 rows.
     */
    private static final int FEATURE_MAX_CNT = 8;

    /**
     * A ranking row shows its "more" link only when its list holds more than this many entries, so
     * a list of exactly 20 shows no link.
     */
    private static final int RANK_MAX_CNT = 20;
    /**
     * At most three notices become rows. A longer list gets the title variant with a "more" link,
     * and the read-flag sync in customOnResume also stops after three.
     */
    private static final int NOTICE_MAX_CNT = 3;

    /**
     * Tab indexes in the genre TabLayout; they must follow the order of the spinner_genre_title
     * array, because setGenreTabLayout creates one tab per array entry in order. Index 7 opens a
     * web page instead of switching genre.
     */
    private static final int GENRE_POSITION_TOP = 0;
    private static final int GENRE_POSITION_HIGHRESO = 1;
    private static final int GENRE_POSITION_ANIME = 2;
    private static final int GENRE_POSITION_JAZZ_CLASSIC = 3;
    private static final int GENRE_POSITION_JPN = 4;
    private static final int GENRE_POSITION_INT = 5;
    private static final int GENRE_POSITION_DISNEY = 6;
    private static final int GENRE_RELEASE_NOTICE = 7;

    /**
     * Section data filled by setListData on a worker thread and read by setMainList on the main
     * thread; a null field or an empty packageList leaves that section out of the list.
     */
    private BannerListBean mTopBannerList;
    private MusicTopBean mLnght01List;
    private MusicTopBean mNewReleaseList;
    private FeatureListBean mFeatureList;
    private BlogListBean mBlogList;
    private NoticeListBean mNoticeList;
    private NextBreakListBean mNextBreakList;
    private MusicTopBean mProduct01List;
    private MusicTopBean mProduct05List;
    private MusicTopBean mProduct06List;
    private MusicTopBean mProduct07List;
    private NextBreakListBean mPickup01List;
    private NextBreakListBean mMusicClip01List;
    /**
     * Refetched in customOnResume when the user menu adapter's login state no longer matches
     * InitAction.isLoginFinish.
     */
    private MenuBean[] mUserMenuList;

    /**
     * Set each time the top banner row is bound and stays null until then; the auto-scroll
     * runnable polls every second while it is null.
     */
    private RecyclerView mTopBannerRecyclerView;
    private UserMenuAdapter mUserMenuAdapter;
    private BannerAdapter mTopBannerAdapter;
    /**
     * Pixel sizes computed once in threadOnCreateInit from the display width and passed to each
     * BannerAdapter.
     */
    private int mTopBannerWidth;
    private int mTopBannerHeight;
    private int mBannerWidth;
    private int mBannerHeight;
    private int mBannerGridWidth;
    private int mBannerGridHeight;
    private int mDisplayWidth;
    /**
     * Set to half the top banner adapter's item count on every bind; both the initial scroll and
     * each auto-scroll cycle start from this index.
     */
    private int mTopBannerAutoScrollInitPos;
    /**
     * Next index the auto-scroll runnable smooth-scrolls to; 0 means a cycle has not started, and
     * flingStart resets it to 0.
     */
    private int mTopBannerAutoScrollPos;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * A full rebuild replaces this object, and the adapter keeps the list it was constructed with,
     * so every full rebuild must be followed by setMainRecyclerView. A sub-tab change instead
     * edits the same object in place.
     */
    private ArrayList<MainItem> mMainList = new ArrayList<MainItem>();
    private LinearLayoutManager mMainLayoutManager;
    private MainRecyclerAdapter mMainRecyclerAdapter;
    /**
     * Direction of the most recent top banner scroll (true when dx was positive), used to choose
     * the snap target when scrolling stops.
     */
    private boolean mIsTopBannerScrollRight = true;

    private RankingListBean mRankingSingleList = new RankingListBean();
    private RankingSingleAdapter mRankSingleAdapter;
    private boolean mIsRankingSingleScrollRight = true;
    private RankingListBean mRankingAlbumList = new RankingListBean();
    /**
     * Index of the ranking-tab (or dummy) row; a sub-tab change removes and re-adds only the rows
     * after this index.
     */
    private int mRankingTabItemPos;

    /**
     * Main-looper handler that schedules the banner auto-scroll runnable, so every tick runs on
     * the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Lets the first runnable tick pass without scrolling; flingStart clears it and the first tick
     * sets it.
     */
    private boolean mFlingGalleryIsNotNull;
    private Runnable mFlingRunnable = null;
    /**
     * True while the notice dialog is up; the runnable keeps rescheduling without scrolling until
     * a dialog callback clears it.
     */
    private boolean mFlingIsShowDialog = false;

    // RecyclerView ScrollPositionOffSet
    private int mRankSingleRecyclerViewOffSet;
    /**
     * Horizontal offsets summed from onScrolled dx, so a ranking row that is rebound scrolls back
     * to where the user left it; a full rebuild resets both to 0.
     */
    private int mRankAlbumRecyclerViewOffSet;

    // 更新進捗バー
    private RelativeLayout mProgressBarLayout;

    @Override
    public boolean isSwipeRefreshing() {
        // Reports false when the layout is missing, so callers need no null check of their own.
        return mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing();
    }

    /* (非 Javadoc)
     * @see jp.co.selrolix.moraroid.core.ThreadActivity#threadOnCreateInit()
     */
    @Override
    public void threadOnCreateInit() throws Exception {
        // An intent carrying EXIT_INTENT_FOR_FINISH finishes the activity before any layout is
        // set, and the return skips the rest of the setup.
        if (getIntent().getBooleanExtra("EXIT_INTENT_FOR_FINISH", false)) {
            MLog.d("!!!!!!!exit_intent!!!!!!!");
            setFinish(true);
            finish();
            return;
        }

        // レイアウト設定.
        setContentView(R.layout.layout_swipe_tab_recycler);
        Toolbar toolbar = findViewById(R.id.mora_toolbar);
        setSupportActionBar(toolbar);

        // アクションバーの設定
        mActionBar = getSupportActionBar();

        // アクションバー表示
        showActionBar();

        // 既存のMusicTopを再利用するフラグを設定
        getIntent().setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // 決済画面からの遷移フラグをOFF
        Property.setFromPaymentClass(false);

        // drawerのハイライト選択する
        mDrawerHighRightId = 1;

        // NavigationView設定
        setNavigationView();

        // ジャンルタブ設定
        setGenreTabLayout((TabLayout)findViewById(R.id.app_bar_tab_layout));

        // 進捗バーを非表示
        mProgressBarLayout = (RelativeLayout) findViewById(R.id.progress_bar_layout);
        // The progress overlay stays hidden until a genre tab change fades it in; refreshAll hides
        // it again.
        mProgressBarLayout.setVisibility(View.GONE);

        // リトライ種別設定
        mRetryType = 1;

        // アップデータ
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        // The colour scheme and listener are applied only when the layout contains a swipe_layout
        // view.
        if (null != mSwipeRefreshLayout) {
            mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);
            mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_color1,
                    R.color.swipe_refresh_color2,
                    R.color.swipe_refresh_color3,
                    R.color.swipe_refresh_color4);
            mSwipeRefreshLayout.setOnRefreshListener(this);
        }

        // Toolbarのタイトル設定
        setToolBarTitle(getResources().getStringArray(R.array.spinner_genre_title)[getGenreTabPosition()]);

        // スクリーンサイズ
        mDisplayWidth = getDisplayWidth();
        // Worked example for a 1080 px wide display: top banner 1080 x 367 (1080 x 0.34 = 367.2,
        // truncated).
        mTopBannerWidth = mDisplayWidth;
        mTopBannerHeight = (int) ((double) mTopBannerWidth * 0.34);

        // Regular banners are 60% of the width: 648 x 220 for a 1080 px display (648 x 0.34 =
        // 220.32).
        mBannerWidth = (int) ((double) getDisplayWidth() * 0.60);
        mBannerHeight = (int) ((double) mBannerWidth * 0.34);

        // Grid cells take half the width minus a 2% margin: 540 - 21 = 519 wide and 176 high for a
        // 1080 px display; each cast truncates.
        mBannerGridWidth = (int) ((double) getDisplayWidth() * 0.50);
        int tmpMargin = (int) ((double) getDisplayWidth() * 0.02);
        mBannerGridWidth -= tmpMargin;
        mBannerGridHeight = (int) ((double) mBannerGridWidth * 0.34);
    }

    /*
     * SwipeRefreshLayout.OnRefreshListener.
     */
    @Override
    public void onRefresh() {
        // A pull-to-refresh passes true, so refreshAll also re-fetches the version info and the
        // blog feed.
        refreshAll(true);
    }

    /**
     * Reloads everything for the current genre and rebuilds the list from scratch. isRefresh is
     * true for pull-to-refresh, which also re-fetches the version info and the blog feed. It is
     * false for a genre tab change. The sub-tab goes back to "recommended" once the load succeeds.
     */
    private void refreshAll(boolean isRefresh) {
        // Toolbarのタイトル再設定
        setToolBarTitle(getResources().getStringArray(R.array.spinner_genre_title)[getGenreTabPosition()]);

        // Captured on the calling thread so the worker thread can post its result back to the main
        // thread, which the view updates require.
        final Handler handler = new Handler(Looper.getMainLooper());
        try {
            // Playback is stopped before the reload; a RemoteException is only logged and the
            // reload still goes ahead.
            if(null != mMoraPlayerService) {
                mMoraPlayerService.finish();
            }
        } catch (RemoteException e) {
            MLog.e("mMoraPlayerService.finish() error:" + e.getMessage(), e);
        }
        // setListData performs blocking fetches, so it runs on a new thread instead of the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long start = System.currentTimeMillis();
                    setListData(isRefresh);
                    long finish = System.currentTimeMillis();
                    // Enforces a minimum visible time: a load that takes 50 ms sleeps a further
                    // 150 ms, so the result is posted no sooner than 200 ms after the start.
                    long viewWait = 200;

                    long time = finish - start;
                    if (time < viewWait) {
                        try {
                            Thread.sleep(viewWait - time);
                        } catch(Exception e) {
                            // 何もしない
                        }
                    }
                } catch (Exception e) {
                    MLog.e("setListData() error:" + e.getMessage(), e);
                    // If loading throws, the rebuild below is skipped. The list keeps its previous
                    // rows and adapter; only the spinner and the progress overlay are cleared.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                            mProgressBarLayout.clearAnimation();
                            mProgressBarLayout.setVisibility(View.GONE);
                        }
                    });
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A full rebuild creates a new mMainList, so a new adapter must follow.
                        // flingStart then restarts the banner auto-scroll that touches or the
                        // rebuild had stopped.
                        // スワイプ更新の為のデータリセット処理
                        mTabType = TAB_TYPE_RECOMMENDED;
                        // setMainList(true) chooses rows by mTabType, so the reset to recommended
                        // has to come first, or a refresh made from the ranking tab would rebuild
                        // ranking rows.
                        setMainList(true);
                        setMainRecyclerView();
                        flingStart();
                        mSwipeRefreshLayout.setRefreshing(false);
                        // 進捗バーアニメ停止
                        mProgressBarLayout.clearAnimation();
                        // 進捗バー フェードアウト
                        Animation fadeOutAnimation =
                                AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_out);
                        mProgressBarLayout.setAnimation(fadeOutAnimation);
                        // 進捗バー非表示
                        mProgressBarLayout.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    /* (非 Javadoc)
     * @see jp.co.selrolix.moraroid.core.ThreadActivity#threadOnCreate()
     */
    @Override
    public void threadOnCreate() throws Exception {

        // Records the access time before setListData issues its requests.
        StaticInfo.updateLastHttpAccessTime();

        // false skips re-fetching the version info and reads the blog list from the copy
        // StaticInfo already holds.
        setListData(false);
    }

    /* (非 Javadoc)
     * @see jp.co.selrolix.moraroid.core.ThreadActivity#threadFinishListener()
     */
    @Override
    public void threadFinishListener() throws Exception {
        // Clears the dialog flag, builds the list and adapter, then performs at most one
        // follow-up: a purchase pending from sign-in, otherwise the notice dialog, otherwise the
        // download restart check.
        mFlingIsShowDialog = false;

        setMainList(true);
        setMainRecyclerView();

        // ログイン後の購入処理が残っている場合
        boolean isPerformedAction = false;
        // A SignInHandler in the intent extras means a purchase was waiting on sign-in; it is
        // resumed through beforePurchase.
        SignInHandler handler = (SignInHandler)getIntent().getSerializableExtra(SignInHandler.class.getName());
        if (null != handler) {
            beforePurchase(new Messenger(handler, 0), null);
            isPerformedAction = true;
        }

        // The notice flag is consumed once: it is cleared after the check whether or not a dialog
        // was shown.
        if (!isPerformedAction && StaticInfo.isNoticeFlag()) {
            NoticeBean noticeBean = MusicAction.checkNoticeAndUpdateComfirm();
            if (null != noticeBean) {
                // The flag is set before the dialog opens so the banner auto-scroll pauses; every
                // dialog callback in showNoticeDialog clears it.
                mFlingIsShowDialog = true;
                showNoticeDialog(noticeBean);
                isPerformedAction = true;
            }
            StaticInfo.setNoticeFlag(false);
        }

        if (!isPerformedAction) {
            DownloadUtils.checkDownloadRestart(this);
        }
    }

    /**
     * 子クラス固有の動作を記述する。
     * @throws Exception
     */
    @Override
    public void customOnResume() throws Exception {
        // Runs on each resume; the work that touches the list is skipped while
        // mMainRecyclerAdapter is null, i.e. before the first list has been built.
        try {
            bindMoraPlayerService();
            if (null != mMainRecyclerAdapter) {
                ((TabLayout) findViewById(R.id.app_bar_tab_layout)).getTabAt(getGenreTabPosition()).select();
                // Set when the stored notices' read flags differ from a fresh copy, so the list is
                // redrawn only when a read mark changes.
                boolean changeNoticeList = false;

                // お知らせ既読確認
                if (null != mNoticeList
                        && null != mNoticeList.noticelist
                        && mNoticeList.noticelist.length > 0) {
                    // Fetches the notice list again with false, then copies read flags by
                    // position. Example: row 0 unread while the fresh list marks position 0 read
                    // sets readFlg to true, and the redraw hides its mark.
                    NoticeListBean tmpList = MusicAction.getNoticeBean(false);
                    int position = 0;
                    boolean hasList = false;
                    int maxCnt = NOTICE_MAX_CNT;
                    for ( NoticeBean bean : mNoticeList.noticelist ) {
                        // Only the first NOTICE_MAX_CNT notices are compared, matching the rows
                        // setMainList created.
                        if (maxCnt <= position) {
                            break;
                        }
                        // When the fresh list is null or shorter, positions beyond its length keep
                        // their old flag.
                        if (null != tmpList
                                && null != tmpList.noticelist
                                && tmpList.noticelist.length > position) {

                            if (bean.readFlg != tmpList.noticelist[position].readFlg) {
                                bean.readFlg = tmpList.noticelist[position].readFlg;
                                hasList = true;
                            }
                        }
                        position++;
                    }
                    if (hasList) {
                        changeNoticeList = true;
                    }
                }

                if (changeNoticeList) {
                    mMainRecyclerAdapter.notifyDataSetChanged();
                }

                // SignIn一覧更新確認
                if (null != mUserMenuAdapter
                        && mUserMenuAdapter.getAdapterStatusIsLogin() != InitAction.isLoginFinish()) {
                    // The user menu adapter records the login state it was built with; when that
                    // differs from the current state the beans are fetched again.
                    MenuAction menuAction = new MenuAction();
                    mUserMenuList = menuAction.getUserMenuBeans();
                    // The row is bound again, which makes a new adapter on the new list and state.
                    mMainRecyclerAdapter.notifyDataSetChanged();
                }
            }

            // onPause stops the auto-scroll, so it is restarted on every resume, including one
            // that follows a failure above.
            flingStart();

        } catch (Exception e) {
            MLog.e(e.getMessage(), e);
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // Unbinds the player service and stops the auto-scroll before the base class pause.
        unBindMoraPlayerService();
        flingStop();
        super.onPause();
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled in priority order: close the popup, then leave search, then
        // close the drawer, and only then exit the application.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN
                && null != mListPopupWindow
                && mListPopupWindow.isShowing()) {
            mListPopupWindow.dismiss();
            return false;
        }
        // 検索表示中の場合
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN && this.isShowSearchView) {
            menuSelectHome();
            return false;
        }

        // NavigationDrawerが開いている場合
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN && closeDrawerLayout()) {
            return false;
        }

        // Logs every key that reaches this point, which excludes back presses consumed by the
        // three cases above.
        Util.L("down key button:" + keyCode + "_action:" + event.getAction());

        // 戻るボタンが押された場合
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // 最大受信待ちタイマーを解除する
            unsetConnectRecv();

            // DBの検索履歴件数管理
            try {
                // Trims the search-history table on exit; a failure is logged and does not prevent
                // the exit.
                TableSearchHistory.keepMaxCnt();
            } catch (Exception e) {
                MLog.e(
                        "MusicTop onKeyDown TableSearchHistory.keepMaxCnt() error:"
                        + e.getMessage());
            }

            // アプリケーション完全終了
            Property.setNeedExitApplication(true);
            // The exit flag is set in Property before finish so the application can shut down
            // fully.
            finish();
            return true;
        }

        // Keys other than a back press are left to the base class.
        return super.onKeyDown(keyCode, event);
    }

    // ジャンル種別からタブ位置を求める
    private int getGenreTabPosition() {
        // Maps StaticInfo's genre type to a tab index; unlisted types, including 1 and 6, map to
        // the top tab. Example: genre type 8 gives GENRE_POSITION_JAZZ_CLASSIC, index 3.
        int position;
        switch (StaticInfo.getGenreType()) {
            case 2:
                position = MusicTop.GENRE_POSITION_JPN;
                break;
            case 3:
                position = MusicTop.GENRE_POSITION_INT;
                break;
            case 4:
                position = MusicTop.GENRE_POSITION_ANIME;
                break;
            case 5:
                position = MusicTop.GENRE_POSITION_DISNEY;
                break;
            case 7:
                position = MusicTop.GENRE_POSITION_HIGHRESO;
                break;
            case 8:
                position = MusicTop.GENRE_POSITION_JAZZ_CLASSIC;
                break;
            default:
                position = GENRE_POSITION_TOP;
        }
        return position;
    }
    /**
     * ジャンルタブを表示する
     */
    private void setGenreTabLayout(TabLayout tabLayout) {
        // A null tab layout leaves the genre tabs out entirely.
        if (null == tabLayout) {
            return;
        }
        tabLayout.setBackgroundColor(Color.parseColor("#08112e"));
        final String[] STRING_ARRAY = getResources().getStringArray(R.array.spinner_genre_title);
        // Tabs are added only when none exist, so a second call neither duplicates them nor posts
        // another selection.
        if (tabLayout.getTabCount() == 0) {
            for (String title : STRING_ARRAY) {
                tabLayout.addTab(tabLayout.newTab().setText(title));
            }
            // The selection is posted to run after this method returns, when the listener below is
            // attached; because it picks the tab for the current genre, the listener sees no
            // change and does not reload.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    tabLayout.getTabAt(getGenreTabPosition()).select();
                }
            });
        }

        // Each listener call adds another listener, so this method is called once from
        // threadOnCreateInit.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each case writes the genre type only if it differs, so picking the current genre
                // again does not reload. Example: tab 3 while the genre is 2 sets it to 8 and
                // reloads.
                boolean isUpdated = true;
                switch (tab.getPosition()) {
                    case MusicTop.GENRE_POSITION_TOP:
                        if (StaticInfo.getGenreType() != 1) {
                            StaticInfo.setGenreType(1);
                        } else {
                            isUpdated = false;
                        }
                        break;
                    case MusicTop.GENRE_POSITION_HIGHRESO:
                        if (StaticInfo.getGenreType() != 7) {
                            StaticInfo.setGenreType(7);
                        } else {
                            isUpdated = false;
                        }
                        break;
                    case GENRE_POSITION_ANIME:
                        if (StaticInfo.getGenreType() != 4) {
                            StaticInfo.setGenreType(4);
                        } else {
                            isUpdated = false;
                        }
                        break;
                    case MusicTop.GENRE_POSITION_JAZZ_CLASSIC:
                        if (StaticInfo.getGenreType() != 8) {
                            StaticInfo.setGenreType(8);
                        } else {
                            isUpdated = false;
                        }
                        break;
                    case MusicTop.GENRE_POSITION_JPN:
                        if (StaticInfo.getGenreType() != 2) {
                            StaticInfo.setGenreType(2);
                        } else {
                            isUpdated = false;
                        }
                        break;
                    case MusicTop.GENRE_POSITION_INT:
                        if (StaticInfo.getGenreType() != 3) {
                            StaticInfo.setGenreType(3);
                        } else {
                            isUpdated = false;
                        }
                        break;
                    case MusicTop.GENRE_POSITION_DISNEY:
                        if (StaticInfo.getGenreType() != 5) {
                            StaticInfo.setGenreType(5);
                        } else {
                            isUpdated = false;
                        }
                        break;
                    case MusicTop.GENRE_RELEASE_NOTICE://「高音質配信はもうすぐ」を表示する
                        // Opens a web page and returns, leaving the genre unchanged and skipping
                        // the reload.
                        MoraWebView.start(getApplicationContext(), Property.getComingSoonUrl());
                        return;
                    default:
                        isUpdated = false;
                }
                // データ更新
                if (isUpdated) {
                    // 進捗バー フェードイン
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_in);
                    // The overlay fades in here; refreshAll hides it whether the load succeeds or
                    // fails.
                    mProgressBarLayout.setAnimation(fadeInAnimation);
                    // 進捗バー表示
                    mProgressBarLayout.setVisibility(View.VISIBLE);

                    // データ再取得
                    refreshAll(false);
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
     * Runs on a worker thread and fills the section fields for the current genre. Failures in the
     * new-release and blog steps are caught and logged; any other exception aborts the whole load,
     * and the caller then keeps the previous list.
     */
    private void setListData(boolean isRefresh) throws Exception {

        if (isRefresh) {
            // Version info is fetched again only on pull-to-refresh.
            StaticInfo.setVersionBean(InitAction.getVersion());
        }

        // TopBanner.
        mTopBannerList = MusicAction.getBannerBean(isRefresh, StaticInfo.getGenreType());
        // Each fetched packageList is replaced by the result of Util.getDispStartDateBean before
        // display; the sections below repeat the same step.
        mTopBannerList.packageList = Util.getDispStartDateBean(mTopBannerList.packageList);

        // The first argument is the same genre id rankMoreClick sends as INTENT_PARAM_GENRE, and
        // the second matches its rankType (0 single, 1 album). Genre types 4, 5 and 8 keep their
        // earlier lists, which are not displayed because setMainList gives them the dummy tab row.
        switch(StaticInfo.getGenreType()) {
            case 1:
                mRankingSingleList = Ranking.getRankingListBean(0, 0, 0);
                mRankingAlbumList = Ranking.getRankingListBean(0, 1, 0);
                break;
            case 2:
                mRankingSingleList = Ranking.getRankingListBean(4, 0, 0);
                mRankingAlbumList = Ranking.getRankingListBean(4, 1, 0);
                break;
            case 3:
                mRankingSingleList = Ranking.getRankingListBean(5, 0, 0);
                mRankingAlbumList = Ranking.getRankingListBean(5, 1, 0);
                break;
            case 6:
                mRankingSingleList = Ranking.getRankingListBean(7, 0, 0);
                // Genre 6 has no album ranking, so an empty bean replaces whatever an earlier
                // genre loaded.
                mRankingAlbumList = new RankingListBean();
                break;
            case 7:
                mRankingSingleList = Ranking.getRankingListBean(1, 0, 0);
                mRankingAlbumList = Ranking.getRankingListBean(1, 1, 0);
            default:
                break;
        }

        // New Release.
        try {
            // If this fetch throws, the error is logged, the load continues, and mNewReleaseList
            // keeps whatever it held before.
            mNewReleaseList = MusicAction.getPickupBean(isRefresh, StaticInfo.getGenreType());
            mNewReleaseList.packageList = Util.getDispStartDateBean(mNewReleaseList.packageList);
        } catch (Exception e) {
            MLog.e(e.getMessage(), e);
        }
        // Feature.
        mFeatureList = MusicAction.getFeatureBean(isRefresh, StaticInfo.getGenreType());
        mFeatureList.packageList = Util.getDispStartDateBean(mFeatureList.packageList);

        // 新発見.
        mNextBreakList = MusicAction.getNextBreakBean(isRefresh, StaticInfo.getGenreType());
        mNextBreakList.packageList = Util.getDispStartDateBean(mNextBreakList.packageList);

        // プロダクトコンテンツ01.
        switch (StaticInfo.getGenreType()) {
            case 2:
                mProduct01List = MusicAction.getJpnPrdct01();
                mProduct01List.packageList = Util.getDispStartDateBean(mProduct01List.packageList);
                break;
            default:
                mProduct01List = null;
        }
        // プロダクトコンテンツ05.
        switch (StaticInfo.getGenreType()) {
            case 1:
                mProduct05List = MusicAction.getTopPrdct05();
                mProduct05List.packageList = Util.getDispStartDateBean(mProduct05List.packageList);
                break;
            case 7:
                mProduct05List = MusicAction.getHrsPrdct05();
                mProduct05List.packageList = Util.getDispStartDateBean(mProduct05List.packageList);
                break;
            case 8:
                mProduct05List = MusicAction.getJazzClassicPrdct05();
                mProduct05List.packageList = Util.getDispStartDateBean(mProduct05List.packageList);
                break;
            default:
                mProduct05List = null;
        }
        // プロダクトコンテンツ06.
        switch(StaticInfo.getGenreType()) {
            case 1:
                mProduct06List = MusicAction.getTopPrdct06();
                mProduct06List.packageList = Util.getDispStartDateBean(mProduct06List.packageList);
                break;
            case 8:
                mProduct06List = MusicAction.getJazzClassicPrdct06();
                mProduct06List.packageList = Util.getDispStartDateBean(mProduct06List.packageList);
                break;
            default:
                mProduct06List = null;
        }
        // プロダクトコンテンツ07.
        switch(StaticInfo.getGenreType()) {
            case 8:
                mProduct07List = MusicAction.getJazzClassicPrdct07();
                mProduct07List.packageList = Util.getDispStartDateBean(mProduct07List.packageList);
                break;
            default:
                mProduct07List = null;
        }
        // ライフコンテンツ01
        switch (StaticInfo.getGenreType()) {
            case 3:
                mLnght01List = MusicAction.getIntLnght01();
                mLnght01List.packageList = Util.getDispStartDateBean(mLnght01List.packageList);
                break;

            case 4:
                mLnght01List = MusicAction.getAnimeLnght01();
                mLnght01List.packageList = Util.getDispStartDateBean(mLnght01List.packageList);
                break;

            case 7:
                mLnght01List = MusicAction.getHrsLnght01();
                mLnght01List.packageList = Util.getDispStartDateBean(mLnght01List.packageList);
                break;
            default:
                mLnght01List = null;

        }
        // Music Clip 01
        switch (StaticInfo.getGenreType()) {
            case 1:
                mMusicClip01List = MusicAction.getTopClppp01();
                mMusicClip01List.packageList = Util.getDispStartDateBean(mMusicClip01List.packageList);
                break;
            case 7:
                mMusicClip01List = MusicAction.getHrsClppp01();
                mMusicClip01List.packageList = Util.getDispStartDateBean(mMusicClip01List.packageList);
                break;
            default:
                mMusicClip01List = null;

        }

        // Notices, the user menu and pickup 01 are fetched only for genre 1, the only genre for
        // which setMainList reads them.
        if (StaticInfo.getGenreType() == 1) {
            // お知らせ一覧.
            mNoticeList = MusicAction.getNoticeBean(isRefresh);
            // Signin Menu
            MenuAction menuAction = new MenuAction();
            mUserMenuList = menuAction.getUserMenuBeans();
            // ピックアップ 01
            mPickup01List = MusicAction.getTopPckup01();
            mPickup01List.packageList = Util.getDispStartDateBean(mPickup01List.packageList);
        }

        // ブログ.
        try {
            // The blog feed is parsed again only on refresh, otherwise the stored copy is used; a
            // failure is logged and mBlogList keeps its previous value.
            if (isRefresh) {
                StaticInfo.setBlogListBean(BlogXmlParser.parse());
            }
            mBlogList = StaticInfo.getBlogListBean();
        } catch (Exception e) {
            MLog.e("BlogXmlParser error:" + e.getMessage());
        }
    }

    /**
     * Every dialog path clears mFlingIsShowDialog so the banner auto-scroll resumes. The positive
     * button also closes the dialog and opens NoticeViewText with FROM_ACTIVITY_TAG 1.
     */
    private void showNoticeDialog(final NoticeBean messageBean) {
        final AlertDialogFragment.AlertDialogListener listener = new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onAlertDialogPositiveClick() {
                MusicTop.this.mFlingIsShowDialog = false;
                closeFragmentDialog();
                Intent intent = new Intent(MusicTop.this, NoticeViewText.class);
                intent.putExtra("FROM_ACTIVITY_TAG", 1);
                startActivity(intent);
            }

            @Override
            public void onAlertDialogNegativeClick() {
                MusicTop.this.mFlingIsShowDialog = false;
            }

            @Override
            public void onAlertDialogCancel() {
                MusicTop.this.mFlingIsShowDialog = false;
            }
        };

        String title = getString(R.string.DIALOG_BTN_STR_NOTICE_TITLE);
        String btnPositive = getString(R.string.DIALOG_BTN_STR_NOTICE_WATCH);
        String btnNegative = getString(R.string.DIALOG_BTN_STR_NOTICE_LATER_WATCH);
        // The notice's title becomes the dialog message, under a fixed title and two fixed
        // buttons.
        showAlertDialog(R.drawable.ic_notifications_grey600_24dp, title, messageBean.title, btnPositive, btnNegative, true, listener);
    }

    /**
     * Creates a new layout manager and adapter bound to the current mMainList, so it must follow
     * every setMainList(true).
     */
    private void setMainRecyclerView() {
        // RecyclerView.
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.main_recycler_view);

        mMainLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mMainLayoutManager);

        mMainRecyclerAdapter = new MainRecyclerAdapter(this, mMainList);
        recyclerView.setAdapter(mMainRecyclerAdapter);

        // Declares the outer list's size fixed.
        recyclerView.setHasFixedSize(true);

        // Scroll
        recyclerView.clearOnScrollListeners();
        // Old listeners are cleared first so repeated calls do not stack them. Pull-to-refresh is
        // enabled only when no row after index 0 is the first fully visible one; if no row is
        // fully visible the position is -1, which also enables it.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // SwipeRefresh有効無効変更.
                int firstItem = mMainLayoutManager.findFirstCompletelyVisibleItemPosition();
                if (0 < firstItem) {
                    mSwipeRefreshLayout.setEnabled(false);
                } else {
                    mSwipeRefreshLayout.setEnabled(true);
                }
            }
        });
    }

    /**
     * With isInit true, builds a new list starting with the top banner and the ranking-tab row.
     * With false, removes every row after mRankingTabItemPos and re-adds the rows for the chosen
     * sub-tab, notifying each change. Example: banner at 0, tab at 1; switching to "rank" for
     * genre 1 leaves rows 0 and 1 plus RANK_SINGLE, RANK_ALBUM and COPY_RIGHT, and notifies the
     * range (2, 3).
     */
    private void setMainList(boolean isInit) {
        if (isInit) {
            mMainList = new ArrayList<MainItem>();

            // TopBanner
            if (mTopBannerList != null && mTopBannerList.packageList != null && mTopBannerList.packageList.length > 0) {
                // The top banner row is added only when there are packages, so the tab row lands
                // at index 0 or 1.
                mMainList.add(new MainItem(MusicTop.ITEM_TYPE_TOP_BANNER, mTopBannerList));
            }
            // RankingTab
            switch (StaticInfo.getGenreType()) {
                case 1:
                case 2:
                case 3:
                case 6:
                case 7:
                    mRankingTabItemPos = mMainList.size();
                    mMainList.add(new MainItem(MusicTop.ITEM_TYPE_RANKING_TAB, null));
                    break;
                default:
                    mRankingTabItemPos = mMainList.size();
                    mMainList.add(new MainItem(MusicTop.ITEM_TYPE_RANKING_TAB_DUMMY, null));
                    break;
            }
            // New ranking rows start at their left edge after a full rebuild.
            mRankSingleRecyclerViewOffSet = 0;
            mRankAlbumRecyclerViewOffSet = 0;

        } else {
            // Rows are removed from the end backward, so each notifyItemRemoved index is still
            // valid when it is reported.
            for (int i = mMainList.size() - 1; i > mRankingTabItemPos; i--) {
                mMainList.remove(i);
                mMainRecyclerAdapter.notifyItemRemoved(i);
            }
        }

        // Tab別追加データ
        switch (mTabType) {
            case TAB_TYPE_RECOMMENDED:
                // Clip
                switch (StaticInfo.getGenreType()) {
                    case 1:
                        // ショートカット作成はこのジャンルのみ
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Added only from API 26 (Android O), where the ShortcutManager pin
                            // request used by ViewHolderCreateShortcut exists.
                            mMainList.add(new MainItem(MusicTop.ITEM_TYPE_CREATE_SHORTCUT, null));
                        }
                        // fall through
                    case 7:
                        // The clip section appears only for genres 1 and 7; an empty caption
                        // selects the empty-title layout instead of a text title.
                        if (mMusicClip01List != null && mMusicClip01List.packageList != null && mMusicClip01List.packageList.length > 0) {
                            if (TextUtils.isEmpty(mMusicClip01List.caption)) {
                                mMainList.add(new MainItem(MusicTop.ITEM_TYPE_TITLE_EMPTY, null));
                            } else {
                                mMainList.add(new MainItem(MusicTop.ITEM_TYPE_TITLE, mMusicClip01List.caption));
                            }
                            mMainList.add(new MainItem(MusicTop.ITEM_TYPE_BANNER, mMusicClip01List));
                        }
                        break;
                    default:
                        // 何もしない
                }

                // New Release
                if(mNewReleaseList != null && mNewReleaseList.packageList != null && mNewReleaseList.packageList.length > 0) {
                    String title;
                    // An empty caption falls back to the default pickup header string.
                    if (Util.isEmpty(mNewReleaseList.caption)) {
                        title = getString(R.string.COMMON_STR_PICKUP_LIST_HEADER);
                    } else {
                        title = mNewReleaseList.caption;
                    }

                    // Chooses the title kind by genre: the pick-up title has a "more" link to
                    // NewRelease, genre 4 gets a title linking to moreLinkPC, and any other genre
                    // gets a plain title.
                    switch (StaticInfo.getGenreType()) {
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                        case 7:
                        case 8:
                            mMainList.add(new MainItem(MusicTop.ITEM_TYPE_TITLE_PICK_UP, title));
                            break;
                        case 4:
                            String[] titleMoreLink = new String[] {title, mNewReleaseList.moreLinkPC};
                            mMainList.add(new MainItem(MusicTop.ITEM_TYPE_TITLE_MORE_LINK, titleMoreLink));
                            break;
                        default:
                            mMainList.add(new MainItem(MusicTop.ITEM_TYPE_TITLE, title));
                    }
                    // Each package gets its own row, directly after the section title.
                    for (PackageBean packageBean : mNewReleaseList.packageList) {
                        mMainList.add(new MainItem(MusicTop.ITEM_TYPE_PACKAGE, packageBean));
                    }
                }

                // For genre 1 the sections follow in order: product 05, product 06, then pickup 01
                // as a horizontal banner row.
                if (StaticInfo.getGenreType() == 1) {

                    // プロダクトコンテンツ05
                    if(mProduct05List != null && mProduct05List.packageList != null && mProduct05List.packageList.length > 0) {
                        mMainList.add(new MainItem(MusicTop.ITEM_TYPE_TITLE, mProduct05List.caption));
                        for (PackageBean packageBean : mProduct05List.packageList) {
                            mMainList.add(new MainItem(MusicTop.ITEM_TYPE_PACKAGE, packageBean));
                        }
                    }

                    // プロダクトコンテンツ06
                    if(mProduct06List != null && mProduct06List.packageList != null && mProduct06List.packageList.length > 0) {
                        mMainList.add(new MainItem(MusicTop.ITEM_TYPE_TITLE, mProduct06List.caption));
                        for (PackageBean packageBean : mProduct06List.packageList) {
                            mMainList.add(new MainItem(MusicTop.ITEM_TYPE_PACKAGE, packageBean));
                        }
                    }

                    // ピックアップ 01
                    if (mPickup01List != null && mPickup01List.packageList != null && mPickup01List.packageList.length > 0) {
                        mMainList.add(new MainItem(MusicTop.ITEM_TYPE_TITLE, mPickup01List.caption));
                        mMainList.add(new MainItem(MusicTop.ITEM_TYPE_BANNER, mPickup01List));
                    }
                }

                // ライフコンテンツ表示
                switch (StaticInfo.getGenreType()) {
                    // The lifestyle section sits here for genres 3 and 4; genre 7 places it
                    // further down, after the new-discovery and product 01 sections.
                    case 3:
                    case 4:
                        if (mLnght01List != null && mLnght01List.packageList != null && mLnght01List.packageList.length > 0) {
                            mMainList.add(new MainItem(MusicTop.ITEM_TYPE_TITLE, mLnght01List.caption));
                            for (PackageBean packageBean : mLnght01List.packageList) {
                                mMainList.add(new MainItem(MusicTop.ITEM_TYPE_PACKAGE, packageBean));
                            }
                        }
                        break;
                    default:
                }

                // 新発見
                if(mNextBreakList != null && mNextBreakList.packageList != null && mNextBreakList.packageList.length > 0) {
                    String title;
                    if (Util.isEmpty(mNextBreakList.caption)) {
                        title = getString(R.string.COMMON_STR_NEXT_BREAK_LIST_HEADER);
                    } else {
                        title = mNextBreakList.caption;
                    }

                    mMainList.add(new MainItem(MusicTop.ITEM_TYPE_TITLE, title));
                    mMainList.add(new MainItem(MusicTop.ITEM_TYPE_BANNER, mNextBreakList));
                }

                // プロダクトコンテンツ01
                if(StaticInfo.getGenreType() == 2) {
                    if(mProduct01List != null && mProduct01List.packageList != null && mProduct01List.packageList.length > 0) {

                        mMainList.add(new MainItem(MusicTop.ITEM_TYPE_TITLE, mProduct01List.caption));
                        for (PackageBean packageBean : mProduct01List.packageList) {
                            mMainList.add(new MainItem(MusicTop.ITEM_TYPE_PACKAGE, packageBean));
                        }
                    }
                }

                // Genre 7 adds its lifestyle section and then product 05.
                if (StaticInfo.getGenreType() == 7) {
                    // ライフコンテンツ01
                    if (mLnght01List != null && mLnght01List.packageList != null && mLnght01List.packageList.length > 0) {
                        mMainList.add(new MainItem(MusicTop.ITEM_TYPE_TITLE, mLnght01List.caption));
                        for (PackageBean packageBean : mLnght01List.packageList) {
                            mMainList.add(new MainItem(MusicTop.ITEM_TYPE_PACKAGE, packageBean));
                        }
                    }
                    // プロダクトコンテンツ05
                    if(mProduct05List != null && mProduct05List.packageList != null && mProduct05List.packageList.length > 0) {
                        mMainList.add(new MainItem(MusicTop.ITEM_TYPE_TITLE, mProduct05List.caption));
                        for (PackageBean packageBean : mProduct05List.packageList) {
                            mMainList.add(new MainItem(MusicTop.ITEM_TYPE_PACKAGE, packageBean));
                        }
                    }
                }

                // ジャズ＆クラシック プロダクトコンテンツ展開
                if(StaticInfo.getGenreType() == 8) {
                    // プロダクトコンテンツ05
                    if(mProduct05List != null && mProduct05List.packageList != null && mProduct05List.packageList.length > 0) {
                        // For genre 8, each product section uses the title kind that carries the
                        // section's moreLinkPC; binding hides the link when it is empty.
                        String[] titleMoreLink = new String[] {mProduct05List.caption, mProduct05List.moreLinkPC};
                        mMainList.add(new MainItem(MusicTop.ITEM_TYPE_TITLE_MORE_LINK, titleMoreLink));
                        for (PackageBean packageBean : mProduct05List.packageList) {
                            mMainList.add(new MainItem(MusicTop.ITEM_TYPE_PACKAGE, packageBean));
                        }
                    }
                    // プロダクトコンテンツ06
                    if(mProduct06List != null && mProduct06List.packageList != null && mProduct06List.packageList.length > 0) {
                        String[] titleMoreLink = new String[] {mProduct06List.caption, mProduct06List.moreLinkPC};
                        mMainList.add(new MainItem(MusicTop.ITEM_TYPE_TITLE_MORE_LINK, titleMoreLink));
                        for (PackageBean packageBean : mProduct06List.packageList) {
                            mMainList.add(new MainItem(MusicTop.ITEM_TYPE_PACKAGE, packageBean));
                        }
                    }
                    // プロダクトコンテンツ07
                    if(mProduct07List != null && mProduct07List.packageList != null && mProduct07List.packageList.length > 0) {
                        String[] titleMoreLink = new String[] {mProduct07List.caption, mProduct07List.moreLinkPC};
                        mMainList.add(new MainItem(MusicTop.ITEM_TYPE_TITLE_MORE_LINK, titleMoreLink));
                        for (PackageBean packageBean : mProduct07List.packageList) {
                            mMainList.add(new MainItem(MusicTop.ITEM_TYPE_PACKAGE, packageBean));
                        }
                    }
                }

                // Feature
                if (mFeatureList != null && mFeatureList.packageList != null && mFeatureList.packageList.length > 0) {
                    // The feature title row has an empty string as its text; its binding still
                    // shows the "more" link to the feature page.
                    mMainList.add(new MainItem(MusicTop.ITEM_TYPE_TITLE_FEATURE, ""));
                    mMainList.add(new MainItem(MusicTop.ITEM_TYPE_BANNER_GRID, mFeatureList));
                }

                // Blog.
                if (StaticInfo.getGenreType() == 1) {
                    // Every entry in the blog list becomes a row; setMainList applies no count
                    // limit to the blog here.
                    if (mBlogList != null && mBlogList.getBlogList() != null && mBlogList.getBlogList().size() > 0) {
                        mMainList.add(new MainItem(MusicTop.ITEM_TYPE_TITLE_TOPICS, getString(R.string.COMMON_STR_BLOG)));
                        for (BlogBean bean : mBlogList.getBlogList()) {
                            mMainList.add(new MainItem(MusicTop.ITEM_TYPE_TOPICS, bean));
                        }
                    }

                    // お知らせ.
                    if (mNoticeList != null && mNoticeList.noticelist != null && mNoticeList.noticelist.length > 0) {

                        // More than NOTICE_MAX_CNT notices selects the title with a "more" link to
                        // the Notice activity. Example: 5 notices give that title plus rows for
                        // positions 0, 1 and 2.
                        if (mNoticeList.noticelist.length > NOTICE_MAX_CNT) {
                            mMainList.add(new MainItem(MusicTop.ITEM_TYPE_TITLE_NOTICE, getString(R.string.COMMON_STR_NOTICE_LIST_HEADER)));
                        } else {
                            mMainList.add(new MainItem(MusicTop.ITEM_TYPE_TITLE, getString(R.string.COMMON_STR_NOTICE_LIST_HEADER)));
                        }
                        int noticePosition = 0;
                        for (NoticeBean bean : mNoticeList.noticelist) {
                            // The list position is stored in the bean so a click can pass it to
                            // NoticeViewText as NOTICEPOSITION.
                            bean.position = noticePosition;
                            mMainList.add(new MainItem(MusicTop.ITEM_TYPE_NOTICE, bean));
                            noticePosition++;
                            if (noticePosition >= NOTICE_MAX_CNT) {
                                break;
                            }
                        }
                    }

                    // ユーザー設定.
                    mMainList.add(new MainItem(MusicTop.ITEM_TYPE_TITLE, getString(R.string.COMMON_STR_USERMENU_HEADER)));
                    // The user menu row is added for genre 1 even when mUserMenuList is null; the
                    // adapter receives it as it is.
                    mMainList.add(new MainItem(MusicTop.ITEM_TYPE_USER_MENU, mUserMenuList));
                }

                break;

            case TAB_TYPE_RANK:
                switch (StaticInfo.getGenreType()) {
                    case 1:
                    case 2:
                    case 3:
                    case 7:
                        mMainList.add(new MainItem(MusicTop.ITEM_TYPE_RANK_SINGLE, null));
                        mMainList.add(new MainItem(MusicTop.ITEM_TYPE_RANK_ALBUM, null));
                        break;
                    case 6:
                        mMainList.add(new MainItem(MusicTop.ITEM_TYPE_RANK_SINGLE, null));
                        break;
                    default:
                        break;
                }

                break;
            default:

        }

        // Copy Right.
        mMainList.add(new MainItem(MusicTop.ITEM_TYPE_COPY_RIGHT, null));

        // リスト再描画.
        if (!isInit) {
            mMainRecyclerAdapter.notifyItemRangeInserted(mRankingTabItemPos + 1, mMainList.size() - mRankingTabItemPos - 1);
        }
    }

    /**
     * Reads the outer activity's sizes, ranking lists and mFeatureList directly. As rows are bound
     * it writes mTopBannerRecyclerView, mTopBannerAdapter, mUserMenuAdapter and
     * mRankSingleAdapter, which the auto-scroll, resume and player callbacks then use.
     */
    public class MainRecyclerAdapter extends BaseRecyclerViewAdapter {

        /**
         * Shadows the outer field and keeps the list object passed to the constructor; partial
         * rebuilds edit that same object, and full rebuilds create a new adapter.
         */
        private ArrayList<MainItem> mMainList;

        /**
         * Holds the recommended/ranking sub-tab row; setTabLayout fills it during binding.
         */
        public class ViewHolderTab extends RecyclerView.ViewHolder {
            public TabLayout mTabLayout;
            public ViewHolderTab(View view) {
                super(view);
                mTabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
            }
        }

        /**
         * Placeholder row used when the genre has no rankings, so the tab row's index still exists
         * for partial rebuilds.
         */
        public class ViewHolderTabDummy extends RecyclerView.ViewHolder {
            public View mTabDummyLayout;
            public ViewHolderTabDummy(View view) {
                super(view);
                mTabDummyLayout = view;
            }
        }

        /**
         * One package row: cover art, title, artist, release date, NEW and hi-res icons, and an
         * optional comment; setPackageLayout fills it.
         */
        public class ViewHolderPackage extends RecyclerView.ViewHolder {
            public View mRootLayout;
            public ImageView mCoverArt;
            public ImageView mTypeIcon;
            public TextView mTitle;
            public TextView mArtist;
            public ImageView mHiresIcon;
            public ImageView mNewIcon;
            public TextView mReleaseDate;
            public TextView mPackageComment;

            public ViewHolderPackage(View view) {
                super(view);
                mRootLayout = view;
                mCoverArt = (ImageView) view.findViewById(R.id.CoverArt);
                mTypeIcon = (ImageView) view.findViewById(R.id.TypeIcon);
                mTitle = (TextView) view.findViewById(R.id.Title);
                mArtist = (TextView) view.findViewById(R.id.Artist);
                mHiresIcon = (ImageView) view.findViewById(R.id.HiresIcon);
                mNewIcon = (ImageView) view.findViewById(R.id.NewIcon);
                mReleaseDate = (TextView) view.findViewById(R.id.ReleaseDate);
                mPackageComment = (TextView) view.findViewById(R.id.PackageComment);

                mRootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row is resolved at click time through getAdapterPosition, so rows
                        // shifted by a sub-tab change still open the right package; setMainList
                        // adds PackageBean objects that are read here as MaterialBean.
                        MainItem item = mMainList.get(getAdapterPosition());
                        MaterialBean bean = (MaterialBean) item.itemData;
                        goMusicPackage(bean.packageUrl, bean.materialNo);
                    }
                });
            }
        }

        /**
         * Blog row; a click opens the entry's link in the in-app web view, and an empty link makes
         * the click do nothing.
         */
        class ViewHolderTopics extends RecyclerView.ViewHolder {
            ImageView mBlogImage; // BlogImage
            TextView mBlogTitle; // BlogTitle
            TextView mBlogDate; // BlogDate

            ViewHolderTopics(View view) {
                super(view);
                mBlogImage = (ImageView) view.findViewById(R.id.BlogImage);
                mBlogTitle = (TextView) view.findViewById(R.id.BlogTitle);
                mBlogDate = (TextView) view.findViewById(R.id.BlogDate);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainItem item = mMainList.get(getAdapterPosition());
                        BlogBean bean = (BlogBean)item.itemData;
                        String link = bean.getLink();
                        if (Util.isEmpty(link)) {
                            return;
                        }

                        MoraWebView.start(getApplicationContext(), link);
                    }
                });
            }
        }

        /**
         * Notice row; a click opens NoticeViewText at the position setMainList stored in the bean.
         */
        public class ViewHolderNotice extends RecyclerView.ViewHolder {
            public View mRootLayout;
            public ImageView mReadMarkIcon;
            public TextView mTitle;
            public TextView mContext;
            public TextView mDate;

            public ViewHolderNotice(View view) {
                super(view);
                mRootLayout = view;
                mReadMarkIcon = view.findViewById(R.id.Read_Mark_Icon);
                mTitle = (TextView) view.findViewById(R.id.Title);
                mContext = (TextView) view.findViewById(R.id.Context);
                mDate = (TextView) view.findViewById(R.id.Date);

                mRootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainItem item = mMainList.get(getAdapterPosition());
                        NoticeBean bean = (NoticeBean) item.itemData;

                        Intent intent = new Intent(MusicTop.this, NoticeViewText.class);
                        intent.putExtra("NOTICEPOSITION", bean.position);
                        intent.putExtra("FROM_ACTIVITY_TAG", 1);
                        startActivity(intent);
                    }
                });
            }
        }

        /**
         * Shared by the top banner, banner, feature grid and user menu rows; each nests its own
         * RecyclerView, which onBindViewHolder configures.
         */
        public class ViewHolderRecyclerView extends RecyclerView.ViewHolder {
            public View mRootLayout;
            public RecyclerView mRecyclerView;
            public ViewHolderRecyclerView(View view) {
                super(view);
                mRootLayout = view;
                mRecyclerView = (RecyclerView) view.findViewById(R.id.RecyclerView);
            }
        }
        /**
         * The "more" click listener is set here and again during binding; binding also hides the
         * link unless the ranking has more than RANK_MAX_CNT entries.
         */
        public class ViewHolderRankSingle extends RecyclerView.ViewHolder {
            public View mRootLayout;
            public TextView mRankTitle;
            public TextView mRankMore;
            public RecyclerView mRecyclerView;
            public ViewHolderRankSingle(View view) {
                super(view);
                mRootLayout = view;
                mRankTitle = view.findViewById(R.id.ranking_title);
                mRankMore = view.findViewById(R.id.ranking_more);
                mRecyclerView = view.findViewById(R.id.rankingRecyclerView);

                // On Click
                mRankMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 0 asks the Ranking screen for singles.
                        rankMoreClick(0);
                    }
                });
            }
        }

        public class ViewHolderRankAlbum extends RecyclerView.ViewHolder {
            public View mRootLayout;
            public TextView mRankTitle;
            public TextView mRankMore;
            public RecyclerView mRecyclerView;
            public ViewHolderRankAlbum(View view) {
                super(view);
                mRootLayout = view;
                mRankTitle = view.findViewById(R.id.ranking_title);
                mRankMore = view.findViewById(R.id.ranking_more);
                mRecyclerView = view.findViewById(R.id.rankingRecyclerView);

                // On Click
                mRankMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 1 asks the Ranking screen for albums.
                        rankMoreClick(1);
                    }
                });
            }
        }

        public class ViewHolderCopyright extends RecyclerView.ViewHolder {
            public View mRootLayout;
            public ViewHolderCopyright(View view) {
                super(view);
                mRootLayout = view;
            }
        }

        /**
         * init comes from BaseRecyclerViewAdapter and receives the activity; the list is stored as
         * given.
         */
        public MainRecyclerAdapter(MoraActivity moraActivity, ArrayList<MainItem> list) {
            init(moraActivity);
            mMainList = list;
        }

        /**
         * Inflates a layout per view type; a type not listed returns a null holder.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            RecyclerView.ViewHolder viewHolder = null;

            switch (viewType) {
                case MusicTop.ITEM_TYPE_TOP_BANNER:
                case MusicTop.ITEM_TYPE_BANNER:
                    viewHolder = new ViewHolderRecyclerView(LayoutInflater.from(
                            viewGroup.getContext()).inflate(R.layout.music_top_banner, viewGroup, false));
                    break;
                case MusicTop.ITEM_TYPE_BANNER_GRID:
                    View gridView = LayoutInflater.from(
                            viewGroup.getContext()).inflate(R.layout.music_top_banner, viewGroup, false);
                    RelativeLayout gridRootLayout = (RelativeLayout) gridView.findViewById(R.id.RootLayout);
                    // The feature grid height is fixed when the holder is created, from the
                    // feature count at that time.
                    int displayWidth = MusicTop.this.getDisplayWidth();
                    // 表示件数から2列グリッドの高さを算出
                    double featureCnt = mFeatureList.packageList.length < FEATURE_MAX_CNT
                            ? mFeatureList.packageList.length : (double) FEATURE_MAX_CNT;
                    // Height is half the width x 0.4 per row of two. Example: width 1080 with 5
                    // features gives ceil(2.5) = 3 rows, 540 x 0.4 x 3 = 648 px; displayWidth / 2
                    // is integer division, so 1081 also gives 540.
                    int gridHeight = (int) (displayWidth / 2 * 0.4 * Math.ceil(featureCnt / 2.0));
                    gridRootLayout.setLayoutParams(new LinearLayout.LayoutParams(displayWidth, gridHeight));
                    viewHolder = new ViewHolderRecyclerView(gridView);
                    break;
                case MusicTop.ITEM_TYPE_RANKING_TAB:
                    viewHolder = new ViewHolderTab(LayoutInflater.from(
                            viewGroup.getContext()).inflate(R.layout.music_top_ranking_tab_item, viewGroup, false));
                    break;
                case MusicTop.ITEM_TYPE_RANKING_TAB_DUMMY:
                    viewHolder = new ViewHolderTabDummy(LayoutInflater.from(
                            viewGroup.getContext()).inflate(R.layout.music_top_ranking_tab_dummy_item, viewGroup, false));
                    break;
                // These title kinds share item_title; only binding differs, in what the "more"
                // link shows and does.
                case MusicTop.ITEM_TYPE_TITLE:
                case MusicTop.ITEM_TYPE_TITLE_NOTICE:
                case MusicTop.ITEM_TYPE_TITLE_FEATURE:
                case MusicTop.ITEM_TYPE_TITLE_TOPICS:
                case MusicTop.ITEM_TYPE_TITLE_PICK_UP:
                    viewHolder = new TitleViewHolder(LayoutInflater.from(
                            viewGroup.getContext()).inflate(R.layout.item_title, viewGroup, false));
                    break;
                case MusicTop.ITEM_TYPE_NOTICE:
                    viewHolder = new ViewHolderNotice(LayoutInflater.from(
                            viewGroup.getContext()).inflate(R.layout.music_top_notice_item, viewGroup, false));
                    break;
                case MusicTop.ITEM_TYPE_PACKAGE:
                    viewHolder = new ViewHolderPackage(LayoutInflater.from(
                            viewGroup.getContext()).inflate(R.layout.music_top_package_item, viewGroup, false));
                    break;
                case MusicTop.ITEM_TYPE_TOPICS:
                    viewHolder = new ViewHolderTopics(LayoutInflater.from(
                            viewGroup.getContext()).inflate(R.layout.music_top_topics_item, viewGroup, false));
                    break;
                case MusicTop.ITEM_TYPE_COPY_RIGHT:
                    viewHolder = new ViewHolderCopyright(LayoutInflater.from(
                            viewGroup.getContext()).inflate(R.layout.item_copy_right, viewGroup, false));
                    break;
                case MusicTop.ITEM_TYPE_USER_MENU:
                    viewHolder = new ViewHolderRecyclerView(LayoutInflater.from(
                            viewGroup.getContext()).inflate(R.layout.music_top_user_menu, viewGroup, false));
                    break;
                case MusicTop.ITEM_TYPE_RANK_SINGLE:
                    viewHolder = new ViewHolderRankSingle(LayoutInflater.from(
                            viewGroup.getContext()).inflate(R.layout.music_top_ranking, viewGroup, false));
                    break;
                case MusicTop.ITEM_TYPE_RANK_ALBUM:
                    viewHolder = new ViewHolderRankAlbum(LayoutInflater.from(
                            viewGroup.getContext()).inflate(R.layout.music_top_ranking, viewGroup, false));
                    break;
                // Uses the same title layout; binding fills it from a two-element array of title
                // and link.
                case MusicTop.ITEM_TYPE_TITLE_MORE_LINK:
                    viewHolder = new TitleViewHolder(LayoutInflater.from(
                            viewGroup.getContext()).inflate(R.layout.item_title, viewGroup, false));
                    break;
                // A separate layout for a clip section whose caption is empty; binding leaves it
                // untouched.
                case MusicTop.ITEM_TYPE_TITLE_EMPTY:
                    viewHolder = new TitleViewHolder(LayoutInflater.from(
                            viewGroup.getContext()).inflate(R.layout.item_title_empty, viewGroup, false));
                    break;
                case MusicTop.ITEM_TYPE_CREATE_SHORTCUT:
                    viewHolder = new ViewHolderCreateShortcut(LayoutInflater.from(
                            viewGroup.getContext()).inflate(R.layout.item_create_shortcut, viewGroup, false));
                    break;
                default:
            }

            return viewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the MainItem's itemType, which is why the ITEM_TYPE values must match the
            // onCreateViewHolder cases.
            return mMainList.get(position).itemType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Any exception while binding is logged, and the row keeps whatever had been set
            // before the failure.
            try {
                switch (viewHolder.getItemViewType()) {
                    case MusicTop.ITEM_TYPE_TOP_BANNER:
                        // Every bind of the top banner creates a new layout manager and adapter,
                        // scrolls back to the middle, and replaces the shared fields the
                        // auto-scroll runnable reads.
                        ViewHolderRecyclerView viewHolderTopBanner = (ViewHolderRecyclerView) viewHolder;
                        mTopBannerRecyclerView = viewHolderTopBanner.mRecyclerView;
                        mTopBannerRecyclerView.setHasFixedSize(true);

                        Context context = getApplicationContext();
                        final SmoothScrollerLinearLayoutManager topBannerLayoutManager;

                        topBannerLayoutManager = new SmoothScrollerLinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
                        mTopBannerRecyclerView.setLayoutManager(topBannerLayoutManager);
                        mTopBannerRecyclerView.setNestedScrollingEnabled(false);

                        mTopBannerAdapter = new BannerAdapter(
                                MusicTop.this, (PackageMoaiListBean) mMainList.get(position).itemData,
                                0, R.layout.music_top_top_banner_item, true, mTopBannerWidth, mTopBannerHeight);
                        mTopBannerRecyclerView.setAdapter(mTopBannerAdapter);

                        // Example: 10 banners give a starting index of 5.
                        mTopBannerAutoScrollInitPos = mTopBannerAdapter.getItemCount()/2;
                        topBannerLayoutManager.scrollToPosition(mTopBannerAutoScrollInitPos);

                        // Clears listeners from earlier binds before adding the snapping listener,
                        // so only one is active.
                        mTopBannerRecyclerView.clearOnScrollListeners();
                        mTopBannerRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                super.onScrolled(recyclerView, dx, dy);

                                // A dx of 0 counts as leftward.
                                mIsTopBannerScrollRight = (dx > 0);
                            }

                            @Override
                            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                super.onScrollStateChanged(recyclerView, newState);

                                // When scrolling stops, snaps to the nearest item in the direction
                                // of travel. Example, display 1080 moving right: first item left
                                // offset 300 gives 1080 > 900, snapping back to the first visible
                                // item; offset 400 gives 1080 <= 1200, snapping to the last
                                // visible one. Moving left tests the second item's offset the same
                                // way.
                                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                    try {
                                        View firstItemView = topBannerLayoutManager.getChildAt(0);
                                        View secondItemView = topBannerLayoutManager.getChildAt(1);

                                        int firstItemLeftOffset = 0;
                                        int secondItemLeftOffset = 0;

                                        if (null != firstItemView) {
                                            firstItemLeftOffset = Math.abs(topBannerLayoutManager.getDecoratedLeft(firstItemView));
                                        }
                                        if (null != secondItemView) {
                                            secondItemLeftOffset = Math.abs(topBannerLayoutManager.getDecoratedLeft(secondItemView));
                                        }

                                        int position;

                                        if (mIsTopBannerScrollRight) {
                                            if (mDisplayWidth > firstItemLeftOffset * 3) {
                                                position = topBannerLayoutManager.findFirstVisibleItemPosition();
                                            } else {
                                                position = topBannerLayoutManager.findLastVisibleItemPosition();
                                            }
                                        } else {
                                            if (mDisplayWidth > secondItemLeftOffset * 3) {
                                                position = topBannerLayoutManager.findLastVisibleItemPosition();
                                            } else {
                                                position = topBannerLayoutManager.findFirstVisibleItemPosition();
                                            }
                                        }

                                        // A position of -1 (nothing visible) skips the scroll.
                                        if (position >= 0) {
                                            recyclerView.smoothScrollToPosition(position);
                                        }
                                    } catch (Exception e) {
                                        MLog.e(e.getMessage(), e);
                                    }
                                }
                            }
                        });

                        break;

                    case MusicTop.ITEM_TYPE_TOPICS:
                        BlogBean bean = (BlogBean)mMainList.get(position).itemData;

                        ViewHolderTopics viewHolderTopics = (ViewHolderTopics) viewHolder;
                        viewHolderTopics.mBlogTitle.setText(bean.getTitle());
                        viewHolderTopics.mBlogDate.setText(bean.getPubDate());

                        // An empty image URL skips the load, leaving the image view as it was.
                        if (!Util.isEmpty(bean.getImage())) {
                            Picasso.with(getApplicationContext()).load(bean.getImage()).into(viewHolderTopics.mBlogImage);
                        }
                        break;

                    case MusicTop.ITEM_TYPE_NOTICE:
                        NoticeBean noticeBean = (NoticeBean) mMainList.get(position).itemData;

                        ViewHolderNotice noticeViewHolder = (ViewHolderNotice) viewHolder;
                        // The mark is made visible first and hidden only when readFlg is true, so
                        // a recycled row never keeps a stale state.
                        noticeViewHolder.mReadMarkIcon.setVisibility(View.VISIBLE);
                        if (noticeBean.readFlg) {
                            noticeViewHolder.mReadMarkIcon.setVisibility(View.INVISIBLE);
                        }

                        noticeViewHolder.mTitle.setText(noticeBean.title);
                        noticeViewHolder.mContext.setText(noticeBean.context);
                        try {
                            // A date that cannot be formatted shows as empty text instead of
                            // failing the whole row.
                            noticeViewHolder.mDate.setText(Util.getOnlyDateStr(noticeBean.startDate));
                        } catch(Exception e) {
                            noticeViewHolder.mDate.setText("");
                            MLog.e(e.getMessage(), e);
                        }

                        break;
                    case MusicTop.ITEM_TYPE_TITLE:
                        TitleViewHolder titleViewHolder = (TitleViewHolder) viewHolder;
                        String titleStr = (String) mMainList.get(position).itemData;
                        titleViewHolder.mTitle.setText(titleStr);
                        // Plain titles hide the "more" link, which a recycled holder may still
                        // show.
                        titleViewHolder.mMore.setVisibility(View.GONE);
                        break;

                    case MusicTop.ITEM_TYPE_PACKAGE:
                        setPackageLayout((ViewHolderPackage) viewHolder,
                                (MaterialBean) mMainList.get(position).itemData);
                        break;

                    case MusicTop.ITEM_TYPE_TITLE_PICK_UP:
                        TitleViewHolder pickupTitleViewHolder = (TitleViewHolder) viewHolder;
                        String pickupTitleStr = (String) mMainList.get(position).itemData;
                        pickupTitleViewHolder.mTitle.setText(pickupTitleStr);
                        pickupTitleViewHolder.mMore.setText(R.string.COMMON_STR_DEFAULT_LIST_MORE);
                        pickupTitleViewHolder.mMore.setVisibility(View.VISIBLE);
                        pickupTitleViewHolder.mMore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // goNewRelease picks the NewRelease mode from the current genre.
                                goNewRelease();
                            }
                        });
                        break;

                    case MusicTop.ITEM_TYPE_TITLE_FEATURE:
                        TitleViewHolder featureTitleViewHolder = (TitleViewHolder) viewHolder;
                        String featureTitleStr = (String) mMainList.get(position).itemData;
                        featureTitleViewHolder.mTitle.setText(featureTitleStr);
                        featureTitleViewHolder.mMore.setText(R.string.COMMON_STR_FEATURE_LIST_MORE);
                        featureTitleViewHolder.mMore.setVisibility(View.VISIBLE);
                        featureTitleViewHolder.mMore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Feature "more" opens the URL Property provides in the in-app web
                                // view.
                                MoraWebView.start(getApplicationContext(), Property.getFeatureMoreUrl());
                            }
                        });
                        break;

                    case MusicTop.ITEM_TYPE_TITLE_TOPICS:
                        TitleViewHolder topicsTitleViewHolder = (TitleViewHolder) viewHolder;
                        String topicsTitleStr = (String) mMainList.get(position).itemData;
                        topicsTitleViewHolder.mTitle.setText(topicsTitleStr);
                        topicsTitleViewHolder.mMore.setText(R.string.COMMON_STR_DEFAULT_LIST_MORE);
                        topicsTitleViewHolder.mMore.setVisibility(View.VISIBLE);
                        topicsTitleViewHolder.mMore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Blog "more" opens the blog URL from Property.
                                MoraWebView.start(getApplicationContext(), Property.getMoraBlogUrl());
                            }
                        });
                        break;

                    case MusicTop.ITEM_TYPE_TITLE_NOTICE:
                        TitleViewHolder noticeTitleViewHolder = (TitleViewHolder) viewHolder;
                        String noticeTitleStr = (String) mMainList.get(position).itemData;
                        noticeTitleViewHolder.mTitle.setText(noticeTitleStr);
                        noticeTitleViewHolder.mMore.setText(R.string.COMMON_STR_NOTICE_LIST_MORE);
                        noticeTitleViewHolder.mMore.setVisibility(View.VISIBLE);
                        noticeTitleViewHolder.mMore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Notice "more" opens the full Notice list activity.
                                Intent intent = new Intent(MusicTop.this, Notice.class);
                                startActivity(intent);
                            }
                        });

                        break;
                    case MusicTop.ITEM_TYPE_BANNER:
                        // Each bind creates a horizontal layout manager and a BannerAdapter sized
                        // with mBannerWidth and mBannerHeight.
                        ViewHolderRecyclerView viewHolderBanner = (ViewHolderRecyclerView) viewHolder;
                        RecyclerView bannerRecyclerView = viewHolderBanner.mRecyclerView;
                        bannerRecyclerView.setHasFixedSize(true);

                        context = getApplicationContext();
                        LinearLayoutManager bannerLayoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
                        bannerRecyclerView.setLayoutManager(bannerLayoutManager);

                        bannerRecyclerView.setNestedScrollingEnabled(false);
                        bannerRecyclerView.setAdapter(new BannerAdapter(
                                MusicTop.this,
                                (PackageMoaiListBean) mMainList.get(position).itemData,
                                0,
                                R.layout.music_top_banner_item,
                                false,
                                mBannerWidth, mBannerHeight));

                        break;

                    case MusicTop.ITEM_TYPE_BANNER_GRID:
                        ViewHolderRecyclerView viewHolderGrid = (ViewHolderRecyclerView) viewHolder;
                        RecyclerView gridRecyclerView = viewHolderGrid.mRecyclerView;
                        gridRecyclerView.setHasFixedSize(true);

                        context = getApplicationContext();
                        // Two columns, matching the halving of the feature count used to set the
                        // row height in onCreateViewHolder.
                        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
                        gridRecyclerView.setLayoutManager(gridLayoutManager);

                        gridRecyclerView.setNestedScrollingEnabled(false);
                        gridRecyclerView.setAdapter(new BannerAdapter(
                                MusicTop.this,
                                (PackageMoaiListBean) mMainList.get(position).itemData,
                                8,
                                R.layout.music_top_banner_item,
                                false,
                                mBannerGridWidth, mBannerGridHeight));

                        break;

                    case MusicTop.ITEM_TYPE_USER_MENU:
                        ViewHolderRecyclerView viewHolderUserMenu = (ViewHolderRecyclerView) viewHolder;
                        RecyclerView userMenuRecyclerView = viewHolderUserMenu.mRecyclerView;
                        userMenuRecyclerView.setHasFixedSize(true);

                        context = getApplicationContext();

                        LinearLayoutManager userMenuLayoutManager = new LinearLayoutManager(context);
                        userMenuRecyclerView.setLayoutManager(userMenuLayoutManager);

                        userMenuRecyclerView.setNestedScrollingEnabled(false);
                        // Replaces the shared adapter reference, whose login state customOnResume
                        // compares on the next resume.
                        mUserMenuAdapter = new UserMenuAdapter(MusicTop.this, mUserMenuList);
                        userMenuRecyclerView.setAdapter(mUserMenuAdapter);

                        break;

                    case MusicTop.ITEM_TYPE_RANKING_TAB:
                        ViewHolderTab viewHolderTab = (ViewHolderTab) viewHolder;
                        // The sub-tab row is filled each time it is bound.
                        setTabLayout(viewHolderTab.mTabLayout);
                        break;
                    case MusicTop.ITEM_TYPE_RANK_ALBUM:
                        ViewHolderRankAlbum viewHolderRankAlbum = (ViewHolderRankAlbum) viewHolder;
                        viewHolderRankAlbum.mRankTitle.setText(getString(R.string.COMMON_STR_RANKING_ALBUM));
                        int rankAlbumSize = 0;
                        if (mRankingAlbumList != null && mRankingAlbumList.rankingList != null) {
                            rankAlbumSize = mRankingAlbumList.rankingList.length;
                        }
                        viewHolderRankAlbum.mRankMore.setVisibility(View.GONE);
                        // The "more" link is shown only above RANK_MAX_CNT entries; otherwise it
                        // stays hidden from the line above.
                        if (MusicTop.RANK_MAX_CNT < rankAlbumSize) {
                            viewHolderRankAlbum.mRankMore.setVisibility(View.VISIBLE);
                            viewHolderRankAlbum.mRankMore.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    rankMoreClick(1);
                                }
                            });
                        }

                        RecyclerView rankingAlbumRecyclerViewHolder = viewHolderRankAlbum.mRecyclerView;
                        rankingAlbumRecyclerViewHolder.setHasFixedSize(true);

                        context = getApplicationContext();

                        final LinearLayoutManager rankAlbumLayoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
                        rankingAlbumRecyclerViewHolder.setLayoutManager(rankAlbumLayoutManager);
                        rankingAlbumRecyclerViewHolder.setNestedScrollingEnabled(false);
                        // Restores the saved offset: after a user scroll of 350 px, item 0 is
                        // placed at -350 so the row reappears where it was left.
                        rankAlbumLayoutManager.scrollToPositionWithOffset(0, mRankAlbumRecyclerViewOffSet * -1);
                        rankingAlbumRecyclerViewHolder.clearOnScrollListeners();
                        rankingAlbumRecyclerViewHolder.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                // The running total of dx is the offset restored on the next bind;
                                // a full rebuild resets it.
                                mRankAlbumRecyclerViewOffSet += dx;
                            }

                            @Override
                            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            }
                        });

                        RankingAlbumAdapter rankingAlbumAdapter = new RankingAlbumAdapter(MusicTop.this, mRankingAlbumList);
                        rankingAlbumRecyclerViewHolder.setAdapter(rankingAlbumAdapter);

                        break;

                    case MusicTop.ITEM_TYPE_RANK_SINGLE:
                        ViewHolderRankSingle viewHolderRankSingle = (ViewHolderRankSingle) viewHolder;
                        // Genre 6 shows a different single-ranking title string.
                        if (StaticInfo.getGenreType() == 6) {
                            viewHolderRankSingle.mRankTitle.setText(getString(R.string.COMMON_STR_RANKING_VIDEO_SINGLE));
                        } else {
                            viewHolderRankSingle.mRankTitle.setText(getString(R.string.COMMON_STR_RANKING_SINGLE));
                        }
                        int RankingSingleSize = 0;
                        if (mRankingSingleList != null && mRankingSingleList.rankingList != null) {
                            RankingSingleSize = mRankingSingleList.rankingList.length;
                        }
                        viewHolderRankSingle.mRankMore.setVisibility(View.GONE);
                        if (MusicTop.RANK_MAX_CNT < RankingSingleSize) {
                            viewHolderRankSingle.mRankMore.setVisibility(View.VISIBLE);
                            viewHolderRankSingle.mRankMore.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    rankMoreClick(0);
                                }
                            });
                        }

                        RecyclerView rankingSingleRecyclerViewHolder = viewHolderRankSingle.mRecyclerView;
                        rankingSingleRecyclerViewHolder.setHasFixedSize(true);

                        // Kept in a field so sendListenFromService and updateListenView can
                        // forward player events to it.
                        mRankSingleAdapter = new RankingSingleAdapter(MusicTop.this, mRankingSingleList);
                        rankingSingleRecyclerViewHolder.setAdapter(mRankSingleAdapter);

                        context = getApplicationContext();
                        final SmoothScrollerLinearLayoutManager rankSingleLayoutManager = new SmoothScrollerLinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
                        rankingSingleRecyclerViewHolder.setLayoutManager(rankSingleLayoutManager);

                        rankingSingleRecyclerViewHolder.setNestedScrollingEnabled(false);
                        rankSingleLayoutManager.scrollToPositionWithOffset(0, mRankSingleRecyclerViewOffSet * -1);
                        rankingSingleRecyclerViewHolder.clearOnScrollListeners();
                        rankingSingleRecyclerViewHolder.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                                mRankSingleRecyclerViewOffSet += dx;
                                mIsRankingSingleScrollRight = (dx > 0);
                            }
                            @Override
                            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                                // Snaps only when the first item's left edge is off screen
                                // (negative). Moving right: if the last item is visible it scrolls
                                // to it; otherwise, with display 1080 and left -200 (1080 > 800)
                                // it scrolls by -200 back to that item, while left -300 (1080 <=
                                // 1200) scrolls by the second item's left edge to move forward.
                                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                    try {
                                        int first = rankSingleLayoutManager.getDecoratedLeft(rankSingleLayoutManager.getChildAt(0));
                                        if (first < 0) {
                                            if (mIsRankingSingleScrollRight) {
                                                int lastVisibleItem = rankSingleLayoutManager.findLastVisibleItemPosition();
                                                if (lastVisibleItem >= 0 && lastVisibleItem >= (mRankSingleAdapter.getItemCount() - 1)) {
                                                    recyclerView.smoothScrollToPosition(lastVisibleItem);
                                                } else {

                                                    int scrollDist = 0;
                                                    if (mDisplayWidth > Math.abs(first) * 4) {
                                                        int firstCache = rankSingleLayoutManager.getDecoratedLeft(rankSingleLayoutManager.getChildAt(0));
                                                        scrollDist = firstCache;
                                                    } else {
                                                        int secondCache = rankSingleLayoutManager.getDecoratedLeft(rankSingleLayoutManager.getChildAt(1));
                                                        scrollDist = secondCache;
                                                    }
                                                    recyclerView.smoothScrollBy(scrollDist, 0);

                                                }

                                            } else {
                                                // Moving left compares the second item's left edge
                                                // the same way and scrolls either by it or by the
                                                // first item's left edge.
                                                int scrollDist = 0;
                                                int secondCache = rankSingleLayoutManager.getDecoratedLeft(rankSingleLayoutManager.getChildAt(1));
                                                if (mDisplayWidth > Math.abs(secondCache) * 4) {
                                                    int secondCache2 = rankSingleLayoutManager.getDecoratedLeft(rankSingleLayoutManager.getChildAt(1));
                                                    scrollDist = secondCache2;
                                                } else {
                                                    int firstCache = rankSingleLayoutManager.getDecoratedLeft(rankSingleLayoutManager.getChildAt(0));
                                                    scrollDist = firstCache;
                                                }
                                                recyclerView.smoothScrollBy(scrollDist, 0);
                                            }
                                        }
                                    } catch(Exception e) {
                                        MLog.e(e.getMessage(), e);
                                    }
                                }
                            }
                        });


                        break;
                    // itemData is a String array of title and link; an empty link hides "more" and
                    // ends binding early.
                    case MusicTop.ITEM_TYPE_TITLE_MORE_LINK:
                        TitleViewHolder titleWithMoreViewHolder = (TitleViewHolder) viewHolder;
                        final String[] titleMoreLinkList = (String[]) mMainList.get(position).itemData;
                        titleWithMoreViewHolder.mTitle.setText(titleMoreLinkList[0]);
                        if (Util.isEmpty(titleMoreLinkList[1])) {
                            titleWithMoreViewHolder.mMore.setVisibility(View.GONE);
                            break;
                        }
                        titleWithMoreViewHolder.mMore.setText(R.string.COMMON_STR_DEFAULT_LIST_MORE);
                        titleWithMoreViewHolder.mMore.setVisibility(View.VISIBLE);
                        titleWithMoreViewHolder.mMore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The array is final so the click listener can capture the link.
                                MoraWebView.start(getApplicationContext(), titleMoreLinkList[1]);
                            }
                        });
                        break;
                    case MusicTop.ITEM_TYPE_CREATE_SHORTCUT:
                        // The button's click handler is set in the holder's constructor, so
                        // binding has nothing to fill.
                        ViewHolderCreateShortcut createShortcutViewHolder = (ViewHolderCreateShortcut) viewHolder;
                        break;
                }
            } catch (Exception e) {
                MLog.e(e.getMessage(), e);
            }

        }

        @Override
        public int getItemCount() {
            return mMainList.size();
        }


        /**
         * Tabs are created only when the layout has none; the tab for mTabType is selected before
         * this call's listener is attached, so that selection does not rebuild the list.
         */
        private void setTabLayout(TabLayout tabLayout) {
            if (null == tabLayout) {
                return;
            }

            if (tabLayout.getTabCount() == 0) {
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.COMMON_STR_RECOMMENDED)));
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.COMMON_STR_RANK)));
            }
            TabLayout.Tab tab = tabLayout.getTabAt(mTabType);
            if (tab != null) {
                tab.select();
            }

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Acts only on an actual change. While a pull-to-refresh is running the change
                    // is ignored, so it cannot clash with the rebuild refreshAll posts.
                    if (mTabType != tab.getPosition()) {
                        // 更新中はタブ変更を許可しない
                        if (null != mSwipeRefreshLayout
                                && mSwipeRefreshLayout.isRefreshing()) {
                            return;
                        }

                        // TABを変えた場合はプレーヤーの再生を停止させる
                        try {
                            // Playback is stopped on every sub-tab change; a RemoteException is
                            // logged and the switch continues.
                            mMoraPlayerService.finish();
                        } catch (RemoteException e) {
                            MLog.e("mMoraPlayerService.finish() error:" + e.getMessage(), e);
                        }

                        // mTabType must be set before setMainList(false), which chooses the new
                        // rows from it.
                        mTabType = tab.getPosition();
                        setMainList(false);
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
         * rankType 0 is singles and 1 is albums. The genre id matches the first argument
         * setListData passes to Ranking.getRankingListBean; genre types not listed send neither
         * the genre nor the period extra.
         */
        private void rankMoreClick(int rankType) {
            Intent intent = new Intent(MusicTop.this, Ranking.class);
            intent.putExtra("INTENT_PARAM_TYPE", rankType);
            int genreId;
            switch(StaticInfo.getGenreType()) {
                case 1:
                    genreId = 0;
                    intent.putExtra("INTENT_PARAM_GENRE", genreId);
                    intent.putExtra("INTENT_PARAM_PERIOD", 0);
                    break;
                case 2:
                    genreId = 4;
                    intent.putExtra("INTENT_PARAM_GENRE", genreId);
                    intent.putExtra("INTENT_PARAM_PERIOD", 0);
                    break;
                case 3:
                    genreId = 5;
                    intent.putExtra("INTENT_PARAM_GENRE", genreId);
                    intent.putExtra("INTENT_PARAM_PERIOD", 0);
                    break;
                case 6:
                    genreId = 7;
                    intent.putExtra("INTENT_PARAM_GENRE", genreId);
                    intent.putExtra("INTENT_PARAM_PERIOD", 0);
                    break;
                case 7:
                    genreId = 1;
                    intent.putExtra("INTENT_PARAM_GENRE", genreId);
                    intent.putExtra("INTENT_PARAM_PERIOD", 0);
                    break;
                default:
                    break;
            }

            // 既存のRankingより上のActivityを破棄して作り直す
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        private void setPackageLayout(ViewHolderPackage mPackageVh,
                MaterialBean bean) {

            // The row stays hidden while it is filled and is shown at the end; if any step throws,
            // it stays GONE and the error is logged.
            try {

                // ルートレイアウトを非表示.
                mPackageVh.mRootLayout.setVisibility(View.GONE);

                // 項目設定.
                mPackageVh.mTitle.setText(bean.title);
                mPackageVh.mArtist.setText(bean.artistName);

                // The trimmed date feeds both the release label and the NEW check below.
                String date = Util.getOnlyDateStr(bean.dispStartDate).trim();
                String releaseTitle = getString(R.string.COMMON_STR_START_DATE) + getString(R.string.COMMON_STR_SPACE) + date;
                mPackageVh.mReleaseDate.setText(releaseTitle);

                // NEW.
                if (Util.isDateNew(date, 14)) {
                    mPackageVh.mNewIcon.setVisibility(View.VISIBLE);
                } else {
                    mPackageVh.mNewIcon.setVisibility(View.GONE);
                }

                // ハイレゾ種別
                switch(bean.mediaType) {
                    case 8:
                    case 9:
                    case 10:
                        mPackageVh.mHiresIcon.setVisibility(View.VISIBLE);
                        break;
                    default:
                        mPackageVh.mHiresIcon.setVisibility(View.GONE);
                }

                mPackageVh.mPackageComment.setVisibility(View.GONE);

                // Only a null comment hides the field; any non-null text, even empty, makes it
                // visible.
                if(bean.packageComment != null) {

                    mPackageVh.mPackageComment.setText(bean.packageComment);
                    mPackageVh.mPackageComment.setVisibility(View.VISIBLE);
                }

                String artUrl = "";
                // fullsizeimageが空の場合はlistimageを使う.
                if (Util.isEmpty(bean.fullsizeimage)) {
                    artUrl = bean.listimage;
                } else {
                    artUrl = bean.fullsizeimage;
                }

                if (!artUrl.startsWith("http://")
                        && !artUrl.startsWith("https://")) {
                    artUrl = bean.packageUrl + artUrl;
                }

                // 画像設定.
                Picasso.with(getApplicationContext()).load(artUrl).placeholder(R.drawable.nowloading_jacket_200).into(mPackageVh.mCoverArt);

                // ルートレイアウトを表示.
                mPackageVh.mRootLayout.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                MLog.e(e.getMessage(), e);
            }
        }

        private void goNewRelease() {

            // Maps the genre to a NewRelease start mode; genre types not listed start nothing.
            switch(StaticInfo.getGenreType()) {
                case 1:
                case 2:
                case 4:
                    NewRelease.start(MusicTop.this, 0);
                    break;
                case 3:
                    NewRelease.start(MusicTop.this, 1);
                    break;
                case 6:
                    NewRelease.start(MusicTop.this, 3);
                    break;
                case 7:
                    NewRelease.start(MusicTop.this, 4);
                    break;
                default:
                    // 無し.
                    break;
            }

        }
    }

    /**
     * Declared outside the adapter but created by it for ITEM_TYPE_CREATE_SHORTCUT. The click asks
     * the launcher to pin a shortcut when ShortcutManager reports support, and otherwise shows an
     * alert.
     */
    public class ViewHolderCreateShortcut extends RecyclerView.ViewHolder {
        public View mRootLayout;
        public View mButton;
        public ViewHolderCreateShortcut(View view) {
            super(view);
            mRootLayout = view;
            mButton = (Button) view.findViewById(R.id.create_shortcut_button);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context context = getApplicationContext();
                    ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                    boolean pinShortcutSupported = shortcutManager.isRequestPinShortcutSupported();
                    if (pinShortcutSupported) {
                        // If the package lookup fails, the shortcut's link carries "unknown" where
                        // the version name would go.
                        String versionName = "unknown";
                        PackageManager packageManager = getBaseContext().getPackageManager();
                        try {
                            versionName = packageManager.getPackageInfo("jp.co.selrolix.moratouch", 0).versionName;
                        } catch (PackageManager.NameNotFoundException e){

                        }

                        // The shortcut opens a VIEW intent whose query includes the app version,
                        // labelled and iconed from resources.
                        ShortcutInfo shortcutInfo =
                                new ShortcutInfo.Builder(context, "mora_browser_store_shortcut")
                                        .setShortLabel(getString(R.string.SHORTCUT_MORA_BROWSER_STORE))
                                        .setIcon(Icon.createWithResource(context, R.drawable.mora_sc))
                                        .setIntent(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://store.example?cpid=moraAndroidApp.v." + versionName)))
                                        .build();

                        // The result intent from createShortcutResultIntent is wrapped in an
                        // immutable broadcast PendingIntent and passed as the callback for a
                        // successful pin.
                        shortcutManager.requestPinShortcut(shortcutInfo,
                                PendingIntent.getBroadcast(context, 0,
                                        shortcutManager.createShortcutResultIntent(shortcutInfo), PendingIntent.FLAG_IMMUTABLE
                                ).getIntentSender()
                        );


                    } else {
                        // ショートカット非対応の旨をダイアログ表示
                        showAlertDialog(null, getString(R.string.ERR_MSG_SHORTCUT_NOT_SUPPORT));
                    }
                }
            });
        }
    }

    /**
     * The override has an empty body, so declining the retry dialog takes no action on this
     * screen.
     */
    @Override
    public void showErrDialogRetryNoClick(Exception e) {
    }

    @Override
    protected void sendListenFromService() {

        // Forwards player service events to the single-ranking adapter only once that row has been
        // bound.
        if(mRankSingleAdapter != null) {
            mRankSingleAdapter.sendListenFromService();
        }
    }

    @Override
    public void updateListenView(int seqId,String materialNo){
        // The sequence id and material number are not used here; the adapter refreshes its own
        // listen state.
        if(mRankSingleAdapter != null) {
            mRankSingleAdapter.updateListenView();
        }
    }

    /**
     * Stops any running cycle so two runnables never share the handler, then schedules a loop. The
     * first tick, after 1 s, only sets mFlingGalleryIsNotNull; later ticks every 2 s jump to the
     * middle on the first pass and then smooth-scroll one index at a time. Example with 10
     * banners: 5, 6, ..., 9, after which ticks keep rescheduling without scrolling.
     */
    private void flingStart() {
        flingStop();
        mTopBannerAutoScrollPos = 0;
        mFlingRunnable = new Runnable() {
            @Override
            public void run() {
                // バナー未表示またはダイアログ表示中はスキップして再試行
                if (null == mTopBannerRecyclerView || mFlingIsShowDialog) {
                    // While the banner is unbound or a dialog is open, the runnable retries every
                    // second without counting as a tick.
                    mHandler.postDelayed(mFlingRunnable, 1000);
                    return;
                }

                // 初回はスクロールせずに通過させる
                if (mFlingGalleryIsNotNull) {
                    if (0 < mTopBannerAdapter.getItemCount()) {
                        if (mTopBannerAutoScrollPos == 0) {
                            mTopBannerRecyclerView.scrollToPosition(mTopBannerAutoScrollInitPos);
                            mTopBannerAutoScrollPos = mTopBannerAutoScrollInitPos;
                        }

                        // Scrolling stops once the index reaches the item count, so the index is
                        // never out of range.
                        if (mTopBannerAdapter.getItemCount() > mTopBannerAutoScrollPos) {
                            mTopBannerRecyclerView.smoothScrollToPosition(mTopBannerAutoScrollPos++);
                        }
                    }

                } else {
                    // 通過させる
                    mFlingGalleryIsNotNull = true;
                }

                mHandler.postDelayed(mFlingRunnable, 2000);
            }
        };

        // 初回は1秒後に開始
        mFlingGalleryIsNotNull = false;
        mHandler.postDelayed(mFlingRunnable, 1000);
    }

    /**
     * Removes pending ticks and drops the runnable; only flingStart, called on resume, after a
     * rebuild, or after refreshAll, starts it again.
     */
    private void flingStop() {
        if (null != mFlingRunnable) {
            mHandler.removeCallbacks(mFlingRunnable);
            mFlingRunnable = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch anywhere stops the auto-scroll, so it does not move a banner the user is
        // handling.
        flingStop();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down half stops the auto-scroll; key-up events pass straight through.
        if (KeyEvent.ACTION_DOWN == event.getAction()) {
            flingStop();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        // Trackball input stops the auto-scroll the same way touches do.
        flingStop();
        return super.dispatchTrackballEvent(ev);
    }



}
