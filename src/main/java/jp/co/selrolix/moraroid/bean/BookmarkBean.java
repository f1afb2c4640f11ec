package jp.co.selrolix.moraroid.bean;

/**
 * ブックマークBeanクラス
 */
public class BookmarkBean extends PackageBean {

	/** serialVersionUID */
	private static final long serialVersionUID = -6143893399216705137L;

	/** ブックマーク種別 */
	public int bookmarkKind = BeanConst.INVALID_INT;

	/** 登録都道府県コード */
	public int registPref = BeanConst.INVALID_INT_PREF;

	/** 登録地域名 */
	public String registCityName = null;

	/** 登録日時 */
	public String registDate = null;

	/** トラックNo */
	public int trackNo = BeanConst.INVALID_INT;

	/** ブックマークID */
	public int id = BeanConst.INVALID_INT;

	/** 配信フラグ */
	public String distFlg = null;

	/**
	 * アーティストNo<br>
	 * アーティストページ表示時に使用する。<br>
	 * 対象のアーティストNoをセットする。<br>
	 */
	public int artistNo;

	/**
	 * アーティストサムネイル<br>
	 * アーティストページ表示時に使用する。<br>
	 * アーティストサムネイルアドレスをセットする。
	 */
	public String artistThumbnail;

	/**
	 * アーティストコメント<br>
	 * アーティストページ表示時に使用する。<br>
	 * アーティストコメントをセットする。
	 */
	public String artistComment;

	/**
	 * アーティスト写真<br>
	 * アーティストページ表示時に使用する。<br>
	 * アーティスト写真アドレスをセットする。
	 */
	public String artistPhoto;

	/** 表示開始日時 */
	public String displayStartDate;

	/** 更新時刻 */
	public String updDate;
}
