/*
 * One item in a download URL response, with its file URL, ids and media fields, plus nested
 * trackList entries and a packageInfo bean for package-level data.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 *　ダウンロードURL取得API用レスポンスbeanクラス
 * （楽曲の場合に使用)
 *
 */
public class GetDownloadUrlResResultBean extends BaseResBean {
	private static final long serialVersionUID = 1L;
	
	public String fileUrl;
	public int purchaseRequestId;
	public int purchaseId;
	/**
	 * Only mediaFormatNo starts at Integer.MIN_VALUE; the other ints, samplingFreq included,
	 * default to 0.
	 */
	public int mediaFormatNo = Integer.MIN_VALUE;
	public int mediaFlg;
	public int mediaType;
	public int kind;
	public int materialNo;
	public String title;
	public String artist;
	public String imageUrl;
	public GetDownloadUrlResTrackBean[] trackList;
	public int trackNo;
	public int downloadId;
	public int samplingFreq;
    public String channelConf;
    /** 量子化ビット数（WAV）　*/
    public String bitPerSample;
    /** 出力パッケージ情報 */
    public GetDownloadUrlResPackageBean packageInfo;
}
