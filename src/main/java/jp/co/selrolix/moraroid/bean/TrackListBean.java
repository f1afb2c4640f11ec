package jp.co.selrolix.moraroid.bean;

/**
 * 楽曲のBean
 *
 */
public class TrackListBean extends MaterialBean {
	/**
	 * samplingFreq starts at Integer.MIN_VALUE rather than 0 to mark it as not set.
	 */
	private static final long serialVersionUID = 9047141537055778489L;
	/** 収録No. */
	public int trackNo;
	/** サンプル周波数 */
	public int samplingFreq = Integer.MIN_VALUE;
	/** WAV情報 */
    public String channelConf;
    /** 量子化ビット数（WAV）　*/
    public String bitPerSample;
    /** 配信フラグ */
	public int distFlg;
    /** ファイルサイズ */
 	public double fileSize;
 	/** ＭＯＷ独自　特設ページURL */
 	public String specialPageUrl;
 	/** MOW独自　聴取用ファイル媒体フラグ */
	public String mediaFlg;
}
