/*
 * Signs a user in with mail address and password in two passes of the same activity. In the first
 * pass, OK validates the fields, puts a SigninParamBean in an intent that restarts this activity,
 * and finishes. In the second pass, threadOnCreateInit finds that bean and fills the form.
 * threadOnCreate then signs in and loads the profile and registration beans. threadFinishListener
 * may show a notice dialog or check for download restarts, then startActivity records the session
 * and opens purchase history. Sign-in failures return through doMAPFExceptionDialog, which clears
 * the bean so the next start is an input pass again.
 */
package jp.co.selrolix.moraroid.activity.account;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import jp.co.selrolix.moraroid.activity.download.utils.DownloadUtils;
import jp.co.selrolix.moraroid.activity.menu.NoticeViewText;
import jp.co.selrolix.moraroid.activity.music.MusicAction;
import jp.co.selrolix.moraroid.bean.NoticeBean;
import jp.co.selrolix.moraroid.bean.meta.SigninParamBean;
import jp.co.selrolix.moraroid.bean.meta.SigninResBean;
import jp.co.selrolix.moraroid.bean.meta.UserReferenceResBean;
import jp.co.selrolix.moraroid.bean.meta.UserRegisterParamBean;
import jp.co.selrolix.moraroid.core.MoraException;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.db.TableProfile;
import jp.co.selrolix.moraroid.fragment.dialog.AlertDialogFragment;
import jp.co.selrolix.moraroid.net.MAPFException;
import jp.co.selrolix.moraroid.net.ResultCode;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.widget.ValidEditText;
import jp.co.selrolix.moratouch.R;

/**
 * The bean fields carry data from threadOnCreateInit through threadOnCreate to
 * threadFinishListener; a null siginInBean marks the input pass and a non-null one marks the
 * sign-in pass.
 */
public class AccountSigninInput extends ThreadActivity {

	/** メール入力 */
	private ValidEditText mailEdit = null;
	/** パスワード入力 */
	private ValidEditText passEdit = null;
	/** OKボタン */
	private Button buttonOK = null;

	/** サインイン用パラメータ */
	private SigninParamBean siginInBean = null;
	/** サインイン応答 */
	private SigninResBean siginResBean = null;
	/** プロパティ取得　応答 */
	private UserReferenceResBean profileBean = null;
	/** プロパティ取得　登録 */
	private UserRegisterParamBean registerBean = null;

	/**
	 * Key of an optional intent extra that pre-fills the mail field; it is blanked after use.
	 */
	public static final String INTENT_SIGNIN_MAIL_PARM = "mail";

	private Button pwResetText = null;
	/** ＯＫボタン押下 */
	private View.OnClickListener buttonOKOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// メールのバリデートチェック
			if (!mailEdit.validate()) {
				return;
			}
			// パスワードのバリデートチェック
			if (!passEdit.validate()) {
				return;
			}

			// A new parameter bean is built on every click from the current field text.
			siginInBean = new SigninParamBean();
			siginInBean.mailAddress = mailEdit.getText().toString();
			siginInBean.password = passEdit.getText().toString();

			Util.L("************ MAILADDRESS0: " + siginInBean.mailAddress);

			// Restarts this same activity; in this class threadOnCreateInit reads back only the
			// SigninParamBean extra.
			Intent intent = new Intent(AccountSigninInput.this, AccountSigninInput.class);
			intent.putExtra(SigninParamBean.class.getName(), siginInBean);
			intent.putExtra(UserRegisterParamBean.class.getName(), registerBean);
			intent.putExtra(UserReferenceResBean.class.getName(), profileBean);
			startActivity(intent);
			// Finishing this instance leaves only the restarted one that performs the sign-in.
			finish();

		}
	};


	/** ID保存チェックボックス */
	private CheckBox mSavedIdCheckbox;

	/// パスワードリセットボタン
	private View.OnClickListener pwResetClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AccountAction.pwRemind(AccountSigninInput.this);
		}
	};

	@Override
	public void threadOnCreateInit() throws Exception {
		setContentView(R.layout.account_signin_input);
		setSupportActionBar((Toolbar)findViewById(R.id.mora_toolbar));
		mActionBar = getSupportActionBar();
		showActionBar();
		setBackToolBar();
		setToolBarTitle(getTitle().toString());
		setNavigationView();
		// パラメーター
		siginInBean = (SigninParamBean) getIntentBean(SigninParamBean.class
				.getName());
		// プロファイル取得
		profileBean = AccountAction.getReferenceBean();

		// OK ボタン
		buttonOK = (Button) findViewById(R.id.ButtonOK);
		buttonOK.setOnClickListener(buttonOKOnClick);

		// イベント登録
		mailEdit = (ValidEditText) findViewById(R.id.MailAddress);

	 	passEdit = (ValidEditText) findViewById(R.id.Password);
		 // Only the password field has a watcher, so editing the mail address never changes the OK
		 // button state.
		 passEdit.addTextChangedListener(new EditTextWatcher());
		pwResetText = (Button) findViewById(R.id.password_forgotten_text);
		pwResetText.setOnClickListener(pwResetClick);

				String mail = getIntent().getStringExtra(INTENT_SIGNIN_MAIL_PARM);
				// mailがある場合は設定
				if (!Util.isEmpty(mail)) {
					mailEdit.setText(mail);
					// Blanking the extra means a later init on the same intent does not pre-fill
					// the address again.
					getIntent().putExtra(INTENT_SIGNIN_MAIL_PARM, "");
				}

				boolean isChecked = Property.getIsSavedAccountID();
				mSavedIdCheckbox = (CheckBox)findViewById(R.id.save_id_checkbox);
				// The saved state is applied before the listener is attached, so restoring it does
				// not trigger a write back to Property.
				mSavedIdCheckbox.setChecked(isChecked);
				//チェック状態時に変更するリスナー
				mSavedIdCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						//プロパティに保存
						Property.setIsSavedAccountID(isChecked);						
					}
				});
				
				if(mSavedIdCheckbox.isChecked()) {
					// Later assignments win: the intent mail is set first, then the saved ID if
					// the box is checked, then the sign-in bean's address. With "a@x", "b@x" and
					// "c@x", the field ends up showing "c@x".
					mailEdit.setText(Property.getSavedAccountID());
				}
		// sign in動作
		if (siginInBean != null) {
			setWaittingTitle(getString(R.string.COMMON_STR_DLG_CERTIFICATE));
			mailEdit.setText(siginInBean.mailAddress);
			passEdit.requestFocus();
			// Sleep mode is switched on only for the sign-in pass and switched off first thing in
			// threadFinishListener.
			setSleepMode(true);
		}

	}

	@Override
	public void threadOnCreate() throws Exception {

		Util.L("--------- AccountSigninInput threadOnCreate Start ----------");

		// The input pass does no network work.
		if (siginInBean == null) {
			return;
		}

		// Each step uses the previous step's result, so a failure in signIn stops the profile and
		// register lookups.
		siginResBean = AccountAction.signIn(siginInBean, false);
		profileBean = AccountAction.getUserProfile(siginResBean);
		registerBean = AccountAction.getUserRegisterBean(profileBean);

		Util.L("--------- AccountSigninInput threadOnCreate END ----------");
	}

	@Override
	public void threadFinishListener() throws Exception {
		setSleepMode(false);
		Util.L("--------- AccountSigninInput threadFinishListener Start ----------");

		boolean isShow = false;

		// お知らせがある場合はお知らせダイアログを開く
		if (StaticInfo.isNoticeFlag()) {
			// The notice check runs only while the flag is set, and the flag is cleared afterwards
			// either way, so the check happens once until something sets it again.
			NoticeBean bean = MusicAction.checkNoticeAndUpdateComfirm();
			if (bean != null) {
				showNoticeDialog(bean);
				isShow = true;
			}
		}
		StaticInfo.setNoticeFlag(false);

		if (!isShow) {
			// The download restart check is skipped whenever a notice dialog was opened.
			DownloadUtils.checkDownloadRestart(this);
		}

		// The notice and download checks above also run in the input pass; only the hand-off below
		// needs a sign-in.
		if (siginInBean == null) {
			return;
		}

		// profileBean here is the one loaded by threadOnCreate in this pass.
		startActivity(profileBean);

	}

	@Override
	public void customOnResume() throws Exception {
		super.customOnResume();


	}


	/**
	 * お知らせダイアログを表示
	 * @param noticeBean
	 */
	private void showNoticeDialog(NoticeBean noticeBean) {

		showAlertDialog(R.drawable.ic_notifications_grey600_24dp, getString(R.string.DIALOG_BTN_STR_NOTICE_TITLE), noticeBean.title, getString(R.string.DIALOG_BTN_STR_NOTICE_WATCH), getString(R.string.DIALOG_BTN_STR_NOTICE_LATER_WATCH),true, new AlertDialogFragment.AlertDialogListener() {
			@Override
			public void onAlertDialogPositiveClick() {
				closeFragmentDialog();
				//お知らせ一覧画面へ
				Intent intent = new Intent(AccountSigninInput.this, NoticeViewText.class);
				startActivity(intent);
			}

			@Override
			public void onAlertDialogCancel() {}

			@Override
			public void onAlertDialogNegativeClick() {}
		});

	}

	/**
	 * アクティビティ開始
	 * @param userBean
	 * @throws Exception
	 */
	private void startActivity(UserReferenceResBean userBean) throws Exception {
		// Without a sign-in response there is no user id to record, so the hand-off is turned into
		// an error.
		if(siginResBean == null) {
			doException(new MoraException("siginResBean == null"));
			return;
		}
		// サインイン完了
		if (CookieManager.getInstance() != null) {
			// Cookies are removed with no callback, so completion is not awaited before
			// continuing.
			CookieManager.getInstance().removeAllCookies(null);
			MLog.d("AccountSigninInput.startActivity() - Removed all Cookies.");
		}
		// ユーザIDの最終ログイン情報更新
		TableProfile.updateLastLogin(siginResBean.moraUserId);
		
		// サインインユーザIDをシステムに保存
		StaticInfo.setAmsUserId(siginResBean.moraUserId);
		
		//パスワード有効期限
		AccountAction.setPassWordInvalidEndTime(false);
		Toast.makeText(this, R.string.COMMON_STR_SIGN_IN, Toast.LENGTH_LONG).show();
		// プロピティ取得用にパスワード設定
		// 購入履歴画面で必要
		userBean.password = siginInBean.password;
		//メールアドレスを端末に設定
		if (mSavedIdCheckbox.isChecked()) {
			 // The remembered ID follows the checkbox state at the time sign-in completes, and is
			 // either stored or blanked.
			 Property.setSavedAccountID(siginInBean.mailAddress);
		} else {
			 Property.setSavedAccountID("");
		}
		// アクティビティ開始
		AccountAction.exitAccountToPurchaseHistory(userBean);
		return;

	}

	/** サインイン例外 */
	@Override
	public boolean doMAPFExceptionDialog(MAPFException mapfEx) {
		MLog.i("account dMapfException->errCode:"+ mapfEx.errCode + "Message" + mapfEx.getMessage());
		// A result code equal to the text of Integer.MIN_VALUE gets its own notice with errMsg.
		// Returning false skips the standard handling, while true asks for it.
		if(mapfEx.getResultCode().equals(String.valueOf(Integer.MIN_VALUE))) {
			showErrDialogNotice(mapfEx.errMsg, mapfEx);
			return false;
		}
		// サインイン以外ではこのオーバライドメソッドを利用しない
		if (mapfEx.getBaseResBean() instanceof SigninResBean) {
			return doSigninException(mapfEx);
		}
		// 標準処理を実行
		return true;

	}

	/** サインイン処理中に例外が発生した場合に実行 */
	private boolean doSigninException(MAPFException mapfEx) {

		// The failing response replaces siginResBean, so later code sees the error response rather
		// than a success.
		siginResBean = (SigninResBean) mapfEx.getBaseResBean();
		MLog.d("doSigninException()" + "siginResBean.resultCode:" + siginResBean.resultCode);
		// 入力値クリア
		siginInBean = null;
		// Clearing the bean in the field and in the intent makes any later init of this activity
		// an input pass, not a repeated sign-in.
		getIntent().putExtra(SigninParamBean.class.getName(), siginInBean);

		int kind = ResultCode.getKind(mapfEx);
		// A removed or unknown account and a wrong password each show a specific message and clear
		// the password field. Any other kind goes to the standard handling.
		switch (kind) {
		case ResultCode.KIND_HTK_REMOVED_ACCOUNT_1011:
		case ResultCode.KIND_HTK_NO_ACCOUNT_1011:
			showErrDialogNotice(getString(R.string.ERR_MSG_NOT_REGIST_MAILADDRESS),mapfEx);
			passEdit.setText("");
			Util.L("doSign error 2");
			return false;
		case ResultCode.KIND_HTK_DIFFERENT_PASSWORD:
			// パスワード誤り
			showErrDialogNotice(getString(R.string.ERR_MSG_WRONG_PASSWORD), mapfEx);
			// Passing null disables OK at once; the setText("") that follows also runs the watcher
			// with "", which disables it again.
			checkPasswordToOKButton(buttonOK, null);
			passEdit.setText("");
			Util.L("doSign error 1");
			return false;

		default:
			// 標準処理を実行
			Util.L("doSign error 3");
			return true;
		}
	}
	
	/**
	 * Enabled unless the text is null or empty; for example "a" enables OK and "" disables it.
	 */
	private void checkPasswordToOKButton(Button okButton, String curPW) {
		// 入力データに無い場合はＯＫボタンを押させない
		okButton.setEnabled(true);

		if(curPW == null || curPW.equals("")) {
			okButton.setEnabled(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 戻るキーイベント切り分け
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && closeDrawerLayout()) {
	        return false;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// When no drawer was closed, Back sets the exit-application flag, finishes this screen
			// and consumes the key.
			unsetConnectRecv();
			// アプリ終了フラグを設定
			Property.setNeedExitApplication(true);
			finish();
			return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu pMenu) {
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu pMenu) {
		return false;
	}

	/**
	 * Left empty, so pressing OK on an error notice does nothing beyond closing it.
	 */
	@Override
	public void showErrDialogNoticeOKClick(Exception pEx) {
		
	}

	/**
	 * Unlike the reset screen's watcher, this one passes the edited text itself to the button
	 * check.
	 */
	private class EditTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			// OKボタンの活性チェック
			checkPasswordToOKButton(buttonOK,s.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
	};
}
