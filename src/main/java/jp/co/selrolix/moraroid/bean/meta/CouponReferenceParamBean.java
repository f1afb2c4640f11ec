package jp.co.selrolix.moraroid.bean.meta;

/**
 * クーポン照会用リクエストbeanクラス
 *
 */
public class CouponReferenceParamBean extends BaseRequestParams {
	
	/** クーポン種別 */
	public int couponType = 1;
	
}
