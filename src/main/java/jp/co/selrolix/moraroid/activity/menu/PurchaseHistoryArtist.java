/*
 * Shows the signed-in user's purchase history grouped by artist, read from a local table, with a
 * hiragana side index for jumping through the list. Each resume rebuilds the adapter list and the
 * index from that table, restores the scroll position, and starts a background task that downloads
 * missing months page by page into the same table. The task stops after any month that had
 * purchases and restarts itself from finishSyncMainThread while months remain and
 * mGetPurchaseHistory is still true. Leaving through the first tab or an artist row clears that
 * flag and ends the chain. The side index geometry measured in displayIndex is what
 * dispatchTouchEvent uses to turn touches into list positions.
 */
package jp.co.selrolix.moraroid.activity.menu;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

import jp.co.selrolix.moraroid.adapter.PurchaseHistorySearchSuggestionsAdapter;
import jp.co.selrolix.moraroid.bean.ArtistIndexBean;
import jp.co.selrolix.moraroid.bean.PurchaseHistoryTermBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseHistoryResBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseHistoryResultResBean;
import jp.co.selrolix.moraroid.core.MoraThread;
import jp.co.selrolix.moraroid.core.MoraThreadListener;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.db.TablePurchaseHistory;
import jp.co.selrolix.moraroid.db.TablePurchaseHistoryMonth;
import jp.co.selrolix.moraroid.net.MAPFException;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.view.OnListViewGetViewListener;
import jp.co.selrolix.moraroid.view.OnListViewItemClickListener;
import jp.co.selrolix.moraroid.widget.ListViewAdapter;
import jp.co.selrolix.moraroid.widget.ListViewLayoutManager;
import jp.co.selrolix.moratouch.R;

/**
 * Also serves as its own pull-to-refresh listener; onRefresh only rereads the local table and
 * starts no download.
 */
public class PurchaseHistoryArtist extends ThreadActivity implements SwipeRefreshLayout.OnRefreshListener {
    private static final String LOG_TAG = "PurchaseHistoryArtist->";

    private ProgressBar mProgressBar;     // プログレスバー
    private SwipeRefreshLayout mSwipeRefreshLayout;	// swiperefreshlayout
    private TabLayout mTabLayout;

    // 全購入履歴月リスト
    private ArrayList<String> mTargetMonthList;
    // 履歴取得月リスト
    private ArrayList<String> mGetMonthList;
    // 全購入履歴月数
    private int mAllGetMonth;
    // AdapterList
    private ArrayList<ArtistIndexBean> mAdapterList = new ArrayList<>();
    // 購入履歴取得スレッドを単一スレッド化するための変数
    private boolean mIsPurchaseHistoryTask = false;
    // 購入履歴を取得するフラグ
    private boolean mGetPurchaseHistory = true;
    // サイドインデックスをタッチしているか
    private boolean mTouchArtistIndex = false;
    // ListViewタッチ時の再描画を抑制するためのフィールド
    int lastTouchIndex = -1;
    // リスト内アイテムをクリックした位置
    private int mClickItemPosition;
    // Artistインデックス
    private ArrayList<Integer> mArtistIndex;
    // Artistインデックス表示用
    private ArrayList<String> mArtistIndexDisplayString;
    // サイドインデックス先頭項目の位置とサイズ
    private int mArtistIndexStartX;
    /**
     * Window y of the first side-index item, set in its layout listener; dispatchTouchEvent
     * subtracts it from a touch y before dividing by mArtistIndexItemY.
     */
    private int mArtistIndexStartY;
    private int mArtistIndexItemX;
    /**
     * Item height is (window height minus start y) / 19.5, so that the at most 19 entries built by
     * setArtistIndexToAdapter fit below the start point; it is both the row height of every index
     * item and the divisor for touch mapping.
     */
    private int mArtistIndexItemY;
    // サイドインデックスの文字サイズ(sp)と余白
    private float mArtistIndexSp;
    /**
     * Top and bottom padding for each index item, computed from the item height in the first
     * item's layout listener.
     */
    private int mArtistIndexPadding;
    // 画面の高さ(ピクセル)
    private int mWindowHeightPixel;

    /**
     * Bound to the main looper so the background download loop can post progress updates, and
     * onRefresh its list rebuild, onto the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing instance in the task instead
     * of stacking a second copy on top.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, PurchaseHistoryArtist.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * onCreate時の初期化
     */
    @Override
    public void threadOnCreateInit() throws Exception {
        super.colorId = 1;

        // 画面を設定
        setContentView(R.layout.menu_purchase_history_artist);

        // ツールバー設定を行う
        Toolbar toolbar = (Toolbar)findViewById(R.id.mora_toolbar);
        setSupportActionBar(toolbar);

        // プログレスバー
        mProgressBar = (ProgressBar) findViewById(R.id.ProgressBarHorizontal);
        // The range of 1000 matches onProgressChanged, which scales the handled-month fraction to
        // 0–1000, giving steps of a tenth of a percent.
        mProgressBar.setMax(1000);
        mProgressBar.setProgress(0);

        // アクションバーを設定する
        mActionBar = getSupportActionBar();

        showActionBar();
        setBackToolBar();
        setNavigationView();
        setToolBarTitle(getString(R.string.PURCHASEHISTORY_PURCHASE));
        setShowProgressDialog(false);	// MoraThread内のプログレスダイアログを非表示にする

        // 画面の高さ.ピクセル単位を取得
        mWindowHeightPixel = getDisplayHeight();

        // リフレッシュを設定
        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_layout);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);
            mSwipeRefreshLayout.setColorSchemeResources(
                    R.color.swipe_refresh_color1,
                    R.color.swipe_refresh_color2,
                    R.color.swipe_refresh_color3,
                    R.color.swipe_refresh_color4
            );
            mSwipeRefreshLayout.setOnRefreshListener(this);
        }

        //タブレイアウトの取得
        mTabLayout = findViewById(R.id.tab_layout);
        //アーティストタブを選択状態にする
        mTabLayout.getTabAt(1).select();

        // タブ選択時の処理
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // The artist tab is selected before this listener is added, so that initial selection
            // fires no callback; only picking tab 0 acts, stopping the download loop and finishing
            // this activity.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab選択
                switch (tab.getPosition()) {
                    case 0:
                        // 購入履歴取得フラグオフ
                        mGetPurchaseHistory = false;
                        // プログレスバーを非表示
                        mProgressBar.setVisibility(View.INVISIBLE);

                        finish();
                        break;
                    // case 1に処理は不要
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
     * onResume時の処理
     */
    @Override
    public void customOnResume() throws Exception {
        super.customOnResume();

        // Any query typed before leaving is dropped on return and the search view is collapsed, so
        // the plain list is shown.
        if (mSearchView != null) {
            mSearchView.clearFocus();
            mSearchView.setQuery("", false);
            mSearchView.onActionViewCollapsed();
        }

        final int SCROLL_POS_DEFAULT = 0;
        // 現在のスクロール位置を保持する変数
        int mScrollPosition = SCROLL_POS_DEFAULT;
        // ListViewの大きさからアイテムポジションの取得のため
        int mScrollPositionTop = 0;

        // 全関連月リストを作る
        mTargetMonthList = new ArrayList<>();
        // mTargetMonthList is created empty here, so mAllGetMonth equals the number of months in
        // the full term; that count stays fixed as the denominator for onProgressChanged while the
        // background loop removes months from mGetMonthList.
        mGetMonthList = PurchaseHistoryTermBean.createInstanceAllTerm().getMonthList();
        mAllGetMonth = mTargetMonthList.size() + mGetMonthList.size();

        // リスト内容とインデックスを作成する
        setArtistIndexToAdapter();

        // サイドインデックス表示
        displayIndex();

        // スクロールポジション保存
        // ListViewの大きさからアイテムポジションの取得
        if (mListView != null) {
            // The position is read from the old list before setListView replaces the adapter, so
            // the first visible row and its pixel offset can be restored afterwards; while
            // mListView is still null the defaults 0 and 0 keep the list at the top.
            mScrollPosition = mListView.getFirstVisiblePosition();
            View firstFirst = mListView.getChildAt(0);
            if (firstFirst != null) {
                mScrollPositionTop = firstFirst.getTop();
            }
        }

        // データ連携をし直す(行を作る)
        setListView();
        mListViewAdapter.notifyDataSetChanged();

        ((ListView) mListView).setSelectionFromTop(mScrollPosition, mScrollPositionTop);

        // フラグON（購入履歴取得）
        mGetPurchaseHistory = true;

        // The flag is set again before starting because an earlier visit may have cleared it, and
        // both the loop and finishSyncMainThread check it to decide whether to continue.
        getPurchaseHistoryMonthTask();
    }

    /**
     * リフレッシュ実行
     */
    @Override
    public void onRefresh() {
        // Only the local table is reread and no download starts; nothing in this class rebuilds
        // the list when a download run ends, so newly stored rows show after a pull or a resume.
        // The scroll position is not restored here, unlike customOnResume.
        try {
            setArtistIndexToAdapter();

            // UIスレッドでリストを作り直す
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setListView();
                    // サイドインデックス表示
                    displayIndex();
                    // The spinner is stopped only after the rebuilt list and index are in place.
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        } catch (Exception e) {
            MLog.e("PurchaseHistoryArtist refresh error", e);
            // On failure the spinner is still stopped so the pull gesture does not stay active,
            // and the error is passed to doException.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
            doException(e);
        }
    }

    /**
     * メニュー作成
     *
     * @param menu
     */
    @Override
    protected void setOptionsMenu(Menu menu) {
        // コンテキストメニューの生成
        menu.clear();
        // メニュー項目の登録
        getMenuInflater().inflate(R.menu.menu_main_purchase_history,menu);

        // SearchView設定
        setSearchView(menu);
    }

    /**
     * メニューアイテムの選択
     * 結果をtrueで返すと、ここで処理完結。falseだと次の選択ハンドラが呼び出される
     *
     * @param item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; returning false leaves every selection, including the search
        // item, to other handlers.
        int menuId = item.getItemId();
        switch (menuId) {
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * SearchView Change Method
     *
     * @param menu
     *          Menu
     */
    @Override
    protected void setSearchView(Menu menu) {
        try {
            // The search item is looked up before the check so it can be hidden and disabled when
            // search is unavailable; any failure while wiring the view is only logged.
            MenuItem mSearchMenu = menu.findItem(R.id.menu_search_view);

            // SearchViewが使用できる場合のみ設定する
            if (isUseSearchView()) {
                mSearchView = (SearchView) mSearchMenu.getActionView();
                MLog.d("PurchaseHistoryArtist.setSearchView() - Got mSearchView.");

                int auto_complete_resouce_id =
                        getResources().getIdentifier(
                                String.valueOf(androidx.preference.R.id.search_src_text), null, null);
                AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) mSearchView.findViewById(auto_complete_resouce_id);
                // A threshold of 1 lets the suggestion list appear after the first typed
                // character.
                autoCompleteTextView.setThreshold(1);

                final PurchaseHistorySearchSuggestionsAdapter searchSuggestionsAdapter = new PurchaseHistorySearchSuggestionsAdapter(this);
                mSearchView.setSuggestionsAdapter(searchSuggestionsAdapter);
                mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                    @Override
                    public boolean onSuggestionClick(int position) {
                        try {
                            // Returning true in every path marks the click as handled, so the
                            // search view does not apply its own handling of the suggestion.
                            if (mSearchView == null || searchSuggestionsAdapter == null) return true;
                            Cursor suggestionCursor = searchSuggestionsAdapter.getCursor();
                            if (suggestionCursor == null) return true;

                            // The text is read from the suggestion column of the adapter cursor's
                            // current row and submitted, which runs onQueryTextSubmit and opens
                            // the search screen.
                            int indexColumnSuggestion = suggestionCursor.getColumnIndex("suggestion");
                            if (indexColumnSuggestion > -1) {
                                mSearchView.setQuery(suggestionCursor.getString(indexColumnSuggestion), true);
                            }
                        } catch (Exception e) {
                            MLog.e("onSuggestionClick error:" + e.getMessage(), e);
                        }
                        return true;
                    }

                    @Override
                    public boolean onSuggestionSelect(int position) {
                        return false;
                    }
                });

                // SearchViewのクエリイベントを設定
                mSearchView.setOnQueryTextListener(this);

                // SearchView初期設定
                mSearchView.setQueryHint(getString(R.string.COMMON_STR_SEARCH_HINT));
                // isShowSearchView tracks whether the search field is open; onKeyDown reads it to
                // route Back to menuSelectHome. It only becomes true when mActionBar is set.
                mSearchView.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mActionBar != null) {
                            // The status of the SearchView has changed from closed to opened.
                            isShowSearchView = true;
                        }
                    }
                });
                // Returning false lets the search view perform its default close.
                mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        // The status of the SearchView has changed from opened to closed.
                        isShowSearchView = false;
                        return false;
                    }
                });
            } else {
                // 検索が使用できない場合は非表示
                mSearchMenu.setVisible(false);
                mSearchMenu.setEnabled(false);
            }
        } catch (Exception e) {
            MLog.e("setSearchView error:" + e.getMessage(), e);
        }
    }

    /**
     * @see androidx.appcompat.widget.SearchView.OnQueryTextListener
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        MLog.d("onQueryTextSubmit");
        // An empty query returns false and changes nothing; any other text is handed to
        // PurchaseHistorySearch under the extra key Keyword.
        if (TextUtils.isEmpty(query)) {
            // 空文字列の場合は、何も行わない。
            return false;
        }

        // Clearing focus hides the keyboard, and the flag is reset so Back takes its normal path
        // afterwards.
        if (mSearchView != null) {
            mSearchView.clearFocus();
            isShowSearchView = false;
        }

        Intent intent = new Intent(PurchaseHistoryArtist.this, PurchaseHistorySearch.class);
        intent.putExtra( "Keyword", query );
        startActivity(intent);

        return true;
    }

    /**
     * Back key press method
     *
     * @param keyCode
     *          int
     * @param event
     *          KeyEvent
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 検索時
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && isShowSearchView) {
            // With search open, Back goes to menuSelectHome and returns false, so the key is not
            // reported as consumed.
            menuSelectHome();
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // バックキーを押したらドロワーを閉じる
            if (closeDrawerLayout()) {
                return false;
            }
        }
        // 通常時
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Otherwise Back leaves the screen: unsetConnectRecv is called, the exit flag is set
            // through Property before finish, and true marks the key as consumed.
            unsetConnectRecv();
            Property.setNeedExitApplication(true);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * タッチ時処理　
     *
     * @param event
     *          MotionEvent
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The event always goes to the normal views first, so list scrolling keeps working; the
        // side index logic then runs on the same event and may replace the returned value.
        boolean superEvent = super.dispatchTouchEvent(event);

        switch (event.getAction()) {
            // タッチ時はドラッグ時と共通の処理を行う
            case MotionEvent.ACTION_DOWN:
                // タッチ中、ドラッグ中
            case MotionEvent.ACTION_MOVE:
                // A move only counts while a down that hit an index entry is active; otherwise it
                // is left to the list.
                if (event.getAction() == (MotionEvent.ACTION_MOVE) && !mTouchArtistIndex) {
                    break;
                }

                final int x = (int) event.getX();
                final int y = (int) event.getY();

                // タッチ時の処理
                if (event.getAction() == (MotionEvent.ACTION_DOWN)) {
                    // サイドインデックスの位置外を選択時
                    if (x < mArtistIndexStartX || mArtistIndexStartX+mArtistIndexItemX < x) {
                        // A down outside the x range from mArtistIndexStartX to that plus the item
                        // width returns true without arming the drag, so following moves are
                        // ignored.
                        return true;
                    }
                }
                // タッチ・ドラッグ共通
                int index = (y-mArtistIndexStartY)/mArtistIndexItemY;
                // 範囲外または前回と同じ場所の場合は何もしない
                if (0 > index || mArtistIndex.size() <= index || index == lastTouchIndex) {
                    // Example: with start y 300 and item height 83, a touch at y 520 gives
                    // (520-300)/83 = 2, the third entry; integer division rounds toward zero, so
                    // touches up to 82 px above the start also give 0. Repeating the last index
                    // skips another setSelection while the finger stays on one item.
                    return true;
                }

                ((ListView) mListView).setSelection(mArtistIndex.get(index));

                // インデックスのタッチ状態を有効にする
                if (event.getAction() == (MotionEvent.ACTION_DOWN)) {
                    // Only a down that hits a valid entry arms the drag; later moves then follow
                    // the finger across entries.
                    mTouchArtistIndex = true;
                }
                // indexを保持
                lastTouchIndex = index;
                return true;

            case MotionEvent.ACTION_UP:
                // フラグOFF
                if(mTouchArtistIndex) {
                    // Lifting the finger disarms the drag and resets lastTouchIndex so the same
                    // entry can be chosen again next time; the up is reported consumed only when a
                    // drag was active.
                    mTouchArtistIndex = false;
                    lastTouchIndex = -1;
                    return true;
                }
        }
        return superEvent;
    }

    @Override
    public void threadOnCreate() throws Exception {

    }


    @Override
    public void threadFinishListener() throws Exception {

    }

    /**
     * 空データ時のビュー
     */
    private OnListViewGetViewListener emptyViewListener = new OnListViewGetViewListener() {
        // Fills the single row declared by setEmptyView with the empty-history message.
        public View onGetView(Context context, int position, View view, ViewGroup parent) throws Exception {
            ((TextView)view.findViewById(R.id.Common_ListItem_Text)).setText(R.string.PURCHASEHISTORY_EMPTY_TEXT);
            setText1Color(view.findViewById(R.id.Common_ListItem_Text));
            view.setClickable(true);
            return view;
        }
    };

    /**
     * リスト項目のビュー
     */
    private OnListViewGetViewListener listItemViewListener = new OnListViewGetViewListener() {
        // Binds the row at position to mAdapterList, whose size setHistoryList used as the row
        // count.
        public View onGetView(Context context, int position, View view, ViewGroup parent) throws Exception {
            ArtistIndexBean purchaseHistoryContentBean = mAdapterList.get(position);

            ((TextView)view.findViewById(R.id.Artist)).setText(purchaseHistoryContentBean.artistName);

            String artWorkurl;
            // Artwork comes from packageUrl joined with fullsizeimage when fullsizeimage is
            // present, else from imageUrl; with neither, no load is started and the image view is
            // left as it is.
            if ( !Util.isEmpty(purchaseHistoryContentBean.fullsizeimage) ) {
                artWorkurl = purchaseHistoryContentBean.packageUrl + purchaseHistoryContentBean.fullsizeimage;
            } else {
                artWorkurl = purchaseHistoryContentBean.imageUrl;
            }
            ImageView artworkView = (ImageView) view.findViewById(R.id.CoverArt);
            if (!Util.isEmpty(artWorkurl)) {
                Picasso.with(getApplicationContext())
                        .load(artWorkurl)
                        .placeholder(R.drawable.nowloading_jacket_200)
                        .into(artworkView);
            }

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
     * リストをタップした時
     */
    private OnListViewItemClickListener listItemClickListener = new OnListViewItemClickListener() {
        public void onViewClick(Context context, int position, View view, ViewGroup parent) throws Exception {
            // クリックした位置を保持
            mClickItemPosition = position;
            final ArtistIndexBean artistIndexBean = mAdapterList.get(position);
            if (artistIndexBean == null) {
                return;
            }
            // 購入履歴取得フラグオフ
            mGetPurchaseHistory = false;
            // プログレスバーを非表示
            mProgressBar.setVisibility(View.INVISIBLE);

            // Clearing mGetPurchaseHistory before opening the details makes the background loop
            // stop at its next check; customOnResume sets it again and restarts the download when
            // this screen returns.
            PurchaseHistoryArtistDetails.start(PurchaseHistoryArtist.this, artistIndexBean.artistNo, artistIndexBean.artistName);
        }
    };

    /**
     * リストビュー作成
     */
    private void setListView() {
        // Each call appends one layout manager, so the old ones are cleared first; otherwise every
        // rebuild would add another block of rows.
        mListViewLayouts.clear();
        // find listview by id
        mListView = (AbsListView)findViewById(R.id.Bookmark_ListView);

        MLog.d(LOG_TAG + "getPurchaseHistory() mAdapterList.size():" + mAdapterList.size());

        // mTargetMonthList stays empty after customOnResume, so the message row appears exactly
        // when the local table gave no artists.
        if (mTargetMonthList.size() == 0 && mAdapterList.size() == 0) {
            setEmptyView();
        } else {
            setHistoryList();
        }

        // Create the list adapter
        mListViewAdapter = new ListViewAdapter(mListView, this, mListViewLayouts);

        ((ListView) mListView).setAdapter(mListViewAdapter);
        setBGColor(mListView);
        // サイドインデックスにも背景色設定
        setBGColor((LinearLayout)findViewById(R.id.side_index));
    }

    /**
     * 空のリストを設定
     */
    private void setEmptyView() {
        // リスト種別生成
        final ListViewLayoutManager emptyLayoutManager = new ListViewLayoutManager(
                1 , R.layout.common_list_item_text, emptyViewListener, null, null, null, null);

        // Registers one message row, drawn by emptyViewListener and with no click listener.
        mListViewLayouts.add(emptyLayoutManager);
    }

    /**
     * リストを設定
     */
    private void setHistoryList() {
        // リスト種別生成
        final ListViewLayoutManager historyLayoutManager = new ListViewLayoutManager(
                mAdapterList.size(), R.layout.menu_purchase_history_artist_content_list,
                listItemViewListener, listItemClickListener, null, null, null);

        // One row per artist, drawn by listItemViewListener and opened by listItemClickListener;
        // the count is taken from mAdapterList at this moment.
        mListViewLayouts.add(historyLayoutManager);
    }

    /**
     * 月ごとの購入履歴取得処理
     */
    private synchronized void getPurchaseHistoryMonthTask() {
        // 単一スレッド化
        mIsPurchaseHistoryTask = true;

        //----Create the thread hander----//
        MoraThread moraThread = new MoraThread(this);
        // MoraThread内のプログレスダイアログを非表示にする
        moraThread.setShowProgressDialog(false);
        // The run works through mGetMonthList from the front on a background thread, removing
        // months as they are handled while onProgressChanged reads its size on the main thread.
        moraThread.start(new MoraThreadListener() {
            /**
             * 原則bgスレッド内で実行する事項を記述。
             * 例：実際のＤＢアクセス、コアロジックの実行
             *
             * @see MoraThreadListener#run()
             */
            @Override
            public Object run() {
                try {
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM");
                    // Month keys are compared with this yyyy/MM string, so the current month is
                    // recognized only if mGetMonthList uses the same form.
                    String presentDate = sdf.format(cal.getTime());

                    // 月ごとに購入履歴を取得する
                    while (mGetMonthList.size() > 0) {
                        // The user id is read again for each month and passed to every table call
                        // below.
                        String amsUserId = StaticInfo.getAmsUserId();
                        MLog.d("mGetMonthList.get(0): " + mGetMonthList.get(0));

                        // 対象月のデータを取得済みか確認
                        if (TablePurchaseHistoryMonth.gotFlag(amsUserId, mGetMonthList.get(0))) {
                            // 対象月のデータが取得済みの場合
                            mGetMonthList.remove(0);
                            // An already-fetched month is dropped without a request; the progress
                            // update is posted because this code runs off the main thread.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // プログレス更新
                                    onProgressChanged();
                                }
                            });
                            // 取得停止していればbreak
                            if (!mGetPurchaseHistory) {
                                break;
                            }
                            continue; // continue
                        }
                        // 対象月のデータを再取得する場合は、ローカルDBのデータ削除
                        TablePurchaseHistory.delete(amsUserId, mGetMonthList.get(0));
                        // A month not yet flagged is first cleared from the local table, so a run
                        // stopped halfway through a month leaves no duplicates: the month was
                        // never flagged and is cleared again on the next run.
                        int pageNum = 1;
                        int totalCnt = 0;
                        // 指定された月のコンテンツを全て取得する

                        while  (mGetPurchaseHistory) {
                            MLog.d(LOG_TAG + "mGetMonthList getPurchaseHistoryMonthTask() month:" + mGetMonthList.get(0));
                            MLog.d(LOG_TAG + "mGetMonthList getPurchaseHistoryMonthTask() pageNum:" + pageNum);
                            // リクエスト実行
                            PurchaseHistoryResBean resBean = PurchaseHistory2.getPurchaseHistory(pageNum, mGetMonthList.get(0));
                            // list[0]の購入情報をDB登録する
                            for (PurchaseHistoryResultResBean contentsInfo : resBean.kindList[0].list) {
                                // The stop flag is checked before each insert so leaving the
                                // screen ends the loop within one entry.
                                if (!mGetPurchaseHistory) {
                                    // 画面を抜けられたらbreak
                                    break;
                                }
                                TablePurchaseHistory.insert(contentsInfo, amsUserId);
                            }
                            if (!mGetPurchaseHistory) {
                                // 画面を抜けられたらbreak
                                break;
                            }

                            // Paging ends once the collected count reaches the total sent with the
                            // page: if each page holds 20 of 45 entries, the counts go 20, 40, 45
                            // and page 3 is the last; a month with total 0 stops after page 1 with
                            // nothing stored.
                            totalCnt += resBean.kindList[0].list.length;
                            MLog.d(LOG_TAG + "getPurchaseHistoryMonthTask() totalCnt:" + totalCnt);
                            // 対象月のコンテンツを全て取得した場合は、ループから抜ける
                            if (totalCnt >= resBean.kindList[0].total) {
                                break;
                            }
                            // ページナンバーをインクリメントする
                            pageNum++;
                        }
                        // Past this check all pages of the month have arrived. The current month
                        // is never flagged, so it is fetched again on every visit; earlier months
                        // are flagged and skipped from then on.
                        if (!mGetPurchaseHistory) {
                            // 画面を抜けられたらbreak
                            break;
                        }
                        // 当月以外は取得済みとする
                        if (!mGetMonthList.get(0).equals(presentDate)) {
                            // ローカルDBに対象月のコンテンツデータ取得済みフラグを登録
                            TablePurchaseHistoryMonth.insert(mGetMonthList.get(0), amsUserId);
                        }

                        // １ヶ月分取得したら、リストから削除する
                        mGetMonthList.remove(0);
                        // プログレス更新
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onProgressChanged();
                            }
                        });

                        // コンテンツがあった月を取得した場合はループから抜ける（残りは再実行で取得）
                        if (totalCnt > 0) {
                            // A month with purchases ends this run, and finishSyncMainThread
                            // starts the next run for the remaining months; months without
                            // purchases are passed through within the same run.
                            break;
                        }
                    }
                } catch (Exception e) {
                    MLog.e("getPurchaseHistoryTask() error:" + e.getMessage(), e);
                    // Errors are returned instead of thrown so finishSyncMainThread handles them
                    // on the main thread; the failed month stays at the front of mGetMonthList,
                    // and since the chain restarts only on a Boolean result, downloading stops
                    // until the next resume.
                    return e;
                }
                return Boolean.TRUE;
            }

            /**
             * Handlerのメインスレッド側で同期して実行するのに使う。例：UIスレッド内での描画処理。
             *
             * @see MoraThreadListener#finishSyncMainThread(java.lang.Object)
             */
            @Override
            public void finishSyncMainThread(Object runReturnValue) {
                // A Boolean result restarts the task while months remain and the flag is on;
                // otherwise MAPFException is tested before the general Exception branch and the
                // error goes to doException.
                if (runReturnValue instanceof Boolean) {
                    if (mGetPurchaseHistory) {
                        // 未取得の月が残っていれば続けて取得する
                        if (mTargetMonthList.size() > 0 || mGetMonthList.size() > 0) {
                            getPurchaseHistoryMonthTask();
                        }
                    }
                } else if (runReturnValue instanceof MAPFException) {
                    MAPFException me = (MAPFException) runReturnValue;
                    doException(me);
                } else if (runReturnValue instanceof Exception) {
                    doException((Exception) runReturnValue);
                }
                mIsPurchaseHistoryTask = false;
            }

        });
    }

    /**
     * プログレス更新時処理
     */
    private void onProgressChanged() {
        // Progress counts months handled out of mAllGetMonth: with 24 months of which 6 remain,
        // (24-6)/24*1000 = 750. Exactly 1000 hides the bar; any lower value shows it.
        int allGetMonth = (mAllGetMonth-mGetMonthList.size()-mTargetMonthList.size());
        int percent = (int)((float)allGetMonth / mAllGetMonth * 1000);
        mProgressBar.setProgress(percent);
        // 取得完了時
        if (percent == 1000) {
            // プログレスバーを非表示
            mProgressBar.setVisibility(View.INVISIBLE);
        } else {
            // プログレスバーを表示
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 購入履歴のアーティスト一覧をAdapterリストに設定し、<br>
     * サイドインデックスの表示文字と対応するリスト位置を作成する<br>
     */
    private void setArtistIndexToAdapter() throws Exception {
        // 小文字を含めたインデックスの配列（ひらがな表となる）
        final char[] INDEX_CHARS = {
                'ぁ', 'ぃ', 'ぅ', 'ぇ', 'ぉ', 'か', 'き', 'く', 'け', 'こ',
                'さ', 'し', 'す', 'せ', 'そ', 'た', 'ち', 'っ', 'て', 'と',
                'な', 'に', 'ぬ', 'ね', 'の', 'は', 'ひ', 'ふ', 'へ', 'ほ',
                'ま', 'み', 'む', 'め', 'も', 'ゃ', ' ', 'ゅ', ' ', 'ょ',
                'ら', 'り', 'る', 'れ', 'ろ', 'ゎ', ' ', 'を', ' ', 'ん', 'ゔ'};
        // インデックス表示用の配列（あかさ・・・となる）
        final char[] INDEX_DISPLAY_CHARS = {'あ', 'か', 'さ', 'た', 'な', 'は', 'ま', 'や', 'ら', 'わ'};
        // 配列クリア
        mAdapterList.clear();
        // 文字探しやすいようにリンクハッシュマップ
        LinkedHashMap<String, Integer> indexList = new LinkedHashMap<>();
        // The two lists are filled in parallel: entry i is the label drawn in the side index and
        // the adapter position jumped to when it is touched.
        mArtistIndexDisplayString = new ArrayList<>();
        mArtistIndex = new ArrayList<>();
        // ひらがな表の位置とアーティストの位置
        int idx = 0;
        // idx walks forward through INDEX_CHARS and never moves back, so getArtistList must return
        // artists sorted by hiragana reading; indexCount is the adapter position of the current
        // artist.
        int indexCount = 0;

        // アーティストが昇順なので表示用頭文字配列と照らし合わせながら
        // カウントアップさせてアーティスト頭文字検出時にリストに登録＆インデックスリストとインデックス位置を登録する
        for (ArtistIndexBean artistIndexBean : TablePurchaseHistory.getArtistList(StaticInfo.getAmsUserId())) {
            // ひらがな表を超えた場合は終了
            if (idx >= INDEX_CHARS.length) {
                break;
            }
            // Artists are added whether or not they start an index letter, so indexCount stays
            // equal to their adapter position.
            mAdapterList.add(artistIndexBean);
            // 空の場合は何もしない
            if (artistIndexBean.artistNameHiragana.length() == 0) {
                // An empty reading takes a list position but no index entry.
                indexCount++;
                continue;
            }

            //　現在のアーティスト頭文字を取得
            char[] artistChars = artistIndexBean.artistNameHiragana.substring(0, 1).toCharArray();
            // The while loop moves idx to the slot whose range holds the first character. A range
            // ends at the next non-blank entry: addCnt becomes 2 when the next entry is a blank,
            // so 'ゃ' covers up to 'ゅ'. Comparison is by char code and the table includes small
            // kana, so voiced forms fall into their plain letter: 'が' lies between 'か' and 'き' and
            // lands on 'か'.
            int addCnt = 1;
            while (true) {
                // idx never goes past the last slot 'ゔ'; first characters at or after it, such as
                // katakana or kanji, leave idx there, and later artists then get no index entry.
                if (idx >= INDEX_CHARS.length - 1) {
                    break;
                }
                if (INDEX_CHARS[idx] == ' ') {
                    idx++;
                    continue;
                }
                if (INDEX_CHARS[idx+1] == ' ') {
                    addCnt++;
                }
                if (idx == INDEX_CHARS.length - 1 || artistChars[0] < INDEX_CHARS[idx + addCnt]) {
                    break;
                }
                idx++;
                addCnt = 1;
            }
            if (idx != INDEX_CHARS.length - 1) {
                // Characters below 'ぁ', such as Latin letters or digits, stop the loop at once and
                // fail this range test, so they get no entry and do not move idx.
                if (artistChars[0] >= INDEX_CHARS[idx] && artistChars[0] < INDEX_CHARS[idx + addCnt]) {
                    // 該当のインデックスがまだ登録されていない場合登録
                    if (INDEX_CHARS[idx] != ' ') {
                        // Only the first artist in a slot is recorded, mapping that letter to its
                        // adapter position; idx then moves past it so later artists with the same
                        // initial fail the range test. Example: readings あいう, いとう, かとう at
                        // positions 0 to 2 give ぁ→0, ぃ→1 and か→2.
                        if (indexList.get(String.valueOf(INDEX_CHARS[idx])) == null) {
                            indexList.put(String.valueOf(INDEX_CHARS[idx]), indexCount);
                            idx++;
                        }
                    }
                }
            }
            indexCount++;
        }

        // Second pass: the first 50 slots are read as ten rows of five, row r covering
        // INDEX_CHARS[5r] to [5r+4] and labelled INDEX_DISPLAY_CHARS[r]; the trailing 'ゔ' slot is
        // never read. A row with any filled slot yields a label entry and, except the last row, a
        // '・' entry, so at most 19 entries result; empty rows add nothing.
        int targetIdx = 0;
        for(int idx1 = 0; idx1 < 10; idx1++) {
            // データがあったか否かの配列
            int[] checkIdx = {-1, -1};
            int checkCount = 0;

            // 行の5文字のうち、データがある最初の2文字の位置を取得
            for (int idx2 = 0; idx2 < 5; idx2++) {
                // checkIdx keeps the columns of the first two filled slots in the row, -1 meaning
                // none.
                if (checkCount >= 2) {
                    break;
                }
                // Blank slots are never keys in indexList, so they count as unfilled.
                if (indexList.get(String.valueOf(INDEX_CHARS[targetIdx + idx2])) != null) {
                    checkIdx[checkCount] = idx2;
                    checkCount++;
                }
            }

            // 最後の行を除き、一番目の値が3列目の場合
            // もしくは一番目の値が1列目の時２番目の値をチェック
            // 二番目の値が2列目で3列目にもデータがある場合は3列目をセットする
            if (idx1 < 9) {
                // 3列目の場合は2番目にも3列目をセット
                if (checkIdx[0] == 2) {
                    // First filled slot in column 2: the '・' entry points at the same letter as
                    // the label, e.g. with only く and こ present both go to く.
                    checkIdx[1] = 2;
                }
                // 1列目の場合は2・3列目をチェック
                if (checkIdx[0] == 0) {
                    // Columns 0 and 1 filled: the '・' moves on to column 2 when that is filled
                    // too, e.g. か, き and く present give か for the label and く for '・'.
                    if (checkIdx[1] == 1) {
                        // 3列目もチェック
                        if (indexList.get(String.valueOf(INDEX_CHARS[targetIdx + 2])) != null) {
                            // 2番目に3列目をセット
                            checkIdx[1] = 2;
                        }
                    }
                }

                // A single filled slot makes the '・' repeat it, e.g. only け present gives け twice.
                // The last row skips these adjustments and adds no '・'.
                if (checkIdx[1] == -1) {
                    checkIdx[1] = checkIdx[0];
                }
            }

            // 値をセットする
            if (checkIdx[0] != -1) {
                // 表示文字を設定する
                mArtistIndexDisplayString.add(String.valueOf(INDEX_DISPLAY_CHARS[idx1]));
                // Adapterインデックスを設定する
                mArtistIndex.add(indexList.get(String.valueOf(INDEX_CHARS[targetIdx + checkIdx[0]])));

                // 最後の行以外は中点をセットする
                if (idx1 < 9) {
                    // 表示文字を設定する
                    mArtistIndexDisplayString.add("・");
                    // Adapterインデックスを設定する
                    mArtistIndex.add(indexList.get(String.valueOf(INDEX_CHARS[targetIdx + checkIdx[1]])));
                }
            }
            // 配列のインデックス値を5つ飛ばす
            targetIdx += 5;
        }
    }

    /**
     * サイドインデックスの表示
     */
    private void displayIndex() {
        // サイドインデックス表示のVIEWを生成
        LinearLayout indexLayout = (LinearLayout) findViewById(R.id.side_index);
        // 前のインデックスを削除
        indexLayout.removeAllViews();

        // Every item is inflated without a parent and added in order, giving one TextView per
        // entry of mArtistIndexDisplayString; the column is emptied and rebuilt on each call.
        int idx_cnt = 0;
        for (String index : mArtistIndexDisplayString) {
            TextView textView = (TextView) getLayoutInflater().inflate(R.layout.menu_purchase_history_artist_side_item, null);
            textView.setText(index);

            // Only the first item measures: once laid out, its window position becomes the touch
            // origin and (window height minus its top) / 19.5 the height of every item. Example: a
            // 1920 px window with the first item at y 300 gives (1920-300)/19.5 = 83 px.
            if (idx_cnt == 0) {
                textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // 位置情報を取得し、タッチ時タッチ対象をきめる。
                        int[] location = new int[2];
                        textView.getLocationInWindow(location);
                        mArtistIndexStartX = location[0];
                        mArtistIndexStartY = location[1];
                        mArtistIndexItemX = textView.getWidth();
                        mArtistIndexItemY = (int)((mWindowHeightPixel-mArtistIndexStartY)/19.5f);
                        // サイズ変更
                        mArtistIndexSp = mArtistIndexItemY / (Resources.getSystem().getDisplayMetrics().scaledDensity) * 0.8f;
                        float textWidthSp = mArtistIndexItemX / (Resources.getSystem().getDisplayMetrics().scaledDensity) * 0.8f;
                        if (mArtistIndexSp >= textWidthSp) {
                            mArtistIndexSp = textWidthSp;
                        }
                        // Padding is 4% of the item height divided by density, truncated to an
                        // int: 0.08*83/3/2 = 1.1, so 1.
                        float mArtistIndexDp = 0.08f*mArtistIndexItemY/Resources.getSystem().getDisplayMetrics().density/2;
                        mArtistIndexPadding = (int)(mArtistIndexDp);

                        // setHeight fixes both minimum and maximum height, so after the first pass
                        // getMaxHeight equals the target and the call is skipped, which ends the
                        // repeated layouts.
                        if (textView.getMaxHeight() != mArtistIndexItemY) textView.setHeight(mArtistIndexItemY); // setHeight always asks for another layout
                        textView.setTextSize(mArtistIndexSp);
                        textView.setPadding(0, mArtistIndexPadding, 0, mArtistIndexPadding);
                        textView.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                // The other items only apply the height, text size and padding held in the fields,
                // set by the first item's listener; these listeners stay registered, so they apply
                // the values again on later layout passes.
                textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (textView.getMaxHeight() != mArtistIndexItemY) textView.setHeight(mArtistIndexItemY);
                        textView.setTextSize(mArtistIndexSp);
                        textView.setPadding(0, mArtistIndexPadding, 0, mArtistIndexPadding);
                        textView.setVisibility(View.VISIBLE);
                    }
                });
            }
            // 画面に作ったViewを追加
            indexLayout.addView(textView);
            idx_cnt++;
        }
    }
}
