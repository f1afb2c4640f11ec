package jp.co.selrolix.moraroid.bean;

import android.view.View;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;

/**
 * コンテンツ画面のメニュー
 *
 */
public class ContentsMenuBean extends BaseResBean {

	/** メニュータイトルのリソースID */
	private int mTitleResId;

	/** ボタンリスナ */
	private View.OnClickListener mListener;
	/** 文字列の前に付け足したい文言を指定する */
	private String mBeforeAddText;

	/**
	 * コンストラクタ。
	 *
	 * @param	titleResId		表示したい文字列のResourceID
	 * @param	listener		ボタンリスナ
	 */
	public ContentsMenuBean(int titleResId, View.OnClickListener listener) {
		// mBeforeAddText stays null here, so callers of getmBeforeAddText must handle null.
		mTitleResId = titleResId;
		mListener = listener;
	}

	/**
	 * コンストラクタ。
	 *
	 * @param	titleResId		表示したい文字列のResourceID
	 * @param	listener		ボタンリスナ
	 * @param	beforeAddText	文字列の前に付け足したい文言
	 */
	public ContentsMenuBean(int titleResId, View.OnClickListener listener, String beforeAddText) {
		mTitleResId = titleResId;
		mListener = listener;
		// Stored without a null check; it is the text meant to precede the title.
		mBeforeAddText = beforeAddText;
	}

	/**
	 * タイトルリソースIDを返す。
	 *
	 * @return	タイトルリソースID
	 */
	public int getTitleResId() {
		return mTitleResId;
	}

	/**
	 * タイトルリソースIDを設定する。
	 *
	 * @param	titleResId	タイトルリソースID
	 */
	public void setTitleResId(int titleResId) {
		// This bean holds no view, so a title already on screen does not change by itself.
		mTitleResId = titleResId;
	}

	/**
	 * リスナを返す。
	 *
	 * @return	リスナ
	 */
	public View.OnClickListener getListener() {
		// Null if a null listener was passed in or set.
		return mListener;
	}

	/**
	 * リスナを設定する。
	 *
	 * @param	listener	リスナ
	 */
	public void setListener(View.OnClickListener listener) {
		this.mListener = listener;
	}

	/**
	 * 文字列の前に付け足したい文言を取得する。
	 * @return 文字列の前に付け足したい文言
	 */
	public String getmBeforeAddText() {
		return mBeforeAddText;
	}
}
