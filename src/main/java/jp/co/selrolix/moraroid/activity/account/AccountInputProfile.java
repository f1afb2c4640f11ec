/*
 * Collects an account's nickname, mail address and, for a new registration only, a password, each
 * entered twice, and then hands a UserRegisterParamBean to AccountInputMarketInfo. On creation it
 * prefills empty fields from a profile bean kept by AccountAction, or from a profile fetched on a
 * MoraThread after signing in. It also loads the terms page into a WebView whose client shows a
 * progress dialog while pages load. The Next button runs local checks in a fixed order, copies the
 * fields into profileBean and either moves on at once when a sign-in bean exists or first checks
 * the mail address on a background thread. A duplicate-address reply sets isDuplicateMail, which
 * makes the home button and the back key return to Init instead of simply finishing.
 */
package jp.co.selrolix.moraroid.activity.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import jp.co.selrolix.moraroid.activity.init.Init;
import jp.co.selrolix.moraroid.activity.menu.NoticeViewWeb;
import jp.co.selrolix.moraroid.bean.meta.CheckMailAddressResBean;
import jp.co.selrolix.moraroid.bean.meta.SigninParamBean;
import jp.co.selrolix.moraroid.bean.meta.UserReferenceResBean;
import jp.co.selrolix.moraroid.bean.meta.UserRegisterParamBean;
import jp.co.selrolix.moraroid.core.Messenger;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.MoraThread;
import jp.co.selrolix.moraroid.core.MoraThreadListener;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.fragment.dialog.AlertDialogFragment;
import jp.co.selrolix.moraroid.fragment.dialog.ProgressDialogFragment;
import jp.co.selrolix.moraroid.net.MAPFException;
import jp.co.selrolix.moraroid.net.ResultCode;
import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.webkit.MjiWebChromeClient;
import jp.co.selrolix.moraroid.widget.ValidEditText;
import jp.co.selrolix.moratouch.R;

/**
 * アカウント情報入力画面
 */
public class AccountInputProfile extends MoraActivity {

	/** アクセスと接続Messenger */
	private Messenger messenger = null;

	/** ユーザー登録用Bean */
	private UserRegisterParamBean profileBean = null;

	/** 入力画面識別用コード */
	private static final int ACCOUNT_INPUT_REQUEST_CODE = 10001;
	/** アカウント取得コードID */
	private static final int GET_ACCOUNTS_REQUEST_CODE = 1;
	/** AccountChinser画面コードID */
	private static final int NEW_CHOOSE_ACCOUNT_INTENT_REQUEST_CODE = 2;//ChooseAccount

	/** アカウント一覧 */
	private String[] mAccounts;

	/** プログレスダイアログ */
	private ProgressDialog loadingDlg;
	/** プログレス・ダイアログフラグメント */
	private ProgressDialogFragment mDialogFragment;

	/** ポップアップ */
	private ListPopupWindow mListPopupWindow;

	/** Moraスレッド */
	private MoraThread thread;

	/** メールアドレスの重複発生フラグ */
	private Boolean isDuplicateMail = false;

	/**
	 * 前に戻るボタンクリック処理用リスナ
	 */
	private View.OnClickListener buttonPrevOnClick = new View.OnClickListener() {
		// The on-screen Prev button always just finishes, even while isDuplicateMail is set,
		// unlike the home button and the back key.
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * 次に進むボタンクリック処理用リスナ
	 */
	private View.OnClickListener buttonNextOnClick = new View.OnClickListener() {
		// Checks run in order and the first failure stops the click. The three ValidEditText
		// checks return without an alert here, while each later check shows its own alert message.
		public void onClick(View v) {

			//アカウント情報の入力チェック
			if (!((ValidEditText) findViewById(R.id.NickName)).validate()) {
				return;
			}
			if (!((ValidEditText) findViewById(R.id.MailAddress)).validate()) {
				return;
			}
			if (!((ValidEditText) findViewById(R.id.MailAddressConfirm)).validate()) {
				return;
			}
			if(!isValidPasswordValue()) {
				showAlertDialog(null, getString(R.string.ERR_MSG_INVALID_PASSWORD_VALUE));
				return;
			}
			if(!isValidPasswordLength()) {
				showAlertDialog(null, getString(R.string.ERR_MSG_INVALID_PASSWORD_LENGTH));
				return;
			}
			//メールアドレスが一致しているかチェック
			if(!checkSameMailAddress()) {
				showAlertDialog(null, getString(R.string.ERR_MSG_WRONG_CONFIRM_MAILADDRESS));
				return;
			}

			//パスワードが一致しているかチェック
			if(!checkSamePassword()) {
				showAlertDialog(null, getString(R.string.ERR_MSG_WRONG_CONFIRM_PASSWORD));
				return;
			}

			//パスワードにユーザID(メールアドレス)が含まれていないかチェック
			if(!isPasswordNotIncludeMailAddress()) {
				showAlertDialog(null, getString(R.string.ERR_MSG_PASSWORD_INCLUDE_MAILADDRESS));
				return;
			}

			//ユーザー登録用Beanの作成
			setRegisterBean();

			//ログイン情報パラメタ設定(ログイン済みの場合はここで取得)
			SigninParamBean signinBean = AccountAction.getSigninBean();
			// With a sign-in bean the server mail check is skipped and the bean is passed on; the
			// other path passes null in its place.
			if (signinBean != null) {
				//SNS利用時、ログイン済みの場合
				AccountAction.startActivity(AccountInputMarketInfo.class, ACCOUNT_INPUT_REQUEST_CODE, profileBean, signinBean, null, messenger);
				return;
			}

			//MAUPから結果を受取る
			new MoraThread(AccountInputProfile.this).start(new MoraThreadListener() {

				// Exceptions are returned rather than thrown so finishSyncMainThread can branch on
				// their type; a null return means the address check passed.
				public Object run() throws Exception {
					try {
						//CheckMailAddress-AGWサーバーアクセス
						AccountAction.checkEffectivenessForAccount(profileBean.mailAddress);
					} catch (Exception e) {
						return e;
					}
					return null;
				}

				public void finishSyncMainThread(Object result) throws Exception {

					//CheckMailAddress-画面を再描画
					Util.L(" ========================== INPUT PROFILE finishSyncMainThread" + result);
					if (result == null) {
						//check successful. 次画面に進む。
						AccountAction.startActivity(AccountInputMarketInfo.class, ACCOUNT_INPUT_REQUEST_CODE, profileBean, null, null, messenger);
					} else if (result instanceof MAPFException) {
						MAPFException me = (MAPFException) result;

						//レスポンスから情報を取得する
						CheckMailAddressResBean baseResBean = (CheckMailAddressResBean) me.getBaseResBean();
						// If the exception carries no response bean, it goes to doException.
						if (baseResBean != null) {
							// Only the duplicate-address result code gets its own dialog; any
							// other code, an exception without a response bean, or a non-MAPF
							// exception goes to doException.
							if (ResultCode.getKind(baseResBean.resultCode) == ResultCode.KIND_HTK_DUPLICATE_MAIL_ADDRESS_1021) {
								// メールアドレス重複発生
								//既にご利用のメールアドレスは使用できません。
								isDuplicateMail = true;
								showAlertDialog(0, profileBean.mailAddress,
										getString(R.string.ERR_MSG_MAILADDRESS_ISEXIST),
										getString(R.string.COMMON_STR_OK) , null, true,  new AlertDialogFragment.AlertDialogListener() {

											public void onAlertDialogCancel() {
											}

											public void onAlertDialogNegativeClick() {
											}

											public void onAlertDialogPositiveClick() {
												isDuplicateMail = false;
											}
										});
							} else {
								doException(me);
							}
						} else {
							doException(me);
						}
					} else if (result instanceof Exception) {
						//エラー
						Util.L("account error -");
						doException((Exception)result);
					}
				}
			});
		}
	};


	/**
	 * プライバシーポリシー アイコン処理 リスナ
	 */
	private View.OnClickListener privacyOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			openUrl(Property.getPrivacyUrl());
		}
	};
	/**
	 * 特定商取引法に基づく表示 アイコン処理 リスナ
	 */
	private View.OnClickListener tokuteiOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			openUrl(Property.getTokuteiUrl());
		}
	};

	@Override
	protected void menuSelectHome() {
		// 共通ActionBarのホームボタンを押した
		if(isDuplicateMail){
			backInit();
		} else {
			finish();
		}
	}

	/* (非 Javadoc)
	 * 端末の戻る操作（即ちActionBar上の戻るボタン）を押した。
	 *
	 * 共通ActionBarのホームボタンは、
	 * 端末による戻る操作に合わせて挙動を変えることとする。
	 *
	 * @return Boolean super.onKeyDown(keyCode, event)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the key-down of the back key is intercepted. Returning false without calling super
		// skips the default back handling after Init has been started.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN)
		{
			// 戻るキーを押された。
			if(isDuplicateMail){
				backInit();
				return false;
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	private void backInit() {
		// Init is started with request code 0 and no beans or messenger.
		AccountAction.startActivity(Init.class, 0, null, null, null, null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the prefill thread from customOnCreate is stored in this field. The mail-check
		// thread started by Next is never stored, so it is not interrupted here.
		if(thread != null){
			thread.interrupt();
		}
	}
	/*
	 * (非 Javadoc)作成
	 *
	 * @see jp.co.selrolix.moraroid.core.MoraActivity#customOnCreate()
	 */
	@Override
	public void customOnCreate() throws Exception {
		// 色定義IDの設定
		colorId = 3;

		// レイアウトファイルを読み込む
		setContentView(R.layout.account_input_profile);

		// 共通ボタンを含むカスタム・アクションバーをセットする。
		setSupportActionBar((Toolbar)findViewById(R.id.mora_toolbar));

		//以降、ツールバーを表示状態にします。
		showActionBar();

		// 戻るボタンの表示
		setBackToolBar();

		// タイトル設定
		setToolBarTitle(AccountAction.getAccountTitleAddOrUpdate(getApplicationContext()));

		//本画面は何処の画面から起動されても処理をリセットする。
		  Intent intent =getIntent();
		  // The flags are set on this activity's own Intent object as returned by getIntent.
		  intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		// ボタン処理設定
		findViewById(R.id.ButtonPrev).setOnClickListener(buttonPrevOnClick);
		findViewById(R.id.ButtonNext).setOnClickListener(buttonNextOnClick);


		//利用規約WebView
		WebView webView = (WebView)findViewById(R.id.AgreementDescription);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);// キャッシュ未使用
		webView.getSettings().setJavaScriptEnabled(true);// JavaScript使用可
		// The client's constructor already creates the progress dialog, so it exists before the
		// first onPageStarted shows it.
		webView.setWebViewClient(new MyWebViewClient(this));// URIクリック時WebView起動防止
		webView.setWebChromeClient(new MjiWebChromeClient(this));
		String ua =webView.getSettings().getUserAgentString();

		String moraUa = AndroidUtil.getMoraUAStr();

	    // The app's UA suffix is appended to the WebView's default string, so the page receives
	    // both.
	    webView.getSettings().setUserAgentString(ua + moraUa);
	    MLog.d("setWebViewSetting() UA:" + webView.getSettings().getUserAgentString());

		webView.loadUrl(Property.getMenuUsageUrl());

        // プライバシーポリシー
        findViewById(R.id.Privacy).setOnClickListener(privacyOnClick);
        // 特定商取引法
        findViewById(R.id.Tokutei).setOnClickListener(tokuteiOnClick);

		// Messenger設定
		messenger = (Messenger)getIntent().getSerializableExtra(Messenger.class.getName());
		// The intent extra takes precedence, and the messenger kept by AccountAction is the
		// fallback.
		if (messenger == null) {

			//AccountActionに保存されている値を取得
			messenger = AccountAction.getMessenger();
		}

		//入力補助 AUTHUSER情報を取得
		this.profileBean = AccountAction.getProfileBean();

		Util.L("###:"+this.profileBean);
		// With no stored profile but an active sign-in, the profile is fetched in the background.
		// setLayout then runs when it arrives and fills only the fields that are still empty.
		if(this.profileBean == null){
			//ログイン情報パラメタ設定
			final SigninParamBean signinBean = AccountAction.getSigninBean();
			// The background fetch runs only when no profile is stored and a sign-in bean exists;
			// otherwise the fields start empty.
			if (signinBean != null) {
				//ログイン中(SNS連携による新規ログイン時など)
				//ログインから認証(AUTHUSER)情報を作成して入力補助を行う
				thread = new MoraThread(AccountInputProfile.this);
				thread.start(new MoraThreadListener() {
					public Object run() throws Exception {
						//ログインから認証(AUTHUSER)情報を作成して入力補助を行う
						jp.co.selrolix.moraroid.bean.meta.SigninResBean uid = AccountAction.signIn(signinBean, false);
						// The sign-in result is passed straight to getUserProfile, and its return
						// value reaches finishSyncMainThread.
						return AccountAction.getUserProfile(uid);
					}
					public void finishSyncMainThread(Object result) throws Exception {
						//LoginProfile
						if(result != null && result instanceof UserReferenceResBean){
							profileBean =  AccountAction.getUserRegisterBean((UserReferenceResBean)result);
							if(profileBean != null){
								//画面を再描画
								setLayout(profileBean);
							}
						}
					}
				});
			}
		}

		// With a stored profile the fields are filled at once. On the thread path profileBean is
		// still null here, so this step is skipped and setLayout runs later.
		if(this.profileBean != null){
			//画面を再描画
			setLayout(this.profileBean);
		}


		// When editing an existing account the password rows, messages and agreement are hidden,
		// and the three password checks below then return true.
		if(!AccountAction.isNewRegister()) {
			// パスワードは編集不可とします。
			((ValidEditText) findViewById(R.id.Password)).setVisibility(View.GONE);
			((ValidEditText) findViewById(R.id.PasswordConfirm)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.Message3)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.Message3_Dummy)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.Message4)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.AgreementLayout)).setVisibility(View.GONE);
			((TableRow) findViewById(R.id.PasswordConfirmLine)).setVisibility(View.GONE);
			((Button) findViewById(R.id.ButtonNext)).setText(R.string.COMMON_STR_NEXT);
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Pausing closes any open progress dialog and popup so they do not outlive the visible
		// screen.
		closeDialog();
	}



	/*
	 * (非 Javadoc)作成
	 *
	 * @see jp.co.selrolix.moraroid.core.MoraActivity#customOnResume()
	 */
	@Override
	public void customOnResume() throws Exception {
		super.customOnResume();

		// 色定義を設定
		setBGColor(R.id.BG);
		setText2Color(R.id.Message1);
		setText2Color(R.id.Message2);
		setText2Color(R.id.Message3);
		setText2Color(R.id.Message4);
		setText2Color(R.id.AgreementTitle);
	}

	/**
	 * アカウント情報の入力画面を作成する。
	 */
	private void setLayout(UserRegisterParamBean profileBean) throws Exception{

		// Each field is filled only if it is still empty, so text typed before the background
		// profile arrived is kept. For example, a typed MailAddress stays unchanged while an empty
		// MailAddressConfirm receives the profile's address.
		if(profileBean.mailAddress != null && ((TextView)findViewById(R.id.MailAddress)).length() == 0) {
			((TextView)findViewById(R.id.MailAddress)).setText(profileBean.mailAddress);
		}
		if(profileBean.mailAddress != null && ((TextView)findViewById(R.id.MailAddressConfirm)).length() == 0) {
			((TextView)findViewById(R.id.MailAddressConfirm)).setText(profileBean.mailAddress);
		}
		if(profileBean.nickName != null && ((TextView)findViewById(R.id.NickName)).length() == 0) {
			//ニックネーム
			((TextView)findViewById(R.id.NickName)).setText(profileBean.nickName);
		}

	}

	/**
	 * プログレスダイアログを閉じる
	 */
	private void closeDialog() {
		try {
			// The version test matches the one in MyWebViewClient: API 26 and above use the
			// fragment, and older versions use the ProgressDialog.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (mDialogFragment != null) {
					// onDismiss is called directly with the fragment's current dialog.
					mDialogFragment.onDismiss(mDialogFragment.getDialog());
				}
			}else{
				if(loadingDlg != null) {
					loadingDlg.dismiss();
				}
			}
			if(mListPopupWindow != null) {
				mListPopupWindow.dismiss();
			}
		} catch(Exception e){
			// 無視する。
		}
	}

	/* (非 Javadoc)
	 * onActivityResult時に呼び出される。
	 *
	 * @param requestCode int
	 * @param resultCode int
	 * @param data Intent
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A chosen account's "authAccount" extra fills both mail fields, so the confirmation check
		// passes for it.
		if(requestCode == NEW_CHOOSE_ACCOUNT_INTENT_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    String value = data.getStringExtra("authAccount");
                    ((TextView)findViewById(R.id.MailAddress)).setText(value);
                    ((TextView)findViewById(R.id.MailAddressConfirm)).setText(value);

                } catch (Exception e) {
                    MLog.e(e.getMessage(),e);
                }
			}
		} else if(requestCode == ACCOUNT_INPUT_REQUEST_CODE) {
			// A bean returned by the next screen replaces profileBean and is stored in this
			// intent, so a later Next updates that bean in place.
			if(resultCode == Activity.RESULT_OK && data != null) {
				//アカウント情報設定の完了
				//次画面より、BeanをUserRegisterParamBean として取得する。
				UserRegisterParamBean userRegisterParamBean = (UserRegisterParamBean) data.getSerializableExtra(UserRegisterParamBean.class.getName());
				if(userRegisterParamBean == null){
					// 情報がないので何もしない。
					return;
				}
				//次の画面に渡す様に情報を設定し直す
				this.getIntent().putExtra(UserRegisterParamBean.class.getName(), userRegisterParamBean);
				profileBean = userRegisterParamBean;
			}
		}
	}

	/**
	 * ユーザー登録Beanを設定する
	 */
	private void setRegisterBean(){
		// An existing bean keeps every field except the ones overwritten below.
		if(profileBean == null){
			profileBean = new UserRegisterParamBean();
		}
		profileBean.mailAddress = ((EditText)findViewById(R.id.MailAddress)).getText().toString();
		profileBean.nickName = ((EditText)findViewById(R.id.NickName)).getText().toString();
		// For an existing account the password field is hidden, so the bean keeps whatever
		// password it already had.
		if(AccountAction.isNewRegister()) {
			profileBean.password = ((EditText)findViewById(R.id.Password)).getText().toString();
		}
	}

	/**
	 * パスワードが一致しているかどうかチェックします
	 * @return boolean 一致していればtrue
	 */
	private boolean checkSamePassword(){
		// An existing account skips the comparison because its password fields are hidden.
		if(!AccountAction.isNewRegister()) {
			return true;
		}
		String password = ((EditText)findViewById(R.id.Password)).getText().toString();
		String confirmPassword = ((EditText)findViewById(R.id.PasswordConfirm)).getText().toString();
		return AccountAction.checkSamePassword(password, confirmPassword);
	}

	private boolean isValidPasswordValue(){
		// An existing account skips the value check because its password field is hidden.
		if(!AccountAction.isNewRegister()) {
			return true;
		}
		//有効なパスワード文字列かチェック
		String password = ((EditText)findViewById(R.id.Password)).getText().toString();
		return AccountAction.isValidPasswordValue(password);
	}

	/**
	 * メールアドレスが一致しているかどうかチェックします
	 * @return boolean 一致していればtrue
	 */
	private boolean checkSameMailAddress(){
		String mailAddress = ((EditText)findViewById(R.id.MailAddress)).getText().toString();
		String confirmMailAddress = ((EditText)findViewById(R.id.MailAddressConfirm)).getText().toString();

		return mailAddress.equals(confirmMailAddress);
	}
	/*
	 * パスワードにユーザID(メールアドレス)が含まれていないかチェックします
	 * @see jp.co.selrolix.moraroid.activity.account.AccountAction#isPasswordNotIncludeMailAddress(java.lang.String, java.lang.String)
	 */
	private boolean isPasswordNotIncludeMailAddress(){
		String mailAddress = ((ValidEditText)findViewById(R.id.MailAddress)).getText().toString();
		String inpPassword = ((EditText)findViewById(R.id.Password)).getText().toString();
		// An existing account without a bean has no password to compare, so the check passes.
		if(!AccountAction.isNewRegister() && profileBean == null) {
			return true;
		}
		// An existing account is checked against the password already stored in the bean; a new
		// registration is checked against the typed password.
		String password = !AccountAction.isNewRegister() ? profileBean.password : inpPassword;

		return AccountAction.isPasswordNotIncludeMailAddress(mailAddress, password);
	}
	/*
	 * パスワードの長さが正しいかどうかチェックします
	 * @see jp.co.selrolix.moraroid.activity.account.AccountAction#isValidPasswordLength(java.lang.String)
	 */
	private boolean isValidPasswordLength(){
		// An existing account skips the length check because its password field is hidden.
		if(!AccountAction.isNewRegister()) {
			return true;
		}
		String password = ((EditText)findViewById(R.id.Password)).getText().toString();
		return AccountAction.isValidPasswordLength(password);
	}

	/**
	 * プライバシーポリシーアイコン押下処理
	 * アプリ内でページ表示
	 */
	private void openUrl(String url) {
		// The page opens in NoticeViewWeb with the account-add title, whichever of the two links
		// was tapped.
		NoticeViewWeb.start(this, url, getString(R.string.ACTIVITY_TITLE_MENU_ACCOUNT_ADD), 3);
	}

	/**
	 * Returning false keeps the options menu from being shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// オプションメニューは表示しない
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Also returning false here keeps the menu from being prepared or shown.
		return false;
	}

	/**
	 * 利用規約表示用WebViewClient（読込中はプログレスダイアログを表示）
	 */
	private class MyWebViewClient extends WebViewClient {

		/**
		 * Any earlier dialog is closed first, then a new one is created but not shown until a page
		 * starts loading.
		 */
		public MyWebViewClient(Context context) {
			closeDialog();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				//プログレスダイアログ作成
				mDialogFragment = ProgressDialogFragment.newInstance(null, context.getString(R.string.COMMON_STR_DATA_READING), false);
			} else {
				//プログレスダイアログ設定
				loadingDlg = new ProgressDialog(context);
				loadingDlg.setIndeterminate(true);
				loadingDlg.setMessage(context.getString(R.string.COMMON_STR_DATA_READING));
			}
		}

	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        super.onPageStarted(view, url, favicon);
			// The previous dialog is closed first, so a redirect that starts a new page does not
			// stack two dialogs.
			closeDialog();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				//プログレスダイアログを表示
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				// The same mDialogFragment instance is added again on every page start.
				// commitAllowingStateLoss lets the transaction run even after the activity state
				// has been saved.
				fragmentTransaction.add(mDialogFragment, null);
				fragmentTransaction.commitAllowingStateLoss();
			} else {
				loadingDlg.show();
			}
	    }

	    @Override
		public void onPageFinished(WebView view, String url) {
	        super.onPageFinished(view, url);
			// The dialog closes when any page finishes loading, including a page that was
			// redirected.
			closeDialog();
	    }

	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    	// The error screen is shown only when the app is not already offline and not being
	    	// killed. Setting the offline flag first means later errors skip this block.
	    	closeDialog();

	    	// オフライン・チェック
			if (!StaticInfo.getOfflineFlag() && !StaticInfo.getKillAppFlag()) {
				// 共通項目
				// 1.オフライン状態フラグ設定
				StaticInfo.setOfflineFlag(true);

				StaticInfo.getBaseActivity().showErrActivityDead(
					StaticInfo.getBaseActivity().getString(R.string.ERR_MSG_OFFLINE_NETWORK), false, null);
			}
	    }
	}
}
