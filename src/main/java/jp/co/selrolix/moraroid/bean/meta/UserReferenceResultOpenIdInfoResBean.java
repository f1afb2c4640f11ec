/*
 * Payment status for a payment entry's openIdInfo field; Integer.MIN_VALUE until assigned.
 */
package jp.co.selrolix.moraroid.bean.meta;

import jp.co.selrolix.moraroid.bean.BaseBean;

/**
 * - <br>OpenID情報
 *
 *
 */
public class UserReferenceResultOpenIdInfoResBean implements BaseBean {

	private static final long serialVersionUID = 2600101008313175005L;

    //支払状態
    public int paymentStatus = Integer.MIN_VALUE;

}
