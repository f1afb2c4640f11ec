package jp.co.selrolix.moraroid.bean.meta;

/**
 * クーポン登録用レスポンスbeanクラス
 *
 */
public class CouponRegisterResBean extends BaseResBean {
	private static final long serialVersionUID = 5675450478194330233L;
}
