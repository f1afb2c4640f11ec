/*
 * Coupon lookup response with a check for whether an auth key coupon matches a given id.
 */
package jp.co.selrolix.moraroid.bean.meta;

import jp.co.selrolix.moraroid.util.MLog;

/**
 * クーポン照会用レスポンスbeanクラス
 *
 */
public class CouponReferenceResBean extends BaseResBean {
	
	public CouponResBean[] couponList;
	
	/**
	 * Returns true at the first coupon of type 14 whose packageUrl equals authId. A null list
	 * gives false. A null element, or a null authId reached on a type 14 coupon, throws inside the
	 * try, is logged, and gives false.
	 */
	public boolean haveAuthCoupon(String authId) {
		boolean result = false;
		try {
			if(couponList != null) {
				for(CouponResBean tmpCoupon : couponList) {
					
					// first,コードが14(認証鍵)判定
					boolean firstJudge = tmpCoupon.isAuthKey();
					
					// 14判定ならばコードが一致するか比較
					if(firstJudge == true && authId.equals(tmpCoupon.packageUrl)) {
						return true;
					}
				}
			}
		} catch(Exception e) {
			MLog.e(e.getMessage(), e);
		}
		return result;
	}

}
