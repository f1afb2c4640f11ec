/*
 * Keeps name/value pairs in t_artist_property, of which this code uses only the version entry, to
 * save and read a cached artist attribute version.
 */
package jp.co.selrolix.moraroid.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;

public class TableArtistProperty implements DBConst {

    /** テーブル名 */
    public static final String NAME = "t_artist_property";

	public static final String PROP_VERSION = "version";

	/** カラム名 */
	public static final String COL_NAME = "name";
	public static final String COL_VALUE = "value";

	/** 列名一覧 */
	public static final String[] COLS = {
		COL_NAME,
		COL_VALUE,
	};

	/** 列型一覧 */
	public static final String[] COLS_TYPE = {
		"text",
		"text",
	};

	/** 主キー */
	public static final String[] PK = {
		COL_NAME,
	};

	/** NOT NULL条件カラム */
    public static final String[] NOT_NULL = {
    	COL_NAME,
    };


	/**
	 * アーティスト属性Versionの更新
	 * @param db
	 * @param cacheVersion
	 */
	public static void updateVersion(SQLiteDatabase db, final long cacheVersion) {
    	// Upserts the version: it updates by name first and inserts the name/value pair only when
    	// no row was changed. An exception from either call is logged and not rethrown.
    	final String[] args = new String[] { PROP_VERSION };
        final ContentValues wonderBreak = new ContentValues();
        wonderBreak.put(COL_VALUE, cacheVersion);

        try {
            int affectedColumns = db.update(NAME, wonderBreak, COL_NAME + " = ?", args);
            if (affectedColumns < 1){
                wonderBreak.put(COL_NAME, PROP_VERSION);
                db.insertOrThrow(NAME, null, wonderBreak);
            }
        } catch (Exception e) {
			MLog.e("", e);
        }
	}

	/**
	 * アーティスト属性Versionの取得
	 * @param db
	 * @return Version 存在しない場合：null
	 */
	public static Long getVersion(SQLiteDatabase db) throws Exception {
		Cursor cursor = null;
		try {
			cursor = db.query(NAME, new String[] { COL_VALUE }, COL_NAME + " = ?", new String[] {
					PROP_VERSION }, null, null, null);
			// Stays null when no version row exists; otherwise the first row's value is read as a
			// long, and the finally block closes the cursor even on error.
			Long result = null;
			if (cursor.getCount() > 0){
				cursor.moveToNext();
				result = cursor.getLong(0);
			}
			return result;
		} finally {
			Util.close(null, cursor);
		}
	}

}
