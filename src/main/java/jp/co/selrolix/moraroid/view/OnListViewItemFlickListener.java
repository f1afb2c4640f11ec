package jp.co.selrolix.moraroid.view;

import android.view.View;

import java.io.Serializable;

public abstract class OnListViewItemFlickListener implements Serializable {

	private static final long serialVersionUID = 6486610378410280502L;
	/**
	 * リストの各行がフリックされた場合のイベント命令
	 * @param v1          フリックされたビュー
	 * @param pst         フリックされたアイテム位置
	 * @param id          フリックされたアイテムのID
	 */

	public abstract void onFlick(View v1, int pst, long id) throws Exception;

}
