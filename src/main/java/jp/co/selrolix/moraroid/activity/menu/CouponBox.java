/*
 * Shows the signed-in user's unexpired coupons and lets them register a new 16-character coupon
 * ID. threadOnCreateInit builds the screen and reads the intent extras. threadOnCreate signs in
 * again, loads the profile and coupon list, and posts a registration when the intent carries a
 * CouponParamBean. threadFinishListener then builds the list and reports the registration result.
 * Pressing Register restarts this same activity with CLEAR_TOP and the bean as an extra, so
 * registering and reloading share one path. doMAPFExceptionDialog turns server error kinds into
 * messages, and one kind leads to sign-out.
 */
package jp.co.selrolix.moraroid.activity.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.selrolix.moraroid.activity.account.AccountAction;
import jp.co.selrolix.moraroid.activity.init.InitAction;
import jp.co.selrolix.moraroid.activity.music.MusicPackage;
import jp.co.selrolix.moraroid.activity.music.MusicTop;
import jp.co.selrolix.moraroid.bean.meta.CouponParamBean;
import jp.co.selrolix.moraroid.bean.meta.CouponRegisterResBean;
import jp.co.selrolix.moraroid.bean.meta.SigninParamBean;
import jp.co.selrolix.moraroid.bean.meta.SigninResBean;
import jp.co.selrolix.moraroid.bean.meta.UserReferenceResBean;
import jp.co.selrolix.moraroid.bean.meta.UserReferenceResultCouponResBean;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.PurchaseStoreWebView;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.db.TableProfile;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MAPFException;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.net.ResultCode;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.view.OnListViewGetViewListener;
import jp.co.selrolix.moraroid.widget.DialogManager;
import jp.co.selrolix.moraroid.widget.ListViewAdapter;
import jp.co.selrolix.moraroid.widget.ListViewLayoutManager;
import jp.co.selrolix.moraroid.widget.ValidEditText;
import jp.co.selrolix.moratouch.R;

public class CouponBox extends ThreadActivity {

	/** intent id */
	public static final String INTENT_COUPON_NO_PARM = "coupon";

	/**
	 * Extra key. When it is true, leaving through home or back also opens MusicTop before this
	 * activity finishes.
	 */
	public static final String INTENT_IS_BACK_TO_HOME = "is_back_to_home";

	/** データ */
	private UserReferenceResBean profileBean = null;
	private SigninResBean mSigninResBean = null;
	private CouponRegisterResBean regResBean = null;
	/**
	 * Set in threadOnCreate from the profile after expired coupons are removed. All the list
	 * listeners and setListView read it, and a null or empty list selects the no-coupon layout.
	 */
	private ArrayList<UserReferenceResultCouponResBean> registedCouponArray;
	private boolean intentIsBackToHome =  false;
	private String intentCouponId;
	private ValidEditText regEditText;

	/** 登録済みクーポン */
	private OnListViewGetViewListener contentViewHeader = new OnListViewGetViewListener() {
		private static final long serialVersionUID = 1L;

		@Override
		public View onGetView(Context ctx, int position, View view, ViewGroup parent) throws Exception {
			TextView head = (TextView) view.findViewById(R.id.Common_HeaderName);
			head.setText("登録済みクーポン");
			
			setTitleBgColor(view);
			setTitleTxtColor(head);
			return view;
		}
	};

	/**
	 * クーポンが無い場合
	 * 
	 */
	private OnListViewGetViewListener contentViewNoCoupon = new OnListViewGetViewListener() {
		private static final long serialVersionUID = 1L;

		@Override
		public View onGetView(Context ctx, int position, View view, ViewGroup parent) throws Exception {
			TextView errMsg = (TextView) view.findViewById(R.id.Err_Msg);
			errMsg.setText(R.string.ERR_MSG_NOT_HAVE_COUPON);
			setText2Color(errMsg);
			return view;
		}
	};

	/**
	 * ListViewのフッター部置き換えView
	 */
	private OnListViewGetViewListener contentViewFooter = new OnListViewGetViewListener() {
		private static final long serialVersionUID = 1L;

		@Override
		public View onGetView(Context ctx, int position, View view, ViewGroup parent) throws Exception {
			// With no coupons the no-coupon message row sits above the footer, so the footer's
			// separator line is hidden.
			if (registedCouponArray == null || registedCouponArray.size() < 1) {
				ImageView img = (ImageView) view.findViewById(R.id.Image_Line);
				img.setVisibility(View.GONE);
			}
			TextView errMsg = (TextView) view.findViewById(R.id.Msg);
			errMsg.setText("※有効期限が切れたクーポンは表示されません。");
			setText3Color(errMsg);
			return view;
		}
	};

	/**
	 * ListViewに置き換えるView
	 */

	private OnListViewGetViewListener contentView = new OnListViewGetViewListener() {
		private static final long serialVersionUID = 1L;

		@Override
		public View onGetView(Context ctx, final int position, View view, ViewGroup parent) throws Exception {
			// position indexes this array directly, which holds because setListView sizes this
			// section to registedCouponArray.size().
			final UserReferenceResultCouponResBean bean = registedCouponArray.get(position);

			// 有効であり、以降であれば
			boolean isValid = false;
			// 有効であれば
			if ("0".equalsIgnoreCase(bean.enabled)) {
				isValid = true;
			}

			// 計算
			boolean isFuture = false;
			// If the date check throws, isFuture stays false, so the coupon is treated as already
			// started.
			try {
				isFuture = Util.isDateFuture(bean.enableFrom);
			} catch (Exception ex) {
				MLog.e("isDateFuture registedCouponArray.get(position).enableFrom error:" + ex.getMessage());
			}

			// クーポン名
			((TextView) view.findViewById(R.id.Title)).setText(bean.description);
			// ID
			((TextView) view.findViewById(R.id.ID)).setText(bean.couponId);
			// 有効期限
			((TextView) view.findViewById(R.id.Limit_Date)).setText(bean.enableTo);
			// 使用可能回数
			TextView useCount =((TextView) view.findViewById(R.id.Use_Count)); 
			if(bean.isAuthKey()){
				useCount.setText(getString(R.string.COUPON_AUTH_KEY_USE_COUNT));
			} else {
				useCount.setText(String.valueOf(bean.useCount));
			}

			// ボタン
			// 有効期限内の場合
			Button useBtn = (Button) view.findViewById(R.id.Use_Btn);
			// A coupon is usable only when it is valid and its start date is not in the future.
			// For example, enabled "0" with a past enableFrom gets the active colours and a button
			// chosen by coupon type. Any other combination is drawn greyed out with a disabled
			// button.
			if (isValid && !isFuture) {
				setText2Color(view.findViewById(R.id.Title));//クーポン名
				setText2Color(view.findViewById(R.id.Title_ID));//ID
				setText2Color(view.findViewById(R.id.ID));//-
				setText2Color(view.findViewById(R.id.Title_Limit_Date));//利用可能期間
				setText2Color(view.findViewById(R.id.Limit_Date));//-
				setText2Color(view.findViewById(R.id.Title_Use_Count));//有効使用回数
				setText2Color(view.findViewById(R.id.Use_Count));

				useBtn.setEnabled(true);
				
				//認証キーを持っているクーポンの場合
				if(bean.isAuthKey()){
					useBtn.setBackgroundResource(R.drawable.coupon_btn_selector_red);
					useBtn.setEnabled(true);
					useBtn.setText(getString(R.string.COUPON_AUTH_KEY));
					useBtn.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(CouponBox.this, MusicPackage.class);
							intent.putExtra("packageurl", bean.packageUrl);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					});
				} else if (!Util.isEmpty(bean.materialNo)){
					useBtn.setBackgroundResource(R.drawable.coupon_btn_selector_pink);
					useBtn.setEnabled(true);
					useBtn.setText(getString(R.string.COUPON_USE));
					useBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							PurchaseStoreWebView.startActivity(CouponBox.this, bean, mSigninResBean);
							return;
						}
					});
				} else {
					useBtn.setBackgroundResource(R.drawable.coupon_btn_selector_blue);
					useBtn.setEnabled(false);
					useBtn.setText(getString(R.string.COUPON_ACTIVE));
				}
				
			} else {
				setText4Color(view.findViewById(R.id.Title));//クーポン名
				setText4Color(view.findViewById(R.id.Title_ID));//ID
				setText4Color(view.findViewById(R.id.ID));//-
				setText4Color(view.findViewById(R.id.Title_Limit_Date));//利用可能期間
				setText4Color(view.findViewById(R.id.Limit_Date));//-
				setText4Color(view.findViewById(R.id.Title_Use_Count));//有効使用回数
				setText4Color(view.findViewById(R.id.Use_Count));
				
				useBtn.setBackgroundResource(R.drawable.coupon_btn_selector_disabled);
				useBtn.setEnabled(false);

				// 有効期限前
				if (isFuture) {
					useBtn.setText(getString(R.string.COUPON_FUTURE));

					// 有効期限切れ
				} else {
					useBtn.setText(getString(R.string.COUPON_USED));
				}
			}

			return view;
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu){ 
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	protected void menuSelectHome() {
		if (intentIsBackToHome) {
			Intent intent = new Intent(this, MusicTop.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}

	// ----------------------------------------------------------------------------- threadOnCreate THREAD_ON_CREATE
	/**
	 * スレッドスタート前イベントリスナー
	 */
	@Override
	public void threadOnCreateInit() throws Exception {
		colorId = 3;

		// 画面セット
		setContentView(R.layout.menu_coupon_box);
		setBGColor(R.id.background_color);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.mora_toolbar);
		setSupportActionBar(toolbar);
		
		showActionBar();
		setBackToolBar();
		setToolBarTitle(getTitle().toString());

		// CouponID反映
		intentIsBackToHome = getIntent().getBooleanExtra(INTENT_IS_BACK_TO_HOME, false);
		// Overwriting the extras right after reading them means a later read of the same intent
		// gets an empty ID and false. This keeps the prefill and the return-home behaviour from
		// repeating.
		intentCouponId = getIntent().getStringExtra(INTENT_COUPON_NO_PARM);
		getIntent().putExtra(INTENT_COUPON_NO_PARM, "");
		getIntent().putExtra(INTENT_IS_BACK_TO_HOME, false);

		setSleepMode(true);

		regEditText = (ValidEditText) findViewById(R.id.Regist_EditText);
		regEditText.addTextChangedListener(new EditTextWatcher());
		
		Button registerBtn = (Button) findViewById(R.id.couponRegisterBtn);
		registerBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// 入力チェック
				String ret = regEditText.getText().toString().replaceAll("[\\s\u3000]*", "");
				regEditText.setText(ret);
				if (regEditText.validate()) {

					CouponParamBean regParamBean = new CouponParamBean();
					regParamBean.couponId = regEditText.getText().toString();

					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(regEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					// The ID is not registered here. The activity restarts itself with the bean,
					// and threadOnCreate picks it up through getIntentBean and posts it.
					Intent intent = new Intent(CouponBox.this, CouponBox.class);
					intent.putExtra(CouponParamBean.class.getName(), regParamBean);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();

				}
			}
		});
		
		//削除ボタン
		ImageButton delTextBtn = (ImageButton) findViewById(R.id.delete_text_btn);
		delTextBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				regEditText.setText("");		
			}
		});


	}

	/**
	 * スレッド通信処理
	 * 
	 * @throws Exception
	 */
	@Override
	public void threadOnCreate() throws Exception {
		// ログイン情報を取得
		if (!InitAction.isLoginFinish()) {
			finish();
		} else {
			SigninParamBean signinBean = AccountAction.getSigninParamBean();

			// Signs in again with the stored credentials to get a token. The token is used for the
			// profile request and is passed to the store web view from the coupon rows.
			mSigninResBean = AccountAction.signInAutoGetToken(signinBean.mailAddress, signinBean.password);

			profileBean = AccountAction.getUserProfile(mSigninResBean);

			registedCouponArray = profileBean.deleteExpiredCoupon();

			// クーポン登録（パラメータがある場合）
			CouponParamBean regParamBean = (CouponParamBean) getIntentBean(CouponParamBean.class.getName());
			// Cleared on every run, so a result from an earlier pass is never reported again when
			// no bean is present.
			regResBean = null;
			if (regParamBean != null) {

				MLog.i("couponId: " + regParamBean.couponId);

				MoraHttpController moraHttpController = new MoraHttpController(Http.Method.POST, Property.getMapfServer(), Property.getCouponRegisterDo(), regParamBean);
				regResBean = moraHttpController.getBean(CouponRegisterResBean.class);

			}
		}
	}

	/**
	 * スレッド通信終了通知イベント
	 * 
	 */
	@Override
	public void threadFinishListener() throws Exception {
		// 画面セット
		setListView();

		// クーポン登録状況確認
		if (regResBean == null || regResBean.resultCode == null) {
			if (!Util.isEmpty(intentCouponId)) {
				regEditText.setText(intentCouponId);
				intentCouponId = "";
			}
		} else {
			if (ResultCode.isSuccess(regResBean.resultCode)) {
				// 登録成功（登録完了ダイアログ表示）
				if (ResultCode.isSuccess(regResBean.resultCode)) {
					// Pressing OK reopens CouponBox with CLEAR_TOP and no bean. The list reloads
					// with the new coupon and the registration is not repeated.
					DialogManager.getCustomAlertDialog(CouponBox.this, 0, R.string.COMMON_STR_REGIST_COMPLETE, -1, R.string.COMMON_STR_OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 登録済みクーポン一覧に再表示
							Intent intent = new Intent(CouponBox.this, CouponBox.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					}).show();
				}
			}
		}

		Util.L("thread finish...");
	}

	/**
	 * Builds three sections in order: one header row, then either the coupon rows or a single
	 * no-coupon row, then one footer row. The layouts are cleared first so that repeated calls
	 * from customOnResume do not add duplicate sections.
	 */
	protected void setListView() {

		// list view で利用するレイアウトの作成（１：ヘッダー、２：リスト、３：フッター）
		mListViewLayouts.clear();

		mListViewLayouts.add(new ListViewLayoutManager(1, R.layout.common_header_line, contentViewHeader, null, null));
		Util.L("setList view start...");
		if (registedCouponArray == null || registedCouponArray.size() < 1) {
			mListViewLayouts.add(new ListViewLayoutManager(1, R.layout.menu_coupon_box_nocoupon, contentViewNoCoupon, null, null));
		} else {
			mListViewLayouts.add(new ListViewLayoutManager(registedCouponArray.size(), R.layout.menu_coupon_box_content_list, contentView, null, null));
			Util.L("yes coupon");
		}
		mListViewLayouts.add(new ListViewLayoutManager(1, R.layout.menu_coupon_box_footer_list, contentViewFooter, null, null));

		mListView = (ListView) findViewById(R.id.Coupon_ListView);

		mListViewAdapter = new ListViewAdapter(mListView, this, mListViewLayouts);
		((ListView)mListView).setAdapter(mListViewAdapter);
		
		setBGColor(mListView);
		// A cache colour hint of 0 is transparent, which lets the list's own background show
		// through while scrolling.
		mListView.setCacheColorHint(0);
		Util.L("setList view end...");
	}

	/**
	 * customOnResume
	 * 
	 * @throws Exception
	 */
	@Override
	public void customOnResume() throws Exception {
		super.customOnResume();
		setBGColor(R.id.BG);//全体
		setText2Color(R.id.Message);//使い方
		Util.L("customOnResume start..."+mListView);
		// The list is rebuilt only when a list view is already held, so returning to the screen
		// repaints the rows with the current colours.
		if (mListView != null) {
			setListView();
		}

	}

	/** 戻るキー押下時はホームへ戻る処理を行う */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is sent to menuSelectHome. The method always returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			menuSelectHome();
		}
		return false;
	}

	@Override
	public boolean doMAPFExceptionDialog(MAPFException ex) {
		// エラーを表示する
		String msg;
		// Kind 1011103 uses the finishing dialog, whose OK signs the user out. The other listed
		// kinds fall into three groups: already registered, unpublished and expired. Any other
		// kind gets the generic registration-failed message.
		switch (ResultCode.getKind(ex)) {
		case 1011103:
			showErrDialogNoticeFinish(getString(R.string.ERR_MSG_NOT_ACCOUNT_SERVICE), ex);
			return false;
		case 1061202:
		case 1061206:
		case 1071203:
		case 1071206:
			msg = getString(R.string.ERR_MSG_REGISTED_COUPON);
			break;
		case 1061207:
		case 1061209:
		case 1071207:
		case 1071209:
			msg = getString(R.string.ERR_MSG_UNPUBLISH_COUPON);
			break;
		case 1061208:
		case 1071208:
			msg = getString(R.string.ERR_MSG_EXPIRED_COUPON);
			break;
		default:
			msg = getString(R.string.ERR_MSG_REGIST_COUPON_FAILED);
			break;
		}
		
		showErrDialogNotice(msg, ex);
		return false;
	}

	@Override
	public void showErrDialogNoticeOKClick(Exception e){
		// After an error notice, this reopens the activity with CLEAR_TOP and no bean, so the list
		// reloads without retrying the registration.
		Intent intent = new Intent(this, CouponBox.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void showErrDialogNoticeFinishOKClick(Exception e) {
		// ログアウト処理

		try {

			// SQLiteのログイン情報を空にして更新
			TableProfile.updateLastLogin(null);

			// ログイン情報を破棄
			StaticInfo.setAmsUserId(null);

			// cookiesを破棄
			if (CookieManager.getInstance() != null) {
				// CookieSyncManager needs an instance to exist before cookies are changed on older
				// Android versions, so it is created before removeAllCookie.
				CookieSyncManager.createInstance(this);
				CookieManager.getInstance().removeAllCookie();
			}
			WebViewDatabase.getInstance(this).clearUsernamePassword();

			Intent intent = new Intent(this, MusicTop.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			StaticInfo.setGenreType(1);
			Toast.makeText(CouponBox.this, R.string.COMMON_STR_SIGN_OUT, Toast.LENGTH_LONG).show();
			startActivity(intent);

		} catch (Exception ex) {
			MLog.d("onOptionsItemSelected menu_sign_out error:" + ex.getMessage());
		}
	}

	/**
	 * The Register button is enabled only when the text is exactly 16 characters long. For
	 * example, 15 or 17 characters disable it.
	 */
	private class EditTextWatcher implements TextWatcher{
		public void afterTextChanged(Editable cs) {
			Button registerBtn = (Button) findViewById(R.id.couponRegisterBtn);
			// クーポンIDは16文字
			if(cs.toString().length() == 16){
				registerBtn.setEnabled(true);
			}else{
				registerBtn.setEnabled(false);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

}
