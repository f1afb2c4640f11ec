package jp.co.selrolix.moraroid.bean.meta;

/**
 * OpenID事前処理レスポンスパラメータ
 */
public class OpenIDAuthenticationBean extends BaseResBean {

	/**
	 *  プロパティ
	 */
	private static final long serialVersionUID = -3227778611594467462L;

	/**
	 * 共通委託会社等の taglib 出力項目名
	 */
	public String name;

	/**
	 * 共通委託会社等の taglib 出力項目値
	 */
	public String value;

}
