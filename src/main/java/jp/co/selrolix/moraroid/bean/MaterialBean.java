package jp.co.selrolix.moraroid.bean;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;

/**
 * 素材Beanクラス
 */
public class MaterialBean extends BaseResBean implements BeanConst {

	/** 素材番号 */
	public int materialNo = BeanConst.INVALID_INT;

	/** パッケージ素材番号 */
	public int packMaterialNo = BeanConst.INVALID_INT;

	/** パッケージ画面ダウンロードURL */
	public String packageUrl = null;

	/** アーティスト名 */
	public String artistName = null;

	/** アーティスト名カナ */
	public String artistNameKana = null;

	/** 楽曲名 */
	public String title = null;

	/** 楽曲名カナ */
	public String titleKana = null;

	/** 配信期間開始 */
	public String startDate = null;

	/** 配信期間終了 */
	public String endDate = null;

	/** 配信開始日 */
	public String dispStartDate = null;

	/** 再生時間(秒) */
	public int duration = BeanConst.INVALID_INT;

	/**
	 * 購入価格<br>
	 * 素材管理/ユーザー所持素材の場合と詳細の場合は税込価格<br>
	 */
	public int price = BeanConst.INVALID_INT;

	/** 購入価格(税別) */
	public int priceWithoutTax = BeanConst.INVALID_INT;

	/** 画像(リスト) */
	public String listimage = null;

	/** 画像(パッケージ) */
	public String packageimage = null;

	/** 高解像画像(パッケージ)のダウンロードURL(詳細時のみ使用) */
	public String fullsizeimage;

	/** レーベルID */
	public String labelId = null;

	/** レーベルコード */
	public String labelCode = null;

	/** 試聴フラグ */
	public String listenFlg = null;

	/** PRフラグ */
	public String prFlg = null;
	/** 画像データ(パッケージ) */
	public byte[] image = null;

	/** パッケージコメント */
	public String packageComment = null;

	/** 楽曲コメント */
	public String musicComment = null;

	/**	アーティストNo */
	public int artistNo = BeanConst.INVALID_INT;

	/** メディアフォーマット番号 */
	public int mediaFormatNo = BeanConst.INVALID_INT;

	/** メディアタイプ */
	public int mediaType = BeanConst.INVALID_INT;

	/** クーポン商品コードフラグ */
	public String couponProduct;

	/** 電話用クーポンフラグ */
	public String callCoupon;

	/** TIE */
	public String tie;

	/** TID */
	public String tid;

}
