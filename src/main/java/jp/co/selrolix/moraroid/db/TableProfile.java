/*
 * Holds the device profile: the last logged-in user ID and a blob of device info. insert creates a
 * row with both columns null. The updaters pass a null where clause, so they change every row, and
 * the getters read one column from the row the select cursor points at.
 */
package jp.co.selrolix.moraroid.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * ログインユーザ情報テーブル
 */
public class TableProfile implements DBConst{
	
	/** テーブル名 */
	public static final String NAME = "t_profile";
	
	/** 直近ログインユーザのAMSユーザID */
	public static final String COL_LAST_LOGIN = "lastLogin";
	
	/** 端末情報 */
	public static final String COL_STATIC_INFO = "staticInfo";
	
	
	/** テーブルカラムリスト */
	public static final String[] COLS = {COL_LAST_LOGIN, COL_STATIC_INFO};
	
	/** テーブルカラムの型リスト */
	public static final String[] COLS_TYPE = {"text", "blob"};

	/** テーブルPKリスト */
	public static final String[] PK = null;
	
	/** テーブルNOTNULLリスト */
	public static final String[] NOT_NULL = null;
	
	
	/**
	 * 空データ(ログインユーザ情報なし)insert
	 * @param db オープンされたDB
	 * @throws Exception
	 */
	public static void insert(SQLiteDatabase db) throws Exception{
		
		ContentValues values = new ContentValues();
		// Both columns start null, meaning no user has logged in yet.
		values.putNull(COL_LAST_LOGIN);
		values.putNull(COL_STATIC_INFO);
		// Writes through the open db handle passed in, not through DBController.
		db.insert(NAME, null, values);
	}
	
	
	/**
	 * 直近ログインユーザ更新
	 * @param amsUserId
	 * @throws Exception
	 */
	public static void updateLastLogin(String amsUserId) throws Exception{
		
		ContentValues values = new ContentValues();
		values.put(COL_LAST_LOGIN, amsUserId);
		// A null where clause updates every row in the table.
		DBController.update(DBController.getWriteDB(), NAME, values, null);
	}
	
	
	/**
	 * 直近ログインユーザ取得
	 * @return 直近ログインユーザ
	 * @throws Exception
	 */
	public static String getLastLoginUser() throws Exception{
		
		Cursor c = DBController.select(NAME, null);
		String res = c.getString(c.getColumnIndex(COL_LAST_LOGIN));
		c.close();
		return res;
	}
	
	
	/**
	 * 端末情報更新
	 * @param staticInfo
	 * @throws Exception
	 */
	public static void updateStaticInfo(byte[] staticInfo) throws Exception{
		
		ContentValues values = new ContentValues();
		// A null argument clears the column through putNull instead of being passed to put.
		if(staticInfo == null){
			values.putNull(COL_STATIC_INFO);
		}else{
			values.put(COL_STATIC_INFO, staticInfo);
		}
		DBController.update(DBController.getWriteDB(), NAME, values, null);
	}
	
	
	/**
	 * 端末情報取得
	 * @return 端末情報
	 * @throws Exception
	 */
	public static byte[] getStaticInfo() throws Exception{
		
		Cursor c = DBController.select(NAME, null);
		// getBlob yields null when the column holds null, as it does after insert.
		byte[] res = c.getBlob(c.getColumnIndex(COL_STATIC_INFO));
		c.close();
		return res;
	}
}
