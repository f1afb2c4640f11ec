package jp.co.selrolix.moraroid.bean.meta;

import jp.co.selrolix.moraroid.bean.BaseBean;

/**
 * 新譜・キャンペーンVIEW、アーティストページ、SEARCH検索などのストア情報
 */
public class StoreSearchArtistInfoBean implements BaseBean {

	/**
	 * アーティストページフラグ OFF
	 */
	public static final String RESULT_ARTIST_PAGE_FLG_OFF = "0";
	
	/**
	 * アーティストNo.
	 */
	public int artistNo = Integer.MIN_VALUE;

	/**
	 * アーティスト名
	 */
	public String artistName;

	/**
	 * アーティスト名（読み）
	 */
	public String artistNameKana;

	/**
	 * アーティスト頭文字
	 */
	public String capitalLetter;

	/**
	 * アーティストページ写真
	 */
	public String artistPagePhoto;

	/**
	 * アーティストサムネイル
	 */
	public String artistThumbnail;

	/**
	 * ミュージシャンコメント映像
	 */
	public String videoCommentUrl;

	/**
	 * アーティスト写真
	 */
	public String artistPhoto;

	/**
	 * 意気込みURL
	 */
	public String intentUrl;

	/**
	 * 音楽種別
	 */
	public String musicType;

	/**
	 * Webサイト
	 */
	public String webSiteUrl;

	/**
	 * ラベルfrontURL
	 */
	public String labelUrl;

	/**
	 * アーティストページフラグ (0：参加していない／1：参加している<br>
	 * (moraエリアでアーティストNoを元にアーティストページを表示する項目) 
	 */
	public String artistPageFlg;

	/**
	 * アーティストコメント
	 */
	public String artistComment;

	/**
	 * 最新更新日
	 */
	public String updDate;

	/**
	 * アーティスト登録日
	 */
	public String regDate;

}
