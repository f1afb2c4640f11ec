package jp.co.selrolix.moraroid.bean;

import java.io.Serializable;

/**
 * Moaiリストの要素<packageList>を格納するBeanクラス。
 * 特集関連のMoaiリストBeanはこのBeanへ格納
 *
 */
public class MoaiPackageBaseBean implements Serializable {

	/** パッケージ情報のサーバーURL */
	public String packageUrl;

	/** パッケージ情報のAp用ネイティブ側固定URL */
	public String packagePageUrl;

	/** フル画像ファイル */
	public String fullsizeimage;

	/** リスト用画像ファイル */
	public String listimage;

	/** 高解像画像(パッケージ) */
	public String packageimage;

	/** タイトル */
	public String title;

	/** タイトルよみがな */
	public String titleKana;

	/** アーティスト名 */
	public String artistName;

	/** アーティスト名よみがな */
	public String artistNameKana;

	/** 価格 */
	public int price;

	/** 配信開始日時 */
	public String startDate;

	/** 配信開始日時2（文字列） */
	public String dispStartDate;

	/** メディアタイプ */
	public int mediaType;

	/**	素材No */
	public int materialNo;

	/** 紹介コメント */
	public String packageComment;

	/** クーポン商品コードフラグ */
	public String couponProduct;

	/**	containCoupon ないときは0 */
	public String containCoupon;

	/** weblistsizeimage(Webview用画像ファイル) */
	public String weblistsizeimage;


}
