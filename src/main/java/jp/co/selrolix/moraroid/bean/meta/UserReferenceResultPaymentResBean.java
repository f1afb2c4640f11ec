/*
 * One payment entry from the member lookup, with category, method, default flag and optional
 * credit or OpenID details.
 */
package jp.co.selrolix.moraroid.bean.meta;

import jp.co.selrolix.moraroid.bean.BaseBean;

/**
 * - <br>支払情報
 *
 *
 */
public class UserReferenceResultPaymentResBean implements BaseBean {

	private static final long serialVersionUID = 5582973779315776205L;

    /**
     * Integer.MIN_VALUE until assigned.
     */
    public int paymentId = Integer.MIN_VALUE;
    public String payCategory;
    public String payMethod;
    public String defaultFlg;
    public UserReferenceResultCreditResBean credit;
    public UserReferenceResultOpenIdInfoResBean openIdInfo;
}
