/*
 * Carries an artist index list with its paging counts and version; the constructor marks every int
 * field unset with Integer.MIN_VALUE and starts artistList as an empty array, not null, so it can
 * be iterated before being filled.
 */
package jp.co.selrolix.moraroid.bean;

/**
 * アーティストインデックスリスト送受信Beanクラス
 */
public class ArtistIndexListBean implements BaseBean {

	/** 頭文字 */
	public String capitalLetterName;

	/** 1ファイルの最大件数 */
	public int maxItemPerFile;

	/** 保持ファイル数 */
	public int splitFileCnt;

	/** 保持件数 */
	public int totalItemCnt;

	/** アーティストインデックスバージョン */
	public int version;
	/** アーティストインデックスリスト */
	public ArtistIndexBean[] artistList;

	/**
	 * ArtistIndexListBeanコンストラクタ。
	 * 数値の初期化を行う。無効値としてINTEGER.MIN_VALUEを格納。
	 */
	public ArtistIndexListBean() {
		maxItemPerFile = Integer.MIN_VALUE;
		splitFileCnt = Integer.MIN_VALUE;
		totalItemCnt = Integer.MIN_VALUE;
		version = Integer.MIN_VALUE;
		artistList = new ArtistIndexBean[0];
	}

}
