package jp.co.selrolix.moraroid.bean.meta;

/**
 * サインインリクエストパラメータ　Bean
 *
 */
public class SigninParamBean extends BaseRequestParams {

	/**
	 *  プロパティ
	 */
	private static final long serialVersionUID = -6488315054406439077L;

	/**
	 * メールアドレス
	 */
	public String mailAddress;

	/**
	 * パスワード
	 */
	public String password;
}
