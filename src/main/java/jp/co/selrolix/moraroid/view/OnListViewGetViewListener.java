package jp.co.selrolix.moraroid.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;

/**
 * リストビューのアダプタでgetViewのインターフェース定義
 */
public abstract class OnListViewGetViewListener implements Serializable {

	private static final long serialVersionUID = 8654228487454003002L;
	/**
	 * リストの各行のビューを取得する
	 * @param con コンテキスト
	 * @param pst ポジション
	 * @param ctv 再利用するビュー
	 * @param prt 親ビュー
	 * @return ビュー
	 */
	public abstract View onGetView(Context con, int pst, View ctv, ViewGroup prt) throws Exception;

}
