/*
 * Request parameters for the sold-out check API; purchaseRequestId starts at Integer.MIN_VALUE, so
 * it is left out of the map unless it is set.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 * 売り切れ判定API用リクエストbeanクラス
 * 
 */
public class AuthorySoldReqBean extends BaseRequestParams {
	private static final long serialVersionUID = 1036280376128246060L;
	
	/** トランザクションID */
	public String transactionId;
	
	/** XResultCD */
	public String xResultCd;
	
	/** 購入リクエストID */
	public int purchaseRequestId = Integer.MIN_VALUE;

}
