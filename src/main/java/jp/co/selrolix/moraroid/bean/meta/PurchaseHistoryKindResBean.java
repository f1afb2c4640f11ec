package jp.co.selrolix.moraroid.bean.meta;

import jp.co.selrolix.moraroid.bean.BaseBean;

/**
 * 購入履歴リクエスト種別履歴形式リスト
 *
 */
public class PurchaseHistoryKindResBean implements BaseBean {

	/**
	 *  プロパティ
	 */
	private static final long serialVersionUID = 4405506968058678045L;

	/**
	 * 結果件数
	 */
	public int count;

	/**
	 * 合計件数
	 */
	public int total;

	/**
	 * 購入種別
	 */
	public String kind;

	/**
	 * 購入内容リスト
	 */
	public PurchaseHistoryResultResBean[] list = new PurchaseHistoryResultResBean[0];

	/**
	 * 購入価格合計
	 */
	public int purchasedAmount;
}
