/*
 * Final screen of account deletion. It shows the address passed in under INTENT_MAIL_ADDRESS and
 * clears all WebView cookies each time it resumes. The OK button, the toolbar home action and the
 * back key all go through delFinish, so every way out takes the same exit path.
 */
package jp.co.selrolix.moraroid.activity.account;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import jp.co.selrolix.moraroid.activity.music.MusicTop;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moratouch.R;

public class AccountDelFinish
    extends MoraActivity{


    public static final String INTENT_MAIL_ADDRESS = "intentMailAddress";

    @Override
    protected void menuSelectHome(){
        delFinish();
    }

    @Override
    public void customOnCreate()
            throws Exception {

        colorId = 3;
        // アカウント設定画面
        setContentView(R.layout.account_del_finish);

        // ToolBar
        Toolbar toolbar = findViewById(R.id.mora_toolbar);
        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();
        showActionBar();
        setBackToolBar();
        setToolBarTitle(getTitle().toString());

        findViewById(R.id.ButtonOK).setOnClickListener(buttonOKOnClick);


        // Null when the extra is missing; the label then shows nothing.
        String mailAddress = getIntent().getStringExtra(INTENT_MAIL_ADDRESS);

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

        //キャッシュのクッキーを消す
        if (CookieManager.getInstance() != null) {
            // Passing null as the callback means the result of the removal is not reported here.
            CookieManager.getInstance().removeAllCookies(null);
            MLog.d("AccountDelFinish.customOnResume() - Removed all Cookies.");
        }
    }


    private void delFinish() {

        // The app-wide exit flag is set before MusicTop is started. If MusicTop is already in the
        // task, CLEAR_TOP finishes every activity above it, this one included.
        Property.setNeedExitApplication(true);

        Intent intent = new Intent(this, MusicTop.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT_INTENT_FOR_FINISH", true);
        this.startActivity(intent);
    }


    private View.OnClickListener buttonOKOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)             {


            delFinish();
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


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // (BackKey)
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            delFinish();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

}
