/*
 * A password-only sign-in screen: the mail address comes from the stored account and the user
 * types just the password. The activity runs in two passes. A launch without a SigninParamBean
 * only shows the form. Pressing OK relaunches this same class with the address and password in the
 * intent, and that instance's threadOnCreate signs in and then opens the screen named by the
 * "nextActivity" extra. Sign-in errors arrive in doMAPFExceptionDialog, which removes the bean
 * from the intent so a recreated instance shows the form instead of signing in again.
 */
package jp.co.selrolix.moraroid.activity.account;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import jp.co.selrolix.moraroid.bean.meta.SigninParamBean;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.db.TableAccount;
import jp.co.selrolix.moraroid.net.MAPFException;
import jp.co.selrolix.moraroid.net.ResultCode;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.widget.ValidEditText;
import jp.co.selrolix.moratouch.R;

// ID未入力ログイン画面
// ※パラーメータについて
// ・SigninParamBean：SigninParamBean, サインイン情報
// ・nextActivity：String, 次に実行させたいActivityのクラス名

public class AccountSigninNoMail extends ThreadActivity {

	protected final static int SIGNIN_KIND_NORMAL = 0x02;
	protected final static int SIGNIN_KIND_UNROCK = 0x03;

	private TextView mailText = null;
	private ValidEditText passEdit = null;
	private Button buttonOK = null;
	/**
	 * Null on the form-only pass; non-null means this instance was started by the OK button and
	 * must perform the sign-in.
	 */
	private SigninParamBean siginInBean = null;
	/**
	 * The caller must supply this extra, because the title choice and startActivity() call equals
	 * on it without a null check.
	 */
	private String nextActivity;
	private Button pwResetText = null;

	@Override
	protected void menuSelectHome(){
		finish();
	}

	@Override
	public void threadOnCreateInit() throws Exception {

		// テーマカラーを設定する
		colorId = 3;
		setContentView(R.layout.account_signin_no_pass);

		// Toolbar設定
		Toolbar toolbar = findViewById(R.id.mora_toolbar);
		setSupportActionBar(toolbar);
		mActionBar = getSupportActionBar();
		showActionBar();
		setBackToolBar();
		// サインインパラメータ受取
		siginInBean = (SigninParamBean)getIntentBean(SigninParamBean.class.getName());
		// Intentから遷移先Activityの情報を取得する
		nextActivity = getIntent().getStringExtra("nextActivity");
		MLog.d("ver_1.0.0AccountMenu nextActivity:" + nextActivity);

		//ツールバータイトル設定
		String title = "";
		// 遷移先Activityによるtitle出し分け
		if (nextActivity.equals(AccountPaymentMenu.class.getName())){
			//ツールバー：決済管理
			title = getString(R.string.ACTIVITY_TITLE_MENU_ACCOUNT_SIGNIN_PAYMENT);
		} else {
			//ツールバー：ログイン
			title = getTitle().toString();
		}
		setToolBarTitle(title);

		buttonOK = (Button)findViewById(R.id.ButtonOK);
		buttonOK.setOnClickListener(buttonOKOnClick);

		mailText = (TextView)findViewById(R.id.MailAddress);
		// The OK handler reads the address back from this TextView, so the address shown is the
		// address submitted.
		mailText.setText(TableAccount.getMailAddress(StaticInfo.getAmsUserId()));
		passEdit = (ValidEditText)findViewById(R.id.Password);
		passEdit.addTextChangedListener(new EditTextWatcher());

		// On the sign-in pass, the certification wait title and sleep mode stay on while
		// threadOnCreate works; threadFinishListener turns sleep mode off afterwards.
		if (siginInBean != null) {
			setWaittingTitle(getString(R.string.COMMON_STR_DLG_CERTIFICATE));
			passEdit.requestFocus();
			setSleepMode(true);
		}

		//パスワード再設定
		pwResetText = (Button) findViewById(R.id.password_forgotten_text);
		pwResetText.setOnClickListener(pwResetClick);
	}

	@Override
	public void threadOnCreate() throws Exception {
		// The form-only pass has no background work.
		if (siginInBean == null){
			return;
		}

		// サインイン確認・実行
		AccountAction.signIn(siginInBean, false);
		AccountAction.setPassWordInvalidEndTime(false);

		// This is reached only when signIn returned without throwing.
		startActivity();
	}

	@Override
	public void threadFinishListener() throws Exception {
		// SleepModeを解除
		setSleepMode(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void customOnResume() throws Exception {
		super.customOnResume();
		setBGColor(R.id.BG);
		setText2Color(R.id.Message);
		setText2Color(R.id.MailAddress);
	}

	@Override
	public boolean doMAPFExceptionDialog(MAPFException e) {

		MLog.i("doMAPFExceptionDialog");

		// Removing the bean from the intent as well as the field makes a later threadOnCreate on
		// this intent return early.
		siginInBean = null;
		this.getIntent().putExtra(SigninParamBean.class.getName(), siginInBean);
		// A result code equal to the text of Integer.MIN_VALUE shows the exception's own message
		// instead of a mapped one.
		if (e.getResultCode().equals(String.valueOf(Integer.MIN_VALUE))){
			showErrDialogNotice(e.errMsg, e);
			return false;
		}

		switch (ResultCode.getKind(e)){
			// For a wrong password, the OK button is disabled and the field is cleared; clearing
			// it also fires the watcher with "", which keeps the button disabled.
			case ResultCode.KIND_HTK_DIFFERENT_PASSWORD:
				showErrDialogNotice(getString(R.string.ERR_MSG_WRONG_PASSWORD), e);
				checkPasswordToOKButton(buttonOK, null);
				passEdit.setText("");
				return false;
			case 1011103:
				showErrDialogNotice(getString(R.string.ERR_MSG_NOT_ACCOUNT_SERVICE), e);
				return false;
		}
		// Any other result kind returns true; only the cases above return false, after showing
		// their own dialog.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only request code 1 with RESULT_OK closes this screen; other results are ignored.
		if(requestCode == 1 && resultCode == RESULT_OK){
			// 呼び出し先画面がRESULT_OKで戻った場合、当画面を終了させる。
			finish();
			return;
		}
	}

	@Override
	public void showErrDialogNoticeOKClick(Exception errException) {
		// 何も定義しない
	}

	/**
	 * サインイン後の遷移先画面を起動する
	 */
	private void startActivity() {
		// 遷移先Activityによる出し分け
		if (nextActivity.equals(AccountPaymentMenu.class.getName())){
			//["AccountPaymentMenu" → "決済管理"]画面を起動
			startActivity(new Intent(this, AccountPaymentMenu.class));
		} else {
			// Any other target goes to the profile input screen, with the sign-in bean passed
			// along.
			AccountAction.startActivity(AccountInputProfile.class, null, siginInBean, null);
		}

		// Finishing removes the sign-in screen, so Back from the next screen does not return here.
		this.finish();
	}

	private class EditTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// 処理なし
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// 処理なし

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs after every edit, so the OK button follows the field's current content.
			checkPasswordToOKButton(buttonOK, s.toString());
		}
	};

	/**
	 * Enables the button unless the text is null or empty; for example "a" or " " enables it, and
	 * "" disables it.
	 */
	private void checkPasswordToOKButton(Button button, String strPw) {
		button.setEnabled(true);
		if (strPw == null || strPw.equals("")){
			button.setEnabled(false);
		}
	}

	//パスワード再設定
	private View.OnClickListener pwResetClick = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			AccountAction.pwRemind(AccountSigninNoMail.this);
		}
	};

	private View.OnClickListener buttonOKOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// If validation fails, the field stays as it is and no relaunch happens.
			if (passEdit.validate() == false) return;

			SigninParamBean bean = new SigninParamBean();
			bean.mailAddress = mailText.getText().toString();
			bean.password = passEdit.getText().toString();

			// Relaunches this class carrying the credentials and target; FLAG_ACTIVITY_CLEAR_TOP
			// removes any activities above an existing instance of this class in the task.
			Intent intent = new Intent(AccountSigninNoMail.this, AccountSigninNoMail.class);
			intent.putExtra(SigninParamBean.class.getName(), bean);
			intent.putExtra("nextActivity", nextActivity);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			// The form instance closes, so only the sign-in instance remains.
			AccountSigninNoMail.this.finish();
		}
	};

}
