package jp.co.selrolix.moraroid.bean.meta;

/**
 *  SP MODE購入完了リクエスト
 */
public class SpPurchaseCompleteReqBean extends BaseRequestParams {

	/**
	 * 購入リクエストID
	 */
	public int purchaseRequestId = Integer.MIN_VALUE;

	/**
	 *  プロパティ
	 */
	private static final long serialVersionUID = -3412726059195391245L;
}
