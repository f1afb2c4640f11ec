/*
 * One item from a keyword search result. toTrackListBean copies a subset of its fields into a
 * TrackListBean for track lists. The kind argument picks the media flag, and imageUrl is stored
 * relative to packageUrl.
 */
package jp.co.selrolix.moraroid.bean.meta;

import jp.co.selrolix.moraroid.bean.TrackListBean;

public class KeyWordResultResBean extends BaseRequestParams {
	private static final long serialVersionUID = -4592893449207116327L;
	
	public String packageUrl;
	public String tie;
	public int materialNo;
	/**
	 * mediaFormatNo, mediaType and samplingFreq start at Integer.MIN_VALUE; toTrackListBean passes
	 * the first two through unchanged.
	 */
	public int mediaFormatNo = Integer.MIN_VALUE;
	public int mediaType = Integer.MIN_VALUE;
	public String artistName;
	public String artistNameKana;
	public int artistNo;
	public String artistPhoto;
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
	public int appraisal;
	public String title;
	public int duration;
	public int packageNo;
	public String couponProduct;
    public String updDate;
    public String regDate;
    public String endDate;
	public String capitalLetter;
    public String intentUrl;
    public int artistPageFlg;
	
    public String distPortNo;
    /** 聴取可能フラグ */
	public String listenFlg;
    public int distFlg;
    public String listenLinkUrl;
    
    public int samplingFreq = Integer.MIN_VALUE;
    public String bitPerSample;
		
	/**
	 * Fields that are not copied, such as artistNo, samplingFreq and distFlg, keep TrackListBean's
	 * own defaults.
	 */
	public TrackListBean toTrackListBean(int kind){
		TrackListBean trackListBean = new TrackListBean();
		trackListBean.materialNo = materialNo;
		trackListBean.packageUrl = packageUrl;
		trackListBean.artistName = artistName;
		trackListBean.artistNameKana = artistNameKana;
		trackListBean.title = title;
		trackListBean.titleKana = titleKana;
		trackListBean.startDate = startDate;
		trackListBean.price = price;
		trackListBean.duration = duration;
		trackListBean.priceWithoutTax = priceWithoutTax;
		trackListBean.labelCode = labelCode;
		trackListBean.prFlg = prFlg;
		trackListBean.listenFlg = listenFlg;
		// kind 3 yields mediaFlg "2"; every other kind, 0 included, yields "1".
		if (kind == 3) {
			trackListBean.mediaFlg = "2";
		} else {
			trackListBean.mediaFlg = "1";
		}
		trackListBean.fullsizeimage = fullsizeimage;
		// Cuts packageUrl's length off the front of imageUrl, so packageUrl must be copied first:
		// packageUrl "pkg/01/" (7 chars) and imageUrl "pkg/01/cover.jpg" give "cover.jpg". A null
		// imageUrl gives an empty string; a null packageUrl, or an imageUrl shorter than it,
		// throws.
		trackListBean.listimage = imageUrl != null ? imageUrl.substring(trackListBean.packageUrl.length()) : "";
		trackListBean.packageComment = packageComment;
		trackListBean.musicComment = musicComment;
		trackListBean.tie = tie;
		trackListBean.mediaFormatNo = mediaFormatNo;
		trackListBean.mediaType = mediaType;
		trackListBean.couponProduct = couponProduct;
		
		return trackListBean;		
	}
	
}
