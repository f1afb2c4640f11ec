package jp.co.selrolix.moraroid.bean.meta;

/**
 * 歌詞照会API用レスポンスbeanクラス
 *
 */
public class LyricsReferenceResBean extends BaseResBean {

	/** 楽曲タイトル */
	public String title;
	
	/** 歌詞 */
	public String lyrics;
	
	/** アーティスト情報 */
	public String artist;
	
	/** 作詞者 */
	public String words;
	
	/** 作曲者 */
	public String music;
}
