/*
 * Maps purchase-history records between PurchaseHistoryResultResBean objects and the SQLite table
 * t_purchase_history, one row per bean, filtered by user id. insert copies each bean field into a
 * ContentValues row and adds six derived columns built by normalizeSearch, normalizeKatakana and
 * convertKatakanaToHiragana. Those columns let the keyword and suggestion queries compare a
 * normalized keyword against pre-normalized text with a prefix LIKE. The select methods build a
 * WHERE clause, copy each cursor row into a fresh bean and return an array sized by the row count,
 * so no match gives an empty array. getArtistList groups rows by artist and runs one extra query
 * per artist to take images from the newest purchase, and the two delete overloads remove one
 * month or all rows of a user; all methods are static and get their database handles from
 * DBController.
 */
package jp.co.selrolix.moraroid.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.Normalizer;

import jp.co.selrolix.moraroid.bean.ArtistIndexBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseHistoryResultResBean;

/**
 * 購入履歴情報DBアクセスクラス<br/>
 * <p>
 * PurchaseHistoryResultResBeanに紐づくデータテーブルへのアクセス<br/>
 * マッピング情報は#COLSに依存<br/>
 * </p>
 * @see jp.co.selrolix.moraroid.bean.meta.PurchaseHistoryResultResBean
 */
public final class TablePurchaseHistory implements DBConst {

	/** テーブル名 */
	public static final String NAME = "t_purchase_history";

	/** ユーザID */
	public static final String COL_AMS_USER_ID = "amsUserId";
	/** 購入リクエストID */
	public static final String COL_PURCHASE_REQUEST_ID = "purchaseRequestId";
	/** 素材No */
	public static final String COL_MATERIAL_NO = "materialNo";
	/** パッケージNo */
	public static final String COL_PACKAGE_NO = "packageNo";
	/** パッケージURL */
	public static final String COL_PACKAGE_URL = "packageUrl";
	/** イメージURL(WEB) */
	public static final String COL_IMAGE_URL = "imageUrl";
	/** フルサイズアートワークURL(WEB) */
	public static final String COL_FILLSIZE_IMAGE = "fullsizeimage";
	/** タイトル */
	public static final String COL_TITLE = "title";
	/** タイトル(カナ) */
	public static final String COL_TITLE_KANA = "titleKana";

	/** 曲タイトル（検索用） */
	public static final String COL_TITLE_SEARCH = "titleSearch";

	/** 曲タイトルのカナ（検索用） */
	public static final String COL_TITLE_KANA_SEARCH = "titleKanaSearch";

	/** タイトル(ひらがな) */
	public static final String COL_TITLE_HIRAGANA = "titleHiragana";
	/** アーティストNo */
	public static final String COL_ARTIST_NO = "artistNo";
	/** アーティスト名 */
	public static final String COL_ARTIST_NAME = "artistName";
	/** アーティスト名(カナ) */
	public static final String COL_ARTIST_NAME_KANA = "artistNameKana";

	/** アーティスト名（検索用） */
	public static final String COL_ARTIST_NAME_SEARCH = "artistNameSearch";

	/** アーティスト名（読み）（検索用） */
	public static final String COL_ARTIST_NAME_KANA_SEARCH = "artistNameKanaSearch";

	/** アーティスト名(ひらがな) */
	public static final String COL_ARTIST_NAME_HIRAGANA = "artistNameHiragana";
	/** 曲時間 */
	public static final String COL_DURATION = "duration";
	/** 購入時の提供開始日 */
	public static final String COL_START_DATE = "startDate";
	/** 価格(税込) */
	public static final String COL_PRICE = "price";
	/** 価格(税抜) */
	public static final String COL_PRICE_WITHOUT_TAX = "priceWithoutTax";
	/** 配信タイプ */
	public static final String COL_DIST_FLAG = "distFlg";
	/** レーベルコード */
	public static final String COL_LABEL_CODE = "labelCode";
	/** レシートNo */
	public static final String COL_RECEIPT_NO = "receiptNo";
	/** 購入ID */
	public static final String COL_PURCHASE_ID = "purchaseId";
	/** 購入日 */
	public static final String COL_PURCHASE_DATE = "purchaseDate";
	/** 購入時間 */
	public static final String COL_PURCHASE_TIME = "purchaseTime";
	/** 残ダウンロード数 */
	public static final String COL_REMAIN_DOWNLOAD = "remainDownload";
	/** 素材の種類 */
	public static final String COL_KIND = "kind";
	/** メディアフラグ */
	public static final String COL_MEDIA_FLG = "mediaFlg";
	/** メディアフォーマットNo */
	public static final String COL_MEDIA_FORMAT_NO = "mediaFormatNo";
	/** メディアタイプ */
	public static final String COL_MEDIA_TYPE = "mediaType";
	/** フル試聴可否フラグ */
	public static final String COL_LISTEN_FLG = "listenFlg";
	/** 宣伝用フラグ */
	public static final String COL_PR_FLG = "prFlg";
	/** トラック順序番号 */
	public static final String COL_TRACK_NO = "trackNo";
	/** ダウンロード可能フラグ */
	public static final String COL_DOWNLOAD_FLG = "downloadFlg";
	/** パッケージコメント */
	public static final String COL_PACKAGE_COMMENT = "packageComment";
	/** 楽曲コメント */
	public static final String COL_MUSIC_COMMENT = "musicComment";
	/** トラック数 */
	public static final String COL_TRACK_COUNT = "trackCount";
	/** レーベル名 */
	public static final String COL_LABEL_NAME = "labelName";
	/** 支払い区分 */
	public static final String COL_PAY_CATEGORY = "payCategory";
	/** 支払い方法 */
	public static final String COL_PAY_METHOD = "payMethod";
	/** 移行フラグ */
	public static final String COL_MIGRATION_FLG = "migrationFlg";
	/** 付与ポイント数 */
	public static final String COL_POINT = "point";
	/** クーポン利用フラグ */
	public static final String COL_USED_COUPON_FLG = "usedCouponFlg";
	/** 購入クーポンID */
	public static final String COL_PURCHASE_COUPON_ID = "purchaseCouponId";

	/**
	 * Column names of the table in schema order; the list has 47 entries and stays parallel to
	 * COLS_TYPE, which gives each column's SQL type at the same index, so a column added here
	 * needs its type inserted at the same position there.
	 */
	public static final String[] COLS = { COL_AMS_USER_ID,
			COL_PURCHASE_REQUEST_ID, COL_MATERIAL_NO, COL_PACKAGE_NO,
			COL_PACKAGE_URL, COL_IMAGE_URL, COL_FILLSIZE_IMAGE, COL_TITLE,
			COL_TITLE_KANA, COL_TITLE_SEARCH, COL_TITLE_KANA_SEARCH,
			COL_TITLE_HIRAGANA, COL_ARTIST_NO, COL_ARTIST_NAME,
			COL_ARTIST_NAME_KANA, COL_ARTIST_NAME_SEARCH,
			COL_ARTIST_NAME_KANA_SEARCH, COL_ARTIST_NAME_HIRAGANA,
			COL_DURATION, COL_START_DATE, COL_PRICE, COL_PRICE_WITHOUT_TAX,
			COL_DIST_FLAG, COL_LABEL_CODE, COL_RECEIPT_NO, COL_PURCHASE_ID,
			COL_PURCHASE_DATE, COL_PURCHASE_TIME, COL_REMAIN_DOWNLOAD,
			COL_KIND, COL_MEDIA_FLG, COL_MEDIA_FORMAT_NO, COL_MEDIA_TYPE,
			COL_LISTEN_FLG, COL_PR_FLG, COL_TRACK_NO, COL_DOWNLOAD_FLG,
			COL_PACKAGE_COMMENT, COL_MUSIC_COMMENT, COL_TRACK_COUNT,
			COL_LABEL_NAME, COL_PAY_CATEGORY, COL_PAY_METHOD,
			COL_MIGRATION_FLG, COL_POINT, COL_USED_COUPON_FLG,
			COL_PURCHASE_COUPON_ID };

	/**
	 * SQL types for COLS, matched by index: position 0 (amsUserId) is "text", position 1
	 * (purchaseRequestId) is "int", and COL_DURATION at position 18 is "int(4)"; artistNo at
	 * position 12 is "text", consistent with it being compared as a quoted string and read with
	 * getString below.
	 */
	public static final String[] COLS_TYPE = { "text", "int", "int(4)",
			"int", "text", "text", "text", "text", "text", "text", "text",
			"text", "text", "text", "text", "text", "text", "text", "int(4)",
			"text", "int(4)", "int(4)", "text", "text", "text", "int", "text",
			"text", "int", "int(1)", "int", "int(4)", "int(4)", "int", "text",
			"int(4)", "int", "text", "text", "int", "text", "text", "text",
			"text", "int", "text", "text" };

	/** コラム制約:NOT NULL */
	public static final String[] NOT_NULL = { COL_AMS_USER_ID };

	/** コラム制約:INDEX(検索項目へのINDEX付与。複数カラムはコンマ区切りで連結) */
	public static final String[] INDEX = {};

	/** コラム制約:UNIQUE(キーとなるカラムの指定。複数カラムはコンマ区切りで連結) */
	public static final String[] MULTI_UNIQUE_INDEX = {};

	/**
	 * 購入履歴情報登録
	 *
	 * @param purchaseHistoryResultResBean (not null)
	 * @param amsUserId (not null)
	 * @throws Exception
	 */
	public static void insert(PurchaseHistoryResultResBean purchaseHistoryResultResBean, String amsUserId) throws Exception {
		// Both arguments are required; beyond this check, title, titleKana, artistName and
		// artistNameKana also reach StringBuffer constructors in the normalizers below, so they
		// must be non-null too or a NullPointerException comes from there.
		if (purchaseHistoryResultResBean == null || amsUserId == null) {
			throw new NullPointerException(" amsUserId:" + amsUserId
					+ " purchaseHistoryResultResBean");
		}

		// The writable handle is fetched first but is used only by the DBController.insert call at
		// the end.
		SQLiteDatabase wDb = DBController.getWriteDB();

		// Each key is one of the COL_ constants so the row's keys line up with the schema listed
		// in COLS.
		ContentValues cont = new ContentValues();
		cont.put(COL_AMS_USER_ID, amsUserId);
		cont.put(COL_PURCHASE_REQUEST_ID, purchaseHistoryResultResBean.purchaseRequestId);
		cont.put(COL_MATERIAL_NO, purchaseHistoryResultResBean.materialNo);
		cont.put(COL_PACKAGE_NO, purchaseHistoryResultResBean.packageNo);
		cont.put(COL_PACKAGE_URL, purchaseHistoryResultResBean.packageUrl);
		cont.put(COL_IMAGE_URL, purchaseHistoryResultResBean.imageUrl);
		cont.put(COL_FILLSIZE_IMAGE, purchaseHistoryResultResBean.fullsizeimage);
		cont.put(COL_TITLE, purchaseHistoryResultResBean.title);
		cont.put(COL_TITLE_KANA, purchaseHistoryResultResBean.titleKana);
		cont.put(COL_ARTIST_NO, purchaseHistoryResultResBean.artistNo);
		cont.put(COL_ARTIST_NAME, purchaseHistoryResultResBean.artistName);
		cont.put(COL_ARTIST_NAME_KANA, purchaseHistoryResultResBean.artistNameKana);
		cont.put(COL_DURATION, purchaseHistoryResultResBean.duration);
		cont.put(COL_START_DATE, purchaseHistoryResultResBean.startDate);
		cont.put(COL_PRICE, purchaseHistoryResultResBean.price);
		cont.put(COL_PRICE_WITHOUT_TAX, purchaseHistoryResultResBean.priceWithoutTax);
		cont.put(COL_DIST_FLAG, purchaseHistoryResultResBean.distFlg);
		cont.put(COL_LABEL_CODE, purchaseHistoryResultResBean.labelCode);
		cont.put(COL_RECEIPT_NO, purchaseHistoryResultResBean.receiptNo);
		cont.put(COL_PURCHASE_ID, purchaseHistoryResultResBean.purchaseId);
		cont.put(COL_PURCHASE_DATE, purchaseHistoryResultResBean.purchaseDate);
		cont.put(COL_PURCHASE_TIME, purchaseHistoryResultResBean.purchaseTime);
		cont.put(COL_REMAIN_DOWNLOAD, purchaseHistoryResultResBean.remainDownload);
		cont.put(COL_KIND, purchaseHistoryResultResBean.kind);
		cont.put(COL_MEDIA_FLG, purchaseHistoryResultResBean.mediaFlg);
		cont.put(COL_MEDIA_FORMAT_NO, purchaseHistoryResultResBean.mediaFormatNo);
		cont.put(COL_MEDIA_TYPE, purchaseHistoryResultResBean.mediaType);
		cont.put(COL_LISTEN_FLG, purchaseHistoryResultResBean.listenFlg);
		cont.put(COL_PR_FLG, purchaseHistoryResultResBean.prFlg);
		cont.put(COL_TRACK_NO, purchaseHistoryResultResBean.trackNo);
		cont.put(COL_DOWNLOAD_FLG, purchaseHistoryResultResBean.downloadFlg);
		cont.put(COL_PACKAGE_COMMENT, purchaseHistoryResultResBean.packageComment);
		cont.put(COL_MUSIC_COMMENT, purchaseHistoryResultResBean.musicComment);
		cont.put(COL_TRACK_COUNT, purchaseHistoryResultResBean.trackCount);
		cont.put(COL_LABEL_NAME, purchaseHistoryResultResBean.labelName);
		cont.put(COL_PAY_CATEGORY, purchaseHistoryResultResBean.payCategory);
		cont.put(COL_PAY_METHOD, purchaseHistoryResultResBean.payMethod);
		cont.put(COL_MIGRATION_FLG, purchaseHistoryResultResBean.migrationFlg);
		cont.put(COL_POINT, purchaseHistoryResultResBean.point);
		cont.put(COL_USED_COUPON_FLG, purchaseHistoryResultResBean.usedCouponFlg);
		cont.put(COL_PURCHASE_COUPON_ID, purchaseHistoryResultResBean.purchaseCouponId);

		// The hiragana columns are derived from the kana fields rather than read from the bean, so
		// any titleHiragana or artistNameHiragana value set on the bean is not stored; e.g.
		// titleKana "アイ" is stored as titleHiragana "あい".
		cont.put(COL_TITLE_HIRAGANA, convertKatakanaToHiragana(purchaseHistoryResultResBean.titleKana));
		cont.put(COL_ARTIST_NAME_HIRAGANA, convertKatakanaToHiragana(purchaseHistoryResultResBean.artistNameKana));

		// The *_SEARCH columns hold text normalized the same way the keyword is normalized at
		// search time, so the prefix LIKE compares like with like; a title "ア イ" is stored as "アイ"
		// because spaces are dropped.
		cont.put(COL_TITLE_SEARCH, normalizeSearch(purchaseHistoryResultResBean.title));
		cont.put(COL_ARTIST_NAME_SEARCH, normalizeSearch(purchaseHistoryResultResBean.artistName));
		// The kana search columns keep only katakana and the long-vowel mark, so titleKana "アイ・ウ"
		// is stored as "アイウ".
		cont.put(COL_TITLE_KANA_SEARCH, normalizeKatakana(purchaseHistoryResultResBean.titleKana));
		cont.put(COL_ARTIST_NAME_KANA_SEARCH, normalizeKatakana(purchaseHistoryResultResBean.artistNameKana));

		// Adds a new row; this method makes no check of its own for an existing row with the same
		// purchase ids.
		DBController.insert(wDb, NAME, cont);
	}

	/**
	 * 制限付き購入履歴情報取得
	 * @param amsUserId (not null) ユーザID
	 * @param yearMonth (not null) 指定年月
	 * @param order_col (not null) ソート順(COL_***優先)
	 * @return （指定年月の）購入履歴情報 <li/>購入履歴なしの場合は長さ0の配列　※nullとなる可能性無し
	 * @throws Exception
	 */
	public static PurchaseHistoryResultResBean[] select(/*@NotNull*/String amsUserId, /*@NotNull*/String yearMonth, /*@NotNull*/String order_col) throws Exception {

		// All three arguments are required; order_col is handed to DBController.selectOrderBy as
		// the ordering, so it is expected to name a column, as the doc comment's COL_*** hint
		// says.
		if (amsUserId == null || yearMonth == null || order_col == null) {
			throw new NullPointerException(" amsUserId:" + amsUserId + " yearMonth:" + yearMonth + " orderBy:" + order_col);
		}

		// The pattern requires four digits, a slash and a two-digit month from 01 to 12, so a
		// single-digit month like "/3" or month "13" throws here; passing it also means yearMonth
		// holds no quote and can be placed in the LIKE literal unescaped.
		if (!yearMonth.matches("[0-9]{4}/(0[1-9]|1[0-2])")) {
			throw new IllegalArgumentException(" yearMonth:" + yearMonth);
		}

		StringBuffer sb = new StringBuffer();
		// Doubling single quotes escapes the id inside the SQL string literal, e.g. a'b is written
		// as 'a''b', so a quote in the id stays part of the value.
		sb.append(COL_AMS_USER_ID + "='" + amsUserId.replace("'", "''") + "'");
		// Prefix match: rows whose purchaseDate text starts with the given year and month are
		// selected, which relies on purchaseDate being stored in the same slash-separated layout.
		sb.append(" AND (" + COL_PURCHASE_DATE + " LIKE '" + yearMonth + "%')");
		// selectOrderBy receives the table name, the finished WHERE text and the caller's ordering
		// and returns the cursor walked below.
		Cursor c = DBController.selectOrderBy(NAME, sb.toString(), order_col);

		// The count sizes the result array, so no matches yields a zero-length array and the loop
		// body never runs.
		int cnt = c.getCount();

		// Positions the cursor on the first row before the loop reads it; each iteration ends with
		// moveToNext, so reads and moves stay in step for exactly cnt rows.
		c.moveToFirst();

		PurchaseHistoryResultResBean[] purchaseHistoryResultResBean = new PurchaseHistoryResultResBean[cnt];
		for (int i = 0; i < cnt; i++) {
			purchaseHistoryResultResBean[i] = new PurchaseHistoryResultResBean();
			// Column indices are looked up by name on every row; the *_SEARCH columns are not
			// copied back, since the bean only carries display values and they exist for matching.
			purchaseHistoryResultResBean[i].purchaseRequestId = c.getInt(c.getColumnIndex(COL_PURCHASE_REQUEST_ID));
			purchaseHistoryResultResBean[i].materialNo = c.getInt(c.getColumnIndex(COL_MATERIAL_NO));
			purchaseHistoryResultResBean[i].packageNo = c.getInt(c.getColumnIndex(COL_PACKAGE_NO));
			purchaseHistoryResultResBean[i].packageUrl = c.getString(c.getColumnIndex(COL_PACKAGE_URL));
			purchaseHistoryResultResBean[i].imageUrl = c.getString(c.getColumnIndex(COL_IMAGE_URL));
			purchaseHistoryResultResBean[i].fullsizeimage = c.getString(c.getColumnIndex(COL_FILLSIZE_IMAGE));
			purchaseHistoryResultResBean[i].title = c.getString(c.getColumnIndex(COL_TITLE));
			purchaseHistoryResultResBean[i].titleKana = c.getString(c.getColumnIndex(COL_TITLE_KANA));
			purchaseHistoryResultResBean[i].titleHiragana = c.getString(c.getColumnIndex(COL_TITLE_HIRAGANA));
			purchaseHistoryResultResBean[i].artistNo = c.getString(c.getColumnIndex(COL_ARTIST_NO));
			purchaseHistoryResultResBean[i].artistName = c.getString(c.getColumnIndex(COL_ARTIST_NAME));
			purchaseHistoryResultResBean[i].artistNameKana = c.getString(c.getColumnIndex(COL_ARTIST_NAME_KANA));
			purchaseHistoryResultResBean[i].artistNameHiragana = c.getString(c.getColumnIndex(COL_ARTIST_NAME_HIRAGANA));
			purchaseHistoryResultResBean[i].duration = c.getInt(c.getColumnIndex(COL_DURATION));
			purchaseHistoryResultResBean[i].startDate = c.getString(c.getColumnIndex(COL_START_DATE));
			purchaseHistoryResultResBean[i].price = c.getInt(c.getColumnIndex(COL_PRICE));
			purchaseHistoryResultResBean[i].priceWithoutTax = c.getInt(c.getColumnIndex(COL_PRICE_WITHOUT_TAX));
			purchaseHistoryResultResBean[i].distFlg = c.getString(c.getColumnIndex(COL_DIST_FLAG));
			purchaseHistoryResultResBean[i].labelCode = c.getString(c.getColumnIndex(COL_LABEL_CODE));
			purchaseHistoryResultResBean[i].receiptNo = c.getString(c.getColumnIndex(COL_RECEIPT_NO));
			purchaseHistoryResultResBean[i].purchaseId = c.getInt(c.getColumnIndex(COL_PURCHASE_ID));
			purchaseHistoryResultResBean[i].purchaseDate = c.getString(c.getColumnIndex(COL_PURCHASE_DATE));
			purchaseHistoryResultResBean[i].purchaseTime = c.getString(c.getColumnIndex(COL_PURCHASE_TIME));
			purchaseHistoryResultResBean[i].remainDownload = c.getInt(c.getColumnIndex(COL_REMAIN_DOWNLOAD));
			purchaseHistoryResultResBean[i].kind = c.getInt(c.getColumnIndex(COL_KIND));
			purchaseHistoryResultResBean[i].mediaFlg = c.getInt(c.getColumnIndex(COL_MEDIA_FLG));
			purchaseHistoryResultResBean[i].mediaFormatNo = c.getInt(c.getColumnIndex(COL_MEDIA_FORMAT_NO));
			purchaseHistoryResultResBean[i].mediaType = c.getInt(c.getColumnIndex(COL_MEDIA_TYPE));
			purchaseHistoryResultResBean[i].listenFlg = c.getInt(c.getColumnIndex(COL_LISTEN_FLG));
			purchaseHistoryResultResBean[i].prFlg = c.getString(c.getColumnIndex(COL_PR_FLG));
			purchaseHistoryResultResBean[i].trackNo = c.getInt(c.getColumnIndex(COL_TRACK_NO));
			purchaseHistoryResultResBean[i].downloadFlg = c.getInt(c.getColumnIndex(COL_DOWNLOAD_FLG));
			purchaseHistoryResultResBean[i].packageComment = c.getString(c.getColumnIndex(COL_PACKAGE_COMMENT));
			purchaseHistoryResultResBean[i].musicComment = c.getString(c.getColumnIndex(COL_MUSIC_COMMENT));
			purchaseHistoryResultResBean[i].trackCount = c.getInt(c.getColumnIndex(COL_TRACK_COUNT));
			purchaseHistoryResultResBean[i].labelName = c.getString(c.getColumnIndex(COL_LABEL_NAME));
			purchaseHistoryResultResBean[i].payCategory = c.getString(c.getColumnIndex(COL_PAY_CATEGORY));
			purchaseHistoryResultResBean[i].payMethod = c.getString(c.getColumnIndex(COL_PAY_METHOD));
			purchaseHistoryResultResBean[i].migrationFlg = c.getString(c.getColumnIndex(COL_MIGRATION_FLG));
			purchaseHistoryResultResBean[i].point = c.getInt(c.getColumnIndex(COL_POINT));
			purchaseHistoryResultResBean[i].usedCouponFlg = c.getString(c.getColumnIndex(COL_USED_COUPON_FLG));
			purchaseHistoryResultResBean[i].purchaseCouponId = c.getString(c.getColumnIndex(COL_PURCHASE_COUPON_ID));
			c.moveToNext();
		}

		// Closed once all rows are copied into the beans, which hold their own values and no
		// longer need the cursor.
		c.close();

		return purchaseHistoryResultResBean;
	}

	/**
	 * 制限付き購入履歴情報取得
	 * @param amsUserId (not null) ユーザID
	 * @param artistNo (not null) アーティストNo
	 * @param order_col (not null) ソート順(COL_***優先)
	 * @return （指定アーティストの）購入履歴情報 購入履歴なしの場合は長さ0の配列
	 * @throws Exception
	 */
	public static PurchaseHistoryResultResBean[] selectByArtistNo(/*@NotNull*/String amsUserId, /*@NotNull*/String artistNo, /*@NotNull*/String order_col) throws Exception {

		// Same contract as select, with artistNo in place of the month filter and no format check
		// on it.
		if (amsUserId == null || artistNo == null || order_col == null) {
			throw new NullPointerException(" amsUserId:" + amsUserId +
					" artistNo:" + artistNo + " orderBy:" + order_col);
		}

		StringBuffer sb = new StringBuffer();
		// Both values are quote-escaped because, unlike yearMonth in select, neither is
		// format-checked before being concatenated into the WHERE clause.
		sb.append(COL_AMS_USER_ID + " = '" + amsUserId.replace("'", "''") + "'");
		sb.append(" AND " + COL_ARTIST_NO + " = '" + artistNo.replace("'", "''") + "'");

		// artistNo is compared as text, matching its "text" entry in COLS_TYPE; the ordering comes
		// from the caller as in select.
		Cursor c = DBController.selectOrderBy(NAME, sb.toString(),
				order_col);

		int cnt = c.getCount();

		c.moveToFirst();

		PurchaseHistoryResultResBean[] purchaseHistoryResultResBean = new PurchaseHistoryResultResBean[cnt];
		// Row-to-bean copy identical to select; a change to the bean mapping has to be repeated in
		// select and selectByKeyword.
		for (int i = 0; i < cnt; i++) {
			purchaseHistoryResultResBean[i] = new PurchaseHistoryResultResBean();
			purchaseHistoryResultResBean[i].purchaseRequestId = c
					.getInt(c.getColumnIndex(COL_PURCHASE_REQUEST_ID));
			purchaseHistoryResultResBean[i].materialNo = c
					.getInt(c.getColumnIndex(COL_MATERIAL_NO));
			purchaseHistoryResultResBean[i].packageNo = c.getInt(c
					.getColumnIndex(COL_PACKAGE_NO));
			purchaseHistoryResultResBean[i].packageUrl = c.getString(c
					.getColumnIndex(COL_PACKAGE_URL));
			purchaseHistoryResultResBean[i].imageUrl = c.getString(c
					.getColumnIndex(COL_IMAGE_URL));
			purchaseHistoryResultResBean[i].fullsizeimage = c.getString(c
					.getColumnIndex(COL_FILLSIZE_IMAGE));
			purchaseHistoryResultResBean[i].title = c.getString(c
					.getColumnIndex(COL_TITLE));
			purchaseHistoryResultResBean[i].titleKana = c.getString(c
					.getColumnIndex(COL_TITLE_KANA));
			purchaseHistoryResultResBean[i].titleHiragana = c.getString(c
					.getColumnIndex(COL_TITLE_HIRAGANA));
			purchaseHistoryResultResBean[i].artistNo = c.getString(c
					.getColumnIndex(COL_ARTIST_NO));
			purchaseHistoryResultResBean[i].artistName = c.getString(c
					.getColumnIndex(COL_ARTIST_NAME));
			purchaseHistoryResultResBean[i].artistNameKana = c
					.getString(c.getColumnIndex(COL_ARTIST_NAME_KANA));
			purchaseHistoryResultResBean[i].artistNameHiragana = c
					.getString(c.getColumnIndex(COL_ARTIST_NAME_HIRAGANA));
			purchaseHistoryResultResBean[i].duration = c.getInt(c
					.getColumnIndex(COL_DURATION));
			purchaseHistoryResultResBean[i].startDate = c.getString(c
					.getColumnIndex(COL_START_DATE));
			purchaseHistoryResultResBean[i].price = c.getInt(c
					.getColumnIndex(COL_PRICE));
			purchaseHistoryResultResBean[i].priceWithoutTax = c.getInt(c
					.getColumnIndex(COL_PRICE_WITHOUT_TAX));
			purchaseHistoryResultResBean[i].distFlg = c.getString(c
					.getColumnIndex(COL_DIST_FLAG));
			purchaseHistoryResultResBean[i].labelCode = c.getString(c
					.getColumnIndex(COL_LABEL_CODE));
			purchaseHistoryResultResBean[i].receiptNo = c.getString(c
					.getColumnIndex(COL_RECEIPT_NO));
			purchaseHistoryResultResBean[i].purchaseId = c.getInt(c
					.getColumnIndex(COL_PURCHASE_ID));
			purchaseHistoryResultResBean[i].purchaseDate = c.getString(c
					.getColumnIndex(COL_PURCHASE_DATE));
			purchaseHistoryResultResBean[i].purchaseTime = c.getString(c
					.getColumnIndex(COL_PURCHASE_TIME));
			purchaseHistoryResultResBean[i].remainDownload = c.getInt(c
					.getColumnIndex(COL_REMAIN_DOWNLOAD));
			purchaseHistoryResultResBean[i].kind = c.getInt(c
					.getColumnIndex(COL_KIND));
			purchaseHistoryResultResBean[i].mediaFlg = c.getInt(c
					.getColumnIndex(COL_MEDIA_FLG));
			purchaseHistoryResultResBean[i].mediaFormatNo = c.getInt(c
					.getColumnIndex(COL_MEDIA_FORMAT_NO));
			purchaseHistoryResultResBean[i].mediaType = c.getInt(c
					.getColumnIndex(COL_MEDIA_TYPE));
			purchaseHistoryResultResBean[i].listenFlg = c.getInt(c
					.getColumnIndex(COL_LISTEN_FLG));
			purchaseHistoryResultResBean[i].prFlg = c.getString(c
					.getColumnIndex(COL_PR_FLG));
			purchaseHistoryResultResBean[i].trackNo = c.getInt(c
					.getColumnIndex(COL_TRACK_NO));
			purchaseHistoryResultResBean[i].downloadFlg = c.getInt(c
					.getColumnIndex(COL_DOWNLOAD_FLG));
			purchaseHistoryResultResBean[i].packageComment = c.getString(c
					.getColumnIndex(COL_PACKAGE_COMMENT));
			purchaseHistoryResultResBean[i].musicComment = c.getString(c
					.getColumnIndex(COL_MUSIC_COMMENT));
			purchaseHistoryResultResBean[i].trackCount = c.getInt(c
					.getColumnIndex(COL_TRACK_COUNT));
			purchaseHistoryResultResBean[i].labelName = c.getString(c
					.getColumnIndex(COL_LABEL_NAME));
			purchaseHistoryResultResBean[i].payCategory = c.getString(c
					.getColumnIndex(COL_PAY_CATEGORY));
			purchaseHistoryResultResBean[i].payMethod = c.getString(c
					.getColumnIndex(COL_PAY_METHOD));
			purchaseHistoryResultResBean[i].migrationFlg = c.getString(c
					.getColumnIndex(COL_MIGRATION_FLG));
			purchaseHistoryResultResBean[i].point = c.getInt(c
					.getColumnIndex(COL_POINT));
			purchaseHistoryResultResBean[i].usedCouponFlg = c.getString(c
					.getColumnIndex(COL_USED_COUPON_FLG));
			purchaseHistoryResultResBean[i].purchaseCouponId = c.getString(c
					.getColumnIndex(COL_PURCHASE_COUPON_ID));
			c.moveToNext();
		}

		c.close();

		return purchaseHistoryResultResBean;
	}

	/**
	 * キーワード検索<br />
	 * 全件の曲名・アーティスト名を抽出<br />
	 * @param amsUserId : ユーザID
	 * @param keyword : 検索文字列
	 * @return 一致する曲情報一覧
	 * @throws Exception
	 */
	public static PurchaseHistoryResultResBean[] selectByKeyword(String amsUserId, String keyword) throws Exception {
		// Only amsUserId is checked; a null keyword fails inside normalizeSearch, whose
		// StringBuffer constructor throws NullPointerException.
		if (amsUserId == null) {
			throw new NullPointerException(" amsUserId:" + amsUserId);
		}

		Cursor cursor = null;
		PurchaseHistoryResultResBean[] bean = null;

		// The keyword goes through the same normalizeSearch that title and artistName went through
		// on insert, so "ア イ" and "アイ" search alike; it is not passed through normalizeKatakana,
		// so for the kana and hiragana columns it matches only when already written in katakana or
		// hiragana.
		keyword = normalizeSearch(keyword);

		// Six columns are tried with OR, bound through ? placeholders, so no manual quote escaping
		// is needed here; the parentheses keep the whole OR group under the user-id condition.
		String select = TablePurchaseHistory.COL_AMS_USER_ID + " = ? AND ( "
			+ TablePurchaseHistory.COL_TITLE_SEARCH + " LIKE ? OR "
			+ TablePurchaseHistory.COL_TITLE_KANA_SEARCH + " LIKE ? OR "
			+ TablePurchaseHistory.COL_TITLE_HIRAGANA + " LIKE ? OR "
			+ TablePurchaseHistory.COL_ARTIST_NAME_SEARCH + " LIKE ? OR "
			+ TablePurchaseHistory.COL_ARTIST_NAME_KANA_SEARCH + " LIKE ? OR "
			+ TablePurchaseHistory.COL_ARTIST_NAME_HIRAGANA + " LIKE ?)";

		String []params = null;

		// A trailing % turns each comparison into a prefix match: keyword "アイ" becomes "アイ%",
		// which matches "アイウ" but not "ウアイ".
		String forward = keyword +"%";
		params = new String[] {
				amsUserId,
				forward, forward, forward, forward, forward, forward
		};

		// Results come newest first by purchaseDate, then by purchaseTime within the same date.
		cursor = DBController.selectOrderBy(TablePurchaseHistory.NAME, select, params, TablePurchaseHistory.COL_PURCHASE_DATE + " desc, " + TablePurchaseHistory.COL_PURCHASE_TIME + " desc");

		int len = cursor.getCount();

		// Same cursor walk as select: first row, then moveToNext at the end of each of len
		// iterations, giving an empty array when nothing matches.
		cursor.moveToFirst();

		bean = new PurchaseHistoryResultResBean[len];

		// Same column mapping as select and selectByArtistNo; the search-only columns are again
		// not copied to the bean.
		for (int i = 0; i < len; i++) {
			bean[i] = new PurchaseHistoryResultResBean();
			bean[i].purchaseRequestId = cursor.getInt(cursor
					.getColumnIndex(COL_PURCHASE_REQUEST_ID));
			bean[i].materialNo = cursor.getInt(cursor.getColumnIndex(COL_MATERIAL_NO));
			bean[i].packageNo = cursor.getInt(cursor.getColumnIndex(COL_PACKAGE_NO));
			bean[i].packageUrl = cursor.getString(cursor
					.getColumnIndex(COL_PACKAGE_URL));
			bean[i].imageUrl = cursor.getString(cursor
					.getColumnIndex(COL_IMAGE_URL));
			bean[i].fullsizeimage = cursor
					.getString(cursor.getColumnIndex(COL_FILLSIZE_IMAGE));
			bean[i].title = cursor.getString(cursor.getColumnIndex(COL_TITLE));
			bean[i].titleKana = cursor.getString(cursor
					.getColumnIndex(COL_TITLE_KANA));
			bean[i].titleHiragana = cursor.getString(cursor
					.getColumnIndex(COL_TITLE_HIRAGANA));
			bean[i].artistNo = cursor.getString(cursor.getColumnIndex(COL_ARTIST_NO));
			bean[i].artistName = cursor.getString(cursor
					.getColumnIndex(COL_ARTIST_NAME));
			bean[i].artistNameKana = cursor.getString(cursor
					.getColumnIndex(COL_ARTIST_NAME_KANA));
			bean[i].artistNameHiragana = cursor.getString(cursor
					.getColumnIndex(COL_ARTIST_NAME_HIRAGANA));
			bean[i].duration = cursor.getInt(cursor.getColumnIndex(COL_DURATION));
			bean[i].startDate = cursor.getString(cursor
					.getColumnIndex(COL_START_DATE));
			bean[i].price = cursor.getInt(cursor.getColumnIndex(COL_PRICE));
			bean[i].priceWithoutTax = cursor.getInt(cursor
					.getColumnIndex(COL_PRICE_WITHOUT_TAX));
			bean[i].distFlg = cursor.getString(cursor.getColumnIndex(COL_DIST_FLAG));
			bean[i].labelCode = cursor.getString(cursor
					.getColumnIndex(COL_LABEL_CODE));
			bean[i].receiptNo = cursor.getString(cursor
					.getColumnIndex(COL_RECEIPT_NO));
			bean[i].purchaseId = cursor.getInt(cursor
					.getColumnIndex(COL_PURCHASE_ID));
			bean[i].purchaseDate = cursor.getString(cursor
					.getColumnIndex(COL_PURCHASE_DATE));
			bean[i].purchaseTime = cursor.getString(cursor
					.getColumnIndex(COL_PURCHASE_TIME));
			bean[i].remainDownload = cursor.getInt(cursor
					.getColumnIndex(COL_REMAIN_DOWNLOAD));
			bean[i].kind = cursor.getInt(cursor.getColumnIndex(COL_KIND));
			bean[i].mediaFlg = cursor.getInt(cursor.getColumnIndex(COL_MEDIA_FLG));
			bean[i].mediaFormatNo = cursor.getInt(cursor
					.getColumnIndex(COL_MEDIA_FORMAT_NO));
			bean[i].mediaType = cursor.getInt(cursor.getColumnIndex(COL_MEDIA_TYPE));
			bean[i].listenFlg = cursor.getInt(cursor
					.getColumnIndex(COL_LISTEN_FLG));
			bean[i].prFlg = cursor.getString(cursor.getColumnIndex(COL_PR_FLG));
			bean[i].trackNo = cursor.getInt(cursor.getColumnIndex(COL_TRACK_NO));
			bean[i].downloadFlg = cursor.getInt(cursor
					.getColumnIndex(COL_DOWNLOAD_FLG));
			bean[i].packageComment = cursor.getString(cursor
					.getColumnIndex(COL_PACKAGE_COMMENT));
			bean[i].musicComment = cursor.getString(cursor
					.getColumnIndex(COL_MUSIC_COMMENT));
			bean[i].trackCount = cursor.getInt(cursor
					.getColumnIndex(COL_TRACK_COUNT));
			bean[i].labelName = cursor.getString(cursor
					.getColumnIndex(COL_LABEL_NAME));
			bean[i].payCategory = cursor.getString(cursor
					.getColumnIndex(COL_PAY_CATEGORY));
			bean[i].payMethod = cursor.getString(cursor
					.getColumnIndex(COL_PAY_METHOD));
			bean[i].migrationFlg = cursor.getString(cursor
					.getColumnIndex(COL_MIGRATION_FLG));
			bean[i].point = cursor.getInt(cursor.getColumnIndex(COL_POINT));
			bean[i].usedCouponFlg = cursor.getString(cursor
					.getColumnIndex(COL_USED_COUPON_FLG));
			bean[i].purchaseCouponId = cursor.getString(cursor
					.getColumnIndex(COL_PURCHASE_COUPON_ID));


			cursor.moveToNext();
		}

		cursor.close();

		return bean;
	}

	/**
	 * 曲名およびアーティスト名の候補一覧取得
	 * @param amsUserId
	 *            ユーザID (not null)
	 * @param keyword
	 *            検索文字列 (not null)
	 * @return 一致するアーティスト・曲情報一覧 <li/>マスターデータなしの場合は長さ0の配列 ※nullとなる可能性無し
	 * @throws Exception
	 */
	public static String[] getSuggestionsByKeyword(/*@NotNull*/String amsUserId, /*@NotNull*/String keyword) throws Exception {
		// keyword is documented as not null but only amsUserId is checked; a null keyword fails in
		// normalizeSearch.
		if (amsUserId == null) {
			throw new NullPointerException(" amsUserId:" + amsUserId);
		}

		// Normalized like the stored *_SEARCH columns so both sides of LIKE use the same form.
		keyword = normalizeSearch(keyword);

		SQLiteDatabase readDB = DBController.getReadDB();
		String pattern = keyword + "%";
		// The first argument true makes this SELECT DISTINCT on artistName, so an artist bought
		// many times appears once; the pattern is bound three times, once per artist search
		// column.
		Cursor cur_a = readDB.query(true, NAME, new String[] {
				COL_ARTIST_NAME
		}, COL_AMS_USER_ID + " = ? AND ( "
		+ COL_ARTIST_NAME_SEARCH + " LIKE ? OR "
		+ COL_ARTIST_NAME_KANA_SEARCH + " LIKE ? OR "
		+ COL_ARTIST_NAME_HIRAGANA + " LIKE ?" + " )", new String[] {
				amsUserId, pattern, pattern, pattern
		}, null, null, COL_PURCHASE_DATE + " desc", null);

		// With zero rows moveToFirst returns false and the copy loop below runs zero times, so no
		// row is read.
		cur_a.moveToFirst();
		int len_a = cur_a.getCount();

		// Same distinct prefix search over titles, run on the same readable handle while the
		// artist cursor is still open.
		Cursor cur_t = readDB.query(true, NAME, new String[] {
				COL_TITLE
		}, COL_AMS_USER_ID + " = ? AND ( "
		+ COL_TITLE_SEARCH + " LIKE ? OR "
		+ COL_TITLE_KANA_SEARCH + " LIKE ? OR "
		+ COL_TITLE_HIRAGANA + " LIKE ? )", new String[] {
				amsUserId, pattern, pattern, pattern
		}, null, null, COL_PURCHASE_DATE + " desc", null);

		cur_t.moveToFirst();
		int len_t = cur_t.getCount();

		// Artist names fill the first len_a slots and titles the rest, so all artist matches come
		// before any title and a string that is both an artist name and a title appears twice;
		// e.g. 2 artists and 3 titles give a length-5 array with titles at indices 2 to 4.
		String retAryStr[] = new String[len_a + len_t];
		for(int i = 0; i < len_a; ++i) {
			retAryStr[i] = cur_a.getString(0);
			cur_a.moveToNext();
		}
		// The artist cursor is closed as soon as its names are copied, before the title slots are
		// filled.
		cur_a.close();

		// Starting at len_a continues filling after the artist names; cur_t supplies exactly len_t
		// rows for the remaining slots.
		for (int i = len_a; i < retAryStr.length; ++i) {
			retAryStr[i] = cur_t.getString(0);
			cur_t.moveToNext();
		}
        cur_t.close();

		return retAryStr;

	}
	/**
	 * リストデータ一覧取得
	 *
	 * @param amsUserId (not null)
	 * @return リストデータ一覧 <li/>マスターデータなしの場合は長さ0の配列 ※nullとなる可能性無し
	 * @throws Exception
	 */
	public static ArtistIndexBean[] getArtistList(/*@NotNull*/String amsUserId)
			throws Exception {

		// One grouped query lists the user's artists, then one more query per artist picks images,
		// so the number of queries grows with the number of distinct artists.
		if (amsUserId == null) {
			throw new NullPointerException(" amsUserId:" + amsUserId);
		}

		SQLiteDatabase readDB = DBController.getReadDB();
		// GROUP BY artistNo yields one row per artist and min(artistName) picks one name when the
		// same artistNo was stored with differing names; the image columns selected here are not
		// read, they are fetched again per artist below. Rows sort by hiragana reading, then by
		// purchase date for equal readings.
		String sql = "SELECT "
			+ TablePurchaseHistory.COL_ARTIST_NO + ", min("
			+ TablePurchaseHistory.COL_ARTIST_NAME + ") as min_artistName, "
			+ TablePurchaseHistory.COL_ARTIST_NAME_KANA + ", "
			+ TablePurchaseHistory.COL_ARTIST_NAME_HIRAGANA + ", "
			+ TablePurchaseHistory.COL_PACKAGE_URL + ", "
			+ TablePurchaseHistory.COL_IMAGE_URL + ", "
			+ TablePurchaseHistory.COL_FILLSIZE_IMAGE
			+ " from " + TablePurchaseHistory.NAME
			+ " WHERE " + TablePurchaseHistory.COL_AMS_USER_ID + " = ?"
			+ " GROUP BY " +  TablePurchaseHistory.COL_ARTIST_NO
			+ " ORDER BY " + TablePurchaseHistory.COL_ARTIST_NAME_HIRAGANA + " asc, " + TablePurchaseHistory.COL_PURCHASE_DATE + " desc;";
		// The user id is bound as a parameter, so no quote escaping is needed here.
		Cursor cur_a = readDB.rawQuery(sql, new String[] { amsUserId });

		int len = cur_a.getCount();

		cur_a.moveToFirst();

		ArtistIndexBean[] beans = new ArtistIndexBean[len];
		// For each grouped row the name fields come from this cursor and the image fields from the
		// per-artist query that follows.
		for (int i = 0; i < len; ++i) {
			beans[i] = new ArtistIndexBean();
			beans[i].artistNo = cur_a
					.getString(cur_a.getColumnIndex(TablePurchaseHistory.COL_ARTIST_NO));
			beans[i].artistName = cur_a
					.getString(cur_a.getColumnIndex("min_artistName"));
			beans[i].artistNameKana = cur_a
					.getString(cur_a
							.getColumnIndex(TablePurchaseHistory.COL_ARTIST_NAME_KANA));
			beans[i].artistNameHiragana = cur_a
					.getString(cur_a
							.getColumnIndex(TablePurchaseHistory.COL_ARTIST_NAME_HIRAGANA));

			// アーティストごとに最新の購入履歴の画像情報を取得
			sql = "SELECT "
				+ TablePurchaseHistory.COL_ARTIST_NO + ", "
				+ TablePurchaseHistory.COL_PACKAGE_URL + ", "
				+ TablePurchaseHistory.COL_IMAGE_URL + ", "
				+ TablePurchaseHistory.COL_FILLSIZE_IMAGE
				+ " from " + TablePurchaseHistory.NAME
				+ " WHERE " + TablePurchaseHistory.COL_AMS_USER_ID + " = ?"
				+ " AND " +  TablePurchaseHistory.COL_ARTIST_NO + " = ?"
				+ " ORDER BY " + TablePurchaseHistory.COL_PURCHASE_DATE + " desc, " + TablePurchaseHistory.COL_PURCHASE_TIME + " desc;";
			// Ordered by purchaseDate then purchaseTime, both descending, so the first row is the
			// artist's most recent purchase; the artistNo just read from the grouped row is bound
			// as the second parameter.
			Cursor cur_d = readDB.rawQuery(sql, new String[] { amsUserId, beans[i].artistNo });

			// Only the first, newest row is read; later purchases by the same artist are ignored.
			cur_d.moveToFirst();
			beans[i].imageUrl = cur_d
					.getString(cur_d
							.getColumnIndex(TablePurchaseHistory.COL_IMAGE_URL));
			beans[i].fullsizeimage = cur_d
					.getString(cur_d
							.getColumnIndex(TablePurchaseHistory.COL_FILLSIZE_IMAGE));
			beans[i].packageUrl = cur_d
					.getString(cur_d
							.getColumnIndex(TablePurchaseHistory.COL_PACKAGE_URL));
			// Each per-artist cursor is closed inside the loop, so no more than two cursors are
			// open at a time.
			cur_d.close();

			cur_a.moveToNext();
		}
		cur_a.close();

		return beans;
	}

	/**
	 * 制限付き購入履歴情報削除
	 * @param amsUserId (not null) ユーザID
	 * @param yearMonth (not null) 指定年月
	 * @throws Exception
	 */
	public static void delete(/*@NotNull*/String amsUserId, /*@NotNull*/String yearMonth) throws Exception {

		// Both arguments are required; this builds the same WHERE text select uses, so it removes
		// the rows select would return for that user and month.
		if (amsUserId == null || yearMonth == null) {
			throw new NullPointerException(" amsUserId:" + amsUserId +
					"yearMonth:" + yearMonth);
		}

		if (!yearMonth.matches("[0-9]{4}/(0[1-9]|1[0-2])")) {
			throw new IllegalArgumentException(" yearMonth:" + yearMonth);
		}

		StringBuffer sb = new StringBuffer();
		sb.append(COL_AMS_USER_ID + "='" + amsUserId.replace("'", "''") + "'");
		sb.append(" AND (" + COL_PURCHASE_DATE + " LIKE '" + yearMonth + "%')");

		SQLiteDatabase wDb = DBController.getWriteDB();
		// Deletion goes through DBController with the literal WHERE text; nothing is returned, so
		// a caller cannot tell from here how many rows were removed.
		DBController.delete(wDb, NAME, sb.toString());
	}

	/**
	 * 購入履歴情報削除
	 * @param amsUserId (not null) ユーザID
	 * @throws Exception
	 */
	public static void delete(/*@NotNull*/String amsUserId) throws Exception {

		// Removes every purchase-history row of the user, whatever its date.
		if (amsUserId == null) {
			throw new NullPointerException(" amsUserId:" + amsUserId);
		}

		// Quote doubling as in the other WHERE builders keeps an apostrophe in the id inside the
		// literal.
		StringBuffer sb = new StringBuffer();
		sb.append(COL_AMS_USER_ID + "='" + amsUserId.replace("'", "''") + "'");

		SQLiteDatabase wDb = DBController.getWriteDB();
		DBController.delete(wDb, NAME, sb.toString());
	}

	/**
	 * 検索比較用文字正規化<br>
	 * ・『ヽ』、『ヾ』、『ヿ』、『゠』、『・』、半角/全角スペース削除<br>
	 * ・NFKC正規化後、『ゔ』は『うﾞ』に置き換える<br>
	 * @param src 対象文字列
	 * @return 正規化後の文字列
	 */
	public static String normalizeSearch(final String src) {
		// src must be non-null, since new StringBuffer(null) throws NullPointerException; insert,
		// selectByKeyword and getSuggestionsByKeyword all pass their text through here.
		StringBuffer strBuf = new StringBuffer(src);
		StringBuffer retBuf = new StringBuffer();
		for (int i = 0; i < strBuf.length(); i++) {
			char ch = strBuf.charAt(i);

			// First pass drops the listed characters one char at a time, e.g. "ア・イ ウ" becomes
			// "アイウ"; every other char is copied unchanged.
			switch (ch) {
			case '　':
			case ' ':
			case '゠':
			case 'ヽ':
			case 'ヾ':
			case 'ヿ':
			case '・':
				// 上記半角全角スペース、iteration mark、二重ハイフン、interpunct は不要なので削除
				break;
			default:
				retBuf.append(ch);
			}
		}
		// まずは文字の正規化
		String org = Normalizer.normalize(retBuf.toString(), java.text.Normalizer.Form.NFKC);
		// Second pass over the normalized text; retBuf is replaced rather than reused so the
		// first-pass result is not mixed in.
		StringBuffer srcBuf = new StringBuffer(org);
		retBuf = new StringBuffer();
		for (int i = 0; i < srcBuf.length(); i++) {
			char ch = srcBuf.charAt(i);

			// This replacement must run after NFKC, because NFKC would recompose う followed by the
			// half-width sound mark back into ゔ; the result lines up with what
			// convertKatakanaToHiragana writes for ヴ (its doc comment gives うﾞ), so a hiragana
			// keyword containing ゔ can match the hiragana columns.
			if (ch == 'ゔ') {
				retBuf.append("うﾞ");
			} else {
				retBuf.append(ch);
			}
		}

		return retBuf.toString();
	}

	/**
	 * 清音化カタカナ取得<br>
	 * ・カタカナのみ残す<br>
	 * ・『ヷ』はそのまま残し、『ヸ』は『ビィ』に、『ヹ』は『ヴェ』に、『ヺ』は『ヴォ』にそれぞれ置き換える<br>
	 * @param src 対象文字列
	 * @return 正規化後の文字列
	 */
	public static String normalizeKatakana(final String src) {
		// src must be non-null. No NFKC step runs here, so hiragana, Latin letters, spaces and
		// half-width katakana are all dropped; e.g. "アbイ" gives "アイ".
		StringBuffer strBuf = new StringBuffer(src);
		StringBuffer retBuf = new StringBuffer();
		// カタカナのみ残す
		for (int i = 0; i < strBuf.length(); i++) {
			char ch = strBuf.charAt(i);
			// カタカナは ァ～ヶ
			if ((ch >= 'ァ' && ch <= 'ヶ')) {
				// The range ァ..ヶ covers small and full-size katakana including ヴ; ヷ, ヸ, ヹ, ヺ and ー
				// lie outside it, so each is handled only by its own check below and is never
				// appended twice.
				retBuf.append(ch);
			}

			// ヷ はそのまま
			if (ch == 'ヷ') {
				retBuf.append('\u30f7');
			}

			// ビィ
			if (ch == 'ヸ') {
				// ヸ expands to two chars, so the output can be longer than the katakana kept from
				// the input.
				retBuf.append("ビィ");
			}

			// ヴェ
			if (ch == 'ヹ') {
				retBuf.append("ヴェ");
			}

			// ヴォ
			if (ch == 'ヺ') {
				retBuf.append("ヴォ");
			}

			// ー はそのまま
			if (ch == 'ー') {
				retBuf.append('ー');
			}
		}

		return retBuf.toString();
	}

	/**
	 * 清音化ひらがな取得<br>
	 * ・カタカナのみ抽出しひらがなに変換<br>
	 * ・『ヴ』は『うﾞ』に、『ヷ』は『わ゛』に、『ヸ』は『びぃ』に、『ヹ』は『うﾞぇ』に、『ヺ』は『うﾞぉ』にそれぞれ置き換える<br>
	 * @param src 対象文字列
	 * @return 正規化後の文字列
	 */
	public static String convertKatakanaToHiragana(final String src) {
		// src must be non-null; as in normalizeKatakana, only katakana, the four extended letters
		// and ー survive, but here they come out as hiragana.
		StringBuffer strBuf = new StringBuffer(src);
		StringBuffer retBuf = new StringBuffer();
		for (int i = 0; i < strBuf.length(); i++) {
			char ch = strBuf.charAt(i);
			// ヴ lies inside the ァ..ヶ range but is checked first so it gets its own form instead of
			// the shifted code point; the else stops the range shift from also applying.
			if (ch == 'ヴ') {
				retBuf.append("\u3046\uff9e");
			} else {
				// カタカナは ァ～ヶ (ヴは別処理)
				if ((ch >= 'ァ' && ch <= 'ヶ')) {
					// The katakana and hiragana blocks are parallel, so subtracting ァ and adding ぁ
					// shifts by 0x60: ア (U+30A2) becomes U+3042 あ, and ヶ (U+30F6) becomes U+3096.
					retBuf.append((char) (ch - 'ァ' + 'ぁ'));
				}

				// わ゛
				if (ch == 'ヷ') {
					// The extended letters outside the range map to the multi-char sequences
					// listed in the method's doc comment.
					retBuf.append("\u308f\u3099");
				}

				// びぃ
				if (ch == 'ヸ') {
					retBuf.append("\u3073\u3043");
				}

				// うﾞぇ
				if (ch == 'ヹ') {
					retBuf.append("\u3046\uff9e\u3047");
				}

				// うﾞぉ
				if (ch == 'ヺ') {
					retBuf.append("\u3046\uff9e\u3049");
				}

				// ー はそのまま
				if (ch == 'ー') {
					// ー is kept unchanged, so a reading such as アー becomes あー.
					retBuf.append('ー');
				}
			}
		}
		// The result fills the *_HIRAGANA columns at insert, which the keyword and suggestion
		// searches match against with a prefix LIKE.
		return retBuf.toString();
	}
}
