/*
 * Holds a single help menu entry whose title is stored as an int and set by the constructor.
 */
package jp.co.selrolix.moraroid.bean;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;

/**
 * ヘルプメニューの各アイテムのオブジェクトを定義するクラス
 */
public class HelpMenuBean extends BaseResBean {
	/** serialVersionUID */
	private static final long serialVersionUID = 6288690855400366825L;
	/**
	 * ヘルプ画面のメニュータイトル
	 */
	public int mTitle;

	/**
	 * コンストラクタ。
	 * @param title ヘルプ画面のメニュータイトル
	 */
	public HelpMenuBean(int title) {
		this.mTitle = title;
	}
}
