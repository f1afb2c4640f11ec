package jp.co.selrolix.moraroid.bean.meta;

/**
 * 購入リクエストパラメータ
 *
 */
public class PurchaseParamBean extends BaseRequestParams {

	/**
	 * アルバム名
	 */
	public String title;

	/**
	 * アーティスト名
	 */
	public String artistName;

	/**
	 * ラベルコード
	 */
	public String labelCode;

	/**
	 * 楽曲価格
	 */
	public int price;

	/**
	 * 値引き後楽曲価格
	 */
	public int priceWithoutTax;

	/**
	 * 素材コード
	 */
	public int materialNo;

	/**
	 * クーポンID
	 */
	public String couponId;

	/**
	 * PRフラグ
	 */
	public String prFlg;

	/**
	 *  プロパティ
	 */
	private static final long serialVersionUID = 619920998109236518L;

}
