/*
 * Records one version number per file id in t_version. Callers pass a state for each file:
 * VERSION_STATE_NEW inserts a (fileId, version) row, VERSION_STATE_UPDATE rewrites the version of
 * the row with that fileId, and any other state, including VERSION_STATE_KEEP, writes nothing.
 * mergeVersion applies this to whole arrays and takes each array index as the file id.
 */
package jp.co.selrolix.moraroid.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;

/**
 * バージョンテーブル管理
 */
public final class TableVersion implements DBConst {

	/** テーブル名 */
	public static final String NAME = "t_version";
	/** 状態：新規 */
	public static final int VERSION_STATE_NEW = 0;
	/** 状態：更新 */
	public static final int VERSION_STATE_UPDATE = 1;
	/** 状態：変更なし */
	public static final int VERSION_STATE_KEEP = 2;
	/** file id */
	public static final String COL_FILE_ID = "fileId";

	/**
	 * ファイルバージョン
	 */
	public static final String COL_FILE_VERSION = "fileVersion";

	/** 列名一覧 */
	public static final String[] COLS = { COL_FILE_ID, COL_FILE_VERSION };
	/** 列の型を列挙 */
	public static final String[] COLS_TYPE = { "int(1)", "int(8)" };
	/** プライマリキー */
	public static final String[] PK = { COL_FILE_ID };
	/** NOT NULL */
	public static final String[] NOT_NULL = { COL_FILE_ID, COL_FILE_VERSION };

	/**
	 * 1件のバージョン情報を、新規の場合は追加し、更新の場合は更新する。
	 *
	 * @param verState
	 * @param ver
	 * @param fileId
	 * @throws Exception
	 */
	public static void updateVersion(int verState, long ver, int fileId) throws Exception {

		SQLiteDatabase db = DBController.getWriteDB();
		ContentValues values = new ContentValues();

		// An UPDATE for a fileId that has no row matches nothing and changes nothing.
		switch (verState) {
		case VERSION_STATE_NEW:
			values.put(TableVersion.COL_FILE_ID, fileId);
			values.put(TableVersion.COL_FILE_VERSION, ver);
			DBController.insert(db, TableVersion.NAME, values);
			MLog.d("updateVersion state:" + verState + " fileID:" + fileId + " version:" + ver);
			break;
		case VERSION_STATE_UPDATE:
			StringBuffer where = new StringBuffer(COL_FILE_ID);
			where.append("=").append(fileId);
			values.put(TableVersion.COL_FILE_VERSION, ver);
			DBController.update(db, TableVersion.NAME, values, where.toString());
			MLog.d("updateVersion state:" + verState + " fileID:" + fileId + " version:" + ver);
			break;
		default:
			break;
		}
		values.clear();
	}

	/**
	 * 全ファイルのバージョン情報を、新規の場合は追加し、更新の場合は更新する。
	 *
	 * @param verStateLst
	 * @param verLst
	 * @throws Exception
	 */
	public static void mergeVersion(int[] verStateLst, long[] verLst) throws Exception {

		int fileId = 0;
		SQLiteDatabase db = DBController.getWriteDB();
		ContentValues values = new ContentValues();

		// バージョン更新すべき項目のみ更新する。
		int loopLen = verLst.length;
		// Index i of verLst is file id i, so verStateLst needs at least verLst.length entries; a
		// verLst of length 3 handles ids 0, 1 and 2.
		for (fileId = 0; fileId < loopLen; fileId++) {

			StringBuffer where;

			// version.json対象外のファイルIDはスキップする
			if (Util.isInList(FILE_ID_NOT_VERSIONJSON_LIST, fileId)) {

				MLog.d("ver_1.0.0:mergeVersion skip NOT_VERSIONJSON_LIST　FileId:" + fileId);
			} else {

				switch (verStateLst[fileId]) {
				case VERSION_STATE_NEW:
					values.put(TableVersion.COL_FILE_ID, fileId);
					values.put(TableVersion.COL_FILE_VERSION, verLst[fileId]);
					DBController.insert(db, TableVersion.NAME, values);
					MLog.d("updateVersion state:" + verStateLst[fileId] + " fileID:" + fileId + " version:" + verLst[fileId]);
					break;
				case VERSION_STATE_UPDATE:
					where = new StringBuffer(COL_FILE_ID);
					where.append("=").append(fileId);
					values.put(TableVersion.COL_FILE_VERSION, verLst[fileId]);
					DBController.update(db, TableVersion.NAME, values, where.toString());
					MLog.d("updateVersion state:" + verStateLst[fileId] + " fileID:" + fileId + " version:" + verLst[fileId]);
					break;
				default:
					break;
				}
				// The same ContentValues is reused for every id, so it is cleared after each
				// write; otherwise the fileId put for a NEW id would be carried into the next id's
				// values.
				values.clear();
			}
		}
	}
}
