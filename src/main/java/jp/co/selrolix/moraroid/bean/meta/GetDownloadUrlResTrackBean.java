/*
 * One track entry nested in a download URL result's trackList, holding that track's file URL plus
 * its media and audio format fields.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 * ダウンロードURL取得API用レスポンスbeanクラス
 * （パッケージの場合に使用)
 *
 */
public class GetDownloadUrlResTrackBean extends BaseResBean {
	private static final long serialVersionUID = 1L;
	
	public String fileUrl;
	/**
	 * mediaFormatNo alone starts at Integer.MIN_VALUE; samplingFreq defaults to 0 here, unlike in
	 * TrackListBean.
	 */
	public int mediaFormatNo = Integer.MIN_VALUE;
	public int mediaFlg;
	public int mediaType;
	public String title;
	public String artist;
	public String imageUrl;
	public int trackNo;
	public int downloadId;
	public int samplingFreq;
    public String channelConf;
    /** 量子化ビット数（WAV）　*/
    public String bitPerSample;
}
