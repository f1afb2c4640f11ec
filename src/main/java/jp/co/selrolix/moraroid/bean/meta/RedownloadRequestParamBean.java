package jp.co.selrolix.moraroid.bean.meta;

/**
 * 再ダウンロードリクエストパラメータ
 *
 */
public class RedownloadRequestParamBean extends BaseRequestParams {

	/**
	 * 購入ID
	 */
	public int purchaseId;

	/**
	 * 注文番号
	 */
	public String receiptNo;

	/**
	 * SP MODE完了フラグ
	 */
	public int spModeCompleteFlg = Integer.MIN_VALUE;

	/**
	 * 変換指定
	 */
	public String conversion;

	/**
	 *  プロパティ
	 */
	private static final long serialVersionUID = 5679344428015541582L;

}
