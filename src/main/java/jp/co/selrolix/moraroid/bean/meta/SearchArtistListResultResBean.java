package jp.co.selrolix.moraroid.bean.meta;

import jp.co.selrolix.moraroid.bean.ArtistBean;
import jp.co.selrolix.moraroid.bean.BaseBean;

/**
 * artist_list.xml情報
 *
 */
public class SearchArtistListResultResBean implements BaseBean {

	/**
	 * 全体アイテム数
	 */
	public int totalItemCnt;

	/**
	 * 全体ファイル数
	 */
	public int splitFileCnt;

	/**
	 * 最大アイテム数
	 */
	public int maxItemPerFile;

	/**
	 * アーティストリスト
	 */
	public ArtistBean[] artistList;

	/**
	 * データバージョン
	 */
	public long version;

	/**
	 *  プロパティ
	 */
	private static final long serialVersionUID = 1595578212308181128L;

}
