package jp.co.selrolix.moraroid.bean.meta;

/**
 * お支払い方法削除リクエスト
 */
public class PaymentInfoDeleterParamBean extends BaseRequestParams {

	/**
	 *  プロパティ
	 */
	private static final long serialVersionUID = 6949680251128503645L;

    /**
     * 支払い情報ID
     */
    public int paymentId;

}
