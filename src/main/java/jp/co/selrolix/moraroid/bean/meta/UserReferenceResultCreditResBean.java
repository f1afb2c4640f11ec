/*
 * Credit card details for one payment entry, reached through the credit field of
 * UserReferenceResultPaymentResBean. All fields are public and set directly; paymentStatus stays
 * Integer.MIN_VALUE unless assigned.
 */
package jp.co.selrolix.moraroid.bean.meta;

import jp.co.selrolix.moraroid.bean.BaseBean;

/**
 * - <br>クレジットカード情報
 *
 *
 */
public class UserReferenceResultCreditResBean implements BaseBean {

	private static final long serialVersionUID = 7232451397528396664L;

    //クレジットカード会社
    public String cardCompany;

    //カード番号
    public String cardNumber;

    //クレジットカード有効期限
    public String expiry;

    //クレジットカード有効期限月
    public String expiryMonth;

    //クレジットカード有効期限年
    public String expiryYear;

    //カードの所有者に関する情報（氏名）
    public String userName;

    //カードの所有者に関する情報（生年月日）
    public String birthDate;

    //支払状態
    public int paymentStatus = Integer.MIN_VALUE;

}
