/*
 * Asks the signed-in user for the account password, signs in again with it, and then lets the user
 * switch the mail magazine setting on or off. A click on OK validates the field and calls
 * checkPassword. Its background thread fills mSiginInBean, mSigninResBean and
 * mUserReferenceResBean, and on success the main-thread callback shows the choice dialog. A
 * changed choice is written into mUserReferenceResBean.mailMagazine before updateSetting runs,
 * which needs the beans set by checkPassword. doMAPFExceptionDialog clears the sign-in and update
 * beans, so after an error the user must enter the password again.
 */
package jp.co.selrolix.moraroid.activity.account;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import jp.co.selrolix.moraroid.bean.meta.SigninParamBean;
import jp.co.selrolix.moraroid.bean.meta.SigninResBean;
import jp.co.selrolix.moraroid.bean.meta.UserReferenceResBean;
import jp.co.selrolix.moraroid.bean.meta.UserRegisterParamBean;
import jp.co.selrolix.moraroid.core.MoraThread;
import jp.co.selrolix.moraroid.core.MoraThreadListener;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.db.TableAccount;
import jp.co.selrolix.moraroid.fragment.dialog.SingleChoiceDialogFragment;
import jp.co.selrolix.moraroid.net.MAPFException;
import jp.co.selrolix.moraroid.net.ResultCode;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.widget.ValidEditText;
import jp.co.selrolix.moratouch.R;

public class AccountMailMagazine extends ThreadActivity {

	/** メールマガジンON番号 */
	private static final int MAIL_MAGAZIN_ON = 0;
	/** メールマガジンOFF番号 */
	private static final int MAIL_MAGAZIN_OFF = 1;

	/** パスワード */
	private ValidEditText passEdit;
	/** メールアドレス */
	private TextView mailText;
	/** プロファイル更新パラメータBean準備OK */
	private UserRegisterParamBean mUserRegisterParamBean;
	/** ユーザ情報取得レスポンスBean */
	private UserReferenceResBean mUserReferenceResBean;
	/** ログインパラメータBean */
	private SigninParamBean mSiginInBean;
	/** ログインSessionBean */
	private SigninResBean mSigninResBean;
	/** parts okボタン */
	private Button buttonOK;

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
	public void threadOnCreate() throws Exception {
	}

	/* {@inheritDoc} */
	@Override
	public boolean doMAPFExceptionDialog(MAPFException mape) {
		MLog.i("doMAPFExceptionDialog");
		String message = "";
		int ret;

		// Clearing these beans makes a later updateSetting call return early until checkPassword
		// succeeds again.
		this.mSiginInBean = null;
		this.mUserRegisterParamBean = null;

		// A result code equal to the text of Integer.MIN_VALUE shows the exception's own errMsg
		// directly and skips the kind lookup.
		if (mape.getResultCode().equals(String.valueOf(Integer.MIN_VALUE))) {
			showErrDialogNotice(mape.errMsg, mape);
			return false;
		}

		ret = ResultCode.getKind(mape);
		switch (ret) {
		case ResultCode.KIND_HTK_DIFFERENT_PASSWORD:
			message = getString(R.string.ERR_MSG_WRONG_PASSWORD);
			showErrDialogNotice(message, mape);
			// Passing null disables OK straight away; the watcher turns it back on only once a new
			// non-empty password is typed.
			checkPasswordToOKButton(buttonOK, null);

			/* パスワードをクリア */
			this.passEdit.setText("");
			return false;

		// This kind shows the not-account-service message and returns false like the other handled
		// cases, but it keeps the typed password.
		case 1011103:
			message = getString(R.string.ERR_MSG_NOT_ACCOUNT_SERVICE);
			showErrDialogNotice(message, mape);
			return false;

		// Any other kind shows no dialog here and makes the method return true.
		default:
			break;
		}

		return true;
	}

	/* {@inheritDoc} */
	@Override
	public void threadOnCreateInit() throws Exception {
		this.colorId = 3;

		/*
		 * ContentLayoutを指定
		 */
		this.setContentView(R.layout.account_signin_no_pass);

		setSupportActionBar((Toolbar) findViewById(R.id.mora_toolbar));
		showActionBar();
		setBackToolBar();
		setToolBarTitle(this.getTitle().toString());

		// ボタンの配置
		this.buttonOK = (Button) this.findViewById(R.id.ButtonOK);
		this.buttonOK.setOnClickListener(this.buttonOKOnClick);

		// メールアドレス
		this.mailText = (TextView) findViewById(R.id.MailAddress);
		// The address is read from the local account table for the current user id, and
		// checkPassword signs in with this displayed text, so the user only types the password.
		this.mailText.setText(TableAccount.getMailAddress(StaticInfo.getAmsUserId()));

		// パスワード
		this.passEdit = (ValidEditText) findViewById(R.id.Password);
		// The watcher keeps OK enabled only while the password field is non-empty.
		this.passEdit.addTextChangedListener(new EditTextWatcher());

		// パスワードわすれ
		Button button = (Button) findViewById(R.id.password_forgotten_text);
		button.setOnClickListener(this.pwResetClick);

		// 注意文
		TextView textView = (TextView) findViewById(R.id.Caution_Msg1);
		textView.setVisibility(View.VISIBLE);
		textView.setText(R.string.ACCOUNT_MAIL_MAGAZINE_CAUTION_1);
		setText2Color(textView);
		textView = (TextView) findViewById(R.id.Caution_Msg2);
		textView.setVisibility(View.VISIBLE);
		textView.setText(R.string.ACCOUNT_MAIL_MAGAZINE_CAUTION_2);
		setText2Color(textView);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void customOnResume() throws Exception {
		super.customOnResume();
		setBGColor(R.id.BG);
		setText2Color(R.id.Message);
		setText2Color(R.id.MailAddress);
	}

	/**
	 * メールマガジン設定ダイアログを表示する。
	 */
	private void showSettingDialog() {
		// Nothing is shown until checkPassword has loaded the profile.
		if (this.mUserReferenceResBean != null) {
			int select = MAIL_MAGAZIN_ON;
			// Any stored value other than "1", including null, preselects OFF.
			if (!"1".equals(this.mUserReferenceResBean.mailMagazine)) {
				select = MAIL_MAGAZIN_OFF;
			}

			showSingleChoiceDialogFragment(0, getString(R.string.ACCOUNT_MAIL_MAGAZINE_DIALOG_TITLE),
					getResources().getStringArray(R.array.account_setting_mail_magazine), select, true,
					new SingleChoiceDialogFragment.SingleChoiceDialogListener() {
						@Override
						public void onSingleChoiceDialog(final int which) {
							// Index 0 maps to "1" and any other index maps to "0". If the stored
							// value is "1" and the user picks OFF (1), "0" differs, so the bean is
							// changed and updateSetting runs. Picking ON just closes the screen
							// with no request.
							String dialogItem = (which == MAIL_MAGAZIN_ON) ? "1" : "0";
							if (dialogItem.equals(AccountMailMagazine.this.mUserReferenceResBean.mailMagazine)) {
								AccountMailMagazine.this.finish();
							} else {
								AccountMailMagazine.this.mUserReferenceResBean.mailMagazine = dialogItem;
								AccountMailMagazine.this.updateSetting();
							}
						}

						@Override
						public void onSingleChoiceDialogCancel() {
						}
					});
		}
	}

	private View.OnClickListener pwResetClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			AccountAction.pwRemind(AccountMailMagazine.this);
		}
	};

	/**
	 * ＯＫボタンクリック
	 */
	private View.OnClickListener buttonOKOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// バリデートチェック
			if (AccountMailMagazine.this.passEdit.validate() == false) {
				return;
			}
			// The field is validated first; an invalid entry returns before sleep mode is set, so
			// nothing needs undoing.
			AccountMailMagazine.this.passEdit.requestFocus();
			setSleepMode(true);
			checkPassword();
		}
	};

	/**
	 * パスワード認証
	 */
	private void checkPassword() {
		// run() works off the main thread and returns null on success or the caught exception;
		// finishSyncMainThread then receives that value as response.
		final MoraThread thread = new MoraThread(this);

		setWaittingTitle(getString(R.string.COMMON_STR_DLG_CERTIFICATE));
		setSleepMode(true);
		thread.start(new MoraThreadListener() {

			@Override
			public Object run() throws Exception {
				try {
					AccountMailMagazine.this.mSiginInBean = new SigninParamBean();
					AccountMailMagazine.this.mSiginInBean.mailAddress = AccountMailMagazine.this.mailText.getText().toString();
					AccountMailMagazine.this.mSiginInBean.password = AccountMailMagazine.this.passEdit.getText().toString();
					// If signIn throws, the following steps are skipped and mUserReferenceResBean
					// keeps its previous value.
					AccountMailMagazine.this.mSigninResBean = AccountAction.signIn(AccountMailMagazine.this.mSiginInBean, false);
					AccountAction.setPassWordInvalidEndTime(false);
					// The profile is fetched with the new sign-in session, and showSettingDialog
					// reads it.
					AccountMailMagazine.this.mUserReferenceResBean = AccountAction.getUserProfile(AccountMailMagazine.this.mSigninResBean);
				} catch (Exception e) {
					return e;
				}

				return null;
			}

			@Override
			public void finishSyncMainThread(final Object response) throws Exception {
				// Sleep mode is turned off before branching, so the screen is released on both
				// success and error.
				setSleepMode(false);

				// スレッド終了時
				if (response == null) {
					// 正常終了時
					showSettingDialog();
				} else {
					// MAPFException is tested first so its own doException overload handles it;
					// any other exception goes to the general overload.
					if (response instanceof MAPFException) {
						// MAPF例外処理
						doException((MAPFException) response);
					} else if (response instanceof Exception) {
						// 独自例外
						doException((Exception) response);
					}
				}
			}
		});
	}

	/**
	 *  プロファイルの更新
	 */
	private void updateSetting() {
		// Either bean can be null after doMAPFExceptionDialog, and then no update is sent.
		if (this.mUserReferenceResBean == null || this.mSiginInBean == null) {
			return;
		}
		setSleepMode(true);

		final MoraThread thread = new MoraThread(this);

		thread.start(new MoraThreadListener() {
			@Override
			public Object run() throws Exception {
				try {
					// プロファイル更新用パラメータ準備
					AccountMailMagazine.this.mUserRegisterParamBean = AccountAction.getUserRegisterBean(AccountMailMagazine.this.mUserReferenceResBean);
					AccountMailMagazine.this.mUserRegisterParamBean.register = "2";
					AccountAction.register(AccountMailMagazine.this.mUserRegisterParamBean);
				} catch (Exception e) {
					return e;
				}

				return null;
			}

			@Override
			public void finishSyncMainThread(final Object response) throws Exception {
				// On success the screen finishes; on error it stays open so the user can retry.
				setSleepMode(false);

				// スレッド終了時
				if (response == null) {
					// 正常終了時
					finish();
				} else {
					if (response instanceof MAPFException) {
						// MAPF例外処理
						doException((MAPFException) response);
					} else if (response instanceof Exception) {
						// 独自例外
						doException((Exception) response);
					}
				}
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void threadFinishListener() throws Exception {
	}

	@Override
	public void showErrDialogNoticeOKClick(Exception e) {
	}

	/**
	 * OKボタンのオンオフ
	 *
	 * @param okDialogButton OKボタン
	 * @param inputDate 入力文字列
	 */
	private void checkPasswordToOKButton(Button okDialogButton, final String inputDate) {
		// The button is enabled unless the input is null or empty. For example, "" disables it and
		// "a" enables it.
		okDialogButton.setEnabled(true);
		if (inputDate == null || inputDate.equals("")) {
			okDialogButton.setEnabled(false);
		}
	}

	/**
	 * EditText Wathcer
	 */
	private class EditTextWatcher implements TextWatcher {

		/** コンストラクタ */
		EditTextWatcher() {
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void afterTextChanged(final Editable s) {
			checkPasswordToOKButton(AccountMailMagazine.this.buttonOK, s.toString());
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		}
	}
}
