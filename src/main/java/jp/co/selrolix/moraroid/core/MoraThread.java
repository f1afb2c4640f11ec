/*
 * Runs a MoraThreadListener's work on a background thread and returns the outcome to the main
 * thread. start(listener) sets running, optionally shows a progress dialog and remembers it, then
 * starts the thread. run stores the listener's result or sends its exception to mThreadHandler. On
 * the main thread the handler closes that dialog if it is still current, routes an exception to
 * the activity's doException or passes the result to finishSyncMainThread, and clears running on
 * every path.
 */
package jp.co.selrolix.moraroid.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.fragment.app.DialogFragment;

import jp.co.selrolix.moraroid.util.MLog;

/**
 * - MoraThread<br>
 * - スレッド処理の汎用化クラス<br>
 *   アクティビティでの通信メッセージ処理等を汎用化する
 *
 *
 */
public class MoraThread extends Thread {

    MoraActivity activity = null;
    private String caption = "データ取得中...";
    private boolean isShowDialog = true;
    private boolean isCloseFragmentDialog = true;
    MoraThreadListener threadListener = null;
    Object userData = null;
    private boolean running = false;
    private DialogFragment progressDialog = null; // 自スレッドが表示した進捗ダイアログ

    public MoraThread(MoraActivity activity) {
        this.activity = activity;
    }

    /**
     * リスナーを設定してスレッドを開始する
     * <br>設定に応じて進捗ダイアログを表示する
     */
    public void start(MoraThreadListener threadListener) {
        // Set before super.start so isRunning is already true when this method returns.
        running = true;
        this.threadListener = threadListener;
        if(isShowDialog) {
            this.activity.showProgressAlertDialog(null, caption, false, null);
            // Captured right after showing, so the handler can tell whether the current dialog is
            // still this thread's.
            progressDialog = MoraActivity.mDialogFragment;
        }
        super.start();
        MLog.i("Create Thread ID: " + this.getId());
    }

    /**
     * 非推奨。start(MoraThreadListener)を使用する
     */
    @Deprecated
    @Override
    public void start() {
        // Skips listener and dialog setup and leaves running false; with no listener, run fails
        // with a NullPointerException that is caught and reported through doException.
        super.start();
    }

    /**
     * スレッドを動作させる
     */
    @Override
    public void run() {
        // Prepares a looper for this thread but never loops it; results travel through the
        // main-looper handler.
        Looper.prepare();
        try {
            this.userData = this.threadListener.run(); // スレッドの処理を実行
            this.mThreadHandler.sendEmptyMessage(0);   // 正常終了を通知する
        }
        catch(Exception e) {
            // The same message code is used for success and failure; the handler tells them apart
            // only by whether obj is an Exception.
            Message msg = this.mThreadHandler.obtainMessage();
            msg.obj = e;
            this.mThreadHandler.sendMessage(msg);
        }
    }

    /**
     * スレッド内での処理が終了後にメインスレッド上で処理を実行するハンドラ
     */
    private Handler mThreadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            MLog.i("Thread Handler() Start");
            try {
                // A dialog shown later by other code is left open, because only the dialog this
                // thread opened is closed.
                if (MoraThread.this.activity != null && isShowDialog && isCloseFragmentDialog && MoraActivity.mDialogFragment == progressDialog) {
                    MoraThread.this.activity.closeFragmentDialog();
                }
                if(msg.obj instanceof Exception) {
                    MoraThread.this.activity.doException((Exception) msg.obj);
                    return;
                }
                //Mainスレッドで終了後の処理を実行
                if(MoraThread.this != null) {
                    try {
                        MoraThread.this.threadListener.finishSyncMainThread(MoraThread.this.userData);
                    } catch(Exception e) {
                        MoraThread.this.activity.doException(e);
                        return;
                    }
                    MLog.i("Die! - Thread ID: "+getId());
                }
            } finally {
                // Cleared on every path, including both early returns.
                MoraThread.this.running=false;
            }
        }
    };

    public boolean isRunning() {
        return this.running;
    }

    public void setWaittingTitle(String caption) {
        this.caption = caption;
    }

    public void setShowProgressDialog(boolean isShowDialog) {
        this.isShowDialog = isShowDialog;
    }

    public void setCloseFragmentDialog(boolean isCloseFragmentDialog) {
        this.isCloseFragmentDialog = isCloseFragmentDialog;
    }
}
