/*
 * Caches banner entries in t_banner, grouped by a numeric kind. insert writes one row per
 * PackageMoaiBean with the caller's kind but without an id or image. updateImage later stores
 * image bytes into a row chosen by id, and selectImageBinary reads them back. select turns all
 * rows of one kind into a BannerListBean, using getWhereKind for the condition.
 */
package jp.co.selrolix.moraroid.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.selrolix.moraroid.bean.BannerBean;
import jp.co.selrolix.moraroid.bean.BannerListBean;
import jp.co.selrolix.moraroid.bean.PackageMoaiBean;

public final class TableBanner implements DBConst {
	/** テーブル名 */
	public static final String NAME = "t_banner";

	/** カラム名 */
	public static final String COL_ID = "id";
	public static final String COL_TITLE = "title";
	public static final String COL_BANNER_KIND = "bannerKind";
	public static final String COL_AP_TARGET_BLANK = "apTargetBlank";
	public static final String COL_IMAGE_URL = "imageUrl";
	public static final String COL_INTENT_TYPE = "intentType";
	public static final String COL_INTENT_URL = "intentUrl";
	public static final String COL_MATERIAL_NO = "materialNo";
	public static final String COL_ARTIST_NAME = "artistName";
	public static final String COL_PACKAGE_PAGE_URL = "packagePageUrl";
    public static final String COL_PACKAGE_TITLE = "packageTitle";
    public static final String COL_PACKAGE_URL = "packageUrl";
    public static final String COL_DISP_STARTDATE = "dispStartDate";
    public static final String COL_START_DATE = "startDate";
    public static final String COL_IMAGE_BIN = "imageBin";

	/** 列名一覧 */
	public static final String[] COLS = { COL_ID, // id
			COL_TITLE, // タイトル
			COL_BANNER_KIND, // バナー種別
			COL_AP_TARGET_BLANK, // 別ウインドウフラグ
			COL_IMAGE_URL, // イメージURL
			COL_INTENT_TYPE, // intentType
			COL_INTENT_URL, // intentUrl
			COL_MATERIAL_NO, // 楽曲番号
			COL_ARTIST_NAME, // アーティスト名
			COL_PACKAGE_PAGE_URL, // パッケージページのURL
			COL_PACKAGE_TITLE, // パッケージタイトル
			COL_PACKAGE_URL, // urlパッケージ情報
			COL_DISP_STARTDATE, // 掲載開始日
			COL_START_DATE, // 配信開始日
			COL_IMAGE_BIN // img
	};

	/** 列型一覧 */
	public static final String[] COLS_TYPE = { "integer", // id
			"text", // タイトル
			"int(1)", // バナー種別
			"text", // 別ウインドウフラグ
			"text", // イメージURL
			"text", // intentType
			"text", // intentUrl
			"int(4)", // 楽曲番号
			"text", // アーティスト名
			"text", // パッケージページのURL
			"text", // パッケージタイトル
			"text", // urlパッケージ情報
			"text", // 掲載開始日
			"text", // 配信開始日
			"blob" // img
	};

	/** NOT NULL条件カラム */
	public static final String[] NOT_NULL = { COL_MATERIAL_NO, COL_BANNER_KIND, COL_INTENT_TYPE, COL_IMAGE_URL };

	/** 主キー */
	public static final String[] PK = { COL_ID };

	/**
	 * A null array inserts nothing.
	 */
	public static void insert(PackageMoaiBean[] pkgs, int kind) throws Exception {
		if (pkgs == null) {
			return;
		}

		final SQLiteDatabase wdb = DBController.getWriteDB();
		int len = pkgs.length;
		// One ContentValues is reused for all beans and cleared after each insert, so every row
		// starts from an empty set of values.
		final ContentValues cv = new ContentValues();
		for (int i = 0; i < len; i++) {
			final PackageMoaiBean bean = pkgs[i];
			cv.put(COL_TITLE, bean.title);
			cv.put(COL_BANNER_KIND, kind);
			cv.put(COL_AP_TARGET_BLANK, bean.apTargetBlank);
			cv.put(COL_IMAGE_URL, bean.imageUrl);
			cv.put(COL_INTENT_TYPE, bean.intentType);
			cv.put(COL_INTENT_URL, bean.intentUrl);
			cv.put(COL_MATERIAL_NO, bean.materialNo);
			cv.put(COL_ARTIST_NAME, bean.artistName);
			cv.put(COL_PACKAGE_PAGE_URL, bean.packagePageUrl);
			cv.put(COL_PACKAGE_TITLE, bean.packageTitle);
			cv.put(COL_PACKAGE_URL, bean.packageUrl);
			cv.put(COL_DISP_STARTDATE, bean.dispStartDate);
			cv.put(COL_START_DATE, bean.startDate);
			// No id and no image are written here; updateImage fills COL_IMAGE_BIN later, keyed by
			// id.
			DBController.insert(wdb, TableBanner.NAME, cv);
			cv.clear();
		}

	}

	/**
	 * Returns the imageBin blob of the row whose id equals index, for example id=7, or null when
	 * no such row exists; the cursor is closed on both paths.
	 */
	public static byte[] selectImageBinary(int index) throws Exception {
	    final Cursor cur = DBController.select(NAME,
	            TableBanner.COL_ID + "=" + index);
	    if (cur.getCount() == 0) {
	        cur.close();
	        return null;
	    }
	    final byte[] ret = cur.getBlob(cur.getColumnIndex(TableBanner.COL_IMAGE_BIN));
	    cur.close();
	    return ret;
	}

	/**
	 * The array is sized to the cursor's row count, so a kind with no rows yields a BannerListBean
	 * whose packageList is an empty array rather than null.
	 */
	public static BannerListBean select(int kind) throws Exception {
		final Cursor cur = DBController.select(NAME, getWhereKind(kind));

		int len = cur.getCount();
		final BannerListBean banners = new BannerListBean();
		BannerBean[] beans = new BannerBean[len];
		banners.packageList = beans;

		for (int i = 0; i < len; i++) {
			// Each column is looked up by name, and the cursor advances once after each bean is
			// filled.
			beans[i] = new BannerBean();
			beans[i].id = cur.getInt(cur.getColumnIndex(COL_ID));
			beans[i].title = cur.getString(cur.getColumnIndex(COL_TITLE));
			beans[i].apTargetBlank = cur.getString(cur.getColumnIndex(COL_AP_TARGET_BLANK));
			beans[i].imageUrl = cur.getString(cur.getColumnIndex(COL_IMAGE_URL));
			beans[i].intentType = cur.getString(cur.getColumnIndex(COL_INTENT_TYPE));
			beans[i].intentUrl = cur.getString(cur.getColumnIndex(COL_INTENT_URL));
			beans[i].materialNo = cur.getInt(cur.getColumnIndex(COL_MATERIAL_NO));
			beans[i].artistName = cur.getString(cur.getColumnIndex(COL_ARTIST_NAME));
			beans[i].packagePageUrl = cur.getString(cur.getColumnIndex(COL_PACKAGE_PAGE_URL));
			beans[i].packageTitle = cur.getString(cur.getColumnIndex(COL_PACKAGE_TITLE));
			beans[i].packageUrl = cur.getString(cur.getColumnIndex(COL_PACKAGE_URL));
			beans[i].dispStartDate = cur.getString(cur.getColumnIndex(COL_DISP_STARTDATE));
			beans[i].startDate = cur.getString(cur.getColumnIndex(COL_START_DATE));
			beans[i].image = cur.getBlob(cur.getColumnIndex(COL_IMAGE_BIN));

			cur.moveToNext();
		}
		cur.close();
		return banners;
	}

	/**
	 * For kind 2 this returns bannerKind=2, the condition that select uses.
	 */
	public static String getWhereKind(final int kind) {
		final StringBuffer sb = new StringBuffer();
		sb.append(COL_BANNER_KIND).append("=").append(kind);
		return sb.toString();
	}

	/**
	 * Writes only imageBin, into the row whose id equals the given id, for example id=7; the other
	 * columns are not part of the update.
	 */
	public static void updateImage(byte[] bin, int id) throws Exception {
		final StringBuffer sb = new StringBuffer();
		sb.append(COL_ID).append("=").append(id);
		ContentValues cv = new ContentValues();
		cv.put(COL_IMAGE_BIN, bin);

		final SQLiteDatabase wdb = DBController.getWriteDB();
		DBController.update(wdb, NAME, cv, sb.toString());
	}

}
