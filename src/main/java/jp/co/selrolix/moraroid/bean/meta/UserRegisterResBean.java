/*
 * Result of member registration, carrying the htkUserId and moraUserId returned for the new
 * account.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 * - <br>会員登録結果クラス
 *
 *
 */
public class UserRegisterResBean extends BaseResBean {

	private static final long serialVersionUID = -8920947672476040865L;

    //HTKユーザID
    public String htkUserId;

    //登録したユーザID
    public String moraUserId;

}
