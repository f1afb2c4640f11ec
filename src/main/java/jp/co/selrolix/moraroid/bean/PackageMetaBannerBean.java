/*
 * Holds one banner's link URL, target-blank string and image string. The constructor sets all
 * three together, and each can be replaced later through its own setter.
 */
package jp.co.selrolix.moraroid.bean;

public class PackageMetaBannerBean {
	private String mBannerLinkUrl;
	private String mBannerTargetBlank;
	private String mBannerImage;
	
	/**
	 * Argument order is link URL, target-blank, then image; all three are Strings, so a swapped
	 * order still compiles.
	 */
	public PackageMetaBannerBean(String linkUrl, String targetBlank,String image ){
		this.mBannerLinkUrl = linkUrl;
		this.mBannerTargetBlank = targetBlank;
		this.mBannerImage = image;
	}
	
	public String getBannerLinkUrl(){
		return mBannerLinkUrl;
	}
	public void setBannerLinkUrl(String bannerLinkUrl){
		this.mBannerLinkUrl = bannerLinkUrl;
	}
	public String getBannerTargetBlank(){
		return mBannerTargetBlank;
	}
	/**
	 * Setter paired with getBannerTargetBlank.
	 */
	public void setmBannerTargetBlank(String bannerTargetBlank){
		this.mBannerTargetBlank = bannerTargetBlank;
	}
	public String getBannerImage(){
		return mBannerImage;
	}
	public void setBannerImage(String bannerImage){
		this.mBannerImage = bannerImage;
	}
}
