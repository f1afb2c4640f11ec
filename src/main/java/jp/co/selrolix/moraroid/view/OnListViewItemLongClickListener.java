package jp.co.selrolix.moraroid.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;

public abstract class OnListViewItemLongClickListener implements Serializable {

	private static final long serialVersionUID = -5131617069723853660L;

	/**
	 * リストの各行が長押しされた場合のイベント命令
	 * @param con コンテキスト
	 * @param pst ポジション
	 * @param ctv ビュー
	 * @param prt 親ビュー
	 */
	public abstract void onViewLongClick(Context con, int pst, View ctv, ViewGroup prt) throws Exception;


}
