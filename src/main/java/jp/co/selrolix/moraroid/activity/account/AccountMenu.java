/*
 * Shows the account settings menu as a list with one row per MenuBean from MenuAction, filled with
 * each bean's title and description. A tap opens that bean's activity only when a user id is
 * present; otherwise it shows a sign-in alert. The list is rebuilt on each resume after creation,
 * so colors are applied again.
 */
package jp.co.selrolix.moraroid.activity.account;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import jp.co.selrolix.moraroid.activity.menu.MenuAction;
import jp.co.selrolix.moraroid.bean.MenuBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.view.OnListViewGetViewListener;
import jp.co.selrolix.moraroid.view.OnListViewItemClickListener;
import jp.co.selrolix.moraroid.widget.ListViewAdapter;
import jp.co.selrolix.moraroid.widget.ListViewLayoutManager;
import jp.co.selrolix.moratouch.R;

public class AccountMenu extends MoraActivity {

	private MenuBean[] accountMenuBean = null;

	@Override
	protected void menuSelectHome() {
		this.finish();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void customOnCreate() throws Exception {
		this.colorId = 3;

		/* Layoutを指定 */
		this.setContentView(R.layout.account);

		setSupportActionBar((Toolbar) findViewById(R.id.mora_toolbar));
		mActionBar = getSupportActionBar();
		showActionBar();
		setBackToolBar();
		setToolBarTitle(this.getTitle().toString());

		MenuAction menuAction = new MenuAction();
		this.accountMenuBean = menuAction.getAccountMenuBeans();
		setListView();
	}

	protected void setListView() {
		// Clearing the managers first stops each rebuild from adding another layout manager to the
		// list.
		this.mListViewLayouts.clear();

		// 各種設定コンテンツ
		this.mListViewLayouts.add(new ListViewLayoutManager(this.accountMenuBean.length, R.layout.account_content_list, this.contentListener, this.contentClickListener, null));
		this.mListView = (ListView) this.findViewById(R.id.AccountMenu_ListView);
		((ListView) this.mListView).setAdapter(new ListViewAdapter(this.mListView, this, this.mListViewLayouts));
		setBGColor(this.mListView);
	}

	@Override
	public void customOnResume() throws Exception {
		super.customOnResume();
		// mListView is set only by setListView, so this check skips the rebuild until
		// customOnCreate has loaded accountMenuBean.
		if (this.mListView != null) {
			setListView();
		}
	}

	private OnListViewGetViewListener contentListener = new OnListViewGetViewListener() {

		private static final long serialVersionUID = 1L;

		@Override
		public View onGetView(Context context, int position, View groupView, ViewGroup parent) {
			TextView titleView = (TextView) groupView.findViewById(R.id.Title);
			titleView.setText(AccountMenu.this.accountMenuBean[position].mTitle);
			TextView descriptionView = (TextView) groupView.findViewById(R.id.Description);
			descriptionView.setText(AccountMenu.this.accountMenuBean[position].mDescription);
			setText1Color(groupView.findViewById(R.id.Title));
			setText2Color(groupView.findViewById(R.id.Description));
			return groupView;
		}
	};

	private OnListViewItemClickListener contentClickListener = new OnListViewItemClickListener() {
		private static final long serialVersionUID = 1L;

		@Override
		public void onViewClick(Context context, int position, View groupView, ViewGroup parent) {
			String nextActivity = "";
			// A null user id counts as not signed in, and then no activity is started.
			if (StaticInfo.getAmsUserId() == null) {
				// 未サインイン時はサインインを促す
				showAlertDialog(null, getString(R.string.ERR_MSG_NEED_FOR_SIGNIN_STR), true, true);
			} else {
				Class<?> mClass = AccountMenu.this.accountMenuBean[position].mClass;
				AccountAction.setAccountGate(2);

				Intent intent = new Intent(AccountMenu.this, mClass);
				intent.putExtra("sourceActivity", AccountMenu.class.getName());
				// With FLAG_ACTIVITY_CLEAR_TOP, if the target is already in the task, the
				// activities above it are closed instead of a new copy being stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// Only rows 0 and 1 set a nextActivity name: the profile input screen and the
				// payment menu. For row 2 the name stays "", so Util.isEmpty skips the extra.
				if (position == 0) {
					nextActivity = AccountInputProfile.class.getName();
				}
				if (position == 1) {
					nextActivity = AccountPaymentMenu.class.getName();
				}
				if (!Util.isEmpty(nextActivity)) {
					intent.putExtra("nextActivity", nextActivity);
				}
				MLog.d("ver_1.0.0AccountMenu nextActivity:" + nextActivity);
				startActivity(intent);
			}
		}
	};
}
