/*
 * Lists purchase-history terms and opens PurchaseHistory2 for the one tapped, closing this list.
 * Through ThreadActivity, threadOnCreateInit sets up the layout and toolbar, and threadOnCreate
 * fills mAdapterList. threadFinishListener then builds the list view from it. The row view and
 * click listeners both index the same mAdapterList.mList, so that list has to be filled before
 * setListView runs.
 */
package jp.co.selrolix.moraroid.activity.menu;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import jp.co.selrolix.moraroid.bean.PurchaseHistoryTermBean;
import jp.co.selrolix.moraroid.bean.PurchaseHistoryTermListBean;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.view.OnListViewGetViewListener;
import jp.co.selrolix.moraroid.view.OnListViewItemClickListener;
import jp.co.selrolix.moraroid.widget.ListViewAdapter;
import jp.co.selrolix.moraroid.widget.ListViewLayoutManager;
import jp.co.selrolix.moratouch.R;

/**
 * <pre>
 * PurchaseHistorySelect
 * </pre>
 *
 */
public class PurchaseHistorySelect extends ThreadActivity {

    private static final String LOG_TAG = "PurchaseHistorySelectTerm->";

    // ====================================================================
    //  メンバー変数
    // ====================================================================
    /** 設定リスト用Bean */
    private PurchaseHistoryTermListBean mAdapterList;

    // ====================================================================
    //  メソッド
    // ====================================================================

    /**
     * Activityを開くためのヘルパー処理
     * @param context
     */
    public static void start(Context context){
        // No extras are passed; the terms are built in threadOnCreate.
        Intent i = new Intent();
        i.setClass(context, PurchaseHistorySelect.class);
        context.startActivity(i);
    }

    /**
     * Home closes the screen instead of using base class navigation.
     */
    protected void menuSelectHome(){
        finish();
    }

    public void threadOnCreateInit() throws Exception {
        // colorId is fixed at 1 before the layout and toolbar helpers run.
        colorId = 1;

        // レイアウト設定
        this.setContentView(R.layout.menu_purchase_history_select);

        //ツールバーをアクションバーにセットして表示
        setSupportActionBar((Toolbar) findViewById(R.id.mora_toolbar));
        //タイトルなどの設定
        showActionBar();
        setBackToolBar();

        setToolBarTitle( getTitle().toString() );
    }

    public void threadOnCreate() throws Exception{
        // Builds the term list from the application context; mList then backs both the row count
        // and the click lookup.
        mAdapterList = new PurchaseHistoryTermListBean();
        mAdapterList.init(getApplicationContext());
    }

    public void threadFinishListener() throws Exception{
        // Depends on threadOnCreate having set mAdapterList, because setListView reads
        // mList.size().
        setListView();
    };

    private OnListViewItemClickListener listItemClickListener = new OnListViewItemClickListener() {
        public void onViewClick(Context context, int position, View convertView, ViewGroup parent) throws Exception {
            // One layout entry covers every row, so the click position is also the index into
            // mList.
            PurchaseHistoryTermBean data = mAdapterList.mList.get(position);
            PurchaseHistory2.start(PurchaseHistorySelect.this, data);
            // Finishing after the start means back from PurchaseHistory2 skips this list.
            finish();
        }
    };

    /**
     * リストViewセットアダプタヘルパー
     */
    private void setListView(){
        // リストの各項目の構築
        mListViewLayouts.clear();

        // 履歴リスト
        mListViewLayouts.add(
            new ListViewLayoutManager(
                    mAdapterList.mList.size(),
                    R.layout.common_list_item_text,
                    listItemViewListener,
                    listItemClickListener,
                    null, null, null
            )
        );
        // The layouts list is cleared before one entry sized to mList is added, so calling this
        // again replaces the list instead of adding to it; the view found here is cast to ListView
        // to set the adapter.
        mListView  = (AbsListView) findViewById(R.id.Bookmark_ListView);
        mListViewAdapter  = new ListViewAdapter(mListView, this, mListViewLayouts);
        ((ListView)mListView).setAdapter(mListViewAdapter);

        setBGColor(mListView);
    }

    /** リスト内レイアウト設定用ListView */
    private OnListViewGetViewListener listItemViewListener = new OnListViewGetViewListener() {
        public View onGetView(Context context, int position, View v, ViewGroup parent) throws Exception {

            // Fills the recycled row view v with the term's display text and text color, then
            // returns the same view.
            PurchaseHistoryTermBean data = mAdapterList.mList.get(position);

            ((TextView)v.findViewById(R.id.Common_ListItem_Text)).setText( data.getDispText() );
            setText1Color(v.findViewById(R.id.Common_ListItem_Text));

            return v;
        }
    };


    /**
     * Returning false from both menu callbacks keeps the options menu hidden.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }
}
