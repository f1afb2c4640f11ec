/*
 * Request parameters for withdrawing membership, carrying the account password.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 * - 退会パラメータクラス
 *
 *
 */
public class UnsubscribeParamBean extends BaseRequestParams {

    private static final long serialVersionUID = -5303325132839271257L;

    //パスワード
    public String password;
}
