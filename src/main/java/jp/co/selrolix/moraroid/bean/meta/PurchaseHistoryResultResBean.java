package jp.co.selrolix.moraroid.bean.meta;

import jp.co.selrolix.moraroid.bean.BaseBean;

/**
 * 購入履歴リクエスト形式
 *
 */
public class PurchaseHistoryResultResBean implements BaseBean {

	/**
	 *  プロパティ
	 */
	private static final long serialVersionUID = -8194782575594046048L;

	/**
	 * 購入ID
	 */
	public int purchaseId;

	/**
	 * 購入リクエストID
	 */
	public int purchaseRequestId;

	/**
	 * 購入日
	 */
	public String purchaseDate;
	
	/**
	 * 購入時刻
	 */
	public String purchaseTime;

	/**
	 * 種別
	 */
	public int kind;

	/**
	 * 購入価格（クーポン利用時は減額後の値段）
	 */
	public int price;

	/**
	 * ディスカウント前の購入価格
	 */
	public int priceWithoutTax;

	/**
	 * ラベルコード
	 */
	public String labelCode;

	/**
	 * 素材NO.
	 */
	public int materialNo;

	/**
	 * アーティストNo.
	 */
	public String artistNo;

	/**
	 * パッケージNo.
	 */
	public int packageNo;

	/**
	 * トラックNo.
	 */
	public int trackNo;

	/**
	 * トータル曲数
	 */
	public int trackCount;

	/**
	 * 曲タイトル
	 */
	public String title;

	/**
	 * アーティストネーム
	 */
	public String artistName;

	/**
	 * 親アルバムURL
	 */
	public String packageUrl;

	/**
	 * 配布フラグ
	 */
	public String distFlg;

	/**
	 * ラベル名
	 */
	public String labelName;

	/**
	 * 購入アルバム画像
	 */
	public String imageUrl;

	/**
	 * クーポン・ポイント利用ID
	 */
	public String purchaseCouponId;

	/**
	 * 注文番号
	 */
	public String receiptNo;

	/**
	 * ダウンロード履歴リスト
	 */
	public PurchaseHistoryDownloadHistoryResBean[] downloadList;

	/**
	 * 残ダウンロード可能回数
	 */
	public int remainDownload;

	/**
	 * 動画ダウンロードフラグ
	 */
	public int downloadFlg;

	/**
	 * クーポン利用フラグ
	 */
	public String usedCouponFlg;

	/**
	 * 購入ポイント量
	 */
	public int point;

	/**
	 * 聴く権ダウンロードフラグ
	 */
	public int listenFlg;

	/**
	 * セール期間開始日時
	 */
	public String startDate;

	/**
	 * prフラグ
	 */
	public String prFlg;

	/**
	 * 動画フラグ
	 */
	public int mediaFlg;

	/**
	 * マイグレーションフラグ
	 */
	public String migrationFlg;

	/**
	 * 再生時間
	 */
	public int duration;

	/**
	 * 素材フォーマット番号
	 */
	public int mediaFormatNo = Integer.MIN_VALUE;

	/**
	 * フルサイズ画像
	 */
	public String fullsizeimage;

	/**
	 * 素材タイプ
	 */
	public int mediaType = Integer.MIN_VALUE;

	/**
	 * クーポン対象商品
	 */
	public String couponProduct = null;

	/**
	 * 支払区分
	 */
	public String payCategory;

	/**
	 * 支払方法
	 */
	public String payMethod;

	/**
	 * 住所
	 */
	public String address;

	/**
	 * アーティスト読み
	 */
	public String artistNameKana;

	/**
	 * アーティストひらがな
	 */
	public String artistNameHiragana;

	/**
	 * アルバムタイトル読み
	 */
	public String titleKana;

	/**
	 * アルバムタイトルひらがな
	 */
	public String titleHiragana;

	/**
	 * アルバム解説
	 */
	public String packageComment;

	/**
	 * 楽曲解説
	 */
	public String musicComment;

}
