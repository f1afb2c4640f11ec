package jp.co.selrolix.moraroid.bean.meta;

/**
 * OpenID事後認証処理レスポンスパラメータ
 */
public class OpenIDPostProcessingResBean extends BaseResBean {

	/**
	 *  プロパティ
	 */
	private static final long serialVersionUID = 526103619799690129L;

}
