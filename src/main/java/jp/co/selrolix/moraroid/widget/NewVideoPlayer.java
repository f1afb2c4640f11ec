/*
 * Plays a video from the URL passed in the intent, in a full-screen VideoView with a
 * MediaController bar, and shows a progress bar until the player is prepared. Once prepared, it
 * broadcasts a pause command to the music service and requests music audio focus. The activity
 * finishes when the video ends, when audio focus is lost during playback, or on its first pause. A
 * missing or empty URL instead shows an error dialog. The isFinish flag and the single focus
 * listener are shared between onPause and the focus callback.
 */
package jp.co.selrolix.moraroid.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moratouch.R;

public class NewVideoPlayer extends MoraActivity {

	// 画面の向きは固定しない
	@Override
	protected void setScreenOrientation() {

	}

	// インテントキー
	public final static String INTENT_LISTEN_URL = "listenURL";
	public final static String INTENT_LISTEN_TITLE = "listenTitle";
	public final static String INTENT_LISTEN_W = "width";
	public final static String INTENT_LISTEN_H = "height";

	private String listenURL;
	// プログレスバー
	private ProgressBar progress;
	private AudioManager mAudioManager;
	/**
	 * A single instance is kept so that abandonAudioFocus, in onPause and in the callback,
	 * releases the same registration that requestAudioFocus made.
	 */
	private final MoraAudioFocusChangeListener mAudioFocusListener = new MoraAudioFocusChangeListener();

	// エラーダイアログ
	private Dialog exceptionDialog = null;
	// ダイアログキャンセルリスナ
	private static DialogInterface.OnCancelListener dlgCancelListner = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling finishes whichever activity StaticInfo reports as the base activity,
			// which is not necessarily this instance.
			StaticInfo.getBaseActivity().finish();
		}
	};

	/**
	 * Guards onPause so that it requests finish() at most once per instance.
	 */
	private boolean isFinish = false;


    //VideoView変数宣言
    private VideoView videoview;
    private MediaController mc;


	@Override
	public void customOnCreate() throws Exception {

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.video_player_new_layout);


		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

		// プログレスバー
		progress = (ProgressBar) findViewById(R.id.ProgressBar);
		// Stays visible until onPrepared hides it.
		progress.setVisibility(View.VISIBLE);

		listenURL = getIntent().getStringExtra(INTENT_LISTEN_URL);

		// A null or empty URL shows the error dialog and returns before videoview is assigned, so
		// videoview stays null and the focus callback's null check depends on this.
		if(listenURL==null||listenURL.equals("")){
			this.doExceptionDialog(null);
			return;
		}
		videoview = (VideoView)findViewById(R.id.newVideo);

        //mcは、VideoViewにコントローラーバーをつけるのに必須
		MediaController mc = new MediaController(this);
        mc.setAnchorView(videoview);
        //VideoViewに動画を再生したいPathを指定
        videoview.setVideoPath(listenURL);
        //VideoViewにコントローラーをセット
        videoview.setMediaController(mc);
        Util.L("###################### videoview start");
        // VideoView begins actual playback only once the media is prepared.
        videoview.start();

        videoview.setOnPreparedListener(new OnPreparedListener(){
        	public void onPrepared(MediaPlayer mediaplayer){
        		Util.L("**** VIDEO PLAY COMPLETE");
        		// Other players are paused and focus is taken only after preparation, so nothing
        		// else is silenced if the source never loads.
        		stopOtherPlayer();
        		progress.setVisibility(View.GONE);
        	}
		});



        videoview.setOnCompletionListener(new OnCompletionListener(){
        	public void onCompletion(MediaPlayer mediaplayer){
        		Util.L("**** VIDEO PLAY COMPLETE");

				// Reaching the end of the video closes the player.
				goBackActivity();
        	}
		});

	}

	@Override
	public void customOnResume() throws Exception {
		super.customOnResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mAudioManager != null) {
			mAudioManager.abandonAudioFocus(mAudioFocusListener);
		}
		// Playback does not survive a pause: leaving the screen ends the activity, and isFinish
		// stops repeated pauses from calling finish again.
		if (!isFinish) {
			finish();
			isFinish = true;
		}
	}

	private void stopOtherPlayer() {
		try {
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "pause");
			i.putExtra("sender", "moratouch");
			// Any exception here, including one from requesting focus, is only logged.
			sendBroadcast(i);
			audioFocusGain();
		} catch (Exception e) {
			MLog.e( "stopOtherPlayer() error:" + e.getMessage(), e);
		}
	}
	private void audioFocusGain() {
		try {
			// Requests lasting focus for the music stream, with callbacks going to
			// mAudioFocusListener.
			mAudioManager.requestAudioFocus(mAudioFocusListener,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
		} catch (Exception e) {
			MLog.e( "audioFocusGain() error:" + e.getMessage(), e);
		}
	}

	private class MoraAudioFocusChangeListener implements OnAudioFocusChangeListener {

		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			// Every kind of loss, even a transient or duckable one, releases focus and ends a
			// playing video; gains are ignored.
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (mAudioManager != null) {
					mAudioManager.abandonAudioFocus(mAudioFocusListener);
				}
				if (videoview != null && videoview.isPlaying()) {
					finish();
				}
				break;
			}
		}
	}

	private void goBackActivity(){
		finish();
	}

	/**
	 * 例外ダイアログ
	 *
	 * @param e
	 */
	public void doExceptionDialog(Exception e) {
		MLog.i("VideoListen - doExceptionDialog...");

		// When e is null this logs the text "null".
		MLog.i(String.valueOf(e));
		// ダイアログがすでに存在すれば非表示にする
		closeDialog();
		// The message is always ERR_MSG_NOT_PLAY whatever e holds, and OK finishes this activity.
		exceptionDialog = DialogManager.getCustomAlertDialog(this,
				0,
				R.string.ERR_MSG_NOT_PLAY,
				-1, R.string.COMMON_STR_OK,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}

				});
		exceptionDialog.setOnCancelListener(dlgCancelListner);
		exceptionDialog.show();
	}

	/**
	 * ダイアログクローズ
	 */
	private void closeDialog() {
		if (exceptionDialog != null) {
			exceptionDialog.dismiss();
		}
	}

	// オプションメニューは使用しない
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returning false means no options menu is shown.
		return false;
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
