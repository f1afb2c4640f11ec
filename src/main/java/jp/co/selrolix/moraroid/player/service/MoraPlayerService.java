/*
 * Runs a bound Android service that plays a list of tracks one at a time with MediaPlayer and
 * reports every state change to the registered remote callbacks. A client binds to get the AIDL
 * stub, hands it a list bean, then drives it with play, pause, stop, skip, cancel and finish; each
 * command changes the bean's status and sends the whole bean to every listener through
 * updateStatus. play builds the player on a worker thread and prepares it asynchronously.
 * onPrepared then starts playback and a 100 ms position poll on the main looper, which runs while
 * the status stays PLAY. The player and callback list are static, and swapping the player is
 * guarded by the class lock.
 */
package jp.co.selrolix.moraroid.player.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import jp.co.selrolix.moraroid.util.MLog;

/**
 * 音楽プレイヤーサービス
 * 
 */
public class MoraPlayerService extends Service implements OnPreparedListener, OnCompletionListener, OnErrorListener {

	/**
	 * ログ出力用プレフィックス
	 */
	private static final String LOG_PREFIX = "MoraPlayerService->";

	/** 再生リスト */
	private MoraPlayerListBean mPlayerListBean = new MoraPlayerListBean();

	// プレイヤー
	private static MediaPlayer mAudioPlayer = null;

	/** オーディオマネージャ */
	private AudioManager mAudioManager;

	/** オーディオフォーカスリスナー */
	private final MoraAudioFocusChangeListener mAudioFocusChangeListener = new MoraAudioFocusChangeListener();

	// プレイヤーステータスコード定義--------------------------------------------

	/** 初期化 */
	public static final int PLAYER_STATUS_INITIAL = 0;
	/** 読込中 */
	public static final int PLAYER_STATUS_LOAD = 1;
	/** 再生中 */
	public static final int PLAYER_STATUS_PLAY = 2;
	/** 一時停止 */
	public static final int PLAYER_STATUS_PAUSE = 3;
	/** 停止 */
	public static final int PLAYER_STATUS_STOP = 4;
	/** 終了 */
	public static final int PLAYER_STATUS_FINISH = 5;
	/** キャンセル */
	public static final int PLAYER_STATUS_CANCEL = 98;
	/** エラー */
	public static final int PLAYER_STATUS_ERROR = 99;

	// リスナーコレクション
	private final static RemoteCallbackList<IMoraPlayerServiceCallback> mCallbackList = new RemoteCallbackList<IMoraPlayerServiceCallback>();

	// スタブ定義
	private IMoraPlayerService.Stub mStub = new IMoraPlayerService.Stub() {

		/**
		 * リスナー登録
		 */
		@Override
		public void addListener(IMoraPlayerServiceCallback callback) throws RemoteException {
			// RemoteCallbackList keys entries by the callback's binder and drops them by itself
			// when the client process dies.
			mCallbackList.register(callback);
		}

		/**
		 * リスナー削除
		 */
		@Override
		public void removeListener(IMoraPlayerServiceCallback callback) throws RemoteException {
			mCallbackList.unregister(callback);
		}

		/**
		 * 停止
		 */
		@Override
		public void stop() throws RemoteException {
			MLog.d(LOG_PREFIX + "stop");

			try {
				if (mAudioPlayer != null) {
					mAudioPlayer.reset();
				}

				// Stop always rewinds to the first track, so the next play() starts the list over;
				// onCompletion goes through here too, so a finished track does not advance the
				// list.
				mPlayerListBean.setIndex(0);
				mPlayerListBean.setStatus(PLAYER_STATUS_STOP);

				// イベント送出
				updateStatus();
			} catch (Exception e) {
				MLog.e(LOG_PREFIX + "stop() error:" + e.getMessage(), e);
			}
		}

		/**
		 * 再生
		 */
		@Override
		public void play() throws RemoteException {
			MLog.d(LOG_PREFIX + "play");

			try {

				stopOtherPlayer();

				// Only a paused service with a live player resumes in place; any other status,
				// PLAY included, builds a new player for the current track.
				if (mPlayerListBean.getStatus() == PLAYER_STATUS_PAUSE && mAudioPlayer != null) {

					// 一時停止からの再開
					mAudioPlayer.start();
					return;
				}

				// 音声ストリームをオープン
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {

							// The URL is read inside the thread, so it reflects the bean and index
							// at the moment the thread runs, not when play() was called.
							String contentUrl = mPlayerListBean.getCurrentTrackContentUrl();
							MLog.d(LOG_PREFIX + "mListenMepListBean.getCurrentContentUrl():" + contentUrl);

							// The class lock keeps overlapping play() calls from interleaving the
							// release of the old static player with the creation of the new one.
							synchronized (MoraPlayerService.class) {
								// プレイヤーが存在する時は再生状態などの整理
								clearAudioPlayer();

								mAudioPlayer = new MediaPlayer();
								mAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
								mAudioPlayer.setDataSource(contentUrl);

								// This worker thread has no Looper, so MediaPlayer delivers the
								// prepared, completion and error callbacks on the main looper, the
								// same one mHandler posts to.
								mAudioPlayer.setOnPreparedListener(MoraPlayerService.this);
								mAudioPlayer.setOnCompletionListener(MoraPlayerService.this);
								mAudioPlayer.setOnErrorListener(MoraPlayerService.this);
								mAudioPlayer.prepareAsync();
							}

						} catch (Exception e) {
							MLog.e("play() error:" + e.getMessage(), e);
							// This path sets ERROR without calling updateStatus; listeners hear of
							// the failure through doException instead.
							mPlayerListBean.setStatus(PLAYER_STATUS_ERROR);

							// Exceptionのブロードキャスト
							broadcastDoException(mPlayerListBean.getCurrentTrackId(), e);
						}
					}
				});

				// LOAD is broadcast before the thread starts, so listeners see loading before any
				// prepare callback can arrive.
				mPlayerListBean.setStatus(PLAYER_STATUS_LOAD);

				// イベント送出
				updateStatus();

				thread.start();
			} catch (Exception e) {
				MLog.e(LOG_PREFIX + "play() error:" + e.getMessage(), e);
			}
		}

		@Override
		public void pause() throws RemoteException {
			MLog.d(LOG_PREFIX + "pause");

			try {

				// The status becomes PAUSE even if nothing was playing yet, for example during
				// LOAD.
				if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
					mAudioPlayer.pause();
				}

				mPlayerListBean.setStatus(PLAYER_STATUS_PAUSE);

				// イベント送出
				updateStatus();
			} catch (Exception e) {
				MLog.e(LOG_PREFIX + "pause() error:" + e.getMessage(), e);
			}
		}

		@Override
		public void setList(MoraPlayerListBean mMoraPlayerListBean) throws RemoteException {
			MLog.d(LOG_PREFIX + "setList");

			try {
				// Replaces the bean reference only; the current player keeps running, and status
				// and index now come from the new bean.
				mPlayerListBean = mMoraPlayerListBean;
			} catch (Exception e) {
				MLog.e(LOG_PREFIX + "setList() error:" + e.getMessage(), e);
			}
		}

		@Override
		public boolean skip() throws RemoteException {
			boolean result = false;

			try {
				// STOP is broadcast first. If addIndex reports there is a next track, play()
				// builds a new player for it, releasing the old one, and skip returns true.
				// Otherwise the status stays STOP and it returns false.
				mPlayerListBean.setStatus(PLAYER_STATUS_STOP);
				updateStatus();

				if (mPlayerListBean.addIndex()) {
					play();
					result = true;
				}
			} catch (Exception e) {
				MLog.e(LOG_PREFIX + "skip() error:" + e.getMessage(), e);
			}

			return result;
		}

		@Override
		public void cancel() throws RemoteException {
			try {
				// Cancel only sets a flag. A player still preparing is not stopped here;
				// onPrepared sees CANCEL and calls finish instead of starting.
				mPlayerListBean.setStatus(PLAYER_STATUS_CANCEL);
				updateStatus();
			} catch (Exception e) {
				MLog.e(LOG_PREFIX + "cancel() error:" + e.getMessage(), e);
			}
		}

		@Override
		public void finish() throws RemoteException {
			try {
				clearAudioPlayer();
				// Focus is given back only here: play() swaps players through clearAudioPlayer
				// right after requesting it.
				if (mAudioManager != null) {
					mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
				}
				// Empties the track list held inside the bean; the bean object itself stays in
				// place.
				mPlayerListBean.getMoraPlayerListBean().clear();

				mPlayerListBean.setStatus(PLAYER_STATUS_FINISH);
				updateStatus();
			} catch (Exception e) {
				MLog.e(LOG_PREFIX + "finish() error:" + e.getMessage(), e);
			}
		}
	};

	/**
	 * オーディオプレイヤーの初期化
	 */
	private void clearAudioPlayer() {
		try {
			if (mAudioPlayer != null) {
				// The field is set to null so later null checks in play, pause and stop see that
				// no player exists.
				mAudioPlayer.reset();
				mAudioPlayer.release();
				mAudioPlayer = null;
			}
		} catch (Exception e) {
			MLog.e(LOG_PREFIX + "clearAudioPlayer() error:" + e.getMessage(), e);
		}
	}

	/**
	 * オーディオ準備完了時のイベント
	 */
	@Override
	public void onPrepared(MediaPlayer player) {
		MLog.d(LOG_PREFIX + "onPrepared()");

		try {
			// A cancel issued while loading is honoured here, after prepare has completed, by
			// tearing everything down.
			if (mPlayerListBean.getStatus() == PLAYER_STATUS_CANCEL) {
				// キャンセルの場合はプレイリストを初期化する
				try {
					mStub.finish();
				} catch (RemoteException e) {
					MLog.e("onPrepared error:" + e.getMessage(), e);
				}
				return;
			}

			// 値更新＆同期処理呼び出し
			mPlayerListBean.setCurrentTrackDuration(player.getDuration());

			// 再生
			player.start();

			// 定期的にポジションを取得
			updatePosition(0, true);

			// The poll posted just above runs on the same main looper only after this method
			// returns, so by its first check the status is already PLAY.
			mPlayerListBean.setStatus(PLAYER_STATUS_PLAY);
			updateStatus();
		} catch (Exception e) {
			MLog.e(LOG_PREFIX + "onPrepared() error:" + e.getMessage(), e);
		}
	}

	/**
	 * オーディオエラー時のメインイベント
	 */
	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		MLog.d(LOG_PREFIX + "onError() what:" + what + ",extra:" + extra);

		try {
			mPlayerListBean.setStatus(PLAYER_STATUS_ERROR);
			updateStatus();
		} catch (Exception e) {
			MLog.e(LOG_PREFIX + "onError() error:" + e.getMessage(), e);
		}
		// Returning true marks the error as handled, so MediaPlayer does not follow it with
		// onCompletion.
		return true;
	}

	/**
	 * 再生完了時のイベント
	 */
	@Override
	public void onCompletion(MediaPlayer player) {
		MLog.d(LOG_PREFIX + "onCompletion()");

		try {
			// ポジションを終端へ
			updatePosition(mAudioPlayer.getDuration(), false);

			// プレーヤーを停止
			mStub.stop();

		} catch (Exception e) {
			MLog.e(LOG_PREFIX + "onCompletion() error:" + e.getMessage(), e);
		}
	}

	/**
	 * 定期的にポジションを取得し状態を更新する
	 * 
	 * @param position 再生位置
	 * @param isPlay 再生中なら次回の取得を予約する
	 */
	private void updatePosition(int position, boolean isPlay) {
		try {

			mPlayerListBean.setCurrentTrackPosition(position);
			// イベント送出
			updateStatus();

			if (isPlay) {
				// Each run calls back into updatePosition with true and reposts itself, giving
				// about ten broadcasts a second until the status leaves PLAY or the player stops
				// playing.
				mHandler.postDelayed(run, 100);
			}
		} catch (Exception e) {
			MLog.e(LOG_PREFIX + "updatePosition() error:" + e.getMessage(), e);
		}
	}
	
	/**
	 * ステータス通知
	 */
	private void updateStatus() {
		// beginBroadcast may not be nested and must be paired with finishBroadcast; the lock
		// serializes broadcasts from the main thread and the play worker thread.
		synchronized (mCallbackList) {
			final int size = mCallbackList.beginBroadcast();
			try {
				for (int i = 0; i < size; i++) {
					mCallbackList.getBroadcastItem(i).updateStatus(mPlayerListBean);
				}
			} catch (RemoteException e) {
				MLog.e("MoraPlayerService->updateStatus error:" + e.getMessage(), e);
			} finally {
				mCallbackList.finishBroadcast();
			}
		}
	}
	
	/**
	 * exceptionのブロードキャスト
	 */
	private void broadcastDoException(int id, Exception e) {
		MLog.e("MoraPlayerService->broadcastDoException:id = " + id + ", exception = " + e.getMessage(), e);
		
		ByteArrayOutputStream bos = null;
		ObjectOutputStream oos = null;
		try {
			// ExceptionをbyteArrayに変更
			bos = new ByteArrayOutputStream();
			// AIDL carries the exception as a byte array, so it is written with Java
			// serialization; the receiver has to deserialize it.
			oos = new ObjectOutputStream(bos);
			oos.writeObject(e);
			byte[] ebytes = bos.toByteArray();
			// Exceptionをブロードキャストする
			synchronized (mCallbackList) {
				final int size = mCallbackList.beginBroadcast();
				try {
					for (int i = 0; i < size; i++) {
						mCallbackList.getBroadcastItem(i).doException(id, ebytes);
					}
				} finally {
					mCallbackList.finishBroadcast();
				}
			}
		} catch (Exception ex) {
			MLog.e("MoraPlayerService->broadcastDoException error:" + ex.getMessage(), ex);
		}finally {
			try {
				if (oos != null) {
					oos.close();
				}
				if (bos != null) {
					bos.close();
				}
			} catch (Exception ex) {
				// 処理なし
			}
		}
	}	

	/**
	 * 定期実行してポジションの取得と、ステータス更新用
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private Runnable run = new Runnable() {
		/**
		 * スレッド実行
		 */
		@Override
		public void run() {
			try {
				if (mPlayerListBean != null && mPlayerListBean.getStatus() == PLAYER_STATUS_PLAY) {
					// ポジションを取得し更新する
					if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
						updatePosition(mAudioPlayer.getCurrentPosition(), true);
					}
				}
			} catch (Exception e) {
				MLog.e(LOG_PREFIX + "Runnable run() error:" + e.getMessage(), e);
			}
		}
	};

	// ----------------------------------------------------------------
	// 他アプリのオーディオ停止用ルーチン
	// ----------------------------------------------------------------

	private class MoraAudioFocusChangeListener implements OnAudioFocusChangeListener {
		@Override
		public void onAudioFocusChange(int focusChange) {
			try {
				MLog.d(LOG_PREFIX + "onAudioFocusChange() focusChange:" + focusChange);
				// All three kinds of focus loss, including the one that allows ducking, are
				// handled alike: give up focus and pause if playing.
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK  ||
						focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
						focusChange == AudioManager.AUDIOFOCUS_LOSS) {

						if (mAudioManager != null) {
							mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
						}

						// ポーズ
						if (mPlayerListBean.getStatus() == PLAYER_STATUS_PLAY) {
							mStub.pause();
						}
					}
				} catch (Exception e) {
					MLog.e(LOG_PREFIX + "onAudioFocusChange() error:" + e.getMessage(), e);
				}

		}
	}

	/**
	 * 他アプリケーションの音楽再生をポーズにする。
	 */
	private void stopOtherPlayer() {
		try {
			// Broadcasts the pause command intent that the stock music app listens for, then asks
			// for audio focus for this service.
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "pause");
			i.putExtra("sender", "moratouch");
			sendBroadcast(i);
			audioFocusGain();
		} catch (Exception e) {
			MLog.e(LOG_PREFIX + "stopOtherPlayer() error:" + e.getMessage(), e);
		}
	}

	private void audioFocusGain() {
		try {
			// Asks for lasting focus on the music stream; the result is not checked, and playback
			// goes ahead either way.
			mAudioManager.requestAudioFocus(mAudioFocusChangeListener,
											// Use the music stream.
											AudioManager.STREAM_MUSIC,
											// Request permanent focus.
											AudioManager.AUDIOFOCUS_GAIN);
		} catch (Exception e) {
			MLog.e(LOG_PREFIX + "audioFocusGain() error:" + e.getMessage(), e);
		}
	}

	// ------------------------------------------------
	// オーバーライド
	// ------------------------------------------------

	@Override
	public IBinder onBind(Intent intent) {
		MLog.d(LOG_PREFIX + "onBind");
		// Every client gets the same stub, so all of them share one player and one list.
		return mStub;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		MLog.d(LOG_PREFIX + "onUnbind");

		// Returning false means onRebind is not called; a later bind goes through onBind again.
		return false;
	}

	@Override
	public void onCreate() {
		// audioFocusGain and finish rely on this manager, which is set only here.
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MLog.d(LOG_PREFIX + "onStartCommand");
		// START_NOT_STICKY tells the system not to restart the service after it has been killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// タスクキル時にはプレイヤーを解放し、プレイリストを初期化する
		try {
			// Removing the task from recents releases the player, gives up focus and clears the
			// list, the same teardown onDestroy performs.
			mStub.finish();
		} catch (Exception e) {
			MLog.e("onTaskRemoved error:" + e.getMessage(), e);
		}

		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		MLog.d(LOG_PREFIX + "onDestroy");

		try {
			mStub.finish();
		} catch (Exception e) {
			MLog.e("onDestroy error:" + e.getMessage(), e);
		}

		super.onDestroy();
	}
}
