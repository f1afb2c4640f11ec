/*
 * One bookmarked item as returned by the bookmark API, with flat fields covering track, package
 * and artist data.
 */
package jp.co.selrolix.moraroid.bean.meta;

import jp.co.selrolix.moraroid.bean.BaseBean;

public class BookmarkResultResBean implements BaseBean {
	private static final long serialVersionUID = -47502468822047705L;
	
	/**
	 * kind is an int here, while BookmarkKindResBean.kind is a String.
	 */
	public int kind;
	public String packageUrl;
	public String tie;
	public String favoriteDate;
	public int materialNo;
	/**
	 * mediaFormatNo and mediaType start at Integer.MIN_VALUE, the value this package treats as
	 * unset, while the other int fields default to 0.
	 */
	public int mediaFormatNo = Integer.MIN_VALUE;
	public int mediaType = Integer.MIN_VALUE;
	public String artistName;
	public String artistNameKana;
	public String artistPhoto;
	public int artistNo;
	public String titleKana;
	public String fullsizeimage;
	public String imageUrl;
	public String artistThumbnail;
	public String musicComment;
	public String artistComment;
	public String packageComment;
	public String prFlg;
	public int price;
	public int priceWithoutTax;
	public String labelCode;
	public String displayStartDate;
	public String startDate;
	public int reviewCount;
	public String distFlg;
	public int appraisal;
	public int favoriteKind;
	public String discoUpdDate;
	public String listenLinkUrl;
	public String packageImage;
	public String address;
	public String title;
	public int minute;
	public int duration;
	public int trackNo;
	public int listenFlg;
	public int packageNo;
	public String couponProduct;
	
	
}
