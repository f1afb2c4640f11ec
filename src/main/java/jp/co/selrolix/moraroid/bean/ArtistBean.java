package jp.co.selrolix.moraroid.bean;

/**
 * アーティストBeanクラス
 */
public class ArtistBean implements BaseBean {
	/** serialVersionUID */
	private static final long serialVersionUID = 3564307830598480361L;

	/** 頭文字 */
	public String capitalLetterName;

	/** アーティストNo */
	public int artistNo;

	/** アーティスト名 */
	public String artistName;

	/** アーティストページフラグ */
	public int artistPageFlg;

	/** 開始日時 */
	public String dispStartDate;

	/** 作成日時 */
	public String regDate;

	/** 更新日時 */
	public String updDate;
}
