package jp.co.selrolix.moraroid.bean.meta;

/**
 * 購入履歴リクエストレスポンス
 *
 */
public class PurchaseHistoryResBean extends BaseResBean {

	/**
	 *  プロパティ
	 */
	private static final long serialVersionUID = -7490298017903133390L;

	/**
	 * 種別ごとの購入履歴リスト
	 */
	public PurchaseHistoryKindResBean[] kindList = new PurchaseHistoryKindResBean[0];
}
