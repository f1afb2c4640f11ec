package jp.co.selrolix.moraroid.view;

import android.content.Context;
import android.view.MotionEvent;

/**
 * リストビューの１行が「タッチ」された場合のインターフェース定義
 */
public abstract class OnListViewItemTouchListener  {

	/**
	 * リストの各行がタッチされた場合のイベント命令
	 * @param con コンテキスト
	 * @param pst ポジション
	 * @param evt ＭｏｔｉｏｎＥｖｅｎｔ
	 */
	public abstract void onViewTouch(Context con, int pst, MotionEvent evt) throws Exception;

}
