package jp.co.selrolix.moraroid.bean.meta;

/**
 * SP MODE CP連絡ＵＲＬ通信結果
 *
 */
public class SpModeResponseResult extends BaseResBean {

	/**
	 * SP MODEキャリア制限加入ステータス
	 */
	public String sCdno;

	/**
	 * キャリア判定ＵＲＬ
	 */
	public String docomoURL;

	/**
	 * 認証期限
	 */
	public String sTerkn;

	/**
	 * SP MODE判定用パラメータ
	 */
	public String sCptok;

	/**
	 * docomo_spcd
	 */
	public String sSpcd;

	/**
	 * プロパティ
	 */
	private static final long serialVersionUID = 1012427878249244185L;

}
