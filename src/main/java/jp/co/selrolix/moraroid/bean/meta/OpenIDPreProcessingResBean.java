package jp.co.selrolix.moraroid.bean.meta;

/**
 * OpenID事前処理レスポンスパラメータ
 */
public class OpenIDPreProcessingResBean extends BaseResBean {

	/**
	 *  プロパティ
	 */
	private static final long serialVersionUID = -4375225708335989513L;

	/**
	 * セッションID
	 */
	public String sessionId;

	/**
	 * リダイレクト先URI
	 */
	public String requestUri;

	/**
	 * パラメータセット
	 */
	public OpenIDAuthenticationBean[] params;

}
