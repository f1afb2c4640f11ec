package jp.co.selrolix.moraroid.bean;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;

/**
 * Mainメニューの各アイテムのオブジェクトを定義するクラス
 */
public class MenuBean extends BaseResBean {

	/**
	 * リストのラベルタイトル
	 */
	public int mTitle;

	/**
	 * リストの説明文言
	 */
	public int mDescription;

	/**
	 * 遷移先に指定されたクラス
	 */
	public Class<?> mClass;
	/**
	 * リスト上の配置を示す値
	 */
	public int mItemViewType;

	/**
	 * コンストラクタ。
	 * @param title メニューのタイトル
	 * @param description 表示する説明文言
	 * @param nextClass 遷移先クラス
	 */
	public MenuBean(
			int title,
			int description, Class<?> nextClass) {
		// This constructor leaves mItemViewType at 0, so items built here all share view type 0.
		mTitle = title;
		mDescription = description;
		mClass = nextClass;
	}

	/**
	 * コンストラクタ。
	 * @param title メニューのタイトル
	 * @param description 表示する説明文言
	 * @param nextClass 遷移先クラス
	 * @param viewType リスト上の配置インデックス
	 */
	public MenuBean(
			int title,
			int description, Class<?> nextClass,  int viewType) {
		// Same as the three-argument form, with the view type set explicitly.
		mTitle = title;
		mDescription = description;
		mClass = nextClass;
		mItemViewType = viewType;
	}
}
