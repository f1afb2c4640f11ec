/*
 * Entry activity that reads the launch parameters, stores conversion and visitor IDs in shared
 * static state, logs device details, and then hands off to the splash screen before finishing
 * itself. customOnCreate resets the Property launch flags and takes the artist and track extras.
 * It then calls setConversion, which depends on the FromTrackID flag set just before it, followed
 * by setVisitorID. The artist and track fields can come from the extras or, inside setConversion,
 * from a media row behind the intent's data URI. startSplash uses them to turn the next screen
 * into a search.
 */
package jp.co.selrolix.moraroid.activity.init;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;

import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;

/**
 * Init Activity
 */
public class Init extends MoraActivity {

    protected boolean checkModel = false;

    private String strArtist;

    private String strTrack;

    @Override
    public void customOnCreate() throws Exception {
        // An intent carrying this extra exists only to close the app, so nothing is initialised
        // and the activity finishes at once.
        if (this.getIntent().getBooleanExtra("EXIT_INTENT_FOR_FINISH", false)) {
            // 自アプリ終了のインテントなので処理せずに終了。
            finish();
            return;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Both flags are cleared on every launch because they live in static Property state and
        // would otherwise keep the values of an earlier launch.
        Property.setFromTrackID(false);
        Property.setFromInfinite(false);       

        // インテント引数からアーティスト名・曲名を取得
        Bundle params = getIntent().getExtras();
        if (params != null) {
            // Both extras are read even when only one is present, but FromTrackID becomes true
            // only when both are non-null.
            strArtist = params.getString("artist");
            strTrack = params.getString("track");
            MLog.d("Intent param check->getIntent().getExtras() "
                 + "strArtist:" + strArtist + " strTrack:" + strTrack);

            // 空チェック
            // 引数が無ければfalseとする
            if (strArtist != null && strTrack != null) {
                Property.setFromTrackID(true);
            }
        } else {
            MLog.d("Intent param check->getIntent().getExtras() is null");
        }

        Property.setCarrierCode();

        // This call must come after FromTrackID is settled, because setConversion reads that flag
        // to choose the conversion ID.
        setConversion();

        setVisitorID();

        // 端末情報のログ出力
        Util.L("MODEL ------------------------------------- " + android.os.Build.MODEL);
        Util.L("BRAND ------------------------------------- " + android.os.Build.BRAND);
        Util.L("DEVICE ------------------------------------- " + android.os.Build.DEVICE);
        Util.L("PRODUCT ------------------------------------- " + android.os.Build.PRODUCT);
        // A temporary WebView is created here only to read the default user agent string for the
        // log.
        WebView wv = new WebView(this);
        String useragentStr = wv.getSettings().getUserAgentString();
        int buildVer = Build.VERSION.SDK_INT;
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        Util.L("useragentStr : " + useragentStr);
        Util.L("buildVer : " + buildVer);
        Util.L("id : " + id);

        Util.L("DISPLAY SIZE ------------------------------------- " + this.getDisplayWidth() + " X " + this.getDisplayHeight());

        // 画面遷移(スプラッシュ起動)
        startSplash(null);

    }

    protected void setConversion() {
        Uri uri = this.getIntent().getData();

        // デフォルトのコンバージョンID設定
        StaticInfo.setConversion(Property.getDefaultConversion());

        // Order of precedence: a cpid query parameter on the data URI wins and returns at once,
        // then the track-ID conversion, then the media-row lookup; if none applies, the default
        // set above stays.
        if (uri != null) {
            // 外的要因によるコンバージョンIDを取得
            String conversionID = uri.getQueryParameter(InitAction.INTENT_CONVERSION);
            if (conversionID != null) {
                StaticInfo.setConversion(conversionID);
                return;
            }
        }

        if (Property.getFromTrackID()) {
            // setConversion処理前にトラックID経由だった場合
            StaticInfo.setConversion(Property.getTrackIDConversion());
        } else {
            // 無限URLからのアプリ起動かをチェック
            if (uri != null) {
                // Any failure in the lookup is only logged, which leaves the default conversion in
                // place.
                try {
                    // The data URI is queried as a content URI. When it yields a row, its artist
                    // and title replace any values from the extras, and the launch is marked with
                    // the FromInfinite flag.
                    Cursor cr = this.managedQuery(uri, null, null, null, null);
                    if (cr.moveToFirst()) {
                        strArtist = cr.getString(cr.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST));
                        strTrack = cr.getString(cr.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE));

                        // 無限のコンバージョンIDを設定
                        Property.setFromInfinite(true);
                        StaticInfo.setConversion(Property.getInfiniteConversion());
                    }
                } catch (Exception t) {
                    // エラーメッセージ作成と保存
                    MLog.e("ErrMsg:" + t.getMessage() + "\n", t);
                }
            }
        }
    }

    protected void setVisitorID() {
        Uri uri = this.getIntent().getData();

        String visitorid = null;
        if (uri != null) {
            visitorid = uri.getQueryParameter(InitAction.INTENT_VISITOR_ID);
        }
        // Passed on even when null, which happens when there is no data URI or the URI has no vid
        // parameter.
        StaticInfo.setVisitorID(visitorid);
    }

    /**
     * スプラッシュ起動
     * 
     * @param bundle インテントの引数
     */
    protected void startSplash(Intent bundle) {
        Intent intent = new Intent(this, InitSplash.class);
        Uri uri = this.getIntent().getData();

        if (uri != null) {
            intent.setData(uri);
        } else {
            MLog.d("Intent param check->getIntent().getData() is null");
        }

        // Example: track "Song" and artist "Band" send the search text "Song Band", with the track
        // first. The data URI is replaced by the search constant, so the launch URI forwarded
        // above is dropped.
        if (strArtist != null && strTrack != null) {
            intent.setData(Uri.parse(InitAction.INTENT_DOMAIN_MEDIAINFINITE_SEARCH_BOOST));
            intent.putExtra("artist", strTrack + " " + strArtist);
        } else {
            MLog.d("Intent param check->strArtist and strTrack null");
        }

        // Copies the extras of the given intent onto the splash intent; Init itself passes null,
        // while IntentLauncher forwards its own launch intent.
        if (bundle != null)
            intent.putExtras(bundle);

        startActivity(intent);
        // Finishing here removes this activity, so the splash flow does not lead back to it.
        finish();
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Left empty so this hook applies no orientation; customOnCreate sets the unspecified
     * orientation itself.
     */
    @Override
    protected void setScreenOrientation() {
        // 画面の向きは変更しない
    }
}
