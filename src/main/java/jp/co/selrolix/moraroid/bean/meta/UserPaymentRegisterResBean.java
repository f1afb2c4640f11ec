/*
 * Result of payment registration; adds no fields beyond BaseResBean.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 * - <br>支払情報登録の結果クラス
 *
 *
 */
public class UserPaymentRegisterResBean extends BaseResBean {


    private static final long serialVersionUID = 103817600363632482L;



}
