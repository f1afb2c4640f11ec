/*
 * Holds one new-release entry: package and title data, artist names with kana readings, dates,
 * prices, image names and media flags.
 */
package jp.co.selrolix.moraroid.bean;


public class NewReleaseBean implements BaseBean {
	
	public int duration;
	
	public String mediaFlg;
	
	public String listenFlg;

	public String materialType;
	public int packMaterialNo;
	public String packageUrl;
	public String packagePageUrl;
	public String couponProduct;
	public String packageimage;
	public String artistNameKana;
	public String artistName;
	public String titleKana;
	public String title;
	public String startDate;
	public String endDate;
	public String dispStartDate;
	/**
	 * mediaType, trackCount, productTypeNo and mediaFormatNo start at Integer.MIN_VALUE rather
	 * than 0, so an unassigned value differs from a real zero.
	 */
	public int mediaType = Integer.MIN_VALUE;
	public int trackCount = Integer.MIN_VALUE;
	public int priceWithoutTax;
	public int price;
	public String prFlg;
	public String labelCode;
	public int productTypeNo = Integer.MIN_VALUE;
	public String packageComment;
	public String fullsizeimage;
	public String weblistsizeimage;
	public String listimage;
	public int materialNo;
	
	public int mediaFormatNo = Integer.MIN_VALUE;

	
	
	public NewReleaseBean(){
	}
	
	
}
