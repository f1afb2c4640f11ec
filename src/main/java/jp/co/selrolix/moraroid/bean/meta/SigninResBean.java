package jp.co.selrolix.moraroid.bean.meta;

/**
 * サインインリクエストレスポンス　Bean
 *
 */
public class SigninResBean extends BaseResBean {

	/**
	 *  プロパティ
	 */
	private static final long serialVersionUID = 4717796569180175684L;

	/**
	 * デフォルト支払い情報ID
	 */
	public int defaultPaymentId = Integer.MIN_VALUE;

	/**
	 * デフォルト支払い情報ステータス
	 */
	public int defaultPaymentStatus = Integer.MIN_VALUE;

	/**
	 * mora ID
	 */
	public String moraUserId;

	/**
	 * htkUserID
	 */
	public String htkUserId;

	/**
	 * ターミナルログ送信間隔 0:送信しない
	 *
	 */
	public int terminalLogInterval = 0;

	/**
	 * 選ばれた初期支払い区分
	 */
	public String defaultPayCategory;

	/**
	 * 選ばれた初期支払い方法
	 */
	public String defaultPayMethod;
}
