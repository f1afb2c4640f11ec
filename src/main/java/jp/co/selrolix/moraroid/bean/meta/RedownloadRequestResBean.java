package jp.co.selrolix.moraroid.bean.meta;

/**
 * 再ダウンロードリクエスト結果
 *
 */
public class RedownloadRequestResBean extends PurchaseResultResBean {

	/**
	 * ダウンロードID
	 */
	public int downloadId;

	/**
	 *  プロパティ
	 */
	private static final long serialVersionUID = 9083733331980327400L;

	/**
	 * 購入ID
	 */
	public int purchaseId;

}
