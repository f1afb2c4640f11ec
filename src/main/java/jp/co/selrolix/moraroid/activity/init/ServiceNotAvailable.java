/*
 * Shows a service-stopped screen with an error message from the launching intent and a finish
 * button. On tablets, as decided by WebStoreAction.isTablet, the finish button and the back key
 * open the web store top page. On other devices, the button sets Property's exit flag and
 * finishes, while the back key does nothing.
 */
package jp.co.selrolix.moraroid.activity.init;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.webstore.WebStoreAction;
import jp.co.selrolix.moraroid.webstore.WebStoreView;
import jp.co.selrolix.moratouch.R;

/**
 * サービス提供停止画面を表示し、終了ボタンを押すとアプリを終了する。
 */
public class ServiceNotAvailable extends MoraActivity {
    /**
     * Extra key for the message; a missing extra shows empty text.
     */
    public static String INTENT_ERR_MSG = "errMsg";

    /**
     * 画面の初期化<br>
     * エラーメッセージを表示し、終了ボタンを設定する。
     */
    @Override
    public void customOnCreate() throws Exception {

        // レイアウトを設定する
        setContentView(R.layout.service_not_available);

        // エラーメッセージを取得する
        String errMsg = getIntent().getStringExtra(INTENT_ERR_MSG);

        // エラーメッセージをセットする
        ((TextView) findViewById(R.id.ErrMsg)).setText(errMsg == null ? "" : errMsg);

        // 終了ボタンのイベントリスナを登録
        findViewById(R.id.ButtonFinish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (WebStoreAction.isTablet(ServiceNotAvailable.this) == true) {
                    WebStoreView.start(ServiceNotAvailable.this, Property.getStoreTopUrlHttp(), true);
                    finish();
                } else {
                    // The exit flag is set before finish, so it is already in place when this
                    // activity closes.
                    Property.setNeedExitApplication(true);
                    finish();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (WebStoreAction.isTablet(this) == true) {
                WebStoreView.start(this, Property.getStoreTopUrlHttp(), true);
            }
            // Back returns false without calling the superclass, so the default back handling
            // never closes this screen; on a tablet it only opens the store page.
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
