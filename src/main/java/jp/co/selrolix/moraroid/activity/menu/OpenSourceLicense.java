/*
 * Shows the open-source license screen on a fixed layout, with a back toolbar on phones, and makes
 * web addresses and similar text in three text views tappable; the home action closes it and the
 * options menu is suppressed.
 */
package jp.co.selrolix.moraroid.activity.menu;

import android.text.util.Linkify;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.webstore.WebStoreAction;
import jp.co.selrolix.moratouch.R;

/**
 * <pre>
 * OpenSourceLicense
 * </pre>
 *
 */
public class OpenSourceLicense extends MoraActivity {

    // ====================================================================
    //  メソッド
    // ====================================================================

    public void customOnCreate() throws Exception {
        // colorId is fixed at 3 before the layout and toolbar helpers run.
        colorId = 3;

        // レイアウト設定
        this.setContentView(R.layout.menu_open_source_license);

        // Tablets skip toolbar setup and the title but still call showActionBar.
        if( !WebStoreAction.isTablet(this.getApplicationContext()) ){
            // ツールバーをアクションバーにセットして表示
            setSupportActionBar((Toolbar) findViewById(R.id.mora_toolbar));
            // タイトルなどの設定
            showActionBar();
            setBackToolBar();

            setToolBarTitle( getTitle().toString() );
        }
        else{
            showActionBar();
        }

        // 背景色
        setBGColor(R.id.BG);

        // リトライ
        mRetryType = 1;

        /***************************
         * WebUrlのリンク可
         ***************************/
        TextView URL_TextView_1 = (TextView) findViewById( R.id.Material_Design_Text );
        // Linkify.ALL turns web addresses, email addresses and phone numbers in the text into
        // links.
        Linkify.addLinks( URL_TextView_1, Linkify.ALL);
        TextView URL_TextView_2 = (TextView) findViewById( R.id.Material_Design_CCBY );
        Linkify.addLinks( URL_TextView_2, Linkify.ALL);

        TextView URL_TextView_3 = (TextView) findViewById( R.id.picasso );
        Linkify.addLinks( URL_TextView_3, Linkify.ALL);
    }


    /**
     * Home closes the screen instead of using base class navigation.
     */
    protected void menuSelectHome(){
        finish();
    }

    public void customOnResume() throws Exception {
        super.customOnResume();
    }


    /**
     * Returning false from both menu callbacks keeps the options menu hidden.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

}
