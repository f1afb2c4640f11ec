package jp.co.selrolix.moraroid.bean.meta;

/**
 * SBM決済結果リクエスト
 *
 */
public class SBMSoldReqBean extends BaseRequestParams {

	/**
	 * 購入リクエストID
	 */
	public int purchaseRequestId = Integer.MIN_VALUE;

	/**
	 * トランザクションID
	 */
	public String transactionId;

	/**
	 * サービスユーザID
	 */
	public String serviceUserId;

	/**
	 * 決済結果
	 */
	public String result;

    /**
     * プロパティ
     */
	private static final long serialVersionUID = -5319949534796578832L;

}
