/*
 * Runs a subclass's startup work on a MoraThread. The final customOnCreate creates the thread,
 * calls threadOnCreateInit on the calling thread, then starts the thread unless that init set the
 * finish flag. The listener's run calls threadOnCreate, and its finish callback calls
 * threadFinishListener.
 */
package jp.co.selrolix.moraroid.core;

import android.view.KeyEvent;

/**
 *
 * Activity
 *
 */
public abstract class ThreadActivity extends MoraActivity{

	private MoraThread thread = null;
	private boolean isFinish = false;

	/**
	 * @return the isFinish
	 */
	public boolean isFinish() {
		return isFinish;
	}

	/**
	 * @param isFinish the isFinish to set
	 */
	public void setFinish(boolean isFinish) {
		this.isFinish = isFinish;
	}


	// Listener
	private MoraThreadListener threadListener = new MoraThreadListener() {

		public void finishSyncMainThread(Object obj) throws Exception {
			threadFinishListener();
		}

		public Object run() throws Exception {
			threadOnCreate();
			return null;
		}
	};



	public abstract void threadOnCreate() throws Exception;
	public abstract void threadOnCreateInit() throws Exception;
	public abstract void threadFinishListener() throws Exception;

	@Override
	public final void customOnCreate() throws Exception{
		// Created before threadOnCreateInit so that the init can already call setWaittingTitle,
		// setShowProgressDialog and setCloseFragmentDialog, all of which dereference thread.
		thread = new MoraThread(this);
		threadOnCreateInit();
		// Calling setFinish(true) during threadOnCreateInit skips both threadOnCreate and
		// threadFinishListener.
		if(!isFinish){
			thread.start(threadListener);
		}
	};

	/**
	 *
	 * 本クラスで管理しているBGタスクが実行中かどうかを判定。
	 * @return 実行中の場合はtrue
	 */
	public final boolean isRunning(){
		// Returns false before customOnCreate has run.
		if(thread == null){
			return false;
		}
		return thread.isRunning();
	}


	/**
	 * タイトル設定
	 * @param msg
	 */
	protected void setWaittingTitle(String msg){
		thread.setWaittingTitle(msg);
	}

	/**
	 * プログレス表示の設定
	 * @param showDialog true:表示、false:非表示。
	 */
	protected void setShowProgressDialog(boolean showDialog){
		thread.setShowProgressDialog(showDialog);
	}

	/**
	 * ダイアログ表示の判定をfalseにする際に、自動でFragment化されたダイアログを閉じるかをsetします。
	 * @param closeFragmentDialog true閉じる。false閉じない。
	 */
	protected void setCloseFragmentDialog(boolean closeFragmentDialog){
		thread.setCloseFragmentDialog(closeFragmentDialog);
	}
	/**
	 *  WaittingDialogのKey制御を行う。
	 * @param keyCode
	 * @param event
	 */
	public void waittingDialogOnKey(int keyCode, KeyEvent event){

	}


	@Override
	protected void onPause() {
		super.onPause();
	}

}
