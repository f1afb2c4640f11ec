/*
 * One coupon from a coupon lookup; isAuthKey reports whether its type is the auth key code 14.
 */
package jp.co.selrolix.moraroid.bean.meta;

import jp.co.selrolix.moraroid.bean.BaseBean;

/**
 * クーポン照会用レスポンスbeanクラス-クーポン情報
 *
 */
public class CouponResBean implements BaseBean {
	
	/** クーポン種別 */
	public String couponType;
	
	/** 認証鍵・パッケージURL */
	public String packageUrl;
	
	/** 有効期限開始（形式yyyy/mm/dd)	*/
	public String enableFrom;
	
	/** 有効期限終了（形式yyyy/mm/dd)	*/
	public String enableTo;
	
	/**
	 * The constant is compared against couponType, so a null couponType gives false instead of
	 * throwing.
	 */
	public boolean isAuthKey() {
		boolean result = false;
		
		if("14".equals(couponType)) {
			result = true;
		}
		return result;
	}

}
