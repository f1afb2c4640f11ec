/*
 * Pairs an array of artist records with the version number of that list.
 */
package jp.co.selrolix.moraroid.bean;

/**
 * アーティスト送受信bean
 */
public class ArtistListBean implements BaseBean {

	private static final long serialVersionUID = -2228621500093047327L;
	/** アーティストリスト */
	public ArtistBean[] artistList;
	/** アーティストバージョン */
	public long version;
}
