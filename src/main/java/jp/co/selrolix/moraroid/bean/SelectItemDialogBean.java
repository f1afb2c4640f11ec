/*
 * Immutable pair of resource IDs, a title string and an icon, for one entry of a selection dialog;
 * being Serializable, it can travel in a Bundle, and the IDs are stored without any check.
 */
package jp.co.selrolix.moraroid.bean;

import java.io.Serializable;

/**
 * 選択項目ダイアログ(SelectItemDialogFragment)の1項目
 */
public class SelectItemDialogBean implements Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = -2270406215348932601L;

	/** 項目名の文字列リソースID */
	private final int titleResId;

	/** アイコンの画像リソースID */
	private final int iconResId;

	public SelectItemDialogBean(int titleResId, int iconResId) {
		this.titleResId = titleResId;
		this.iconResId = iconResId;
	}

	public int getTitleResId() {
		return titleResId;
	}

	public int getIconResId() {
		return iconResId;
	}
}
