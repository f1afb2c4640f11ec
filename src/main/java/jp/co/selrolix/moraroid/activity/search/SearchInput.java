/*
 * Shows the search screen with a list of past search words, and opens a web search when one is
 * tapped. threadOnCreateInit sets up the layout, toolbar and drawer. threadOnCreate creates the
 * history bean, and threadFinishListener then builds the list from it. customOnResume recreates
 * the bean and rebuilds the list, so the list is refreshed each time the screen returns. The back
 * key first closes an open search view or drawer; otherwise it returns to MusicTop.
 */
package jp.co.selrolix.moraroid.activity.search;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import jp.co.selrolix.moraroid.activity.music.MusicTop;
import jp.co.selrolix.moraroid.bean.SearchHistoryListBean;
import jp.co.selrolix.moraroid.core.MoraWebView;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.view.OnListViewGetViewListener;
import jp.co.selrolix.moraroid.view.OnListViewItemClickListener;
import jp.co.selrolix.moraroid.widget.ListViewAdapter;
import jp.co.selrolix.moraroid.widget.ListViewLayoutManager;
import jp.co.selrolix.moratouch.R;

public class SearchInput extends ThreadActivity {

	public static final String PARAMETER_ARTIST_NAME = "a";
	public static final String PARAMETER_TRACK       = "t";
	public static final String PARAMETER_CPID        = "cpid";
	
	/**
	 * Stays null until threadOnCreate or customOnResume creates it, and every row listener reads
	 * it by position, so setListView must not run before one of those.
	 */
	private SearchHistoryListBean mSearchHistoryList = null;
	
	//サーチ履歴のヘッダー表示
	private OnListViewGetViewListener searchHistoryHeaderView = new OnListViewGetViewListener() {
		@Override
		public View onGetView(Context context, int position, View view, ViewGroup parent) throws Exception {
			// Fills the single header row that setListView adds above the history rows; its count
			// is 1, so position is not used.
			TextView titleTxt = (TextView) view.findViewById(R.id.Common_HeaderName);
			titleTxt.setText(R.string.SEARCHINPUT_HEADER_HISTORY);
			setTitleBgColor(view);
			setTitleTxtColor(titleTxt);
			
			return view;
		}
	};	
	
	//サーチ履歴が無い場合の表示
	private OnListViewGetViewListener searchNoHistoryView = new OnListViewGetViewListener() {
		@Override
		public View onGetView(Context context, int position, View view, ViewGroup parent) throws Exception {
			// Fills the single message row that setListView uses in place of the header and
			// history rows when the history is empty.
			TextView subText = (TextView) view.findViewById(R.id.Err_Msg);
			subText.setText(R.string.ERR_MSG_NOT_HAVE_SEARCH_HISTORY);
			setTitleBgColor(view);
			setTitleTxtColor(subText);
			
			return view;
		}
		
	};	
	
	//サーチ履歴の表示 
	private OnListViewGetViewListener searchHistoryView = new OnListViewGetViewListener() {
		@Override
		public View onGetView(Context context, int position, View view, ViewGroup parent) throws Exception {
			// position is used directly as the history index.
			TextView titleTxt = (TextView) view.findViewById(R.id.SearchWord);
			titleTxt.setText(mSearchHistoryList.getSearchWord(position));
			setText1Color(titleTxt);
			
			return view;
		}
	};
		
	private OnListViewItemClickListener searchHistoryOnClick = new OnListViewItemClickListener() {
		@Override
		public void onViewClick(Context context, int position, View view, ViewGroup parent) throws Exception {
			String aiCode = mSearchHistoryList.getSearchWord(position);	
			
			// Uri.encode percent-escapes the word so characters such as space or & cannot break
			// the parameter; "a b" becomes keyWord=a%20b.
			String urlParam = "keyWord=" + Uri.encode(aiCode);
			MoraWebView.startSearch(SearchInput.this, urlParam);
		}
		
	};	
	@Override
	protected void setOptionsMenu(Menu menu) {
		super.setOptionsMenu(menu);
		// Expands the search field as soon as the menu is set, so the user can type without first
		// tapping the icon.
		if (mSearchView != null) {
			mSearchView.setIconified(false);
		}
	}

	@Override
	public void threadOnCreateInit() throws Exception {
		setContentView(R.layout.search_input);
		setSupportActionBar((Toolbar) findViewById(R.id.mora_toolbar));
		showActionBar();

		// 再実行回数の定義
		mRetryType = 1;
		mDrawerHighRightId = 2;
		setNavigationView();
		setToolBarTitle(getString(R.string.ACTIVITY_TITLE_SEARCH_INPUT));
		
		setBGColor(R.id.BG);
	}

	/**
	 * スレッドでの処理
	 */
	@Override
	public void threadOnCreate() throws Exception {
		//リスト用データ取得
		setListData();
	}

	/**
	 * スレッド後の画面系処理
	 */
	@Override
	public void threadFinishListener() throws Exception {
		setListView();
	}
	
    /**
     * サーチ履歴のデータ取得
     */
    private void setListData() {
    	mSearchHistoryList = new SearchHistoryListBean();
    }
	
	/**
	 *  リスト作成
	 */  
	private void setListView() {	
		// Cleared first because customOnResume calls this again; without it the sections would be
		// appended twice.
		mListViewLayouts.clear();
    	mListView = (ListView) findViewById(R.id.Search_ListNavi);
		// Either a header row plus one row per word, or only the no-history message row.
		if (mSearchHistoryList.getSize() > 0) {
			mListViewLayouts.add(new ListViewLayoutManager(1, getTitleLayoutResId(), searchHistoryHeaderView, null, null));
			mListViewLayouts.add(new ListViewLayoutManager(mSearchHistoryList.getSize(), R.layout.search_input_history_list,
					searchHistoryView, searchHistoryOnClick, null));
		}
		else {
			mListViewLayouts.add(new ListViewLayoutManager(1, R.layout.common_err_msg, searchNoHistoryView, null, null));
		}
    	// A new adapter is built on each call over the rebuilt layout list.
    	mListViewAdapter = new ListViewAdapter(mListView, this, mListViewLayouts);
		((ListView)mListView).setAdapter(mListViewAdapter);

	}
	
	

	@Override
	public void customOnResume() throws Exception {
		// 履歴画面 サーチ履歴を取得しなおす
		mSearchHistoryList = new SearchHistoryListBean();
		// Rebuilds at once from the fresh bean, without going through threadOnCreate.
		setListView();
	}

	@Override
	public void showErrDialogNoticeOKClick(Exception e) {}

	@Override
	public void showErrDialogRetryNoClick(Exception e) {}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 戻るボタン押下時の処理
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

			// 「戻る」時の処理
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				// SearchViewが表示されていたら、SearchViewを非表示にする
				if (isShowSearchView) {
					// Hides the search view and stays on this screen.
					menuSelectHome();
					return false;
				}

				// 「戻る」操作ではDrawerLayoutを閉じる。
				if (closeDrawerLayout()) {
					// An open drawer is closed and the screen stays.
					return false;
				}
			}

			// TOPの画面へ遷移する為
			Intent intent = new Intent(this, MusicTop.class);

			// Activityが既に生成済みの場合は破棄
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			// 現在のActivityを終了
			finish();
			// Consumed here so the default back handling does not also run.
			return true;
		}
		// Keys other than a back press go to the normal handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Returning true keeps the menu showable without running the base class preparation.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// オプションメニュー無し
		return true;
	}
}
