/*
 * Gathers database constants: column type names, marker values for inserts and updates, the guest
 * AMS user id, integer ids for the server files the app downloads, and kind codes for pickups,
 * banners, features, next breaks, bookmarks and rankings. All of them are compile-time constants,
 * and StaticInfoBean.versionUpState holds one flag for each of the 39 file ids. The ranking kind
 * codes are all distinct but not in numeric order: the audio single high-res code is 0x10, after
 * the video codes that end at 0x0F. FILE_ID_NOT_VERSIONJSON_LIST is empty, so membership checks
 * against it never match.
 */
package jp.co.selrolix.moraroid.db;

/**
 * データベース関連定数インターフェイス<br/>
 */
public interface DBConst {
	/**
	 * 全体設定値
	 */
	public static final boolean DB_DELETE_KIND = true;		// DBから削除する種類

	/**
	 * ゲストログイン用定数
	 */
	public static final String AMS_USER_ID_GUEST = "guest";	// ゲストログイン用

	/**
	 * Listの項目IDとしてMap型を利用する場合使用
	 */
	public static final String COL_MATERIAL_NO = "materialNo";


	/**
	 * update,insert時に不正数字とすべき値。下位の機能フラグもこの値とする。
	 * 通常のInt値として使用している場合の対策。
	 */
	public static final int INVALID_INT_PREF = 99;


	/**
	 * DB文字列型指定
	 */
	public static final String COL_TYPE_TEXT = "text";

	/**
	 * DB整数型指定
	 */
	public static final String COL_TYPE_INT = "int";

	/**
	 * DB整数型指定
	 */
	public static final String COL_TYPE_SEQUENCE = "integer";

	/**
	 * DB Binary型指定
	 */
	public static final String COL_TYPE_BLOB = "blob";

	/**
	 * update,insert時に前回値を更新せずに維持するための値を示す不正数字。下位の機能フラグもこの値とする。
	 */
	public static final int INVALID_INT = Integer.MIN_VALUE;

	/**
	 * ファイルダウンロードを必要とするファイルの固定値<br/>
	 */
	/* default */	static final int FILE_ID_PICKUP_TOP = 0;
	/* default */	static final int FILE_ID_PICKUP_VIDEO = 1;
	/* default */	static final int FILE_ID_PICKUP_HIGHRESO = 2;
	/* default */	static final int FILE_ID_PICKUP_JPN = 3;
	/* default */	static final int FILE_ID_PICKUP_INT = 4;
	/* default */	static final int FILE_ID_PICKUP_ANIME = 5;
	/* default */	static final int FILE_ID_PICKUP_ASIA = 6;
	/* default */	static final int FILE_ID_PICKUP_EDU = 7;
	/* default */	static final int FILE_ID_BANNER_TOP = 8;
	/* default */	static final int FILE_ID_BANNER_VIDEO = 9;
	/* default */	static final int FILE_ID_BANNER_HIGHRESO = 10;
	/* default */	static final int FILE_ID_BANNER_JPN = 11;
	/* default */	static final int FILE_ID_BANNER_INT = 12;
	/* default */	static final int FILE_ID_BANNER_ANIME = 13;
	/* default */	static final int FILE_ID_BANNER_ASIA = 14;
	/* default */	static final int FILE_ID_BANNER_EDU=15;
	/* default */	static final int FILE_ID_NOTICE = 16;
	/* default */	static final int FILE_ID_FEATURE_TOP = 17;
	/* default */	static final int FILE_ID_FEATURE_VIDEO = 18;
	/* default */	static final int FILE_ID_FEATURE_HIGHRESO = 19;
	/* default */	static final int FILE_ID_FEATURE_JPN = 20;
	/* default */	static final int FILE_ID_FEATURE_INT = 21;
	/* default */	static final int FILE_ID_FEATURE_ANIME = 22;
	/* default */	static final int FILE_ID_FEATURE_ASIA = 23;
	/* default */	static final int FILE_ID_FEATURE_EDU=24;
	/* default */	static final int FILE_ID_NEW_RELEASE_AUDIO = 25;
	/* default */	static final int FILE_ID_NEW_RELEASE_VIDEO = 26;
	/* default */	static final int FILE_ID_MAINTENANCE = 27;
	/* default */	static final int FILE_ID_BLACK_DEVICE = 28;
	/* default */	static final int FILE_ID_PACKAGE_URL_CONFIG = 29;
	/* default */	static final int FILE_ID_SUPPORT_DEVICE = 30;
	/* default */	static final int FILE_ID_NEXT_BREAK_AUDIO = 31;

	/* default */	static final int FILE_ID_NEXT_BREAK_VIDEO = 32;
	/* default */	static final int FILE_ID_NEXT_BREAK_HIGHRESO = 33;
	/* default */	static final int FILE_ID_NEXT_BREAK_JPN = 34;
	/* default */	static final int FILE_ID_NEXT_BREAK_INT = 35;
	/* default */	static final int FILE_ID_NEXT_BREAK_ANIME = 36;
	/* default */	static final int FILE_ID_NEXT_BREAK_ASIA = 37;
	/* default */   static final int FILE_ID_NEXT_BREAK_EDU=38;


	/**
	 * The ids run from 0 to 38 with no gaps, so this count is the highest id plus one and matches
	 * the 39 flags in StaticInfoBean.versionUpState. Adding a file means raising both. Of the 39
	 * ids, the init-unused list below names 34, which leaves PICKUP_TOP, BANNER_TOP, NOTICE,
	 * FEATURE_TOP and NEXT_BREAK_AUDIO outside it. The KIND codes 1 to 8 follow the same TOP,
	 * VIDEO, HIGHRESO, JPN, INT, ANIME, ASIA, EDU order as each file-id group, so id equals the
	 * group base plus the kind minus 1. For example, BANNER_KIND_JPN is 4, and 8 + 4 - 1 = 11,
	 * which is FILE_ID_BANNER_JPN.
	 */
	public static final int FILE_ID_MAX =39;	// 定義されているファイル数


	/**
	 * 初期化時のダウンロード未対象ファイルリスト<br/>
	 * （まだ未使用のファイルはここに含める）<br/>
	 */
	/* default */static final int[] FILE_ID_INIT_UNUSED_LIST = {
								FILE_ID_PICKUP_VIDEO,			// Pick upビデオ
								FILE_ID_PICKUP_HIGHRESO,		// Pick upハイレゾ
								FILE_ID_PICKUP_JPN,				// -- Pick upTOP 洋楽/邦楽,国際,アニメ,アジア,教育・資格
								FILE_ID_PICKUP_INT,				//
								FILE_ID_PICKUP_ANIME,			//
								FILE_ID_PICKUP_ASIA,			//
								FILE_ID_PICKUP_EDU,			//
								FILE_ID_BANNER_VIDEO,			// -- Banner ビデオ
								FILE_ID_BANNER_HIGHRESO,		// -- Banner ハイレゾ
								FILE_ID_BANNER_JPN,				// -- Banner TOP 洋楽/邦楽,国際,アニメ,アジア,教育・資格
								FILE_ID_BANNER_INT,				//
								FILE_ID_BANNER_ANIME,			//
								FILE_ID_BANNER_ASIA,			//
								FILE_ID_BANNER_EDU,			//
								FILE_ID_FEATURE_VIDEO,			// 特集ビデオ
								FILE_ID_FEATURE_HIGHRESO,		// 特集ハイレゾ
								FILE_ID_FEATURE_JPN,			// -- 特集TOP 洋楽/邦楽,国際,アニメ,アジア,教育・資格
								FILE_ID_FEATURE_INT,			//
								FILE_ID_FEATURE_ANIME,			//
								FILE_ID_FEATURE_ASIA,			//
								FILE_ID_FEATURE_EDU,			//
								FILE_ID_NEW_RELEASE_AUDIO,		// 新譜お知らせ
								FILE_ID_NEW_RELEASE_VIDEO,		// 新譜お知らせ
								FILE_ID_MAINTENANCE,			// メンテナンス
								FILE_ID_BLACK_DEVICE,			// 影響のある端末
								FILE_ID_PACKAGE_URL_CONFIG,		// パッケージURL設定
								FILE_ID_SUPPORT_DEVICE,			// サポート端末
								FILE_ID_NEXT_BREAK_VIDEO,		// 小休止ビデオ
								FILE_ID_NEXT_BREAK_HIGHRESO,		// 小休止ハイレゾ
								FILE_ID_NEXT_BREAK_JPN,			// -- 小休止TOP 洋楽/邦楽,国際,アニメ,アジア,教育・資格
								FILE_ID_NEXT_BREAK_INT,			//
								FILE_ID_NEXT_BREAK_ANIME,		//
								FILE_ID_NEXT_BREAK_ASIA,			//
								FILE_ID_NEXT_BREAK_EDU,			//
								};


	/**
	 * パッケージJsonが存在しないファイルIDを列挙する
	 */
	/* default */static final int[] FILE_ID_NOT_VERSIONJSON_LIST = {};

	/**
	 * ファイルダウンロードを必要とするPickUpの固定値<br/>
	 */
	/* default */ static final int PICKUP_KIND_TOP = 0x01;
	/* default */ static final int PICKUP_KIND_VIDEO = 0x02;
	/* default */ static final int PICKUP_KIND_HIGHRESO = 0x03;
	/* default */ static final int PICKUP_KIND_JPN = 0x04;
	/* default */ static final int PICKUP_KIND_INT = 0x05;
	/* default */ static final int PICKUP_KIND_ANIME = 0x06;
	/* default */ static final int PICKUP_KIND_ASIA = 0x07;
	/* default */ static final int PICKUP_KIND_EDU = 0x08;

	/**
	 * ファイルダウンロードを必要とするバナーの固定値<br/>
	 */
	/* default */ static final int BANNER_KIND_TOP = 0x01;
	/* default */ static final int BANNER_KIND_VIDEO = 0x02;
	/* default */ static final int BANNER_KIND_HIGHRESO = 0x03;
	/* default */ static final int BANNER_KIND_JPN = 0x04;
	/* default */ static final int BANNER_KIND_INT = 0x05;
	/* default */ static final int BANNER_KIND_ANIME = 0x06;
	/* default */ static final int BANNER_KIND_ASIA = 0x07;
	/* default */ static final int BANNER_KIND_EDU = 0x08;


	/**
	 * ファイルダウンロードを必要とする特集の固定値<br/>
	 */
	/* default */ static final int FEATURE_KIND_TOP = 0x01;
	/* default */ static final int FEATURE_KIND_VIDEO = 0x02;
	/* default */ static final int FEATURE_KIND_HIGHRESO = 0x03;
	/* default */ static final int FEATURE_KIND_JPN = 0x04;
	/* default */ static final int FEATURE_KIND_INT = 0x05;
	/* default */ static final int FEATURE_KIND_ANIME = 0x06;
	/* default */ static final int FEATURE_KIND_ASIA = 0x07;
	/* default */ static final int FEATURE_KIND_EDU = 0x08;

	/**
	 * ファイルダウンロードを必要とする小休止の固定値<br/>
	 */
	/* default */ static final int NEXT_BREAK_KIND_TOP = 0x01;
	/* default */ static final int NEXT_BREAK_KIND_VIDEO = 0x02;
	/* default */ static final int NEXT_BREAK_KIND_HIGHRESO = 0x03;
	/* default */ static final int NEXT_BREAK_KIND_JPN = 0x04;
	/* default */ static final int NEXT_BREAK_KIND_INT = 0x05;
	/* default */ static final int NEXT_BREAK_KIND_ANIME = 0x06;
	/* default */ static final int NEXT_BREAK_KIND_ASIA = 0x07;
	/* default */ static final int NEXT_BREAK_KIND_EDU = 0x08;

	/**
	 * ファイルダウンロードを必要とするブックマークの固定値<br/>
	 */
	/* default */ static final int BOOKMARK_KIND_AUDIO_SINGLE = 0x01;
	/* default */ static final int BOOKMARK_KIND_AUDIO_ALBUM = 0x02;
	/* default */ static final int BOOKMARK_KIND_VIDEO_SINGLE = 0x03;
	/* default */ static final int BOOKMARK_KIND_VIDEO_ALBUM = 0x04;
	/* default */ static final int BOOKMARK_KIND_ARTIST = 0x05;

	/**
	 * ファイルダウンロードを必要とするランキングの固定値<br/>
	 */
	/* default */ static final int RANKING_KIND_AUDIO_SINGLE_TOTAL = 0x01;
	/* default */ static final int RANKING_KIND_AUDIO_SINGLE_JAPANESE = 0x02;
	/* default */ static final int RANKING_KIND_AUDIO_SINGLE_WESTAN = 0x03;
	/* default */ static final int RANKING_KIND_AUDIO_SINGLE_VARIETY = 0x04;
	/* default */ static final int RANKING_KIND_AUDIO_SINGLE_PREFECTUR = 0x05;
	/* default */ static final int RANKING_KIND_AUDIO_SINGLE_HIGHRESO = 0x10;
	/* default */ static final int RANKING_KIND_AUDIO_ALBUM_TOTAL = 0x06;
	/* default */ static final int RANKING_KIND_AUDIO_ALBUM_JAPANESE = 0x07;
	/* default */ static final int RANKING_KIND_AUDIO_ALBUM_WESTAN = 0x08;
	/* default */ static final int RANKING_KIND_AUDIO_ALBUM_VARIETY = 0x09;
	/* default */ static final int RANKING_KIND_AUDIO_ALBUM_PREFECTUR = 0x0A;
	/* default */ static final int RANKING_KIND_VIDEO_TOTAL = 0x0B;
	/* default */ static final int RANKING_KIND_VIDEO_JAPANESE = 0x0C;
	/* default */ static final int RANKING_KIND_VIDEO_WESTAN = 0x0D;
	/* default */ static final int RANKING_KIND_VIDEO_VARIETY = 0x0E;
	/* default */ static final int RANKING_KIND_VIDEO_PREFECTUR = 0x0F;


}
