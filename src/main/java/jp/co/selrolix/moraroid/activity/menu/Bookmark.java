/*
 * Shows the user's saved bookmarks as a list or a grid of tiles, and lets the user filter, sort,
 * open, buy and delete them. On a worker thread, threadOnCreate loads the bookmarks from
 * MenuAction in the chosen sort order. On the UI thread, threadFinishListener then builds the rows
 * through layoutListView, which narrows bookmarkList into filteredBookmarks. Row handlers, menus
 * and the multi-select action mode all index filteredBookmarks by row position, using either
 * mClickItemPosition or the keys of mCabSelection. Changing the sort, the filter from the menu, or
 * the view style, and every delete, restarts the activity with the sort and filter in intent
 * extras.
 */
package jp.co.selrolix.moraroid.activity.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.co.selrolix.moraroid.activity.music.MusicPackage;
import jp.co.selrolix.moraroid.activity.search.Discography;
import jp.co.selrolix.moraroid.activity.search.FlickSearchListener;
import jp.co.selrolix.moraroid.activity.search.ForwardingDiscography;
import jp.co.selrolix.moraroid.adapter.ContentsMenuAdapter;
import jp.co.selrolix.moraroid.bean.BookmarkBean;
import jp.co.selrolix.moraroid.bean.ContentsMenuBean;
import jp.co.selrolix.moraroid.bean.PurchaseBean;
import jp.co.selrolix.moraroid.bean.TrackListBean;
import jp.co.selrolix.moraroid.bean.meta.KeyWordArtistResBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.MoraThread;
import jp.co.selrolix.moraroid.core.MoraThreadListener;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.fragment.dialog.BaseDialogFragment;
import jp.co.selrolix.moraroid.fragment.dialog.SingleChoiceDialogFragment;
import jp.co.selrolix.moraroid.net.MAPFException;
import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Purchase;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.view.OnListViewGetViewListener;
import jp.co.selrolix.moraroid.view.OnListViewItemClickListener;
import jp.co.selrolix.moraroid.view.OnListViewItemDoubleTapListener;
import jp.co.selrolix.moraroid.view.OnListViewItemFlickListener;
import jp.co.selrolix.moraroid.view.OnListViewItemLongClickListener;
import jp.co.selrolix.moraroid.widget.FlickListViewBookmark;
import jp.co.selrolix.moraroid.widget.FooterChangeListener;
import jp.co.selrolix.moraroid.widget.FooterLayout;
import jp.co.selrolix.moraroid.widget.ListViewLayoutManager;
import jp.co.selrolix.moraroid.widget.ListViewNaviAdapter;
import jp.co.selrolix.moraroid.widget.MoraFlipAnimation;
import jp.co.selrolix.moraroid.widget.ProgressingJacketView;
import jp.co.selrolix.moratouch.R;

public class Bookmark extends ThreadActivity {

    /**
     * Intent extra keys that carry the sort and filter choices across the self-restarts done by
     * spinnerClick and customOnResumeProc; threadOnCreateInit reads them back.
     */
    protected final String INTENT_SORT_MODE = "sortMode";
    protected final String INTENT_FILTER_MODE = "filterMode";

    /**
     * The sort dialog passes the index of the tapped item straight to spinnerClick as the sort
     * mode, so these values must match the order of the spinner_sort_bookmark array.
     */
    public static final int SORT_REGIST_DATE = 0;
    public static final int SORT_TITLE = 1;
    public static final int SORT_ARTIST = 2;
    public static final int SORT_RELEASE_DATE = 3;
    public static final int SORT_PREF = 4;

     //ソート
    protected int mSortMode;

    /**
     * Full result of the last load, in server sort order and, for SORT_TITLE, with kana-less
     * titles moved to the end; never filtered in place.
     */
    protected BookmarkBean[] bookmarkList = null;
    /**
     * The subset of bookmarkList chosen by filterMode. Every row position and every mCabSelection
     * key indexes this array, so it must not be swapped while a selection or mClickItemPosition is
     * still in use.
     */
    protected BookmarkBean[] filteredBookmarks = null;
    /**
     * 0 shows everything; 1 to 4 pick bookmark kinds as decoded in extractBookmarks. It is set
     * from the filter dialog index or the footer tab index.
     */
    protected int filterMode = 0;


    /**
     * Row last clicked, long-clicked or double-tapped; the purchase, package, discography and
     * delete handlers read the bookmark at this index when a menu button is pressed later.
     */
    protected int mClickItemPosition;

    /**
     * Set when the user leaves for the discography screen; on the next resume it makes
     * customOnResumeProc reload the list.
     */
    protected boolean fromDiscography = false;

    /**
     * Display width captured in tile mode only; the thumbnail view divides it by 4 to size each
     * tile.
     */
    private int dipSize = 0;

    /***
     * コンストラクタ
     */
    public Bookmark() {
        // Built in the constructor because the forwarding hint reads filteredBookmarks. An artist
        // bookmark (kind 5) forwards its artistNo, and any other kind forwards its materialNo.
        // Either way fromDiscography is set so the list reloads on return.
        bookmarkFlickListener = new FlickSearchListener(this,
            new ForwardingDiscography() {
                @Override
                public void setForwardingHint(Intent intent, int position) {
                    if (filteredBookmarks[position].bookmarkKind == 5) {
                        intent.putExtra("artistNo", filteredBookmarks[position].artistNo);
                    } else {
                        intent.putExtra("materialNo", filteredBookmarks[position].materialNo);
                    }
                    fromDiscography = true;
                }
            }
        );
    }


    /***
     * 戻るメニュークリック時の処理
     */
    @Override
    protected void menuSelectHome() {
        // The toolbar back arrow just closes this screen.
        finish();
    }


    /**
     * ## スレッド外処理・OnCreate ## <br>
     * スレッド外で必要な処理を担います。
     *
     * @throws Exception 例外発生時
     */
    @Override
    public void threadOnCreateInit() throws Exception {
        colorId = 3;
        // The layout is chosen once per activity instance, which is why switching between tile and
        // list later restarts the activity.
        setContentView(Property.isTileView() ? R.layout.menu_bookmark_thumbnail : R.layout.menu_bookmark);
        setBGColor(R.id.background_color);

        Toolbar toolbar = (Toolbar) findViewById(R.id.mora_toolbar);
        setSupportActionBar(toolbar);
        showActionBar();
        setBackToolBar();
        setToolBarTitle(getTitle().toString());
        mRetryType = 1;

        // Defaults apply on a first launch with no extras: sort by registration date, no filter.
        mSortMode = this.getIntent().getIntExtra(INTENT_SORT_MODE, SORT_REGIST_DATE);
        filterMode = this.getIntent().getIntExtra(INTENT_FILTER_MODE, 0);
    }

    /**
     * ## オプションメニューの設定 ##<br>
     * 表示形式に応じたメニューを設定します。
     *
     * @param menu オプションメニュー
     */
    @Override
    protected void setOptionsMenu(Menu menu) {
        // The menu is cleared first so that re-inflating on each call does not add duplicate
        // items.
        menu.clear();
        // 表示形式に応じたオプションITEMを取り込み
        MenuInflater mf = getMenuInflater();
        if (Property.isTileView()) {
            mf.inflate(R.menu.menu_bookmark_tile, menu);
        } else {
            mf.inflate(R.menu.menu_bookmark_list, menu);
        }
    }

    /**
     * Filter and sort both open a single-choice dialog preselected with the current value. On
     * selection, both end in spinnerClick, which restarts the activity so the data is reloaded
     * with the new settings. The tile/list item flips the stored preference and restarts the same
     * way. Unknown items are passed to the superclass, but false is still returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // get item id
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                this.menuSelectHome();
                return true;
            case R.id.menu_filter:
                this.showSingleChoiceDialogFragment(
                        0, null,
                        getResources().getStringArray(R.array.spinner_sort_filter_bookmark), filterMode,
                        true, new SingleChoiceDialogFragment.SingleChoiceDialogListener() {

                            @Override
                            public void onSingleChoiceDialog(int selectedItem) {
                                // ProgressingJacketView is reset before the list is rebuilt for
                                // the new filter, just as in the footer tab handler.
                                ProgressingJacketView.shutdownActivity();
                                ProgressingJacketView.initActivity();
                                // The new filter is stored before spinnerClick, because
                                // spinnerClick copies this field into the restart intent; the sort
                                // mode stays the same.
                                filterMode = selectedItem;
                                spinnerClick(mSortMode);
                            }

                            @Override
                            public void onSingleChoiceDialogCancel() {
                            }
                        }
                );
                return true;
            case R.id.menu_sort:
                this.showSingleChoiceDialogFragment(
                        0, null,
                        getResources().getStringArray(R.array.spinner_sort_bookmark), mSortMode,
                        true, new SingleChoiceDialogFragment.SingleChoiceDialogListener() {

                            @Override
                            public void onSingleChoiceDialog(int selectedItem) {
                                // The selected index is the new sort mode, for example index 2
                                // gives SORT_ARTIST.
                                spinnerClick(selectedItem);
                            }

                            @Override
                            public void onSingleChoiceDialogCancel() {
                            }
                        }
                );
                return true;
            case R.id.menu_tilelist:
                if (Property.isTileView()) {
                    Property.setTileMode(false);
                }
                else {
                    Property.setTileMode(true);
                }
                // Restarting keeps the current sort and filter, and threadOnCreateInit then
                // inflates the layout that matches the new preference.
                spinnerClick(mSortMode);
                return true;
            default:
                super.onOptionsItemSelected(item);
                return false;
        }
    }

    /**
     * ## スレッド内処理・OnCreate ## <br>
     * 初期化系の処理を実装します。
     *
     * @throws Exception 例外発生時処理
     */
    @Override
    public void threadOnCreate() throws Exception {

        // 前回HTTPアクセス時刻更新
        StaticInfo.updateLastHttpAccessTime();

        // Runs on the worker thread, so the network work in setListData stays off the UI thread.
        setListData();
    }

    /**
     * リストをセットする
     *
     * @throws Exception
     */
    protected void setListData() throws Exception {
        // Artist data is refreshed before the fetch, and a failure there does not stop the list
        // from loading.
        this.threadOnCreatePreprocess();
        bookmarkList = getBookmarkBean(mSortMode);
        // 五十音順の並び替え用のフラグ
        if (mSortMode == SORT_TITLE) {
            // Only title sort gets this extra pass. Bookmarks without a titleKana are moved after
            // those that have one, and each group keeps its server order.
            bookmarkList = setRefreshBookList(bookmarkList);
        }
    }


    /**
     * Protected so that a subclass can load its bookmarks from another source while reusing the
     * rest of this screen.
     */
    protected BookmarkBean[] getBookmarkBean(int mSortMode) throws Exception {
        return MenuAction.getBookmarkBean(mSortMode);
    }


    /**
     * ## スレッド内処理（前処理）・OnCreate ## <br>
     * スレッド内にて前処理が必要になる場合に実装します。
     *
     * @throws Exception 例外発生時処理
     */
    protected void threadOnCreatePreprocess() throws Exception {
        try {
            Util.L(" *===* updateBookmarkArtistBean");
            // Any exception is logged and swallowed, so a failed refresh leaves the old artist
            // data rather than an error dialog.
            MenuAction.updateBookmarkArtistBean();
        } catch(Exception e) {
            MLog.e(e.getMessage(), e);
            // 更新失敗しても、エラーは表示しない
        }
    }

    /**
     * カナが取得できるものを先に、取得できないものを後に並べたリストを返す
     *
     * @return 並べ替え後のリスト
     */
    private BookmarkBean[] setRefreshBookList(BookmarkBean[] refreshList) {
        // Two-pass partition: the first pass counts the entries with null titleKana to size the
        // arrays, and the second fills them. For example, [A(kana), B(null), C(kana)] gives
        // nullcnt 1, notnullbook [A, C] and nullbook [B], which are joined as [A, C, B].
        Util.L("**** MOVE setRefreshBookList start");

        List<BookmarkBean> jList = new ArrayList<BookmarkBean>();

        BookmarkBean[] nullbook = null;
        BookmarkBean[] notnullbook = null;

        int nullcnt = 0;
        // タイトルからカナが取れないものの件数カウント
        for (int s = 0; s < refreshList.length; s++) {
            BookmarkBean bookmarkBean = (BookmarkBean) refreshList[s];
            if (bookmarkBean != null) {
                if (bookmarkBean.titleKana == null) {
                    nullcnt++;
                }
            }
        }

        int newlistcnt = refreshList.length;
        Util.L("**** MOVE setRefreshBookList newlistcnt:" + String.valueOf(newlistcnt));

        // An empty input leaves both arrays null, so the merge step is skipped and an empty array
        // is returned.
        if (newlistcnt > 0) {
            notnullbook = new BookmarkBean[newlistcnt - nullcnt];
            nullbook = new BookmarkBean[nullcnt];
        }

        // カナが取得できるものとそうでないものに分類
        int ncnt = 0;
        int mcnt = 0;
        for (int y = 0; y < refreshList.length; y++) {
            BookmarkBean bookmarkBean = refreshList[y];
            if (bookmarkBean != null) {
                if (bookmarkBean.titleKana == null) {
                    nullbook[ncnt] = refreshList[y];
                    ncnt++;
                } else {
                    notnullbook[mcnt] = refreshList[y];
                    mcnt++;
                }
            }
        }
        Util.L("**** MOVE setRefreshBookList nullCnt:" + String.valueOf(ncnt));
        Util.L("**** MOVE setRefreshBookList notNullCnt:" + String.valueOf(mcnt));

        // 一旦リストに格納
        if (notnullbook != null && nullbook != null) {
            // カナが取得できるものを先にリスト化
            for (int j = 0; j < notnullbook.length; j++) {
                jList.add(notnullbook[j]);
            }
            // カナが取得できないものを後にリスト化
            for (int k = 0; k < nullbook.length; k++) {
                jList.add(nullbook[k]);
            }
        }

        // toArray fills the presized array, so the result length equals the number of entries
        // collected.
        BookmarkBean[] jlistArray = new BookmarkBean[jList.size()];
        jlistArray = (BookmarkBean[]) jList.toArray(jlistArray);

        Util.L("**** MOVE setRefreshBookList end:list.size():" + String.valueOf(jList.size()));

        return jlistArray;

    }


    /**
     * ## スレッド完了後イベントリスナー ## <br>
     * スレッド内処理がすべて完了した後に呼び出されるイベントリスナーです。 <br>
     * UIスレッド上で動作するため、UIスレッドに干渉する処理を実装可能です。
     *
     * @throws Exception 例外発生時処理
     */
    @Override
    public void threadFinishListener() throws Exception {

        // Rows are built first because the action-mode start and finish below end in the destroy
        // callback, which refreshes mListViewNaviAdapter.
        layoutListView();

        try {
            // The action mode is started and finished at once. finish runs onDestroyActionMode,
            // which leaves mActionMode null, clears any selection and refreshes the adapter. If
            // this throws, the error is only logged.
            mActionMode = startSupportActionMode(mActionModeCallback);
            mActionMode.finish();
        } catch(Exception e) {
            MLog.e("threadFinishListener() mActionMode error" + e.getMessage());
        }

        // The multi-select hint banner appears only when isViewMultiSelectDescription allows it.
        // Tapping the label toggles the "don't show again" checkbox. Tapping the banner or its
        // close button hides it, and saves the opt-out only if the box is checked.
        if (isViewMultiSelectDescription()) {
            TextView description = (TextView) findViewById(R.id.multi_select_description);
            description.setText(R.string.BOOK_MARK_MULTI_SELECT_DESCRIPTION);
            final FrameLayout multiSelectLayout = (FrameLayout) findViewById(R.id.multi_select_layout);
            multiSelectLayout.setVisibility(View.VISIBLE);
            final CheckBox multiSelectCheckbox = (CheckBox) findViewById(R.id.multi_select_checkbox);
            TextView multiSelectCheckboxText = (TextView) findViewById(R.id.multi_select_checkbox_text);
            multiSelectCheckboxText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (multiSelectCheckbox.isChecked()) {
                        multiSelectCheckbox.setChecked(false);
                    } else {
                        multiSelectCheckbox.setChecked(true);
                    }
                }
            });
            multiSelectLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (multiSelectCheckbox.isChecked()) {
                        Property.setViewBookMarkSelectDescription(false);
                    }
                    multiSelectLayout.setVisibility(View.GONE);
                }
            });
            ImageButton multicloseBtn = (ImageButton) findViewById(R.id.multi_select_closebtn);
            multicloseBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (multiSelectCheckbox.isChecked()) {
                        Property.setViewBookMarkSelectDescription(false);
                    }
                    multiSelectLayout.setVisibility(View.GONE);
                }
            });
        }

        // Footer tabs change the filter in place, without a restart or reload: layoutListView just
        // re-filters the bookmarkList already loaded.
        FooterLayout footer = (FooterLayout) findViewById(R.id.Footer);
        footer.setFooterChangeListener(new FooterChangeListener() {

            @Override
            public void onChanged(int selectedItemIndex) {
                ProgressingJacketView.shutdownActivity();
                ProgressingJacketView.initActivity();
                // Any open selection is ended first because its positions refer to the old
                // filteredBookmarks.
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                filterMode = selectedItemIndex;
                try {
                    layoutListView();
                } catch (Exception e) {
                    doException(e);
                }
            }
        });
    }


    private boolean isViewMultiSelectDescription() {
        // The hint is never shown for the BookmarkEvery base activity, when the user has opted
        // out, in tile mode, or when there are no rows to select.
        if (StaticInfo.getBaseActivity() instanceof BookmarkEvery) {
            return false;
        } else if (Property.isViewBookMarkSelectDescription() == false) {
            return false;
        } else if (Property.isTileView()) { // サムネイル表示の時は表示しない
            return false;
        } else if (filteredBookmarks == null) {
            return false;
        } else if (filteredBookmarks.length <= 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * onResume内の処理を実装するメソッドです。 またonResume自体をオーバーライドされる場合、必ず super の呼び出しを含めるようにしてください。
     *
     * @throws Exception 例外発生時
     */
    @Override
    public void customOnResume() throws Exception {
        // The reload check runs before the superclass resume handling.
        customOnResumeProc();

        super.customOnResume();
    }

    protected void customOnResumeProc() {
        // ディスコグラフィから戻った場合は画面を再読み込みする
        if (mListView != null) {
            // The flag is cleared before the restart so the next resume does not restart again.
            // getClass() keeps the subclass and CLEAR_TOP reuses the existing task entry, while
            // sort and filter are passed along.
            if (fromDiscography) {
                fromDiscography = false;
                Intent intent = new Intent(this, getClass());
                intent.putExtra(INTENT_SORT_MODE, mSortMode);
                intent.putExtra(INTENT_FILTER_MODE, filterMode);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // 背景色
            setBGColor(mListView);

            // A cache colour hint of 0 makes it transparent so the custom background shows while
            // scrolling.
            mListView.setCacheColorHint(0);
        }

        // 背景色
        setBGColor(R.id.BG);
    }

    protected void layoutListView() throws Exception {
        mListViewLayouts.clear();
        mListViewAdapter = null;

        mListView = (AbsListView)findViewById(R.id.Bookmark_ListView);
        mListView.setFocusable(true);

        // 背景色
        setBGColor(mListView);

        mListView.setCacheColorHint(0);

        // The view listener matches the layout: rows use contentView, tiles use
        // contentThumbnailView. The error row uses the same listener, which checks for the empty
        // case itself.
        OnListViewGetViewListener layout = contentView;
        int listRes = R.layout.menu_bookmark_content_list_for_artist;

        if(Property.isTileView()){
            layout = contentThumbnailView;
            listRes = R.layout.common_content_thumbnail;
        } else {
            layout = contentView;
        }

        // Reset first so that an empty bookmarkList leaves filteredBookmarks null, and both row
        // builders treat that as "no bookmarks".
        filteredBookmarks = null;
        if (bookmarkList.length > 0) {
            filteredBookmarks = extractBookmarks();
        }

        if (filteredBookmarks == null || filteredBookmarks.length == 0) {
            // A grid cannot show a single full-width message well, so tile mode hides the grid and
            // points mListView at the empty-list view instead.
            if(Property.isTileView()){
                ((AbsListView)findViewById(R.id.Bookmark_ListView)).setVisibility(View.GONE);
                ((AbsListView)findViewById(R.id.Bookmark_ListView_empty)).setVisibility(View.VISIBLE);
                mListView = (AbsListView)findViewById(R.id.Bookmark_ListView_empty);
            }

            mListViewLayouts.add(new ListViewLayoutManager(1, R.layout.common_err_msg,layout, null, null));
        } else {
            ListViewLayoutManager bodyLayoutManager;

            if(Property.isTileView()){
                ((AbsListView)findViewById(R.id.Bookmark_ListView)).setVisibility(View.VISIBLE);
                ((AbsListView)findViewById(R.id.Bookmark_ListView_empty)).setVisibility(View.GONE);
                mListView = (AbsListView)findViewById(R.id.Bookmark_ListView);
            }

            // Body rows carry the click, long-click and flick listeners; the row count is the size
            // of the filtered array.
            bodyLayoutManager = new ListViewLayoutManager(filteredBookmarks.length, listRes ,layout, contentClick, contentLongClick,bookmarkFlickListener,null);
            mListViewLayouts.add(bodyLayoutManager);

            if(Property.isTileView()){
                // Captured here so each tile can be sized to a quarter of the screen width, as in
                // contentThumbnailView.
                dipSize = getDisplayWidth();
            }
            if(!Property.isTileView()){
                ListViewLayoutManager footerLayoutManager = new ListViewLayoutManager(1, R.layout.common_copyright, copyrightContentView, null, null);
                mListViewLayouts.add(footerLayoutManager);
            }
        }

        // The cast must match the view actually held: the empty-list view in tile mode is a
        // ListView, the normal tile view is a GridView, and list mode always uses a ListView.
        mListViewNaviAdapter = new ListViewNaviAdapter(mListView, this, mListViewLayouts);
        if(Property.isTileView()){
            if(mListView.getId() == R.id.Bookmark_ListView_empty){
                ((ListView)mListView).setAdapter(mListViewNaviAdapter);
            } else {
                ((GridView)mListView).setAdapter(mListViewNaviAdapter);
            }
        } else {
            ((ListView)mListView).setAdapter(mListViewNaviAdapter);
        }
    }

    /**
     * Filter 0 returns bookmarkList itself with no copy. Filters 1 and 2 keep bookmark kinds 1 and
     * 2, filter 3 keeps kinds 3 and 4, and filter 4 keeps kind 5, the artist bookmarks. Any other
     * value produces an empty array. A new array is built each time, so positions shift whenever
     * the filter changes.
     */
    private BookmarkBean[] extractBookmarks () throws Exception {
        if (filterMode == 0) {
            return bookmarkList;
        } else {
            List<BookmarkBean> bookmarks = new ArrayList<BookmarkBean>();
            for (BookmarkBean bookmarkBean : bookmarkList) {
                switch (filterMode) {
                case 1:
                    if (bookmarkBean.bookmarkKind == 1) {
                        bookmarks.add(bookmarkBean);
                    }
                    break;
                case 2:
                    if (bookmarkBean.bookmarkKind == 2) {
                        bookmarks.add(bookmarkBean);
                    }
                    break;
                case 3:
                    if (bookmarkBean.bookmarkKind == 3 ||
                            bookmarkBean.bookmarkKind == 4) {
                        bookmarks.add(bookmarkBean);
                    }
                    break;
                case 4:
                    if (bookmarkBean.bookmarkKind == 5) {
                        bookmarks.add(bookmarkBean);
                    }
                    break;
                }
            }
            return bookmarks.toArray(new BookmarkBean[bookmarks.size()]);
        }
    }


    // ソート順に応じて表示項目を並べ替える
    private FrameLayout createSortLayout(View v) throws Exception {
        // Reorders the info blocks of a row so that the field being sorted on comes first. Every
        // child is found before it is detached, then all are re-added in the order for the current
        // sort mode. Because this runs on each onGetView, recycled views are always reordered.
        ProgressingJacketView jacketView = (ProgressingJacketView) v.findViewById(R.id.CoverArt);

        LinearLayout llsort = (LinearLayout) v.findViewById(R.id.Layout_Sort);
        LinearLayout llregdate = (LinearLayout) v.findViewById(R.id.Layout_RegDate);
        LinearLayout lltitle = (LinearLayout) v.findViewById(R.id.Layout_Title);
        LinearLayout llartist = (LinearLayout) v.findViewById(R.id.Layout_Artist);
        TextView ac = (TextView)v.findViewById(R.id.Artist_comment);
        LinearLayout llreleaprep = (LinearLayout) v.findViewById(R.id.Layout_ReleasePurchase);

        FrameLayout fl = (FrameLayout) v.findViewById(R.id.Layout_Root);

        // Both containers are emptied so that re-adding does not fail on views that already have a
        // parent.
        fl.removeAllViews();
        llsort.removeAllViews();

        fl.addView(jacketView);

        // For example, SORT_ARTIST puts artist first, then title, then registration date, then
        // comment, then release date; SORT_RELEASE_DATE moves the release/purchase block to the
        // top.
        switch (mSortMode) {
            case SORT_REGIST_DATE:
                llsort.addView(llregdate);
                llsort.addView(lltitle);
                llsort.addView(llartist);
                llsort.addView(ac);
                llsort.addView(llreleaprep);
                fl.addView(llsort);
                break;
            case SORT_TITLE:
                llsort.addView(lltitle);
                llsort.addView(llregdate);
                llsort.addView(llartist);
                llsort.addView(ac);
                llsort.addView(llreleaprep);
                fl.addView(llsort);
                break;
            case SORT_ARTIST:
                llsort.addView(llartist);
                llsort.addView(lltitle);
                llsort.addView(llregdate);
                llsort.addView(ac);
                llsort.addView(llreleaprep);
                fl.addView(llsort);
                break;
            case SORT_RELEASE_DATE:
                llsort.addView(llreleaprep);
                llsort.addView(llregdate);
                llsort.addView(lltitle);
                llsort.addView(llartist);
                llsort.addView(ac);
                fl.addView(llsort);
                break;
            // SORT_PREF uses the same order as SORT_REGIST_DATE.
            case SORT_PREF:
                llsort.addView(llregdate);
                llsort.addView(lltitle);
                llsort.addView(llartist);
                llsort.addView(ac);
                llsort.addView(llreleaprep);
                fl.addView(llsort);
                break;

            // An unknown sort mode re-attaches llsort with no children, so the row shows only the
            // jacket.
            default:
                fl.addView(llsort);
        }

        return fl;
    }

    /**
     * Fills one list row from filteredBookmarks[position]. Artist bookmarks (kind 5) show their
     * comment, an artist icon and NEW or update badges, while other kinds show title, release
     * date, type icons and purchase state. A tap on the jacket toggles multi-select for that row.
     * The row is highlighted while selected, and the text is recoloured for the current
     * background.
     */
    private OnListViewGetViewListener contentView = new OnListViewGetViewListener() {
        private static final long serialVersionUID = 1L;

        /**
         * テンプレートビューの生成毎にコールされます。 overrideされる場合はreturn文を含めてください。
         *
         * @return View オブジェクト
         * @throws Exception 例外発生時処理
         */
        @Override
        public View onGetView(final Context context, int position, View contentView, ViewGroup parent) throws Exception {

            // This is the single error-message row created by layoutListView when nothing matches.
            if (filteredBookmarks == null || filteredBookmarks.length == 0) {
                TextView tv = (TextView) contentView.findViewById(R.id.Err_Msg);
                tv.setText(R.string.ERR_MSG_NOT_HAVE_BOOKMARK);
                setTitleBgColor(contentView);
                setTitleTxtColor(tv);
                return contentView;
            }

            // The returned frame, not the original contentView, is what the adapter displays.
            FrameLayout fl = createSortLayout(contentView);

            BookmarkBean bookmarkBean =  filteredBookmarks[position];
            boolean isArtist = bookmarkBean.bookmarkKind == 5;
            Util.L("**** IS ARTIST : " + isArtist);

            //ここからレイアウト切替
            ((TextView) fl.findViewById(R.id.RegDate)).setText(getString(R.string.COMMON_STR_BOOKMARK_ADD_DATE) + " " + Util.getDateTimeStr(bookmarkBean.registDate));
            if (isArtist) {  // アーティストの場合、発売日表示は行わない
                ((TextView) fl.findViewById(R.id.ReleaseDate)).setVisibility(View.INVISIBLE);
                ((TextView) fl.findViewById(R.id.Artist_comment)).setText(bookmarkBean.artistComment);
            } else {
                ((TextView) fl.findViewById(R.id.Artist_comment)).setVisibility(View.GONE);
                ((TextView) fl.findViewById(R.id.ReleaseDate)).setText(getString(R.string.COMMON_STR_START_DATE) + " " + Util.getOnlyDateStr(bookmarkBean.startDate));
            }

            ImageView typeIcon = (ImageView)contentView.findViewById(R.id.TypeIcon);
            ImageView hiresIcon = (ImageView)contentView.findViewById(R.id.HiresIcon);

            // Media formats 12 and 13 show the hi-res badge; every other value hides it.
            switch (bookmarkBean.mediaFormatNo) {
                case 12:
                case 13:
                    hiresIcon.setVisibility(View.VISIBLE);
                    break;
                case 11:
                default:
                    hiresIcon.setVisibility(View.GONE);
                    break;
            }

            // Kinds 3 and 4 show the single and album video type icons.
            switch (bookmarkBean.bookmarkKind) {
                case 3:
                    typeIcon.setImageResource(R.drawable.type_video_single);
                    typeIcon.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    typeIcon.setImageResource(R.drawable.type_video_album);
                    typeIcon.setVisibility(View.VISIBLE);
                    break;
                default:
                    typeIcon.setVisibility(View.GONE);
            }

            String kind = "";
            // Kinds 1 and 3 are labelled single and kinds 2 and 4 package; artists (kind 5) get an
            // empty label.
            switch (bookmarkBean.bookmarkKind) {
                case 1:
                    kind = getString(R.string.PURCHASEHISTORY_KIND_SINGLE);
                    break;
                case 2:
                case 4:
                    kind = getString(R.string.PURCHASEHISTORY_KIND_PACKAGE);
                    break;
                case 3:
                    kind = getString(R.string.PURCHASEHISTORY_KIND_SINGLE);
                    break;
            }
            ((TextView) contentView.findViewById(R.id.KindText)).setText(kind);

            // Purchase is offered only for non-artist bookmarks that are inside their display
            // period and pass the distribution flag. contentClick uses the same test to decide
            // whether to add the purchase button.
            boolean onPurchase = bookmarkBean.bookmarkKind != 5 && Util.isDispDate(bookmarkBean.startDate, bookmarkBean.endDate) && Util.isDist(bookmarkBean.distFlg);
            View contentsMenu = contentView.findViewById(R.id.common_contents_menu_include);

            setContentsMenuLayout((LinearLayout) contentsMenu, false, onPurchase, false, bookmarkBean.couponProduct, bookmarkBean.prFlg, bookmarkBean.price);

            // アーティストの場合はタイトル行を表示しない
            if (isArtist) {
                LinearLayout fl2 = (LinearLayout) fl.findViewById(R.id.Layout_Title);
                fl2.setVisibility(View.GONE);
            }

            // 登録エリア（99の場合は表示しない）
            int location = bookmarkBean.registPref;
            Util.L("#############################Location:" + location );
            // A registration prefecture of 99 hides the area line; otherwise prefecture, city and
            // a suffix are joined into one string.
            if(location != 99){
                String place = Util.getPref(bookmarkBean.registPref) + bookmarkBean.registCityName +  getString(R.string.COMMON_STR_BOOKMARK_AREA);
                ((TextView) fl.findViewById(R.id.RegPref)).setText(place);
            }else {
                ((TextView) fl.findViewById(R.id.RegPref)).setVisibility(View.GONE);
            }


            if (isArtist) {
                //New表示
                Util.L("****** N:" + bookmarkBean.displayStartDate);
                Util.L("****** U:" + bookmarkBean.updDate);
                // A recent displayStartDate shows the badge with its default image. Only when that
                // test fails is updDate checked, and then the badge switches to the update icon.
                if (Util.isDateNew(bookmarkBean.displayStartDate, 14)) {
                    ((ImageView) fl.findViewById(R.id.newUpdate)).setVisibility(View.VISIBLE);

                } else {
                    if (Util.isDateNew(bookmarkBean.updDate, 14)) {
                        ((ImageView) fl.findViewById(R.id.newUpdate)).setVisibility(View.VISIBLE);
                        ((ImageView) fl.findViewById(R.id.newUpdate)).setImageResource(R.drawable.icon_update);
                    }
                }
            }
            //表示切替　ここまで

            if (!isArtist) {
                ((TextView) fl.findViewById(R.id.Title)).setText(bookmarkBean.title);
            }

            if (isArtist) {  // アーティストプロフィールのアイコンを表示
                ((ImageView)fl.findViewById(R.id.ArtistIcon)).setVisibility(View.VISIBLE);
            }
            ((TextView) fl.findViewById(R.id.Artist)).setText(bookmarkBean.artistName);

            try {
                float density = AndroidUtil.getDisplayDensity(context);

                ProgressingJacketView img = (ProgressingJacketView) contentView.findViewById(R.id.CoverArt);
                // Caching is turned off for each jacket before its image is set.
                img.setIsCache(false);
                if (isArtist) {
                    // プロフィール画像をセット（dpi考慮　アーティスト用）
                    String imgUrl = AndroidUtil.getResolutionArtistImage(bookmarkBean, density);
                    if (!Util.isEmpty(imgUrl)) {
                        img.setImageFrom(Uri.parse(imgUrl));
                    }

                } else {
                    String imgUrl = null;
                    if (StaticInfo.getBaseActivity() instanceof BookmarkEvery) {
                        MLog.d("ProgressingJacketView density" + density);
                        // For the BookmarkEvery base activity, a display density of exactly 2.0
                        // loads packageUrl plus fullsizeimage; any other density loads listimage.
                        imgUrl = density == 2.0f ? bookmarkBean.packageUrl + bookmarkBean.fullsizeimage :bookmarkBean.listimage  ;
                        img.setImageFrom(Uri.parse(imgUrl));
                    } else {
                        img.setImageFrom(bookmarkBean);
                    }
                }

                // Jacket taps toggle selection only on this screen's own bookmarks. Returning true
                // consumes every touch on the jacket, so it never reaches the row click.
                if (!(StaticInfo.getBaseActivity() instanceof BookmarkEvery)) {
                    img.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                cabSelect(position, v);
                            }
                            // All touch events are consumed, but only ACTION_UP toggles the
                            // selection.
                            return true;
                        }
                    });
                }
            } catch (Exception e) {
                MLog.e(e.getMessage(), e);
            }

            // The padding is saved first because changing a view's background can reset its
            // padding; it is put back in both branches.
            int paddingBottom = fl.getPaddingBottom();
            int paddingTop = fl.getPaddingTop();
            int paddingLeft = fl.getPaddingLeft();
            int paddingRight = fl.getPaddingRight();
            // The highlight follows mCabSelection, so notifyDataSetChanged is enough to redraw the
            // selection state.
            if (isCabSelected(position)) {
                fl.setBackgroundColor(Color.parseColor("#82B1FF"));
                fl.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            } else {
                fl.setBackgroundResource(0);
                fl.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }

            //背景更新に対応
            View tv;
            // Colours are applied after the content so that they match the current theme
            // background.
            tv = fl.findViewById(R.id.Title);
            setText1Color(tv);
            tv = fl.findViewById(R.id.Artist);
            setText1Color(tv);

            tv = fl.findViewById(R.id.RegDate);
            setText2Color(tv);
            tv = fl.findViewById(R.id.ReleaseDate);
            setText2Color(tv);
            tv = fl.findViewById(R.id.KindText);
            setText2Color(tv);
            tv = fl.findViewById(R.id.RegPref);
            setText2Color(tv);
            tv = fl.findViewById(R.id.Artist_comment);
            setText2Color(tv);

            return fl;
        }
    };

    // タイル表示用リスナ
    private OnListViewGetViewListener contentThumbnailView = new OnListViewGetViewListener() {
        // Tile variant: only the jacket image is shown, sized to a square a quarter of the display
        // width. For example, a 1080-pixel-wide screen gives 270 by 270 tiles. There is no
        // per-tile touch handler, so taps go to contentClick.
        private static final long serialVersionUID = 1L;

        /**
         * テンプレートビューの生成毎にコールされます。 overrideされる場合はreturn文を含めてください。
         *
         * @return View オブジェクト
         * @throws Exception 例外発生時処理
         */
        @Override
        public View onGetView(final Context context, int position, View contentView, ViewGroup parent) throws Exception {
            // Same empty-state row handling as the list variant.
            if (filteredBookmarks == null || filteredBookmarks.length == 0) {
                TextView tv = (TextView)contentView.findViewById(R.id.Err_Msg);
                tv.setText(R.string.ERR_MSG_NOT_HAVE_BOOKMARK);
                setTitleBgColor(contentView);
                setTitleTxtColor(tv);
                return contentView;
            }

            BookmarkBean bookmarkBean =  filteredBookmarks[position];
            boolean isArtist = bookmarkBean.bookmarkKind == 5;

            ProgressingJacketView img = (ProgressingJacketView) contentView.findViewById(R.id.CoverArt);
            img.setIsCache(false);
            // Artist tiles parse the resolution-specific URL directly, without the empty check
            // used in list mode.
            img.setTile();

            float density = AndroidUtil.getDisplayDensity(context);
            MLog.d("ProgressingJacketView density" + density);

            if (isArtist) {
                // プロフィール画像をセット（dpi考慮　アーティスト用）
                String imgUrl = AndroidUtil.getResolutionArtistImage(bookmarkBean, density);
                img.setImageFrom(Uri.parse(imgUrl));

            } else {
                String imgUrl = null;
                if (StaticInfo.getBaseActivity() instanceof BookmarkEvery) {
                    // Same density rule as the list row: exactly 2.0 uses the full-size image, any
                    // other density uses listimage.
                    imgUrl = density == 2.0f ? bookmarkBean.packageUrl + bookmarkBean.fullsizeimage :bookmarkBean.listimage;
                    img.setImageFrom(Uri.parse(imgUrl));
                } else {
                    img.setImageFrom(bookmarkBean);
                }
            }

            // dipSize is set in layoutListView before the adapter is created, so it is ready when
            // tiles are built.
            LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(dipSize / 4, dipSize / 4);
            img.setLayoutParams(imgParams);
            img.setPadding(0, 0, 0, 0);
            return contentView;
        }
    };


    /**
     * While multi-select is active, a tap toggles that row's selection. Otherwise it builds a
     * contents menu: purchase (only when purchasable), then discography for artists or package for
     * other kinds, then add or delete bookmark. Which of the last pair is used depends on whether
     * the base activity is BookmarkEvery. The menu buttons act on mClickItemPosition.
     */
    private OnListViewItemClickListener contentClick = new OnListViewItemClickListener() {
        private static final long serialVersionUID = 1L;

        /**
         * クリック時イベント
         * <br>
         * 複数選択モード中は選択を切り替え、それ以外はコンテンツメニューを表示します。
         */
        @Override
        public void onViewClick(final Context context, int position, View contentsView, ViewGroup parent) {
            // Stored first so that the menu handlers, which run later, know which bookmark was
            // tapped.
            mClickItemPosition = position;
            if (mActionMode != null) {
                ProgressingJacketView itemJacket = (ProgressingJacketView)contentsView.findViewById(R.id.CoverArt);
                cabSelect(position, itemJacket);
                return;
            }

            BookmarkBean bookmarkBean = filteredBookmarks[mClickItemPosition];
            int bookmarkKind = bookmarkBean.bookmarkKind;

            // In list mode the menu is anchored to the row's contents-menu area; in tile mode the
            // whole tile is the anchor.
            if(!Property.isTileView()){
                contentsView = (LinearLayout) contentsView.findViewById(R.id.common_contents_menu_include);
            }
            try {

                // The same purchasable test as in the row view, so the menu offers purchase only
                // where the row shows it.
                boolean onPurchase = bookmarkBean.bookmarkKind != 5 && Util.isDispDate(bookmarkBean.startDate, bookmarkBean.endDate) && Util.isDist(bookmarkBean.distFlg);
                mClickItemPosition = position;

                ArrayList<ContentsMenuBean> menu = new ArrayList<ContentsMenuBean>();
                if (onPurchase) {
                    menu.add(new ContentsMenuBean(R.string.DIALOG_BTN_STR_PURCHASE, purchaseHandler));
                }

                if (bookmarkKind == 5) {
                    menu.add(new ContentsMenuBean(R.string.DIALOG_BTN_STR_SHOW_DISCOGRAPHY, searchArtistHandler));
                } else {
                    menu.add(new ContentsMenuBean(R.string.DIALOG_BTN_STR_PACKAGE, packageHandler));
                }

                // The BookmarkEvery base activity offers add-to-my-bookmarks through the
                // overridable dlgAddBookmarkClick; this screen offers delete instead.
                if (StaticInfo.getBaseActivity() instanceof BookmarkEvery) {
                    menu.add(new ContentsMenuBean(R.string.DIALOG_BTN_STR_BOOKMARK_ADD, addBookmarkHandler));
                } else {
                    menu.add(new ContentsMenuBean(R.string.DIALOG_BTN_STR_BOOKMARK_DEL, delBookmarkHandler));
                }
                ContentsMenuAdapter adapter = new ContentsMenuAdapter(menu, Bookmark.this);
                showmContentsMenu(adapter, contentsView);
            } catch (Exception e) {
                MLog.e("contentsMenu.OnClick error", e);
            }
        }
    };

    /**
     * A double tap goes straight to the discography for artist bookmarks and to the package screen
     * for other kinds, skipping the menu. It is ignored while multi-select is active.
     */
    private OnListViewItemDoubleTapListener bookmarkDoubleTapListener = new OnListViewItemDoubleTapListener() {
        private static final long serialVersionUID = 1L;

        @Override
        public void onDoubleTap(View v, int position) throws Exception {
            // 複数選択モードの場合は、処理しない
            if (mActionMode != null) {
                return;
            }

            mClickItemPosition = position;
            BookmarkBean bookmarkBean = filteredBookmarks[position];
            if (bookmarkBean.bookmarkKind == 5) {
                searchArtistHandler.onClick(v);
            } else {
                packageHandler.onClick(v);
            }
        }
    };

    /**
     * Assigned in the constructor, so it is not null by the time layoutListView passes it to the
     * body rows.
     */
    private OnListViewItemFlickListener bookmarkFlickListener;

    /**
     * Long-pressing an artist bookmark opens its profile dialog. It does nothing in multi-select
     * mode, when long taps are turned off in Property, or for non-artist kinds.
     */
    private OnListViewItemLongClickListener contentLongClick = new OnListViewItemLongClickListener() {
        private static final long serialVersionUID = 1L;

        /**
         * ロングタップ時イベント
         */
        @Override
        public void onViewLongClick(final Context context, int position, View contentsView, ViewGroup parent) throws Exception {
            // 複数選択モードの場合は、処理しない
            if (mActionMode != null) {
                return;
            }

            // ロングクリックが無効な場合は処理しない
            if (!Property.isLongTabable()) {
                return;
            }

            //ロングクリック時にアーティストプロファイルをポップアップ表示
            mClickItemPosition = position;

            BookmarkBean clientBean = filteredBookmarks[mClickItemPosition];

            if(clientBean.bookmarkKind == 5){
                //アーティスト　長押し対応
                closeFragmentDialog();
                // Any open dialog fragment is closed first, and the shared
                // MoraActivity.mDialogFragment slot now holds this one.
                MoraActivity.mDialogFragment = ArtistProfileDialogFragment.newInstance(clientBean);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(MoraActivity.mDialogFragment, null);
                // Allowing state loss lets the commit go through even after the activity has saved
                // its state, instead of throwing.
                ft.commitAllowingStateLoss();
            }
        }
    };

    /**
     * 購入リスナー
     */
    private View.OnClickListener purchaseHandler = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            BookmarkBean bookmarkBean = filteredBookmarks[mClickItemPosition];
            // The purchase is started from the package URL and material number of the clicked
            // bookmark.
            PurchaseBean result = new PurchaseBean(bookmarkBean.packageUrl, bookmarkBean.materialNo);
            new Purchase(Bookmark.this, result, null).execute(true);
        }
    };
    /**
     * パッケージ表示リスナー
     */
    private View.OnClickListener packageHandler = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Bookmark.this, MusicPackage.class);
            BookmarkBean bookmarkBean = filteredBookmarks[mClickItemPosition];

            // The package screen is keyed by packageurl and materialno extras taken from the
            // clicked bookmark.
            intent.putExtra("packageurl", bookmarkBean.packageUrl);
            intent.putExtra("materialno", bookmarkBean.materialNo);
            startActivity(intent);
        }
    };

    private View.OnClickListener searchArtistHandler = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            BookmarkBean bookmarkBean = filteredBookmarks[mClickItemPosition];

            Intent intent = new Intent(Bookmark.this, Discography.class);
            // fromDiscography is set before the launch so the list is reloaded on return, in case
            // bookmarks changed there.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int artistNo = bookmarkBean.artistNo;

            intent.putExtra("artistNo", artistNo);
            fromDiscography = true;
            startActivity(intent);
        }
    };


    private View.OnClickListener delBookmarkHandler = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                // A single delete reuses the batch path with a one-item list, so it also ends with
                // a reload.
                ArrayList<BookmarkBean> bookmarkBeans = new ArrayList<BookmarkBean>();
                bookmarkBeans.add(filteredBookmarks[mClickItemPosition]);
                deleteBookMark(bookmarkBeans);
            } catch (Exception e) {
                doException(e);
            }
        }
    };


    protected View.OnClickListener addBookmarkHandler = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                // Delegates to the empty hook dlgAddBookmarkClick; any exception goes to
                // doException.
                dlgAddBookmarkClick();
            } catch (Exception e) {
                doException(e);
            }
        }
    };

    /**
     * Restarts Bookmark with CLEAR_TOP, carrying the sort mode and, when it is non-zero, the
     * filter. An omitted filter reads back as 0 in threadOnCreateInit. The parameter shadows the
     * field, so callers choose the sort. The new instance reloads everything from MenuAction.
     */
    protected void spinnerClick(int mSortMode) {
        Intent intent = new Intent(Bookmark.this, Bookmark.class);
        intent.putExtra(INTENT_SORT_MODE, mSortMode);
        if (filterMode != 0) {
            intent.putExtra(INTENT_FILTER_MODE, filterMode);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Copies a bookmark into a track-list bean. mediaFlg is "2" for kind 3 and "1" for every other
     * kind. With trimPackageUrl true, the first packageUrl.length() characters of listimage are
     * dropped. For example, a packageUrl of 10 characters and a listimage of 25 leave the last 15,
     * a path relative to packageUrl when listimage begins with it. If either string is null,
     * listimage becomes null.
     */
    protected TrackListBean getTrackListBean(BookmarkBean bookmarkBean, boolean trimPackageUrl) {
        TrackListBean trackListBean = new TrackListBean();
        trackListBean.materialNo = bookmarkBean.materialNo;
        trackListBean.packageUrl = bookmarkBean.packageUrl;
        trackListBean.artistName = bookmarkBean.artistName;
        trackListBean.artistNameKana = bookmarkBean.artistNameKana;
        trackListBean.title = bookmarkBean.title;
        trackListBean.titleKana = bookmarkBean.titleKana;
        trackListBean.startDate = bookmarkBean.startDate;
        trackListBean.price = bookmarkBean.price;
        trackListBean.duration = bookmarkBean.duration;
        trackListBean.priceWithoutTax = bookmarkBean.priceWithoutTax;
        trackListBean.labelCode = bookmarkBean.labelCode;
        trackListBean.prFlg = bookmarkBean.prFlg;
        trackListBean.listenFlg = bookmarkBean.listenFlg;
        if (bookmarkBean.bookmarkKind == 3) {
            trackListBean.mediaFlg = "2";
        } else {
            trackListBean.mediaFlg = "1";
        }
        trackListBean.fullsizeimage = bookmarkBean.fullsizeimage;
        if (!trimPackageUrl) {
            trackListBean.listimage = bookmarkBean.listimage;
        } else {
            if (bookmarkBean.packageUrl != null && bookmarkBean.listimage != null) {
                trackListBean.listimage = bookmarkBean.listimage.substring(bookmarkBean.packageUrl.length());
            } else {
                trackListBean.listimage = null;
            }
        }
        trackListBean.mediaFormatNo = bookmarkBean.mediaFormatNo;
        trackListBean.mediaType = bookmarkBean.mediaType;

        trackListBean.couponProduct = bookmarkBean.couponProduct;
        return trackListBean;
    }

    /**
     * Copies the artist fields of a bookmark into a keyword-artist result bean.
     */
    protected KeyWordArtistResBean getKeyWordArtistResBean(BookmarkBean bookmarkBean) {
        KeyWordArtistResBean artistBean = new KeyWordArtistResBean();
        artistBean.artistNo = bookmarkBean.artistNo;
        artistBean.artistComment = bookmarkBean.artistComment;
        artistBean.artistName = bookmarkBean.artistName;
        artistBean.artistNameKana = bookmarkBean.artistNameKana;
        artistBean.artistThumbnail = bookmarkBean.artistThumbnail;
        artistBean.artistPhoto = bookmarkBean.artistPhoto;
        return artistBean;
    }

    /**
     * Empty in this class. addBookmarkHandler calls it, so a subclass that overrides it supplies
     * the add action.
     */
    protected void dlgAddBookmarkClick() throws Exception {
    }

    /**
     * Dialog with an artist's name, comment and photo, built from a BookmarkBean stored in the
     * fragment arguments. Because the bean lives in the arguments, it survives if the fragment is
     * recreated.
     */
    public static class ArtistProfileDialogFragment extends BaseDialogFragment {
        private static final String BK_BEAN = "bean";

        public static ArtistProfileDialogFragment newInstance(BookmarkBean clientBean) {
            ArtistProfileDialogFragment fragment = new ArtistProfileDialogFragment();
            Bundle args = new Bundle();
            // The back key can cancel the dialog, but outside touches cannot, as set in
            // onCreateDialog; the close button dismisses it explicitly.
            fragment.setCancelable(true);
            args.putSerializable(BK_BEAN, clientBean);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onAttach(Context activity) {
            super.onAttach(activity);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Reads the bean saved by newInstance; the fragment must therefore be created through
            // newInstance.
            BookmarkBean clientBean = (BookmarkBean)getArguments().getSerializable(BK_BEAN);
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(clientBean.artistName);
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.discography_dialog, null);

            TextView artistProfile = (TextView) v.findViewById(R.id.IntroduceMessage);
            artistProfile.setText(clientBean.artistComment);
            // A null or whitespace-only comment hides the whole comment area rather than showing
            // an empty box.
            if ((clientBean.artistComment == null) || (clientBean.artistComment.trim().equals(""))) {
                LinearLayout ll = (LinearLayout) v.findViewById(R.id.discography_content_port);
                ll.setVisibility(View.GONE);
            }

            // ロード中。。。！
            ImageView img = (ImageView) v.findViewById(R.id.JackeView_Image);
            // The photo is loaded with Picasso, showing a placeholder jacket while it loads; with
            // no photo URL the view is left as inflated.
            if (!Util.isEmpty(clientBean.artistPhoto)) {
                Picasso.with(getActivity()).load(clientBean.artistPhoto).placeholder(R.drawable.nowloading_jacket_200).into(img);
            }

            Button btn = (Button) v.findViewById(R.id.JacketView_Close);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ArtistProfileDialogFragment.this.dismiss();
                }
            });

            builder.setView(v);

            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    /**
     * Multi-select state keyed by row position in filteredBookmarks. A position is either present
     * with the value true or absent, and an empty map means nothing is selected.
     */
    private HashMap<Integer, Boolean> mCabSelection = new HashMap<Integer, Boolean>();
    /**
     * Null whenever multi-select is off. The click, double-tap and long-click handlers all test it
     * to decide whether to act.
     */
    private ActionMode mActionMode;

    /**
     * Multi-select lifecycle: flicking is turned off while selecting so swipes do not fire
     * forwarding. Delete removes all selected bookmarks, and destroying the mode re-enables
     * flicking and clears the selection.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            if(mListView instanceof FlickListViewBookmark){
                ((FlickListViewBookmark)mListView).setFlickable(false);
            }

            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.menu_bookmark_action_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                // 削除が選択された場合
                case R.id.menu_delete:
                    // Selected positions are turned into beans before the delete starts; the
                    // reload after deletion rebuilds everything, so the positions need not stay
                    // valid.
                    if (mCabSelection.size() > 0) {
                        ArrayList<BookmarkBean> bookmarkBeans = new ArrayList<BookmarkBean>();
                        Iterator<Integer> it = mCabSelection.keySet().iterator();
                        while (it.hasNext()) {
                            int position = it.next();
                            bookmarkBeans.add(filteredBookmarks[position]);
                            MLog.d("menu_download select positon:" + position);
                        }
                        deleteBookMark(bookmarkBeans);
                    }
                    // The mode is finished whether or not anything was deleted, which clears the
                    // selection through onDestroyActionMode.
                    actionMode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            if(mListView instanceof FlickListViewBookmark){
                ((FlickListViewBookmark)mListView).setFlickable(true);
            }
            // Cleared first so that the click handlers go back to normal behaviour straight away.
            mActionMode = null;
            // mListView is null only if the list was never built, and in that case
            // mListViewNaviAdapter does not exist either.
            if (mListView != null) {
                clearCabSelection();
                mListViewNaviAdapter.refleshList();
                mListViewNaviAdapter.notifyDataSetChanged();
            }

        }
    };


    /**
     * Deletes each bean in order on a MoraThread, showing a loading message while it runs. The
     * first exception stops the loop and is returned as the result instead of being thrown, so
     * deletes before it stay done. Back on the main thread, the error is reported unless the
     * activity is finishing, and the screen is always reloaded.
     */
    private void deleteBookMark(final ArrayList<BookmarkBean> bookmarkBeanList) {
        MoraThread moraThread = new MoraThread(Bookmark.this);
        moraThread.setWaittingTitle(getString(R.string.COMMON_STR_DATA_LOADING));
        final Bookmark activity = this;
        moraThread.start(new MoraThreadListener() {

            @Override
            public Object run() throws Exception {
                try {
                    for (BookmarkBean bookmarkBean : bookmarkBeanList) {
                        MenuAction.deleteBookmark(bookmarkBean);
                    }
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            public void finishSyncMainThread(Object resultObject) throws Exception {
                // MAPFException and other exceptions go to separate doException overloads;
                // non-exception results are ignored.
                if (resultObject != null) {
                    if (resultObject instanceof MAPFException) {
                        if (((MoraActivity)activity).isFinishing() == false) {
                            ((MoraActivity)activity).doException((MAPFException) resultObject);
                        }
                    } else if (resultObject instanceof Exception) {
                        if (((MoraActivity)activity).isFinishing() == false) {
                            ((MoraActivity)activity).doException((Exception) resultObject);
                        }
                    }
                }

                // 削除結果を反映するため画面を再読み込みする
                spinnerClick(mSortMode);
            }
        });
    }

    /**
     * Toggles a row. Selecting the first row starts the action mode, and removing the last one
     * finishes it. The title shows the count, for example 3 selected rows make a title starting
     * with "3". The tapped view then plays the flip animation. Any error is logged and closes the
     * activity.
     */
    private void cabSelect(int position, View view) {
        try {
            if (isCabSelected(position)) {
                removeCabSelection(position);
            } else {
                if (mActionMode == null) {
                    mActionMode = this.startSupportActionMode(mActionModeCallback);
                }
                setCabSelection(position);
            }

            // When the size is 0 the mode is ended here, and onDestroyActionMode then resets
            // mActionMode and the map.
            if (mCabSelection.size() < 1) {
                mActionMode.finish();
            } else {
                mActionMode.setTitle(mCabSelection.size() + "件を選択中");
            }
            MoraFlipAnimation.flip(view);
        } catch(Exception e) {
            MLog.e("cabSelect() error:" + e.getMessage());
            finish();
        }
    }

    /**
     * Each change to the selection rebuilds the adapter rows so the highlight in contentView
     * updates at once.
     */
    private void setCabSelection(int position) {
        mCabSelection.put(position, true);

        mListViewNaviAdapter.refleshList();
        mListViewNaviAdapter.notifyDataSetChanged();
    }

    /**
     * An absent key counts as not selected, which avoids unboxing a null.
     */
    private boolean isCabSelected(int position) {
        Boolean selected = mCabSelection.get(position);
        if (selected == null) {
            return false;
        }
        return selected;
    }

    private void removeCabSelection(int position) {
        // The position is boxed explicitly so the Object overload of remove is used and the key is
        // removed, rather than treating the int as an index.
        mCabSelection.remove(Integer.valueOf(position));

        mListViewNaviAdapter.refleshList();
        mListViewNaviAdapter.notifyDataSetChanged();
    }

    private void clearCabSelection() {
        // A fresh map is used instead of clearing, so any iterator still held on the old key set
        // is unaffected.
        mCabSelection = new HashMap<Integer, Boolean>();

        mListViewNaviAdapter.refleshList();
        mListViewNaviAdapter.notifyDataSetChanged();
    }
}
