/*
 * Shows a three-row account payment menu: payment method, credit card registration and credit card
 * list. The list is built with ListViewAdapter from a single ListViewLayoutManager.
 * contentListener supplies each row's title, and contentClickListener opens the matching screen,
 * but only for a signed-in user. Back either finishes or, when INTENT_IS_BACK_TO_TOP was passed,
 * returns to MusicTop.
 */
package jp.co.selrolix.moraroid.activity.account;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import jp.co.selrolix.moraroid.activity.music.MusicTop;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.PurchaseStoreWebView;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.view.OnListViewGetViewListener;
import jp.co.selrolix.moraroid.view.OnListViewItemClickListener;
import jp.co.selrolix.moraroid.widget.ListViewAdapter;
import jp.co.selrolix.moraroid.widget.ListViewLayoutManager;
import jp.co.selrolix.moratouch.R;

public class AccountPaymentMenu extends MoraActivity {

	/**
	 * Intent extra read in customOnCreate. When true, back and home go to MusicTop instead of the
	 * previous screen.
	 */
	public static final String		INTENT_IS_BACK_TO_TOP		= "INTENT_IS_BACK_TO_TOP";

	private boolean					mIsBackToTop				= false;

	/**
	 * Row positions used by both listeners. Adding a row means a new constant, a larger
	 * MENU_ITEM_COUNT and a case in each switch.
	 */
	private static final int POSITION_PAYMENT_METHOD = 0;
	private static final int POSITION_CREDIT_REGISTRATION = 1;
	private static final int POSITION_CREDIT_EDIT = 2;

	/**
	 * Row count given to ListViewLayoutManager; positions 0 to 2 match the constants above.
	 */
	private static final int MENU_ITEM_COUNT = 3;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		return false;
	}

	@Override
	protected void menuSelectHome() {
		customBack();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			customBack();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing MusicTop instance forward and closes the
	 * activities above it, including this one.
	 */
	private void customBack() {
		if (mIsBackToTop) {
			Intent intent = new Intent(AccountPaymentMenu.this, MusicTop.class);
		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			finish();
		}
	}

	@Override
	public void customOnCreate() throws Exception {
		colorId = 3;
		setContentView(R.layout.account);
		setSupportActionBar((Toolbar)findViewById(R.id.mora_toolbar));
		mActionBar = getSupportActionBar();
		showActionBar();
		setBackToolBar();
		setToolBarTitle(AccountPaymentMenu.this.getTitle().toString());

		mIsBackToTop = getIntent().getBooleanExtra(INTENT_IS_BACK_TO_TOP, false);

		setListView();
	}

	/**
	 * Each call clears and rebuilds the layout list and sets a new adapter, so repeated calls do
	 * not stack rows.
	 */
	protected void setListView() {
		mListViewLayouts.clear();
		mListViewLayouts.add(new ListViewLayoutManager(MENU_ITEM_COUNT, R.layout.account_payment_content_list, contentListener, contentClickListener, null));
		mListView = (ListView) findViewById(R.id.AccountMenu_ListView);
		((ListView) mListView).setAdapter(new ListViewAdapter(mListView, AccountPaymentMenu.this, mListViewLayouts));
		setBGColor(mListView);
	}

	@Override
	public void customOnResume() throws Exception {
		super.customOnResume();
		// mListView is null until customOnCreate has run. After that, each resume rebuilds the
		// list so titles and colors are reapplied.
		if (mListView != null) {
			setListView();
		}
	}

	private OnListViewGetViewListener	contentListener		= new OnListViewGetViewListener() {
																@Override
																public View onGetView(Context context, int position, View convertView, ViewGroup parent) {

																	// A position outside the three constants gets an
																	// empty title.
																	String titleText = "";
																	switch(position) {
																	case POSITION_PAYMENT_METHOD:
																		titleText = getString(R.string.MENU_TITLE_PAYMENT_METHOD);
																		break;
																	case POSITION_CREDIT_REGISTRATION:
																		titleText = getString(R.string.MENU_TITLE_PAYMENT_CREDIT_REGISTRATION);
																		break;
																	case POSITION_CREDIT_EDIT:
																		titleText = getString(R.string.MENU_TITLE_PAYMENT_CREDIT_EDIT);
																		break;
																	}
																	((TextView)convertView.findViewById(R.id.Title)).setText(titleText);
																	setText1Color(convertView.findViewById(R.id.Title));

																	return convertView;
																}
															};

	private OnListViewItemClickListener	contentClickListener		= new OnListViewItemClickListener() {
																		private static final long serialVersionUID = 1L;
																		@Override
																		public void onViewClick(Context context, int position, View convertView, ViewGroup parent) {
																			// Every row needs a signed-in user; without a user
																			// id, an alert is shown and nothing opens.
																			if (StaticInfo.getAmsUserId() == null) {
																				showAlertDialog(null, getString(R.string.ERR_MSG_NEED_FOR_SIGNIN_STR), true, true);
																				return;
																			}
																			switch (position) {
																			case POSITION_PAYMENT_METHOD:
																				Intent intent = new Intent(context,
																						AccountInputPayment.class);
																				startActivity(intent);
																				break;
																			case POSITION_CREDIT_REGISTRATION:
																				// Credit registration and editing are web pages
																				// opened in PurchaseStoreWebView, with URLs taken
																				// from Property.
																				PurchaseStoreWebView.startActivity(context,
																						Property.getAppCreditCard());
																				break;
																			case POSITION_CREDIT_EDIT:
																				PurchaseStoreWebView
																						.startActivity(context, Property.getAppCreditCardList());
																				break;
																			}
																		}
																	};

}
