package jp.co.selrolix.moraroid.bean.meta;

/**
 * 購入完了レスポンスの購入結果形式
 *
 */
public class PurchaseResultResBean extends BaseResBean {

	/**
	 * 購入結果。購入正常に終了時は「1 （固定）」を設定する。又、<br>
	 * 1曲単位でのエラーのなし時は空文字「」を設定する。
	 */
	public String purchaseResultCd;

	/**
	 * ダウンロードID
	 */
	public int downloadId;

	/**
	 * 種別
	 */
	public int kind;

	/**
	 * 素材コード
	 */
	public int materialNo;

	/**
	 * 楽曲タイトル
	 */
	public String title;

	/**
	 * アーティスト名
	 */
	public String artist;

	/**
	 * ダウンロード可能ＵＲＩ
	 */
	public String fileUrl;

	/**
	 * サムネイル
	 */
	public String imageUrl;

	/**
	 * <pre>
	 * パッケージ情報
	 * ※パッケージ（アルバム）を構成する楽曲が，
	 * 30秒聴取権に対応しているか否かによって，
	 * 以下のように出力が変化する．
	 * ・30秒聴取権素材をダウンロード配信する場合や，
	 * パッケージを構成する楽曲のフルサイズ／30秒サンプルが混在する場合は，
	 * 所定の情報と合わせて，その旨をタイトルの末尾に追加して返す．
	 * </pre>
	 */
	public PurchasePackageInfoBean packageInfo;

	/**
	 * 購入Id
	 */
	public int purchaseId = Integer.MIN_VALUE;

	/**
	 * トラックNo.
	 */
	public int trackNo;

	/**
	 * 動画フラグ
	 */
	public int mediaFlg;

	/**
	 * 素材フォーマットNO.
	 */
	public int mediaFormatNo;

	/**
	 * 動画データタイプ
	 */
    public int mediaType;
    
	/**
	 * サンプリングレート
	 */
    public int samplingFreq;
    
	/**
	 * ビット/サンプル
	 */
    public String bitPerSample;

    /**
     * <pre>
     * チャンネル構成
	 * 1：モノラル / 2：ステレオ
     * </pre>
     */
    public String channelConf;

    /**
     * 構成楽曲リスト
     */
    public PurchaseTrackBean[] trackList;
    
	/**
	 * プロパティ
	 */
	private static final long serialVersionUID = -7920037563885712877L;

}
