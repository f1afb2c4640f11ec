/*
 * Activity for notification launches. It skips Init's exit check and flag resets and sets the
 * conversion and visitor IDs from its own intent. When startup has already completed, it routes
 * straight to the target screen through InitSplash.goNextActivity; otherwise it runs the splash
 * with this intent's extras forwarded.
 */
package jp.co.selrolix.moraroid.activity.init;

import android.net.Uri;

import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.util.MLog;

/**
 * 通知用Activity
 */
public class IntentLauncher extends Init {

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.selrolix.moraroid.core.MoraActivity#customOnCreate()
     */
    @Override
    public void customOnCreate() throws Exception {
        // 通知用Activity
        MLog.d("Notification IntentLauncher threadOnCreateInit()");
        MLog.d("Notification IntentLauncher StaticInfo.getInitCompleteFlag():" + StaticInfo.getInitCompleteFlag());
        this.setConversion();
        this.setVisitorID();
        boolean initCompleteFlag = StaticInfo.getInitCompleteFlag();
        
        Uri uri = this.getIntent().getData();
        MLog.d("IntentLauncher uri: " + uri);
        if (initCompleteFlag) {
            InitSplash.goNextActivity(this, uri, this.getIntent());
        } else {
            startSplash(this.getIntent());
        }
    }

    @Override
    protected void setScreenOrientation() {
        // 画面の向きは変更しない
    }
}
