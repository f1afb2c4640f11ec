package jp.co.selrolix.moraroid.bean.meta;

/**
 * OpenID事後認証処理リクエストパラメータ
 */
public class OpenIDPostProcessingReqBean extends BaseRequestParams {

	/**
	 *  プロパティ
	 */
	private static final long serialVersionUID = -2753738941113094069L;

    /**
     * セッションID
     */
    public String sessionId;

    /**
     * 支払区分
     */
    public String payCategory;

    /**
     * 支払方法
     */
    public String payMethod;

    /**
     * パラメータセット
     */
    public OpenIDAuthRequestParamBean[] params;

}
