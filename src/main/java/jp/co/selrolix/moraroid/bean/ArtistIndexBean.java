package jp.co.selrolix.moraroid.bean;

/**
 * アーティストインデックス送信Beanクラス
 * アーティストインデックス単体送受信用
 */
public class ArtistIndexBean implements BaseBean {

	/** アーティストNo */
	public String artistNo;

	/** アーティスト名 */
	public String artistName;

	/** アーティスト名カナ */
	public String artistNameKana;

	/** アーティスト名ひらがな */
	public String artistNameHiragana;

	/** アーティスト画像 */
	public String artistImage;

	/** アーティスト検索ワード */
	public String artistSearchWord;

	/** パッケージURL */
	public String packageUrl;

	/** 画像URL */
	public String imageUrl;

	/** フルサイズ画像URL */
	public String fullsizeimage;

	/** 作成日時 */
	public String regDate;

	/** 更新日時 */
	public String updDate;

}
