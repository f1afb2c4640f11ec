/*
 * Plays a video from a URL passed in the intent, showing title and artist text with a read-only
 * seek bar. customOnCreate reads the extras, shows a loading dialog, sizes the layout and calls
 * Play_Video, which prepares the player asynchronously. surfaceCreated attaches the player to the
 * surface, and onPrepared starts playback and a Handler loop that refreshes the bar and the time
 * text every 100 ms. A touch, onPause, completion or a player error all stop and release the
 * player and finish the screen. The player and the seek bar are static fields, so they are shared
 * across instances of this activity.
 */
package jp.co.selrolix.moraroid.webstore;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.widget.DialogManager;
import jp.co.selrolix.moratouch.R;

/**
 * <pre><p>動画を再生する画面.</p>
 *
 */
public class WebStoreVideoView extends MoraActivity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener {

	/**
	 * Intent extra keys. The URL is required: a null or empty value shows the error dialog. Title
	 * and artist are only displayed.
	 */
	public static final String INTENT_LISTEN_URL = "intent_listen_URL";
	public static final String INTENT_LISTEN_TITLE = "intent_title";
    public static final String INTENT_LISTEN_ARTIST = "intent_artist";

    private Dialog mExceptionDialog = null;
	/**
	 * Static, so it outlives one instance. stopMediaPlayer resets, releases and nulls it, and
	 * every callback checks for null before use.
	 */
	private static MediaPlayer mMediaPlayer = null;
	private String mListenURL;
    private String mTitle;
    private String mArtist;
	private SurfaceView mPreview;
    /**
     * Set by setVideoLayout and reused by the size-changed listener as the target display width.
     */
    private int mVideoLayoutWidth = 0;
	private ProgressDialog mLoadingDlg;
	private SurfaceHolder mHolder;
    /**
     * Static. onDestroy clears it only when the bar belongs to the activity being destroyed, so a
     * newer instance's bar is left in place.
     */
    private static SeekBar mProgressBar = null;
    private TextView mTimeText;

    /**
     * Finishes whatever activity StaticInfo.getBaseActivity returns, not this one, when the error
     * dialog is cancelled.
     */
    private static DialogInterface.OnCancelListener dlgCancelListner = new DialogInterface.OnCancelListener(){
        public void onCancel(DialogInterface dialog) {
        	StaticInfo.getBaseActivity().finish();
        }
    };

    /**
     * Any touch event closes the player screen and is reported as consumed.
     */
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		// タッチするとViewを閉じる
		goBackActivity();
		return true;
	}

    // Handler for progress Bar.
    private Handler mProgressBarHandler = new Handler();
    /**
     * While the player is playing, updateProgressBar posts this runnable again 100 ms later,
     * forming a loop. Once it is not playing, the bar is set to the full duration and nothing is
     * rescheduled, which ends the loop.
     */
    private Runnable progressBarRun = new Runnable() {
        public void run() {
            if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                updateProgressBar();
            }
            else
            {
                if(mMediaPlayer != null) {
                    mProgressBar.setProgress(mMediaPlayer.getDuration());
                }
            }
        }
    };

    // 動画サイズ変更時の表示領域設定
    private MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // 動画の横、縦の比率からサイズを設定する
            MLog.d("onVideoSizeChanged() getVideoWidt:" + mMediaPlayer.getVideoWidth() + " getVideoHeight:" + mMediaPlayer.getVideoHeight());
            ViewGroup.LayoutParams lp = mPreview.getLayoutParams();
            // Height is derived from the layout width and the video aspect ratio. For example, a
            // 1280x720 video with a layout width of 540 gives a rate of about 1.778 and a height
            // of 303. A zero width or height falls back to filling the parent.
            if(mMediaPlayer != null && mMediaPlayer.getVideoWidth() > 0 && mMediaPlayer.getVideoHeight() > 0)
            {
                // 動画幅を基準にする場合の高さ
                float rate = ((float)mMediaPlayer.getVideoWidth() / (float)mMediaPlayer.getVideoHeight());
                lp.width = mVideoLayoutWidth;
                lp.height = (int) (mVideoLayoutWidth / rate);
            }
            else
            {
                lp.width = ViewGroup.LayoutParams.FILL_PARENT;
                lp.height = ViewGroup.LayoutParams.FILL_PARENT;
            }

            mPreview.setLayoutParams(lp);
        }
    };
    
    /**
     * mediaplayer更新時処理.
     */
    private void updateProgressBar(){
        // The bar works in milliseconds because its max is set to the duration, while the time
        // text is fed whole seconds.
        mProgressBar.setProgress(mMediaPlayer.getCurrentPosition());
        mTimeText.setText(durationInSecondsToString(mMediaPlayer.getCurrentPosition() / 1000));
        mProgressBarHandler.postDelayed(progressBarRun, 100);
    }
    
    @Override
    public void customOnCreate() throws Exception {
        // The window format is set before setContentView so the surface view gets a translucent
        // pixel format.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        
        // コンテントビューを設定
        setContentView(R.layout.web_store_video_view);

        // 再生URLを取得
        mListenURL = getIntent().getStringExtra(INTENT_LISTEN_URL);
        // Creation continues after the error dialog is shown. Play_Video skips only a null URL.
        if(mListenURL == null || mListenURL.equals("")) {
        	doExceptionDialog(null);
        }
        mTitle = getIntent().getStringExtra(INTENT_LISTEN_TITLE);
        mArtist = getIntent().getStringExtra(INTENT_LISTEN_ARTIST);
        
        // The loading dialog is closed in onPrepared, on a Play_Video exception, or by
        // goBackActivity.
        showLoadingDialog();

        // 横、縦共に表示できるよう幅を設定
        setVideoLayout();

        // サーフェス表示の設定
        mPreview = (SurfaceView) findViewById(R.id.video_surface);
        mHolder = mPreview.getHolder();
        // surfaceCreated attaches the already-created player to this holder once the surface
        // exists.
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mHolder.addCallback(this);
        
        // プログレスバー表示の設定
        mProgressBar = ((SeekBar) findViewById(R.id.video_listen_progressbar));
        // Disabled so the user cannot drag it; it only reflects playback position.
        mProgressBar.setEnabled(false);
        mTimeText = ((TextView)findViewById(R.id.video_listen_time));
        
        // Called last, because the prepared callback uses mProgressBar and the text views found
        // above.
        Play_Video();
    }
    
    /**
     *  表示領域設定.
     */
    private void setVideoLayout() {
    	// 動画表示領域のサイズを設定する
        LinearLayout l = (LinearLayout)findViewById(R.id.video_listen_layout);
        // デバイスのサイズを算出.
        Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// The video width is half the longer screen side, capped at the shorter width. For
		// example, 1080x1920 and 1920x1080 both give 960, while 1000x2400 gives 1200, which is
		// capped to 1000.
		int tmpWidth = size.x;
		int tmpHeight = size.y;
        // 縦横の長い方の幅を使う.
		int width = tmpWidth >= tmpHeight ? tmpWidth : tmpHeight;
		// 長い方の半分を画面幅以内で表示幅とする。

		mVideoLayoutWidth = (width / 2) > tmpWidth ? tmpWidth : (width / 2);

        ViewGroup.LayoutParams layoutRlp = l.getLayoutParams();
        layoutRlp.width = mVideoLayoutWidth;
        // The height follows the content.
        layoutRlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        l.setLayoutParams(layoutRlp);
    }
	
	/**
	 * 動画を停止.
	 */
	private void stopMediaPlayer(){
		// Can be called repeatedly: after the first call the field is null and later calls do
		// nothing.
		if(mMediaPlayer != null)
		{
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>一時停止で破棄</p>
	 */
	@Override
	protected void onPause() {
		// Leaving the screen ends playback entirely instead of pausing it. setSleepMode(false)
		// pairs with the true set in customOnResume.
		super.onPause();
		setSleepMode(false);
		goBackActivity();
	}
	
    @Override
	public void customOnResume() throws Exception {
    	super.customOnResume();
    	// 動画再生中は画面のスリープ設定をしない
		setSleepMode(true);
	}

	@Override
	protected void onDestroy() {
		// The pending progress runnable is removed so it cannot run after the activity is gone.
		stopMediaPlayer();
		mProgressBarHandler.removeCallbacks(progressBarRun);
		if (mProgressBar != null && mProgressBar.getContext() == this) {
			mProgressBar = null;
		}
		super.onDestroy();
	}
	
	/**
     * 動画プレイヤーEND処理.
     */
    private void goBackActivity() {
    	// Reached from touch, pause, completion and error, possibly more than once. Each step
    	// tolerates repeats: the dialog and the player are null-checked, and finish can be called
    	// again.
    	closeLoadingDialog();
    	stopMediaPlayer();
        finish();
    }
    
    /**
     * ローディングダイアログを閉じる.
     */
    private void closeLoadingDialog() {
		if(mLoadingDlg != null)
		{
			mLoadingDlg.dismiss();
		}
    }

    /**
     * ローディングダイアログを表示する.
     */
    private void showLoadingDialog() {
    	// Closes any earlier dialog first so only one is held. The cancel listener does nothing,
    	// so cancelling hides the dialog while loading continues.
    	closeLoadingDialog();
        mLoadingDlg = new ProgressDialog(this);
        mLoadingDlg.setIndeterminate(true);
        mLoadingDlg.setMessage("Now Loading...");
        mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// キャンセル時は何もしない
			}});        
        mLoadingDlg.show();
    }    
    
    /**
     * <pre>
     * 再生エラー時ダイアログ.
     * </pre>
     *
     */
    private void doExceptionDialog(Exception e) {
        // The exception may be null when the URL is missing. Any earlier error dialog is closed
        // first. OK finishes this activity, while cancelling goes to the static listener.
        MLog.i("VideoListen - doExceptionDialog...");
        if (e != null) {
            MLog.i(e.toString());
        }
        closeDialog();
        mExceptionDialog = DialogManager.getCustomAlertDialog(
                this, 
                0, R.string.ERR_MSG_NOT_PLAY, -1, R.string.COMMON_STR_OK,
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }});
        mExceptionDialog.setOnCancelListener(dlgCancelListner);
        mExceptionDialog.show();
    }
    /**
     *  ダイアログを消す.
     */
    private void closeDialog() {
        if(mExceptionDialog != null) {
            mExceptionDialog.dismiss();
        }
    }
	/**
	 * {@inheritDoc}
	 *
	 * @param holder
	 * @see SurfaceHolder.Callback#surfaceCreated(SurfaceHolder)
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The player may already be released here, in which case the surface is left unattached.
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(holder);
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param holder
	 * @see SurfaceHolder.Callback#surfaceDestroyed(SurfaceHolder)
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Losing the surface releases the player; playback is not resumed when the surface
		// returns.
		stopMediaPlayer();
	}
	
    /**
     * <pre>
     * 動画再生準備
     * </pre>
     */
	private void Play_Video() {
		// Any earlier player is released before a new one is built. prepareAsync keeps preparation
		// off the UI thread and leads to onPrepared. Exceptions, for example from setDataSource,
		// close the loading dialog and show the error dialog.
		try {
			if(mListenURL != null)
			{
				stopMediaPlayer();
				mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setOnErrorListener(this);
                mMediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setDataSource(mListenURL);
                mMediaPlayer.prepareAsync();
			}
		} catch (Exception e) {
            /* setURLで例外が発生した場合の処理 */
        	MLog.e("Play_Video error:" + e.getMessage());
        	closeLoadingDialog();
        	doExceptionDialog(e);
		}
	}
	
	/**
	 * <pre>
	 * 動画再生準備完了時の処理
	 * </pre>
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		// updateProgressBar runs before start(), but its repost fires 100 ms later, by which time
		// the player reports playing and the loop continues.
		closeLoadingDialog();	
		// 再生地点位置をリセットする。
        mProgressBar.setProgress(0);
        // 再生する動画の時間をSeekBarの最大範囲に設定する。
        mProgressBar.setMax(mMediaPlayer.getDuration());
        // プログレスバーの更新を開始する。
        updateProgressBar();
		mMediaPlayer.start();
        ((TextView)findViewById(R.id.video_listen_title)).setText(mTitle);
        ((TextView)findViewById(R.id.video_listen_artist_name)).setText(mArtist);
        ((TextView)findViewById(R.id.video_listen_time_max)).setText(durationInSecondsToString(mMediaPlayer.getDuration() / 1000));
	}
	
    /**
     * エラー発生時処理.
     *
     * @param mp mp
     * @param what what
     * @param extra extra
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
    	// Any player error ends playback and closes the screen. The what and extra codes are only
    	// logged.
    	MLog.e("onError() " + what + " " + extra);
    	goBackActivity();
		return false;
    }
    
	/**
	 * <pre>
	 * 動画再生完了時処理
	 * </pre>
	 * @param arg0
	 */
	@Override
	public void onCompletion(MediaPlayer arg0) {
        // Natural end of playback closes the screen.
        MLog.d("onCompletion()");
        goBackActivity();
	}

	private String durationInSecondsToString( int durationInSeconds )
	{
		// Splits the seconds and formats only minutes and seconds. For example, 125 gives hours 0,
		// minutes 2, seconds 5, which prints as "02:05".
		int hours = durationInSeconds / 3600;
		int minutes = (durationInSeconds / 60) - (hours * 60);
		int seconds = durationInSeconds - (hours * 3600) - (minutes * 60);
		return String.format( "%02d:%02d", minutes, seconds );
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param holder
	 * @param format
	 * @param width
	 * @param height
	 * @see SurfaceHolder.Callback#surfaceChanged(SurfaceHolder, int, int, int)
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param mp
	 * @param width
	 * @param height
	 * @see MediaPlayer.OnVideoSizeChangedListener#onVideoSizeChanged(MediaPlayer, int, int)
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	}

}
