/*
 * Package-level details inside a download URL result; mediaFormatNo starts at Integer.MIN_VALUE,
 * the unset marker, while the other ints default to 0.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 * ダウンロードURL取得API用レスポンスbeanクラス
 * （パッケージの場合に使用)
 *
 */
public class GetDownloadUrlResPackageBean extends BaseResBean {
	private static final long serialVersionUID = 1L;
	
	public int mediaFormatNo = Integer.MIN_VALUE;
	public int mediaFlg;
	public int materialNo;
	public String title;
	public String artist;
	public String imageUrl;
	
}
