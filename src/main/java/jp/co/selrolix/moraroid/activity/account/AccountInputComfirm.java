/*
 * Shows the profile entered for a new or changed account and submits it. It runs in three states
 * held in intent extras. In the review state the bean and messenger come from AccountAction. In
 * the registering state, entered when OK relaunches the activity with a flag keyed by its class
 * name, threadOnCreate calls AccountAction.register. In the completed state, marked by
 * REGIST_COMPLETE, threadOnCreate leaves through AccountAction.exitAccount. After registering,
 * threadFinishListener switches the extras to the completed state and shows a dialog whose
 * choices, like the back key, either notify the messenger and finish or exit to MusicTop.
 */
package jp.co.selrolix.moraroid.activity.account;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.Serializable;

import jp.co.selrolix.moraroid.activity.music.MusicTop;
import jp.co.selrolix.moraroid.bean.meta.SigninParamBean;
import jp.co.selrolix.moraroid.bean.meta.UserRegisterParamBean;
import jp.co.selrolix.moraroid.core.Messenger;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.fragment.dialog.AlertDialogFragment;
import jp.co.selrolix.moraroid.net.MAPFException;
import jp.co.selrolix.moraroid.net.ResultCode;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moratouch.R;

public class AccountInputComfirm
    extends  ThreadActivity {

    @Override
    protected void menuSelectHome()          {
        goBack();
    }

    /**
     * 登録完了の時のみ特別処理
     */
    private void goBack() {
        // Before completion, back only closes this screen; after it, back takes the same exits as
        // the completion dialogs.
        if (registCompleted) {
            try {

                // Listenerから飛ばされた時
                if (messenger != null) {
                    // sendMessage is called with null, so no payload goes back, and then the
                    // screen finishes.
                    messenger.sendMessage(null);
                    finish();
                }
                // アカウント画面に遷移した時
                else AccountAction.exitAccount(MusicTop.class);
            }
            catch (Exception e)         {  doException(e);  }
        }
        else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // (BackKey)
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            goBack();
            // Back key down is consumed here so the default handling never runs; goBack chooses
            // the exit.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Taken from AccountAction in the review state and carried through the relaunch intent, so the
     * registering instance still has it.
     */
    private Messenger messenger = null;
    private boolean isRegistThread = false;
    /**
     * The profile to send; its register field is "1" for a new account and "2" for a change, and
     * threadFinishListener picks the dialog from it.
     */
    private UserRegisterParamBean userRegParamBean = null;
    /**
     * Mirrors the REGIST_COMPLETE extra; once true, back, home and threadOnCreate all lead out of
     * the account flow instead of registering again.
     */
    private boolean registCompleted = false;

    @Override
    public void threadOnCreateInit()
        throws Exception {

        getWindow().setSoftInputMode( LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
        // 登録・変更完了時戻る対応
        registCompleted = getIntent().getBooleanExtra("REGIST_COMPLETE", false);

        colorId = 3;
        // アカウント登録確認画面
        setContentView(R.layout.account_input_comfirm);
        Toolbar toolbar = findViewById(R.id.mora_toolbar);
        setSupportActionBar(toolbar);
        showActionBar();
        setBackToolBar();
        setToolBarTitle(AccountAction.getAccountTitleAddOrUpdate(this.getApplicationContext()));

        isRegistThread = getIntent().getBooleanExtra(AccountInputComfirm.class.getName(), false);
        // 登録ボタン押下
        if (isRegistThread) {
            // In the registering state the bean and messenger come only from the intent written by
            // the OK button, not from AccountAction.
            userRegParamBean = (UserRegisterParamBean)getIntentBean(UserRegisterParamBean.class.getName());
            messenger = (Messenger)getIntent().getSerializableExtra(Messenger.class.getName());
            setWaittingTitle(getString(R.string.COMMON_STR_DLG_CONNECTING));
            setSleepMode(true);
        }
        // 登録ボタン押下前
        else {
            userRegParamBean = AccountAction.getProfileBean();

            // Set on each review launch from AccountAction.isNewRegister, so the same bean is sent
            // either as a new registration or as a change.
            if (AccountAction.isNewRegister()) userRegParamBean.register = "1";//新規登録
            else                               userRegParamBean.register = "2";//登録変更
            messenger = AccountAction.getMessenger();
        }

        ((TextView)findViewById(R.id.MailAddress)).setText(userRegParamBean.mailAddress);
        ((TextView)findViewById(R.id.NickName)).setText(userRegParamBean.nickName);
        ((TextView)findViewById(R.id.Pref)).setText(Util.getPref(Integer.parseInt(userRegParamBean.prefectureCode)));
        ((TextView)findViewById(R.id.BirthYear)).setText(userRegParamBean.birthDate);
        ((TextView)findViewById(R.id.Sex)).setText(Util.getSex(Integer.parseInt(userRegParamBean.gender)));

        // The labels above parse prefectureCode and gender with Integer.parseInt, so a non-numeric
        // value throws NumberFormatException out of threadOnCreateInit.
        findViewById(R.id.ButtonOk_nopay).setOnClickListener(buttonOkOnClick);
        findViewById(R.id.ButtonNext_nopay).setOnClickListener(buttonNextOnClick);

        if (AccountAction.isNewRegister()) {
            ((Button)findViewById(R.id.ButtonOk_nopay)).setText(R.string.COMMON_STR_REGISTER);
        }
        else {
            ((Button)findViewById(R.id.ButtonOk_nopay)).setText(R.string.COMMON_STR_CHANGE);
        }
    }

    @Override
    public void customOnResume()
        throws Exception {
        super.customOnResume();
        setBGColor(R.id.BG);
        setText2Color(R.id.Signin_title);
        setText1Color(R.id.OKMsg);
        setText1Color(R.id.Message1);
        setText1Color(R.id.Message2);
        setText1Color(R.id.Message3);
        setText1Color(R.id.Message4);
        setText1Color(R.id.Message5);
        setText1Color(R.id.Message6);
        setText2Color(R.id.MailAddress);
        setText2Color(R.id.NickName);
        setText2Color(R.id.Pref);
        setText2Color(R.id.BirthYear);
        setText2Color(R.id.Sex);
    }

    @Override
    public void threadOnCreate()
        throws Exception {

        // (既に、登録完了時)キャッシュクリアして、終了
        if (registCompleted) {
            // A re-created instance after completion leaves through exitAccount here instead of
            // calling register a second time; errors go to doException and are not rethrown.
            try {AccountAction.exitAccount(MusicTop.class);}
            catch (Exception e)         {  doException(e);  }
            return;
        }

        // Only the registering instance contacts the server; the review instance does nothing
        // here.
        if (!isRegistThread) return;
        AccountAction.register(userRegParamBean);
    }

    @Override
    public void threadFinishListener()
        throws Exception {
        // Review and completed instances skip everything below.
        if (!isRegistThread) return;

        // アカウント登録完了
        setSleepMode(false);

        isRegistThread = false;
        // With both extras flipped, an activity re-created from this intent sees REGIST_COMPLETE
        // and not the registering flag, so register is not repeated.
        getIntent().putExtra(AccountInputComfirm.class.getName(), false);
        registCompleted = true;
        getIntent().putExtra("REGIST_COMPLETE", true);

        AccountAction.setPassWordInvalidEndTime(false);

        // 新規登録完了
        if ("1".equals(userRegParamBean.register)) {
            Property.setIsSavedAccountID(true);
            Property.setSavedAccountID(userRegParamBean.mailAddress);
            showCompleteNewRegistDialog();
        }
        // 登録変更完了
        else showCompleteModifyDialog();
    }

    /**
     * 新規登録のダイアログ
     */
    private void showCompleteNewRegistDialog() {
        showAlertDialog(
                0,
                null,
                getString(R.string.COMMON_STR_ACCOUNT_REGIST_COMPLETE_REGIST),
                getString(R.string.COMMON_STR_OK_JP),
                getString(R.string.COMMON_STR_LATER),
                true,
                new AlertDialogFragment.AlertDialogListener() {

                    @Override
                    public void onAlertDialogPositiveClick() {
                        try {
                            Intent intent = new Intent(AccountInputComfirm.this, AccountPaymentMenu.class);
                            // The payment menu opens with INTENT_IS_BACK_TO_TOP set, and this
                            // screen is not finished here.
                            intent.putExtra("INTENT_IS_BACK_TO_TOP", true);
                            AccountInputComfirm.this.startActivity(intent);
                        }
                        catch (Exception e) {  AccountInputComfirm.this.doException(e);  }
                    }
                    @Override
                    public void onAlertDialogNegativeClick() {
                        completeDialogNegativeClick();
                    }

                    @Override
                    public void onAlertDialogCancel() {
                        completeDialogNegativeClick();
                    }
                }
        );
    }

    /**
     * 変更登録のダイアログ
     */
    private void showCompleteModifyDialog() {
        showAlertDialog(
                0,
                 null,
                getString(R.string.COMMON_STR_ACCOUNT_REGIST_COMPLETE_UPDATE),
                getString(R.string.COMMON_STR_OK),
                null,
                true,
                new AlertDialogFragment.AlertDialogListener() {

                    @Override
                    public void onAlertDialogPositiveClick() {
                        try     {  AccountAction.exitAccount(MusicTop.class);  }
                        catch (Exception e)         {  AccountInputComfirm.this.doException(e);  }
                    }
                    @Override
                    public void onAlertDialogNegativeClick() {
                        completeDialogNegativeClick();
                    }

                    @Override
                    public void onAlertDialogCancel() {
                        completeDialogNegativeClick();
                    }
                }
        );
    }

    /**
     * Uses the same exit as goBack after completion: if a messenger exists it is notified and the
     * screen finishes, otherwise exitAccount returns to MusicTop.
     */
    private void completeDialogNegativeClick() {
        try {
            // Listenerから飛ばされた時
            if (messenger != null) {
                messenger.sendMessage(null);
                finish();
            }
            // アカウント画面に遷移した時
            else AccountAction.exitAccount(MusicTop.class);
        }
        catch (Exception e)         {  doException(e);  }
    }


    /****************************************************************
     * liteアカウント登録ボタン
     ***************************************************************/
    private View.OnClickListener buttonOkOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)             {

            Intent intent = new Intent(AccountInputComfirm.this, AccountInputComfirm.class);
            // The relaunched instance gets the flag, the bean and the messenger as extras.
            // NO_HISTORY keeps it out of the back stack once it is left, and CLEAR_TOP together
            // with finish removes the review instance.
            intent.putExtra(AccountInputComfirm.class.getName(), true);
            intent.putExtra(UserRegisterParamBean.class.getName(), userRegParamBean);
            intent.putExtra(Messenger.class.getName(), messenger);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
            AccountInputComfirm.this.startActivity(intent);
            AccountInputComfirm.this.finish();
        }
    };

    /****************************************************************
     * liteアカウント次へボタン
     ***************************************************************/
    private View.OnClickListener buttonNextOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes the review without sending anything.
            AccountInputComfirm.this.finish();
        }
    };

    @Override
    public boolean doMAPFExceptionDialog(MAPFException e) {

        int kind = ResultCode.getKind(e);
        switch (kind) {

        // 登録済にもかかわらず新規登録で登録しようとした場合
        case ResultCode.KIND_HTK_DUPLICATE_MAIL_ADDRESS_1031:
        case ResultCode.KIND_HTK_DUPLICATE_MAIL_ADDRESS_1041:
            // No dialog is raised on a screen that is already finishing; true is returned instead.
            if (isFinishing())          return true;

            // 既に登録済みです
            //※Valueには入力されたメールを表示する
            showAlertDialog(
                    0,
                    userRegParamBean.mailAddress,
                    getString(R.string.ACCOUNT_COMFIRM_DUPLICATE_REGISTER),
                    getString(R.string.COMMON_STR_SIGNIN),
                    getString(R.string.COMMON_STR_RETRY_INPUT),
                    false,
                    new AlertDialogFragment.AlertDialogListener() {

                        @Override
                        public void onAlertDialogPositiveClick() {
                            // Clears any SigninParamBean extra on this intent before moving to
                            // sign-in.
                            AccountInputComfirm.this.getIntent().putExtra(SigninParamBean.class.getName(), (Serializable)null);
                            AccountAction.startActivity(AccountSigninInput.class, null, null, null);
                        }
                        @Override
                        public void onAlertDialogNegativeClick() {
                            AccountAction.startActivity(AccountInputProfile.class, null, null, null);
                        }

                        @Override
                        public void onAlertDialogCancel() {
                            AccountAction.startActivity(AccountInputProfile.class, null, null, null);
                        }
                    }
            );
            // Both duplicate-address kinds return false after showing their own dialog; every
            // other kind returns true.
            return false;
        }

        return true;
    }

    @Override
    public void showErrDialogNoticeOKClick(Exception e)          {
        // Closing the error notice also closes this screen.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }
}
