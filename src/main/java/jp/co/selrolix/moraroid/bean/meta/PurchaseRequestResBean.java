package jp.co.selrolix.moraroid.bean.meta;

/**
 * 購入リクエストレスポンス
 *
 */
public class PurchaseRequestResBean extends BaseResBean {

	/**
	 * （“2：購入完了”時のみ出力）
	 * <pre>
	 * docomo/au時に返す。この後のsPcd取得処理と合わせて、認証コードとなる。
	 * 通常ユーザではno7(正規のキャリア通信)でアクセス時
	 * に以下で取得できる。
	 * ・uid、種別：ＡＵ専用⇒E
	 * ・asid、種別：ＳＢＭ専用⇒Ｖ
	 * ・sub、種別：ＤＯＣ専用⇒Ｄ、あるいは、クチコミ＋ユーザ一括なしの場合⇒Ｕ
	 * ・ユーザ一括のみの場合⇒N
	 * </pre>
	 */
	public String sNuidset;

	/**
	 * “2：購入完了”時のみ出力
	 * <pre>
	 * docomo/au時に返す。この後のsPcd取得処理と合わせて、認証コードとなる。
	 * 「https://」で取得できる。
     * ・種別Ｄの場合⇒上記へ加えて引数unipgs=「xxxxx」（「xxxxx」は固定値）
     *    も加える。
     * ・種別Ｖの場合⇒上記へ加えて引数uid=「xxxxx」（「xxxxx」は固定値）も加える。
	 * </pre>
	 */
	public String sCptok;

	/**
	 * “2：購入完了”時のみ出力
	 * <pre>
	 * docomo/au時に返す。
	 * 格納期間は購入リクエスト毎。
	 * </pre>
	 */
	public String sSpcd;

	/**
	 * “2：購入完了（一括）”時出力
	 * <pre>
	 * SBM 一括課金時のみ必要。認証期限日時を返してくることがある
	 * yyyymmdd HHiiss形式で返してくる
	 * </pre>
	 */
	public String sTerkn;

	/**
	 * 会員確認URL
	 */
	public String memberAuthOkUrl;

	/**
	 * 会員確認URL
	 */
	public String memberAuthNgUrl;

	/**
	 * トランザクションID
	 */
	public String transactionId;

	/**
	 * 購入結果
	 */
	public PurchaseResultResBean[] resultList;

	/**
	 * リダイレクト先のURI
	 */
	public String requestUri;

	/**
	 * <pre>
	 * mixi連携（２）応答タイム
	 * クチコミ投稿時の待ち時間を秒数で表す
	 * </pre>
	 */
	public int waitTime;

	/**
	 * edy受付番号
	 */
	public String edyReceiptNo;

	/**
	 * ダウンロードURI取得ID
	 */
	public long downloadUrlId = Integer.MIN_VALUE;

	/**
	 * SP MODE CP内部トークン
	 */
	public String cpArbParam;

	/**
	 * 購入リクエストID
	 */
	public int purchaseRequestId;

	/*
     * プロパティ
     */
	private static final long serialVersionUID = -6994315208101792981L;

}
