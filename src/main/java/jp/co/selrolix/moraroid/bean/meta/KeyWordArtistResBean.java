/*
 * Artist block of a keyword search response with ids, names, dates and image fields; it extends
 * BaseRequestParams, so getParamMap can flatten it into strings like a request.
 */
package jp.co.selrolix.moraroid.bean.meta;

public class KeyWordArtistResBean extends BaseRequestParams {
	private static final long serialVersionUID = -2124232945731920912L;
	
    public int artistNo;
    public String artistName;
    public String artistNameKana;
    public int artistPageFlg;
    public String regDate;
    public String updDate;
    public String displayStartDate;
    public String artistPhoto;
    public String weblistsizeimage_app;
    public String artistComment;
    public String artistThumbnail;
    public String capitalLetter;
    public String intentUrl;
    
}
