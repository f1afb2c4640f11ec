package jp.co.selrolix.moraroid.bean.meta;

/**
 * OpenID事前認証処理リクエストパラメータ
 */
public class OpenIDPreProcessingReqBean extends BaseRequestParams {

	/**
	 *  プロパティ
	 */
	private static final long serialVersionUID = -7970116538628545837L;

    /**
     * 店舗コード
     */
    public String storeCode = "10400010";

    /**
     * 支払区分
     */
    public String payCategory;

    /**
     * 支払方法
     */
    public String payMethod;

}
