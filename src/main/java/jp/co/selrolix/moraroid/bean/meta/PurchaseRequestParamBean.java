/*
 * Carries one purchase request: the PurchaseParamBean items to buy plus payment, store, portal,
 * location and prefecture fields, with portalId, storeCode and paymentId preset on construction.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 * 購入リクエストパラメータ
 *
 */
public class PurchaseRequestParamBean extends BaseRequestParams {

	/**
	 * Default for portalId, so each new instance sends this value unless overwritten.
	 */
	public static final String PORTAL_ID = "LG0203";

	/**
	 * ポータルID
	 */
	public String portalId = PORTAL_ID;
	
	/**
	 * 購入情報
	 */
	public PurchaseParamBean[] purchaseList;

	/**
	 * 支払い情報ID
	 */
	public int paymentId = Integer.MIN_VALUE;
	
	/**
	 * 店舗コード
	 */
	public String storeCode = "10400010";

	/**
	 * ダウンロード購入URL取得用に現在地情報
	 */
	public String latitude;
	
	/**
	 * ダウンロード購入URL取得用に現在地情報
	 */
	public String longitude;
	
	/**
	 * ダウンロード購入URL取得用に現在地情報
	 */
	public String address;

	/**
	 * 都道府県コード
	 */
	public String prefectureCode;

	/**
	 *  プロパティ
	 */
	private static final long serialVersionUID = -4202460830282402095L;

}
