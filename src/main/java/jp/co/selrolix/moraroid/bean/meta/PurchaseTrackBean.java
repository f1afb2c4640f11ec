package jp.co.selrolix.moraroid.bean.meta;

/**
 * 購入完了レスポンスの購入結果形式(構成楽曲形式)
 *
 */
public class PurchaseTrackBean extends BaseRequestParams {

	/**
	 * 動画フラグ
	 */
	public int mediaFlg;

	/**
	 * 素材コード
	 */
	public int materialNo;

	/**
	 * 素材フォーマットNO.
	 */
	public int mediaFormatNo;

	/**
	 * ビット/サンプル
	 */
	public String bitPerSample;

	/**
	 * チャンネル構成
	 */
	public String channelConf;

	/**
	 * ダウンロード可能ＵＲＩ
	 */
	public String fileUrl;

	/**
	 * サムネイル
	 */
	public String imageUrl;

	/**
	 * 楽曲タイトル
	 */
	public String title;

	/**
	 * アーティスト名
	 */
	public String artist;

	/**
	 * トラックNo.
	 */
	public int trackNo;

	/**
	 * 動画データタイプ
	 */
	public int mediaType;

	/**
	 * サンプリングレート
	 */
	public int samplingFreq;

	/**
	 *  プロパティ
	 */
	private static final long serialVersionUID = 7375562167540862617L;

}
