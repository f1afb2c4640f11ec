/*
 * Full-screen activity that streams a preview video. A caller launches it through one of the two
 * start methods, passing either a material number or a ready URL. threadOnCreateInit sets up the
 * window and shows a progress bar, threadOnCreate fills mListenURL (asking the server for it when
 * only a number was given), and threadFinishListener hands that URL to the VideoView. Once the
 * video is prepared, other players are paused and audio focus is taken. Losing focus while
 * playing, reaching the end of the video or the first pause of the activity finishes it, and
 * onDestroy releases the focus.
 */
package jp.co.selrolix.moraroid.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import jp.co.selrolix.moraroid.bean.meta.ListenDownloadParamBean;
import jp.co.selrolix.moraroid.bean.meta.ListenDownloadResBean;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moratouch.R;

/**
 * ビデオ再生画面.
 * 
 */
public class VideoPlayer extends ThreadActivity {

    /**
     * Intent extra key for the integer material number, used when no URL is passed; threadOnCreate
     * reads it with a default of -1.
     */
    private static final String INTENT_MATERIAL_NO = "materialNo";

    /**
     * Intent extra key for a ready preview URL; when it is present, threadOnCreate skips the
     * server lookup.
     */
    private static final String INTENT_LISTEN_URL = "listenUrl";

    /** ダイアログキャンセル時にベースActivityを終了する */
    private static DialogInterface.OnCancelListener dlgCancelListner = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface di) {
            // Cancelling a dialog that uses this listener finishes the activity returned by
            // StaticInfo.getBaseActivity(), which is not necessarily this player.
            StaticInfo.getBaseActivity().finish();
        }
    };

    /**
     * 音源IDを指定してVideoPlayerを起動する.
     * 
     * @param context Activityのコンテキスト
     * @param materialNo 音源ID
     */
    public static void start(Context context, int materialNo) {
        Intent intent = new Intent(context, VideoPlayer.class);
        intent.putExtra(INTENT_MATERIAL_NO, materialNo);
        context.startActivity(intent);
    }

    /**
     * 試聴URLを指定してVideoPlayerを起動する、オーディオプレイヤからの呼出用.
     *
     * @param context Activityのコンテキスト
     * @param listenUrl 音源URL
     */
    public static void start(Context context, String listenUrl) {
        Intent intent = new Intent(context, VideoPlayer.class);
        intent.putExtra(INTENT_LISTEN_URL, listenUrl);
        context.startActivity(intent);
    }

    /** プログレスバー */
    private ProgressBar mProgressBar;
    /** ビデオ */
    private VideoView mVideoview;
    /** オーディオ管理 */
    private AudioManager mAudioManager;
    /** プレイ終了 */
    private boolean mIsFinish = false;
    /** 試聴URL */
    private String mListenURL;
    /** オーディオフォーカス変更リスナ */
    private MoraAudioFocusChangeListener mAudioFocusListener;

    /* (非 Javadoc)
     * @see jp.co.selrolix.moraroid.core.ThreadActivity#setScreenOrientation()
     */
    @Override
    protected void setScreenOrientation() {
        //ビデオプレイヤではステータスバー含みのフルサイズ表示が設定される為、無視
    }

    /* (非 Javadoc)
     * @see jp.co.selrolix.moraroid.core.ThreadActivity#threadOnCreateInit()
     */
    @Override
    public void threadOnCreateInit() throws Exception {
        //Surfaceの生成の前に透過指定する
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        //ビデオのフルスクリーン表示を指定
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //レイアウト指定
        setContentView(R.layout.video_player_new_layout);
        //Audioの管理をAudioManagerに任せるように指定する
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Shown here and hidden only in onPrepared, so it stays visible for the whole time the
        // stream is loading.
        mProgressBar = (ProgressBar) findViewById(R.id.ProgressBar);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /* (非 Javadoc)
     * @see jp.co.selrolix.moraroid.core.ThreadActivity#threadOnCreate()
     */
    @Override
    public void threadOnCreate() throws Exception {
        //試聴URLが設定されているか判定
        mListenURL = getIntent().getStringExtra(INTENT_LISTEN_URL);
        // When Util.isEmpty reports that a URL came with the intent (the audio player path), that
        // URL is used as is and no request is made; otherwise it is fetched below.
        if (Util.isEmpty(mListenURL) == false)
            return;

        // Defaults to -1 if the caller gave neither extra, and that -1 is then sent as the
        // material number.
        int materialNo = getIntent().getIntExtra(INTENT_MATERIAL_NO, -1);
        ListenDownloadParamBean paramBean = new ListenDownloadParamBean();
        paramBean.materialNo = materialNo;
        MoraHttpController con =
                new MoraHttpController(Http.Method.POST, Property.getMapfServer(),
                        Property.getListenDownloadDo(), paramBean);
        con.setHeaderListenAuth();
        // Any exception from the request leaves mListenURL unset and is thrown out of this method.
        ListenDownloadResBean resBean = con.getBean(ListenDownloadResBean.class);
        // Replaces the missing intent value with the URL returned by the server;
        // threadFinishListener reads this field to start playback.
        mListenURL = resBean.listenUrl;
    }

    /* (非 Javadoc)
     * @see jp.co.selrolix.moraroid.core.ThreadActivity#threadFinishListener()
     */
    @Override
    public void threadFinishListener() throws Exception {
        // Relies on mListenURL having been filled by threadOnCreate before this runs.
        mVideoview = (VideoView) findViewById(R.id.newVideo);

        //コントローラを設定
        MediaController mediaController = new MediaController(this);
        // Anchoring the controller to the video view places its play and seek bar over the video.
        mediaController.setAnchorView(mVideoview);

        //再生するビデオファイル(URL)を設定
        mVideoview.setVideoPath(mListenURL);
        //コントローラを表示
        mVideoview.setMediaController(mediaController);
        //再生を開始
        mVideoview.start();

        //ビデオの準備が完了した際に実行されるリスナ
        mVideoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Audio focus is requested only here, after the stream is ready, so
            // mAudioFocusListener stays null if the activity ends before preparation finishes.
            @Override
            public void onPrepared(MediaPlayer mp) {
                //他のプレイヤを停止
                stopOtherPlayer();
                //プログレスバーを非表示へ
                mProgressBar.setVisibility(View.GONE);
            }
        });

        //ビデオの再生が完了した際に実行されるリスナ
        mVideoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Reaching the end of the video closes the screen instead of leaving the last
                // frame on show.
                goBackActivity();
            }
        });

    }

    /**
     * <PRE>
     *カスタム OnResume
     * </PRE>
     * 
     * @throws Exception
     */
    @Override
    public void customOnResume() throws Exception {
        super.customOnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //プレイ終了の場合は何もしない
        //このActivityはonPauseでfinishとする
        if (mIsFinish == false) {
            finish();
            mIsFinish = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Both checks are needed because focus is requested only after the video is prepared;
        // clearing the listener keeps focus from being abandoned twice.
        if (mAudioManager != null && mAudioFocusListener != null) {
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
            mAudioFocusListener = null;
        }
        super.onDestroy();
    }

    /**
     * 他の音楽再生アプリを一時停止する.
     */
    private void stopOtherPlayer() {
        try {
            //android標準のプレイヤに対し一時停止を行う
            Intent intent = new Intent("com.android.music.musicservicecommand");
            intent.putExtra("command", "pause");
            intent.putExtra("sender", "moratouch");
            sendBroadcast(intent);
            //サードパーティのプレイヤに対しフォーカスを奪う
            audioFocusGain();
        } catch (Exception e) {
            MLog.e("stopOtherPlayer() error:" + e.getMessage(), e);
        }
    }

    /**
     * <p>
     * 音声のフォーカスを取得する
     * </p>
     */
    private void audioFocusGain() {
        try {
            //オーディオフォーカスの変更をリスナが取得する
            mAudioFocusListener = new MoraAudioFocusChangeListener();
            mAudioManager.requestAudioFocus(mAudioFocusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } catch (Exception e) {
            MLog.e("audioFocusGain() error:" + e.getMessage(), e);
        }
    }

    /**
     * <p>
     * 前の画面に戻る
     * </p>
     */
    private void goBackActivity() {
        finish();
    }

    /*
     * (非 Javadoc)
     * @see jp.co.selrolix.moraroid.core.ThreadActivity#doException(java.lang.Exception)
     */
    @Override
    public void doException(Exception e) {
        // Logs the exception with its stack trace and shows the not-playable error message in an
        // alert dialog.
        MLog.e(e.getMessage(), e);
        showAlertDialog(null, getString(R.string.ERR_MSG_NOT_PLAY), false, true);
    }

    /**
     * フォーカス変更リスナ.
     */
    private class MoraAudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Every kind of loss, including the duckable one, is handled the same way: focus is
            // released, and a playing video ends the activity while a paused one keeps the screen
            // open. Regaining focus does nothing.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: /* 一時的なフォーカス喪失 */
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS: /* フォーカス喪失 */
                    if (mAudioManager != null) {
                        //オーディオフォーカスの変更をリスナが監視するクラスをクリアする
                        mAudioManager.abandonAudioFocus(this);
                    }

                    //プレイ中なら強制終了
                    if (mVideoview != null && mVideoview.isPlaying()) {
                        finish();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN: /* フォーカス復帰 */
                    break;
            }

        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from being shown on this screen.
        return false;
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
