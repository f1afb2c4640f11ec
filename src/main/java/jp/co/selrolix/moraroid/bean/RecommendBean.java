/*
 * Holds one recommended item's metadata as public fields: material numbers, titles, prices, dates,
 * image paths and flags, with the flags kept as strings.
 */
package jp.co.selrolix.moraroid.bean;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;

/***
 * おすすめデータ取得用BEAN
 * 
 */
public class RecommendBean extends BaseResBean
{
	public int materialNo;

	public String title;

	public String titleKana;

	/**
	 * Starts at Integer.MIN_VALUE rather than 0, so a price that was never assigned can be told
	 * apart from a price of 0.
	 */
	public int price = Integer.MIN_VALUE; // 金額

	public String artistName;

	public String artistNameKana;

	public String labelCode;

	public String listenFlg;

	public String prFlg; // 無料再生項目

	public String containCoupon; // クーポン利用可能

	public String startDate;

	public String endDate;

	public int packMaterialNo;

	public int priceWithoutTax;

	public int productTypeNo;

	public int mediaType;

	public int mediaFormatNo;

	public String materialType;

	public String packageUrl;

	public String packagePageUrl;

	public String packageimage;

	public String listimage;

	public String weblistsizeimage;

	public String fullsizeimage;

	public String couponProduct; // クーポン購入不可

	public String mediaFlg;
}
