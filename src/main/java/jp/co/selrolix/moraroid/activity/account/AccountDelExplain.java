/*
 * Asks for the account password before deletion and checks it by signing in again. OK builds a
 * SigninParamBean from the stored address of the current user and the typed password, then
 * relaunches this activity with it. On that launch threadOnCreateInit turns on sleep mode with a
 * certifying title, and threadOnCreate calls AccountAction.signIn and then moves on to
 * AccountDelComfirm. Sign-in errors reach doMAPFExceptionDialog, which drops the bean so the next
 * attempt starts from the plain form.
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

import androidx.appcompat.widget.Toolbar;

import jp.co.selrolix.moraroid.bean.meta.SigninParamBean;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.db.TableAccount;
import jp.co.selrolix.moraroid.net.MAPFException;
import jp.co.selrolix.moraroid.net.ResultCode;
import jp.co.selrolix.moraroid.widget.ValidEditText;
import jp.co.selrolix.moratouch.R;

public class AccountDelExplain extends ThreadActivity {

    /**
     * Non-null only on a launch whose intent carries a bean; it decides both the waiting state and
     * whether threadOnCreate signs in.
     */
    private SigninParamBean siginInBean = null;
    private Button mOKButton;
    private EditText mPasswordEditText;
    private Button pwResetText;

    @Override
    protected void menuSelectHome(){
        finish();
    }

    @Override
    public void threadOnCreateInit()
            throws Exception {
        colorId = 3;
        setContentView(R.layout.account_del_explain);

        // ToolBar
        Toolbar toolbar = findViewById(R.id.mora_toolbar);
        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();
        showActionBar();
        setBackToolBar();
        setToolBarTitle(getTitle().toString());

        siginInBean = (SigninParamBean)getIntentBean(SigninParamBean.class.getName());

        mOKButton = (Button)findViewById(R.id.ButtonOK);
        mOKButton.setOnClickListener(buttonOKOnClick);
        findViewById(R.id.ButtonCancel).setOnClickListener(buttonCancelOnClick);
        mPasswordEditText = (EditText)findViewById(R.id.Password);
        // The watcher keeps OK enabled only while the field holds text.
        mPasswordEditText.addTextChangedListener(new EditTextWatcher());


        if (siginInBean != null) {
            setSleepMode(true);
            setWaittingTitle(getString(R.string.COMMON_STR_DLG_CERTIFICATE));
            mPasswordEditText.requestFocus();
        }

        pwResetText = findViewById(R.id.password_forgotten_text);
        pwResetText.setOnClickListener(pwResetClick);
    }

    @Override
    public void threadOnCreate()
            throws Exception {

        if (siginInBean == null) return;

        // AccountDelComfirm is opened only if signIn returns without throwing, and this screen
        // then finishes so it is not left under the confirmation.
        AccountAction.signIn(siginInBean, false);

        Intent intent = new Intent(this, AccountDelComfirm.class);
        this.startActivity(intent);
        this.finish();
    }

    @Override
    public void customOnResume()
            throws Exception {
        super.customOnResume();
        setBGColor(R.id.BG);
        setText1Color(R.id.Message);
        setText3Color(R.id.Warning);

    }

    @Override
    public void threadFinishListener()
            throws Exception {
        // Undoes the sleep mode turned on in threadOnCreateInit once the sign-in step has ended.
        setSleepMode(false);
    }

    private View.OnClickListener buttonOKOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The Password view is cast to ValidEditText; when validate fails no bean is built and
            // nothing is started.
            if (!((ValidEditText)findViewById(R.id.Password)).validate())           return;

            try {
                SigninParamBean siginInBean = new SigninParamBean();
                siginInBean.mailAddress = TableAccount.getMailAddress(StaticInfo.getAmsUserId());
                siginInBean.password = mPasswordEditText.getText().toString();

                Intent intent = new Intent(AccountDelExplain.this, AccountDelExplain.class);
                intent.putExtra(SigninParamBean.class.getName(), siginInBean);
                // CLEAR_TOP with this same class replaces the current instance, so the new one
                // starts with the bean and runs the sign-in.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AccountDelExplain.this.startActivity(intent);

            }
            catch (Exception e)         {  AccountDelExplain.this.doException(e);  }
        }
    };

    private View.OnClickListener buttonCancelOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AccountDelExplain.this.finish();
        }
    };

    private View.OnClickListener pwResetClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AccountAction.pwRemind(AccountDelExplain.this);
        }
    };

    private class EditTextWatcher
            implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            checkPasswordToOKButton(mOKButton, s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The screen finishes only when a child started with request code 1 reports RESULT_OK.
        if (requestCode == 1
                && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public boolean doMAPFExceptionDialog(MAPFException e) {

        // Dropping the bean from both the field and the intent means a re-created instance shows
        // the form instead of signing in again with the rejected password.
        siginInBean = null;
        getIntent().putExtra(SigninParamBean.class.getName(), siginInBean);

        switch (ResultCode.getKind(e)) {
            // 入力されたパスワードが違う
            case ResultCode.KIND_HTK_DIFFERENT_PASSWORD:
                showAlertDialog(null, getString(R.string.ERR_MSG_WRONG_PASSWORD));
                // Disables OK at once; clearing the text below also reaches the watcher with an
                // empty string, which gives the same result.
                checkPasswordToOKButton(mOKButton, null);
                mPasswordEditText.setText("");
                return false;

            // アカウント未登録
            case 1011103:
                //アカウントサービスサイトに連携されていないため利用できません。
                showAlertDialog(null, getString(R.string.ERR_MSG_NOT_ACCOUNT_SERVICE));
                return false;
        }

        // Only the two cases above show their own alert and return false; every other error kind
        // returns true.
        return true;
    }

    private void checkPasswordToOKButton(Button okButton, String text) {
        // Enabled first, then disabled for null or empty text: "" disables the button and "a"
        // leaves it enabled.
        okButton.setEnabled(true);
        if (text == null || text.equals("")) okButton.setEnabled(false);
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // (BackKey)
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // 検索表示ならヘッダーを戻す
            if (isShowSearchView) {
                // While the search view is shown, back only runs menuSelectHome, which finishes
                // this screen.
                menuSelectHome();
                return false;
            }

            // 検索中じゃなかったらメニュー閉じる
            if (closeDrawerLayout()) {
                // An open drawer is closed and the key is consumed; otherwise the default back
                // handling applies.
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
