package jp.co.selrolix.moraroid.core;

/**
 * - MoraThreadListener<br>
 * - スレッド処理の汎用クラス<br>
 *   アクティビティでの通信メッセージ処理等を汎用化する
 *
 *
 */
public interface MoraThreadListener {

    /**
     * スレッドの処理を実行
     * @return 何らかの値
     * @throws Exception
     */
    Object run() throws Exception;

    /**
     * メインスレッド上の処理を実行
     * @throws Exception
     */
    void finishSyncMainThread(Object userData) throws Exception;
}
