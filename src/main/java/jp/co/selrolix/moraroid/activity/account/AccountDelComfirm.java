/*
 * Confirms account deletion by showing the address from AccountAction and, on OK, relaunching
 * itself with a boolean extra keyed by its own class name. On that relaunch threadOnCreate clears
 * the extra in the intent, calls AccountAction.deleteAccount and opens AccountDelFinish with the
 * address. Cancel and home only finish.
 */
package jp.co.selrolix.moraroid.activity.account;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moratouch.R;

public class AccountDelComfirm extends ThreadActivity {

    /**
     * Read once from AccountAction in threadOnCreateInit and passed on to AccountDelFinish, which
     * shows it after the delete.
     */
    private String mailAddress = null;
    private boolean isRegistThread = false;

    @Override
    protected void menuSelectHome(){
        finish();
    }

    @Override
    public void threadOnCreateInit()
            throws Exception {

        colorId = 3;
        // アカウント設定画面
        setContentView(R.layout.account_del_comfirm);

        // ToolBar
        Toolbar toolbar = findViewById(R.id.mora_toolbar);
        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();
        showActionBar();
        setBackToolBar();
        setToolBarTitle(getTitle().toString());

        // A plain launch has no extra, so this defaults to false and threadOnCreate returns
        // without deleting.
        isRegistThread = getIntent().getBooleanExtra(AccountDelComfirm.class.getName(), false);

        findViewById(R.id.ButtonOK).setOnClickListener(buttonOKOnClick);
        findViewById(R.id.ButtonCancel).setOnClickListener(buttonCancelOnClick);

        mailAddress = AccountAction.getMailAdress();

        ((TextView)findViewById(R.id.MailAddress)).setText(mailAddress);


    }

    @Override
    public void customOnResume()
            throws Exception {
        super.customOnResume();
        setBGColor(R.id.BG);
        setText1Color(R.id.Message);
        setText1Color(R.id.MailAddress);
        setText3Color(R.id.Warning);

        AccountAction.setPassWordInvalidEndTime(false);
    }

    @Override
    public void threadOnCreate()
            throws Exception {

        if (!isRegistThread) return;

        // Clearing the flag in the intent means a re-created instance built from this intent
        // returns early instead of deleting again.
        getIntent().putExtra(AccountDelComfirm.class.getName(), false);

        AccountAction.deleteAccount();

        getIntent().putExtra(AccountDelComfirm.class.getName(), false);
        Intent i = new Intent(this, AccountDelFinish.class);
        i.putExtra(AccountDelFinish.INTENT_MAIL_ADDRESS, mailAddress);
        this.startActivity(i);
    }

    @Override
    public void threadFinishListener()
            throws Exception {
    }

    private View.OnClickListener buttonOKOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // CLEAR_TOP with this same class, plus finish, ends the current screen and starts a
            // new one with the flag set, so the deletion runs in the new instance.
            Intent intent = new Intent(AccountDelComfirm.this, AccountDelComfirm.class);
            intent.putExtra(AccountDelComfirm.class.getName(), true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            AccountDelComfirm.this.startActivity(intent);
            AccountDelComfirm.this.finish();

        }
    };
    private View.OnClickListener buttonCancelOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AccountDelComfirm.this.finish();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }


}
