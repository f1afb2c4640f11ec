package jp.co.selrolix.moraroid.view;

import android.view.View;

import java.io.Serializable;

/**
 * リストビューの１行がダブルタップされた場合のインターフェース定義
 */
public abstract class OnListViewItemDoubleTapListener implements Serializable {

	private static final long serialVersionUID = 1753015374797792131L;

	/**
	 * リストの各行がダブルタップされた場合のイベント命令
	 * @param v1 ビュー
	 * @param pst ポジション
	 */

	public abstract void onDoubleTap(View v1, int pst) throws Exception;

}
