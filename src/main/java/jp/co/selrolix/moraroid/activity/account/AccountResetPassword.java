/*
 * Lets the signed-in user change their password. The screen shows the account's stored mail
 * address and rechecks whether OK can be pressed after every edit of the three password fields. On
 * OK, each field's own validation runs first, then three value checks, and only then the network
 * work in a MoraThread. That work signs in again with the current password, loads the profile,
 * swaps in the new password and re-registers it. run() returns null or the caught exception, and
 * finishSyncMainThread picks the dialog or error handling from that value.
 */
package jp.co.selrolix.moraroid.activity.account;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import jp.co.selrolix.moraroid.bean.meta.SigninParamBean;
import jp.co.selrolix.moraroid.bean.meta.UserReferenceResBean;
import jp.co.selrolix.moraroid.bean.meta.UserRegisterParamBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.MoraThread;
import jp.co.selrolix.moraroid.core.MoraThreadListener;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.db.TableAccount;
import jp.co.selrolix.moraroid.net.MAPFException;
import jp.co.selrolix.moraroid.net.ResultCode;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.widget.ValidEditText;
import jp.co.selrolix.moratouch.R;

/**
 * 新パスワード入力画面
 * 
 */
public class AccountResetPassword extends MoraActivity {
	/**
	 * One watcher class is attached to all three password fields, so an edit in any of them
	 * re-evaluates the OK button.
	 */
	private class EditTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			// OKボタンの活性チェック
			checkPasswordToOKButton();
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
	
	private View.OnClickListener buttonOkOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 現パスワードのバリデートチェック
			ValidEditText curPassword = (ValidEditText) findViewById(R.id.CurPassword);
			// Fields are validated in order, and the first failure ends the click, so the value
			// checks below only ever see input that passed validate().
			if (!curPassword.validate()) {
				return;
			}
			// 新パスワードのバリデートチェック
			ValidEditText password = (ValidEditText) findViewById(R.id.Password);
			if (!password.validate()) {
				return;
			}
			// 新パスワード（確認）のバリデートチェック
			ValidEditText passwordConfirm = (ValidEditText) findViewById(R.id.PasswordConfirm);
			if (!passwordConfirm.validate()) {
				return;
			}
			// １．パスワード値チェック
			if (!isValidPasswordValue()){
				showAlertDialog(null, getString(R.string.ERR_MSG_INVALID_PASSWORD_VALUE));
				return;
			}
			// ２．新パスワードと新パスワード（確認）の整合性チェック
			if (!checkSamePassword()) {
				showAlertDialog(null, getString(R.string.ERR_MSG_WRONG_CONFIRM_PASSWORD));
				return;
			}
			// ３．新パスワードはsignin_idを含まないこと
			if (!isPasswordNotIncludeMailAddress()){
				showAlertDialog(null, getString(R.string.ERR_MSG_PASSWORD_INCLUDE_MAILADDRESS));
				return;
			}
			// Reached only after all six checks pass; no network call is made for input that any
			// check rejects.
			new MoraThread(AccountResetPassword.this).start(new MoraThreadListener() {
				@Override
				public Object run() throws Exception {
					try {

						// PWサインイン
						SigninParamBean bean = new SigninParamBean();
						// The sign-in address is read from the account table for the current user
						// id, the same source customOnCreate uses to fill the MailAddress view.
						bean.mailAddress = TableAccount.getMailAddress(StaticInfo.getAmsUserId());
						bean.password = ((EditText) findViewById(R.id.CurPassword)).getText().toString();
						// プロ開登録
						UserReferenceResBean resBean = AccountAction.getUserProfile(AccountAction.signIn(bean, false));
						// The profile returned for the fresh sign-in becomes the registration
						// payload; only its password is replaced with the new one before
						// register() sends it.
						resBean.password = ((EditText) findViewById(R.id.Password)).getText().toString();
						UserRegisterParamBean regBean = AccountAction.getUserRegisterBean(resBean);
						regBean.register = "2";
						AccountAction.register(regBean);
						
						
					} catch(Exception e) {
						// Failures are logged and returned rather than thrown, so the main-thread
						// handler below receives the exception object as its result.
						MLog.e(e.getMessage(), e, new Object[0]);
						return e;
					}
					return null;
					
				}
				@Override
				public void finishSyncMainThread(Object result)
						throws Exception {
					if(result == null) {
						// A null result means every step succeeded; the completion dialog is shown
						// and the password expiry state is updated with false.
						showAlertDialog(null, getString(R.string.reset_password_complete),false,true);
						AccountAction.setPassWordInvalidEndTime(false);
						
						
						return;
					}
					if(result instanceof MAPFException){
						
						int kind = ResultCode.getKind((MAPFException)result);
						// Kind 1011203 is the only MAPFException kind handled here, shown with an
						// "EH1011203" prefix and the wrong-current-password message; any other
						// kind, or any other exception, falls through to doException.
						if(1011203 == kind) {
							showAlertDialog(null, "EH1011203\n" + getString(R.string.ERR_MSG_ISNOT_CURRENT_PASSWORD));
							return;
						}
					}
					// The cast holds because run() returns either null, handled above, or a caught
					// Exception.
					doException((Exception) result);
					return;
				}
				
			});
		}
	};

	private View.OnClickListener pwResetClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AccountAction.pwRemind(AccountResetPassword.this);
		}
	};
	@Override
	protected void menuSelectHome() {
		finish();
	}
	
	@Override
	public void customOnCreate() throws Exception {
		
		colorId = 3;
		setContentView(R.layout.account_reset_password);
		setSupportActionBar((Toolbar) findViewById(R.id.mora_toolbar));
		showActionBar();
		setBackToolBar();
		setToolBarTitle(getString(R.string.change_password_title_text));


		// メールアドレス表示
		TextView mailAddress = (TextView) findViewById(R.id.MailAddress);
		// The text set here is what isPasswordNotIncludeMailAddress later reads back, so the new
		// password is compared with this displayed address.
		mailAddress.setText(TableAccount.getMailAddress(StaticInfo.getAmsUserId()));

		// OK ボタン
		Button bt = (Button) findViewById(R.id.ButtonOK);
		bt.setOnClickListener(buttonOkOnClick);

		// イベント登録
		ValidEditText passEditCur= (ValidEditText) findViewById(R.id.CurPassword);
		passEditCur.addTextChangedListener(new EditTextWatcher());
		
		  ValidEditText passEdit= (ValidEditText) findViewById(R.id.Password);
		  passEdit.addTextChangedListener(new EditTextWatcher());
		  
		  ValidEditText passEdit2= (ValidEditText) findViewById(R.id.PasswordConfirm);
		  passEdit2.addTextChangedListener(new EditTextWatcher());

		// パスワードのリマインダ
		Button pwResetText = (Button) findViewById(R.id.password_forgotten_text);
		pwResetText.setOnClickListener(pwResetClick);
	}

	@Override
	public void customOnResume() throws Exception {
		super.customOnResume();

		// Colours are reapplied on every resume, not just at creation.
		setBGColor(R.id.BG);
		setBGColor(R.id.background_color);
		setText2Color(R.id.resetPW_title);
		setText2Color(R.id.MailAddress);

		
	}

	/**
	 * パスワード一致チェック。
	 * 
	 * @return
	 */
	private boolean checkSamePassword() {
		EditText password = (EditText) findViewById(R.id.Password);
		String value1 = password.getText().toString();
		EditText passwordConfirm = (EditText) findViewById(R.id.PasswordConfirm);
		String value2 = passwordConfirm.getText().toString();
		// The comparison is exact and case-sensitive, so "abc1" against "ABC1" fails and shows the
		// mismatch dialog.
		return value1.equals(value2);
	}
	/**
	 * 新パスワードがsignin_idを含まないかのチェック。
	 * 
	 * @return
	 */
	private boolean isPasswordNotIncludeMailAddress() {
		TextView mailAddress = (TextView) findViewById(R.id.MailAddress);
		String value1 = mailAddress.getText().toString();
		EditText password = (EditText) findViewById(R.id.Password);
		String value2 = password.getText().toString();
		// Passes the displayed address and the new password, in that order, to the shared
		// AccountAction rule.
		return AccountAction.isPasswordNotIncludeMailAddress(value1, value2);
	}
	/**
	 * パスワードの正当性チェック。
	 * 
	 * @return
	 */
	private boolean isValidPasswordValue() {
		
		// Only the new password's value is checked here; the current password is checked by its
		// field's validate() and by the server sign-in.
		return AccountAction.isValidPasswordValue(((EditText)findViewById(R.id.Password)).getText().toString());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 is handled; when it returns RESULT_OK this screen closes as well,
		// and any other code or result is ignored.
		switch (requestCode) {
		case 1: {
			if (resultCode == RESULT_OK) {
				finish();
			}
			break;
		}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 戻るキーイベント切り分け
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && isShowSearchView) {
			// With the search view showing, Back behaves like the home button and closes the
			// screen.
			menuSelectHome();
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && closeDrawerLayout()) {
	        // If closeDrawerLayout() reports true, the key stops here instead of reaching the
	        // default back handling.
	        return false;
		}
	    return super.onKeyDown(keyCode, event);
	}
	/**
	 * 入力項目にデータが無い場合別のアクティビティへ遷移をさせない
	 */
	private void checkPasswordToOKButton() {
		// 入力データに無い場合はＯＫボタンを押させない
		Button okButton = (Button) findViewById(R.id.ButtonOK);
		// The button is enabled first and then disabled if any field is empty; for example current
		// "x", new "" and confirm "y" leave it disabled.
		okButton.setEnabled(true);
		
		String curPW = ((EditText) findViewById(R.id.CurPassword)).getText().toString();
		String newPW = ((EditText) findViewById(R.id.Password)).getText().toString();
		String newPWConfirm = ((EditText) findViewById(R.id.PasswordConfirm)).getText().toString();

		if(Util.isEmpty(curPW) || Util.isEmpty(newPW) || Util.isEmpty(newPWConfirm)){
			okButton.setEnabled(false);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu pMenu) {
		// Both menu callbacks return false, so this screen shows no options menu.
		return false;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu pMenu) {
		return false;
	}
}
