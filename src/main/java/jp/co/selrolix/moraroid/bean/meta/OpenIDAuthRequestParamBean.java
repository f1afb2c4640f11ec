package jp.co.selrolix.moraroid.bean.meta;

/**
 * OpenID事前処理で必要となるパラメータ形式
 */
public class OpenIDAuthRequestParamBean extends BaseRequestParams {

	/**
	 *  プロパティ
	 */
	private static final long serialVersionUID = -1944928128530990560L;

	/**
	 * 共通委託会社等の taglib 出力項目名
	 */
	public String name;

	/**
	 * 共通委託会社等の taglib 出力項目値
	 */
	public String value;

}
