/*
 * Coupon registration request whose couponId field is sent as the couponId parameter, as an empty
 * string when null.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 * クーポン登録用リクエストbeanクラス
 *
 */
public class CouponParamBean extends BaseRequestParams {
	private static final long serialVersionUID = -8648072171322117697L;
	
	public String couponId;
}
