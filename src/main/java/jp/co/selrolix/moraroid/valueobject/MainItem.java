package jp.co.selrolix.moraroid.valueobject;

public class MainItem {

	/**アイテム種別*/
	public int itemType;
	/**アイテムデータ*/
	public Object itemData;

	/**
	 * コンストラクタ
	 * @param mainItemType アイテム種別
	 * @param mainItemData アイテムデータ
	 */
	public MainItem(int mainItemType, Object mainItemData) {
		itemType = mainItemType;
		itemData = mainItemData;
	}

}
