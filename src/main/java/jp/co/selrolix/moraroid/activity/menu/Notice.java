/*
 * Shows the stored notices in a ListView, opens one on tap and refreshes the list from the server
 * on a pull-down. threadOnCreateInit sets up the layout, toolbar and swipe layout, threadOnCreate
 * loads notices from TableNotice, and threadFinishListener builds the list from them. onRefresh
 * fetches a new list on a worker thread and posts the result to the main looper, where
 * noticeListBean is replaced and setListView rebuilds the adapter. The row renderer and
 * setListView use the same empty test, so an empty or missing list shows a single error-message
 * row instead of notices.
 */
package jp.co.selrolix.moraroid.activity.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import jp.co.selrolix.moraroid.activity.init.InitAction;
import jp.co.selrolix.moraroid.activity.music.MusicAction;
import jp.co.selrolix.moraroid.bean.NoticeBean;
import jp.co.selrolix.moraroid.bean.NoticeListBean;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.db.TableNotice;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.view.OnListViewGetViewListener;
import jp.co.selrolix.moraroid.view.OnListViewItemClickListener;
import jp.co.selrolix.moraroid.widget.ListViewAdapter;
import jp.co.selrolix.moraroid.widget.ListViewLayoutManager;
import jp.co.selrolix.moraroid.widget.MoraSwipeRefreshLayout;
import jp.co.selrolix.moratouch.R;

public class Notice extends ThreadActivity implements SwipeRefreshLayout.OnRefreshListener{

	/**
	 * Stays null until loaded. The row renderer and setListView both read it, and it is replaced
	 * whole on refresh and on resume.
	 */
	private NoticeListBean noticeListBean = null;
	private MoraSwipeRefreshLayout mSwipeRefreshLayout;

	private OnListViewGetViewListener contentView = new OnListViewGetViewListener() {

		private static final long serialVersionUID = 1L;

		@Override
        public View onGetView(Context context, int position, View view, ViewGroup parent) throws Exception {
			// Matches the empty test in setListView, which then builds one row with the
			// common_err_msg layout, so position is ignored here and the view holds Err_Msg.
			if (noticeListBean == null || noticeListBean.noticelist == null || noticeListBean.noticelist.length <= 0){
				((TextView)view.findViewById(R.id.Err_Msg)).setText(R.string.ERR_MSG_NOT_HAVE_NOTICE);
				setText2Color(view);
			} else{
				// position indexes noticelist directly; this holds because setListView sets the
				// row count to noticelist.length.
				NoticeBean noticeBean = noticeListBean.noticelist[position];
				ImageView Read_Mark_Icon = ((ImageView)view.findViewById(R.id.Read_Mark_Icon));
				// Only read notices change the icon; unread rows keep the mark from the layout.
				if (noticeBean.readFlg){
					// 既読ならicon削除。
					Read_Mark_Icon.setImageBitmap(null);
				}
				((TextView)view.findViewById(R.id.Title)).setText(noticeBean.title);
				((TextView)view.findViewById(R.id.Context)).setText(noticeBean.context);
				((TextView)view.findViewById(R.id.Date)).setText(Util.getOnlyDateStr(noticeBean.startDate));
				setText1Color(view.findViewById(R.id.Title));
				setText2Color(view.findViewById(R.id.Context));
				setText2Color(view.findViewById(R.id.Date));
			}
			return view;
		}
	};

	private OnListViewItemClickListener contentClickListener = new OnListViewItemClickListener() {

		private static final long serialVersionUID = 1L;

		@Override
        public void onViewClick(Context context, int position, View view, ViewGroup parent) throws Exception {
			// Only the index is passed. NoticeViewText reloads the list from TableNotice and opens
			// that index, so the right notice opens only while both lists have the same order.
			Intent intent = new Intent(Notice.this, NoticeViewText.class);
			intent.putExtra(NoticeViewText.NOTICE_POSITION, position);
			Notice.this.startActivity(intent);
		}
	};


	@Override
	protected void menuSelectHome() {
		finish();
	}

	@Override
	public void threadOnCreateInit() throws Exception {
		// 背景色設定
		colorId = 3;
		setContentView(R.layout.menu_notice);
		// ActionBar
		setSupportActionBar((Toolbar) findViewById(R.id.mora_toolbar));
		showActionBar();
		setToolBarTitle(getTitle().toString());
		setBackToolBar();
		mDrawerHighRightId = 5;

		mSwipeRefreshLayout = (MoraSwipeRefreshLayout) findViewById(R.id.swipe_layout);
		mSwipeRefreshLayout.setProgressBackgroundColor(R.color.swipe_refresh_bg);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_color1, R.color.swipe_refresh_color2, R.color.swipe_refresh_color3, R.color.swipe_refresh_color4);

		mSwipeRefreshLayout.setOnRefreshListener(this);


	}

	@Override
	public void threadOnCreate() throws Exception {
		StaticInfo.updateLastHttpAccessTime();

		noticeListBean = TableNotice.select();
	}

	@Override
	public void threadFinishListener() throws Exception {
		setListView();
		// The need-notice flag is cleared once the list has been built.
		Property.setNeedNoticeFlag(false);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Returning false means no options menu is shown on this screen.
    	return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
    	return false;
    }

	@Override
	public void onRefresh() {
		// Tied to the main looper so the worker thread's results touch the views on the UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {

			@Override
			public void run() {
				NoticeListBean fetched;
				try {
					// versionBeanを再取得.
					StaticInfo.setVersionBean(InitAction.getVersion());
					fetched = MusicAction.getNoticeBean(true);
				} catch (Exception e) {
					MLog.e("setListData() error:" + e.getMessage(), e);
					// On failure only the spinner is stopped; the old list and adapter stay in
					// place.
					handler.post(new Runnable() {
						@Override
						public void run() {
							mSwipeRefreshLayout.setRefreshing(false);
						}
					});
					return;
				}
				final NoticeListBean result = fetched;
				handler.post(new Runnable() {
					@Override
					public void run() {
						mSwipeRefreshLayout.setRefreshing(false);
						// A null result is possible here, and setListView then shows the error
						// row.
						noticeListBean = result;
						setListView();
					}
				});
			}
		}).start();
	}

	private void setListView() {
		// Cleared first so each rebuild replaces the old row layout instead of adding a second
		// one.
		mListViewLayouts.clear();
		if (noticeListBean == null || noticeListBean.noticelist == null || noticeListBean.noticelist.length <= 0){
			mListViewLayouts.add(new ListViewLayoutManager(1, R.layout.common_err_msg, contentView, null, null));
		} else{
			// One row per notice, and only these rows get the click listener; the error row has
			// none.
			mListViewLayouts.add(new ListViewLayoutManager(noticeListBean.noticelist.length, R.layout.menu_notice_content_list, contentView, contentClickListener, null));
		}

		mListView = (ListView) findViewById(R.id.Notice_ListView);

		((ListView) mListView).setAdapter(new ListViewAdapter(mListView, this, mListViewLayouts));

		setBGColor(mListView);
	}

    @Override
    public void customOnResume() throws Exception {
    	super.customOnResume();
    	// Reloaded on return so read flags set while viewing notices are picked up by the
    	// renderer.
    	noticeListBean = TableNotice.select();
    	if(mListViewAdapter != null){
    		mListViewAdapter.notifyDataSetChanged();
    	}
    }
}
