package jp.co.selrolix.moraroid.bean.meta;

/**
 * SP MODEからの決済エラー通知リクエストパラメータ
 *
 */
public class SpModeRequestParam extends BaseRequestParams {

	/**
	 * SP MODE CP内部トークン
	 */
	public String cpArbParam;

	/**
	 * SP MODEアプリケーションID
	 */
	public String docomoParam;

	/**
	 * 公式サイトID
	 */
	public String siteId;

	/**
	 * 端末種別
	 */
	public String terminalDiv;

	/**
	 *  プロパティ
	 */
	private static final long serialVersionUID = -5741848899553456752L;

}
