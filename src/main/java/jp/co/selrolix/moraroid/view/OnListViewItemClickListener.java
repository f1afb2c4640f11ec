package jp.co.selrolix.moraroid.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;

/**
 * リストビューの１行がクリックされた場合のインターフェース定義
 */
public abstract class OnListViewItemClickListener implements Serializable {

	private static final long serialVersionUID = 2006700866626728750L;

	/**
	 * リストの各行がクリックされた場合のイベント命令
	 * @param con コンテキスト
	 * @param pst ポジション
	 * @param ctv ビュー
	 * @param prt 親ビュー
	 */
	public abstract void onViewClick(Context con, int pst, View ctv, ViewGroup prt) throws Exception;

}
