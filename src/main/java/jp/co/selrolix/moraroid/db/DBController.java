/*
 * Owns one shared SQLite helper for the app. It builds every table when the database file is first
 * created and migrates older schemas in onUpgrade. It also offers static wrappers for
 * transactions, queries, inserts, updates and deletes. The static instance comes either from
 * createDB with a caller's Context or lazily from getInstance using StaticInfo's base context, and
 * the static query and transaction methods all reach the database through getInstance. Schema
 * building goes through createTable, which turns parallel column, type, primary-key and not-null
 * arrays into one CREATE TABLE statement, followed by optional single-column indexes. Failures
 * during creation or upgrade are posted to an ExceptionHandler as a DBException and then rethrown,
 * so the database open that triggered them fails.
 */
package jp.co.selrolix.moraroid.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Message;

import jp.co.selrolix.moraroid.core.ExceptionHandler;
import jp.co.selrolix.moraroid.core.ExceptionListener;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;

/**
 * データベース制御を行う.
 */

public class DBController extends SQLiteOpenHelper implements ExceptionListener {

	/** インスタンス */
	private static DBController mController;

	/** バージョン. */
	private static final int DATABASE_VERSION = 17;
	
	/** データベースファイル名. */
	public static final String DATABASE_NAME = "mora.db";

	/**
	 * The null CursorFactory selects the default cursors. On the first open, the framework
	 * compares DATABASE_VERSION with the version stored in the file to decide between onCreate and
	 * onUpgrade.
	 */
	public DBController(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * 初回のみに呼ばれる、インスタンス.
	 * @param context コンテキスト
	 */
	public static void createDB(Context context) {
		// Only the first call builds the helper; later calls with a different Context leave the
		// existing instance in place.
		if (mController == null) {
			mController = new DBController(context);
		}
	}

	/**
	 * 初回以後に呼ばれる、インスタンス.
	 * @return mControllerを返す。
	 */
	public static DBController getInstance() {
		// Falls back to StaticInfo's base context when createDB has not run yet. If no context
		// exists either, it throws instead of building a helper that could never open.
		if (mController == null) {
			Context context = StaticInfo.getBaseContext();
			if (context == null) {
				throw new NullPointerException("DBController get Instance :context null");
			}
			mController = new DBController(context);
		}
		return mController;
	}

	/**
	 * トランザクションの開始.
	 */
	public static void transaction() {
		// SQLiteDatabase transactions are bound to the calling thread, so the same thread must
		// finish this one with commit or endTransaction.
		getInstance().getWritableDatabase().beginTransaction();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The framework calls this only when the file has no schema version yet, and it runs the
		// whole build inside the framework's own transaction.
		try {
			createTableMain(db);
		} catch (Exception e) {
			// The failure goes to the UI as a Handler message carrying a DBException. The rethrow
			// then makes the open fail, the schema changes roll back, and onCreate runs again on
			// the next open.
			ExceptionHandler exceptionhandler = new ExceptionHandler(StaticInfo.getBaseActivity());
			Message msgError = exceptionhandler.obtainMessage();
			msgError.obj = (Exception) new DBException(e);
			exceptionhandler.sendMessage(msgError);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void doException(Exception exception) {
	}

	/***
	 *
	 * アップデート時の処理.
	 *
	 * @param db データベース
	 * @param oldVersion 以前のバージョン
	 * @param newVersion 新バージョン
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		MLog.i("DBController onUpgrade %d -> %d", oldVersion, newVersion);
		try {
			// 旧バージョン以降の移行処理を順に全て適用するため、各caseにbreakを置かない
			switch(oldVersion) {
			// Entry is at oldVersion and execution falls through every later case in order. For
			// example, oldVersion 14 runs cases 14, 15 and 16: it creates the purchase-history
			// tables, then the webview-notice table, then re-checks all three.
			case 1:  // v1
				{
					MLog.i("DBController onUpgrade case:1");
					// Dropping and recreating discards the old rows and applies the current
					// TableBanner column set.
					dropTable(db, "t_banner");
					createBanner(db);
				}
			case 2:  // v2
				{
					MLog.i("DBController onUpgrade case:2");
					// createTable issues a plain create table with no existence check, so these
					// steps assume neither table exists yet in the database being migrated.
					createNextBreak(db);
					createSearchHistory(db);
				}
			case 3:  // v3
				{
					MLog.i("DBController onUpgrade case:3");
				}
			case 4:  // v4
				{
					MLog.i("DBController onUpgrade case:4");
					dropTable(db, "t_rank");
					createRanking(db);
				}
			case 5:  // v5
				{
					MLog.i("DBController onUpgrade case:5");
				}
			case 6:  // v6
				{
					MLog.i("DBController onUpgrade case:6");
					// The table name contains an escaped non-ASCII character. It must match the
					// escape in createFeature exactly; otherwise the drop misses the real table
					// and the following create fails on it.
					dropTable(db, "t_\uff46eature");
					createFeature(db);
					dropTable(db, "t_nextbreak");
					createNextBreak(db);
				}
			case 7:  // v7
				{
					MLog.i("DBController onUpgrade case:7");
					// With a null where, every t_pickup row is deleted through
					// DBUtil.deleteWithDeleteMaterial before the drop, because dropping alone
					// would bypass that helper.
					DBUtil.deleteWithDeleteMaterial(db, "t_pickup", null);
					dropTable(db, "t_pickup");
					createPickup(db);
				}
			case 8:  // v8
				{
					MLog.i("DBController onUpgrade case:8");
				}
			case 9:  // v9
				{
					MLog.i("DBController onUpgrade case:9");
					// t_rank keeps its structure here; only its rows are cleared, while the other
					// three tables are rebuilt.
					DBUtil.deleteWithDeleteMaterial(db, "t_rank", null);
					DBUtil.deleteWithDeleteMaterial(db, "t_pickup", null);
					dropTable(db, "t_pickup");
					createPickup(db);
					dropTable(db, "t_nextbreak");
					createNextBreak(db);
					dropTable(db, "t_\uff46eature");
					createFeature(db);
					// Empties t_version after the content tables have been rebuilt; case 13
					// repeats this after rebuilding t_pickup.
					DBUtil.delete(db, "t_version");
					MLog.i("DBController onUpgrade end");
				}
			case 10: // v10
				{
					MLog.i("DBController onUpgrade case:10");
				}
			case 11: // v11
				{
					MLog.i("DBController onUpgrade case:11");
					// ALTER TABLE ADD COLUMN fails if the column already exists, and the error
					// reaches the outer catch. This step therefore relies on t_material lacking
					// these three columns whenever oldVersion is 11 or lower.
					alterMaterial(db);
				}
			case 12: // v12
				{
					MLog.i("DBController onUpgrade case:12");
					// Like alterMaterial, this fails if distFlg is already present, which would
					// abort the whole migration.
					alterBookMarkDistFlg(db);
				}
			case 13: // v13
				{
					MLog.i("DBController onUpgrade case:13");
					DBUtil.deleteWithDeleteMaterial(db, "t_pickup", null);
					dropTable(db, "t_pickup");
					createPickup(db);
					DBUtil.delete(db, "t_version");
				}
			case 14: // v14
				{
					MLog.i("DBController onUpgrade case:14");
					// These two creates have no existence check. Case 16 below creates only the
					// tables that are still missing, so it does not repeat these creates.
					createPurchaseHistory(db);
					createPurchaseHistoryMonth(db);
				}
			case 15: // v15
				{
					MLog.i("DBController onUpgrade case:15");
					createMoraWebViewNotice(db);
				}
			case 16: // v16
				{
					MLog.i("DBController onUpgrade case:16");
					// Each create is guarded by isTableExists. After cases 14 and 15 have already
					// made the tables, this step does nothing instead of raising a create-table
					// error.
					if (!isTableExists(db, "t_webview_notice")) {
						createMoraWebViewNotice(db);
					}
					if (!isTableExists(db, "t_purchase_history")) {
						createPurchaseHistory(db);
					}
					if (!isTableExists(db, "t_purchase_history_month")) {
						createPurchaseHistoryMonth(db);
					}
				}
			// Any oldVersion without a case, such as 0, lands here and runs no migration.
			default:
			}
			MLog.i("DBController onUpgrade end");
		} catch (Exception e) {
			// The framework runs onUpgrade inside a transaction. Rethrowing rolls back every step
			// done so far and leaves the stored version at oldVersion, so the whole chain is
			// retried on the next open.
			MLog.e("DBController error:" + e.getMessage(), e);
			ExceptionHandler exceptionhandler = new ExceptionHandler(StaticInfo.getBaseActivity());
			Message msgError = exceptionhandler.obtainMessage();
			msgError.obj = (Exception) new DBException(e);
			exceptionhandler.sendMessage(msgError);
			throw new RuntimeException(e);
		}
	}

	/**
	 * テーブルの作成.
	 * @param db データベース
	 * @throws Exception 例外発生時の情報
	 */
	private void createTableMain(SQLiteDatabase db) throws Exception {

		//-- プロフィール情報保存用テーブル
		createTable(
				db,
				"t_profile",
				TableProfile.COLS,
				TableProfile.COLS_TYPE,
				TableProfile.PK,
				TableProfile.NOT_NULL,
				null);

		// Runs against the same db right after t_profile is created, so it happens inside
		// onCreate's transaction.
		TableProfile.insert(db);

		// バージョン情報テーブル
		createVersion(db);

		//-- アカウント保存用テーブル
		createTable(
				db,
				"t_account",
				TableAccount.COLS,
				TableAccount.COLS_TYPE,
				TableAccount.PK,
				TableAccount.NOT_NULL,
				null);

		//-- おしらせ保存用テーブル
		createTable(
				db,
				"t_notice",
				TableNotice.COLS,
				TableNotice.COLS_TYPE,
				TableNotice.PK,
				TableNotice.NOT_NULL,
				TableNotice.INDEX);

		//-- 素材保存用テーブル
		createTable(
				db,
				"t_material",
				TableMaterial.COLS,
				TableMaterial.COLS_TYPE,
				TableMaterial.PK,
				TableMaterial.NOT_NULL,
				null);

		// These helpers are shared with onUpgrade. A column change in one of these tables
		// therefore reaches both fresh installs and the drop-and-recreate migration steps.
		createBanner(db);
		createPickup(db);
		createCommingsoon(db);
		createRanking(db);
		createFeature(db);
		createNextBreak(db);
		createSearchHistory(db);

		//-- ブックマーク保存用テーブル
		createTable(
				db,
				"t_bookmark",
				TableBookmark.COLS,
				TableBookmark.COLS_TYPE,
				TableBookmark.PK,
				TableBookmark.NOT_NULL,
				null);
		// Builds one composite unique index over all MULTI_UNIQUE_INDEX columns. A second bookmark
		// with the same combination makes insertOrThrow fail, and insert reports it as a
		// DBException.
		createMultiIndex(
				db,
				"t_bookmark",
				TableBookmark.MULTI_UNIQUE_INDEX,
				true);

		// メンテナンス履歴テーブル
		createMaintenance(db);

		// 購入日時取得テーブル
		createPurchaseHistory(db);

		// 月別購入日時取得テーブル
		createPurchaseHistoryMonth(db);

		// MoraWebViewNotice
		createMoraWebViewNotice(db);

		Util.L("************** EMD table is call");
	}

	private static void createVersion(SQLiteDatabase db) throws Exception {
		createTable(
				db,
				"t_version",
				TableVersion.COLS,
				TableVersion.COLS_TYPE,
				TableVersion.PK,
				TableVersion.NOT_NULL,
				null);
	}

	/**
	 * 広告テーブル.
	 */
	private static void createBanner(SQLiteDatabase db) throws Exception {
		createTable(
				db,
				"t_banner",
				TableBanner.COLS,
				TableBanner.COLS_TYPE,
				TableBanner.PK,
				TableBanner.NOT_NULL,
				null);
	}

	/**
	 * ピックアップ.
	 */
	private static void createPickup(SQLiteDatabase db) throws Exception {
		createTable(
				db,
				"t_pickup",
				TablePickup.COLS,
				TablePickup.COLS_TYPE,
				TablePickup.PK,
				TablePickup.NOT_NULL,
				TablePickup.INDEX);
	}

	/**
	 * 今後配信予定.
	 */
	private static void createCommingsoon(SQLiteDatabase db) throws Exception {
		createTable(
				db,
				"t_comingsoon",
				TableComingSoon.COLS,
				TableComingSoon.COLS_TYPE,
				TableComingSoon.PK,
				TableComingSoon.NOT_NULL,
				null);
	}

	/**
	 * ランキング.
	 */
	private static void createRanking(SQLiteDatabase db) throws Exception {
		createTable(
				db,
				"t_rank",
				TableRank.COLS,
				TableRank.COLS_TYPE,
				TableRank.PK,
				TableRank.NOT_NULL,
				null);
	}

	/**
	 * 特集.
	 */
	private static void createFeature(SQLiteDatabase db) throws Exception {
		createTable(
				db,
				"t_\uff46eature",
				TableFeature.COLS,
				TableFeature.COLS_TYPE,
				TableFeature.PK,
				TableFeature.NOT_NULL,
				null);
	}

	/**
	 * ネクストブレイク.
	 */
	private static void createNextBreak(SQLiteDatabase db) throws Exception {
		MLog.d("ver_1.0.1:DBController createNextBreak()");
		createTable(
				db,
				"t_nextbreak",
				TableNextBreak.COLS,
 				TableNextBreak.COLS_TYPE,
				TableNextBreak.PK,
				TableNextBreak.NOT_NULL,
				null);
	}

	/**
	 * サーチ履歴.
	 */
	private static void createSearchHistory(SQLiteDatabase db) throws Exception {
		MLog.d("ver_1.0.1:DBController createSearchHistory()");
		createTable(
				db,
				"t_search_history",
				TableSearchHistory.COLS,
				TableSearchHistory.COLS_TYPE,
				TableSearchHistory.PK,
				TableSearchHistory.NOT_NULL,
				null);
	}

	/**
	 * メンテナンス履歴.
	 */
	private static void createMaintenance(SQLiteDatabase db) throws Exception {
		createTable(
				db,
				"t_maintenance",
				TableMaintenance.COLS,
				TableMaintenance.COLS_TYPE,
				TableMaintenance.PK,
				TableMaintenance.NOT_NULL,
				TableMaintenance.INDEX);
	}

	/**
	 * 購入日取得テーブル.
	 */
	private static void createPurchaseHistory(SQLiteDatabase db) throws Exception {
		MLog.d("createPurchaseHistory");
		// A null pk makes createTable leave out the primary key clause, so rows are identified
		// only by SQLite's implicit rowid. The same holds for the two tables below.
		createTable(
				db,
				"t_purchase_history",
				TablePurchaseHistory.COLS,
				TablePurchaseHistory.COLS_TYPE,
				null,
				TablePurchaseHistory.NOT_NULL,
				null);
	}

	/**
	 * 月別購入日取得テーブル.
	 */
	private static void createPurchaseHistoryMonth(SQLiteDatabase db) throws Exception {
		MLog.d("createPurchaseHistoryMonth");
		createTable(
				db,
				"t_purchase_history_month",
				TablePurchaseHistoryMonth.COLS,
				TablePurchaseHistoryMonth.COLS_TYPE,
				null,
				TablePurchaseHistoryMonth.NOT_NULL,
				null);
	}

	/**
	 * MoraWebViewNoticeテーブル.
	 */
	private static void createMoraWebViewNotice(SQLiteDatabase db) throws Exception {
		MLog.d("createMoraWebViewNotice");
		createTable(
				db,
				"t_webview_notice",
				TableMoraWebViewNotice.COLS,
				TableMoraWebViewNotice.COLS_TYPE,
				null,
				TableMoraWebViewNotice.NOT_NULL,
				null);
	}

	private static void alterMaterial(SQLiteDatabase db) throws Exception  {
		// SQLite adds one column per ALTER TABLE statement, hence three statements. If a later one
		// fails, the rethrow rolls back the earlier additions together with the surrounding
		// upgrade transaction.
		try {
			String query = "ALTER TABLE t_material ADD COLUMN mediaFormatNo int(4)";
			MLog.d("alterMaterial:" + query);
			db.execSQL(query);

			query = "ALTER TABLE t_material ADD COLUMN mediaType int(4)";
			MLog.d("alterMaterial:" + query);
			db.execSQL(query);

			query = "ALTER TABLE t_material ADD COLUMN couponProduct text";
			MLog.d("alterMaterial:" + query);
			db.execSQL(query);

		} catch (Exception e) {
			MLog.d("alterMaterial error:" + e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * ブックマークテーブルにdistFlg列を追加する.
	 * @param db DB
	 * @throws Exception 例外発生時の情報
	 */
	private static void alterBookMarkDistFlg(SQLiteDatabase db) throws Exception {
		try {
			// The default fills distFlg in existing rows, so bookmarks saved before the upgrade
			// read as '0' rather than null.
			String query = "ALTER TABLE t_bookmark ADD COLUMN distFlg text default '0'";
			MLog.d("alterBookMarkDistFlg:" + query);
			db.execSQL(query);

		} catch (Exception e) {
			MLog.d("alterBookMarkDistFlg error:" + e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * テーブル生成.
	 * @param db DB
	 * @param table table
	 * @param col col
	 * @param colType colType
	 * @param pk pk
	 * @param notNull notNull
	 * @param index index
	 * @throws Exception Exception
	 */
	protected static void createTable(SQLiteDatabase db, String table, String col[], String colType[], String pk[], String notNull[], String index[]) throws Exception {
		// colType is indexed with the same i as col, so it needs at least col.length entries.
		if (table == null) throw new NullPointerException("table = null ");
		if (col == null) throw new NullPointerException("col = null table:" + table);
		if (colType == null) throw new NullPointerException("colType = null table:" + table);
		if (col.length != col.length) throw new NullPointerException("col count dont match coltype count  table:" + table);
		StringBuilder sb = new StringBuilder();
		sb.append("create table ");
		sb.append(table);
		sb.append(" (");

		// Example: col {id, name}, colType {integer, text}, notNull {id} and pk {id} produce
		// create table t (id integer not null, name text, primary key (id)), apart from extra
		// spaces that SQLite ignores.
		for (int i = 0; i < col.length; i++) {
		    sb.append(col[i]);
		    sb.append(" ");
		    sb.append(colType[i]);
		    sb.append(" ");

		    if (notNull != null) {
		    	for (int n = 0; n < notNull.length; n++) {
		    		// Every notNull entry is compared with the current column name. An entry that
		    		// names no column in col adds nothing.
		    		if (col[i].equals(notNull[n])) sb.append(" not null ");
		    	}
		    }

		    if (i != col.length -1) sb.append(", ");
		}

		// With a null pk, no table constraint is appended after the column list.
		if (pk != null) {
			sb.append(" ,primary key (");
			for (int i = 0; i < pk.length; i++) {
				sb.append(pk[i]);
				if (i != pk.length -1) sb.append(", ");
			}
			sb.append(") ");
		}

		sb.append(");");
		// The table must exist before createIndex runs, because the index statements refer to its
		// columns.
		db.execSQL(sb.toString());

		if (index != null) {
		   createIndex(db, table, index);
		}

	}

	/**
	 * Copies rows from baseTable into copyTable for only those col entries that baseTable actually
	 * has. baseTable's column names are read from a query cursor.
	 */
	protected static void copyTable(SQLiteDatabase db, String baseTable, String copyTable, String[] col) throws Exception {
		if (baseTable == null) throw new NullPointerException("baseTable = null ");
		if (copyTable == null) throw new NullPointerException("copyTable = null ");

		if (col.length != col.length) throw new NullPointerException("col count dont match coltype count  table:" + baseTable);

		Cursor cur = db.query(baseTable, null, null, null, null, null, null);
		String col2[] = null;
		if (cur != null) {
			col2 = cur.getColumnNames();
		}

		StringBuilder sb = new StringBuilder();
		sb.append("insert into ");
		sb.append(copyTable);
		sb.append(" (");
		StringBuilder sb2 = new StringBuilder();

		if (col != null && col.length > 0) {
			for (int i = 0; i < col.length; i++) {
				boolean b = isHaveThisColumn(col2, col[i]);
				if (b) {
					sb2.append(col[i]);
					if (i != col.length -1) {
						sb2.append(",");
					}
				}
			}
			String addStr = sb2.toString();
			// Removes a single trailing comma left when the last listed column is missing.
			// Example: col {a, b, c} with baseTable holding a and b builds "a,b," and trims it to
			// "a,b".
			if (addStr.lastIndexOf(",") == addStr.length() - 1) {
				addStr = addStr.substring(0, addStr.length() -1);
				Util.L("---------------------------------addStr:" + addStr);
			}
			sb.append(addStr);
		}

		sb.append(") select ");

		// The select list is rebuilt with the same filter. Both lists then name the same columns
		// in the same order, and values line up by position: insert into copy (a,b) select a,b
		// from base.
		sb2 = new StringBuilder();
		if (col != null && col.length > 0) {
			for (int i = 0; i < col.length; i++) {
				boolean b = isHaveThisColumn(col2, col[i]);
				if (b) {
					sb2.append(col[i]);
					if (i != col.length -1) {
						sb2.append(",");
					}
				}
			}
			String addStr = sb2.toString();
			if (addStr.lastIndexOf(",") == addStr.length() - 1) {
				addStr = addStr.substring(0, addStr.length() -1);
				Util.L("---------------------------------addStr2:" + addStr);
			}
			sb.append(addStr);
		} else {
			sb.append("* ");
		}

		sb.append(" from ");
		sb.append(baseTable);
		sb.append(";");

		Util.L("---------------version up !!! sql " + sb.toString());

		db.execSQL(sb.toString());

		cur.close();
	}

	/**
	 * Does a linear scan with equalsIgnoreCase, matching the case-insensitive way SQLite treats
	 * column names. Returns false when no old column matches.
	 */
	private static boolean isHaveThisColumn(String[] oldCol, String thisCol) {
		boolean rtn = false;
		for (int i = 0; i < oldCol.length; i++) {
			if (oldCol[i].equalsIgnoreCase(thisCol)) {
				rtn = true;
				break;
			}
		}
		return rtn;
	}

	/**
	 * インデックスの作成.
	 * @param db データベース
	 * @param table テーブル名
	 * @param index カラム情報
	 * @throws Exception 例外発生時の情報
	 */
	private static void createIndex(SQLiteDatabase db, String table, String index[]) throws Exception {
		if (table == null) throw new NullPointerException("table = null");
		if (index == null) throw new NullPointerException("index = null table:" + table);

		for (int i = 0; i <index.length; i++) {
			// Each column gets its own index named idx_<table>_<column>; for example, column x on
			// t_notice gives create index idx_t_notice_x on t_notice(x). A plain create index
			// fails if the name already exists, so this runs only right after the table is
			// created.
			db.execSQL("create index idx_" + table + "_" + index[i] + " on " + table + "(" + index[i] + ");");
		}
	}

	/**
	 * インデックスの作成.「複合」
	 * @param db データベース
	 * @param table テーブル名
	 * @param index カラム情報
	 * @param isUnique ユニークフラグ
	 * @throws Exception 例外発生時の情報
	 */
	private static void createMultiIndex(SQLiteDatabase db, String table, String index[], boolean isUnique) throws Exception {
		if (table == null) throw new NullPointerException("table = null");
		if (index == null) throw new NullPointerException("index = null table:" + table);

		StringBuilder sb = new StringBuilder();
		sb.append("create ");
		if (isUnique) {
			sb.append("unique ");
		}
		// The index name joins every column. For example, columns a and b on t_bookmark give
		// midx_t_bookmark_a_b, and the same columns in the same order form the index key.
		sb.append(" index midx_");
		sb.append(table);
		for (int i = 0; i < index.length; i++) {
			sb.append("_");
			sb.append(index[i]);
		}
		sb.append(" on " );
		sb.append(table);
		sb.append("(");

		for (int str = 0; str < index.length; str++) {
			sb.append(index[str]);
			if (str != index.length -1) sb.append(",");
		}

		sb.append(");");

		db.execSQL(sb.toString());
	}


	/**
	 * テーブルの削除.
	 * @param db データベース
	 * @param table テーブル名.
	 */
	protected static void dropTable(SQLiteDatabase db, String table) {
		// "if exists" turns dropping an absent table into a no-op, so migration steps can drop a
		// table before recreating it even when it was never created.
		db.execSQL("drop table if exists " + table);
	}

	public static SQLiteDatabase getWriteDB() throws Exception {
		return getInstance().getWritableDatabase();
	}

	public static SQLiteDatabase getReadDB() throws Exception {
		return getInstance().getReadableDatabase();
	}

	/**
	 * Ends only a transaction open on this thread, so a call after commit does nothing. Ending
	 * without setTransactionSuccessful rolls back the work since transaction().
	 */
	public static void endTransaction() throws Exception {
		SQLiteDatabase db = getInstance().getWritableDatabase();
		if (db.inTransaction()) db.endTransaction();
	}

	/**
	 * トランザクションの終了.
	 */
	public static void commit() {
		// setTransactionSuccessful throws unless a transaction is open on this thread, so this
		// must follow transaction(). Marking success before ending keeps the changes.
		SQLiteDatabase db = getInstance().getWritableDatabase();
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * 検索.(全テーブル)
	 * @param table テーブル名
	 * @return Cursor
	 * @throws Exception 例外発生時の情報
	 */
	public static Cursor selectAll(String table) throws Exception {
		return select(table, null);
	}

	/**
	 * 検索.
	 * @param table テーブル名
	 * @param where 条件
	 * @return Cursor
	 * @throws Exception 例外発生時の情報
	 */
	public static Cursor select(String table, String where) throws Exception {
		// The cursor is positioned on the first row before it is returned, so callers can read it
		// directly but must close it themselves. For an empty result it has no current row. The
		// other select methods follow the same contract.
		SQLiteDatabase db = getInstance().getReadableDatabase();
		Cursor cur = db.query(table, null, where, null, null, null, null);
		cur.moveToFirst();
		return cur;
	}

	/**
	 * 検索.
	 * @param table テーブル名
	 * @param column カラム情報
	 * @param where 条件
	 * @return Cursor
	 * @throws Exception 例外発生時の情報
	 */
	public static Cursor select(String table, String[] column, String where) throws Exception {
		SQLiteDatabase db = getInstance().getReadableDatabase();
		Cursor cur = db.query(table, column, where, null, null, null, null);
		cur.moveToFirst();
		return cur;
	}

	/**
	 * 検索.(並び替え指定)
	 * @param table テーブル名
	 * @param where 条件
	 * @param order 並び替え対象
	 * @return Cursor
	 * @throws Exception 例外発生時の情報
	 */
	public static Cursor selectOrderBy(String table, String where, String order) throws Exception {
		SQLiteDatabase db = getInstance().getReadableDatabase();

		Cursor cur = db.query(table, null, where, null, null, null, order);
		cur.moveToFirst();
		return cur;
	}

	/**
	 * 検索.(並び替え指定)
	 * @param table テーブル名
	 * @param where 条件
	 * @param wArg 条件の引数
	 * @param order 並び替え対象
	 * @return Cursor
	 * @throws Exception 例外発生時の情報
	 */
	public static Cursor selectOrderBy(String table, String where, String[] wArg, String order) throws Exception {
		SQLiteDatabase db = getInstance().getReadableDatabase();

		Cursor cur = db.query(table, null, where, wArg, null, null, order);
		cur.moveToFirst();
		return cur;
	}

	/**
	 * 検索.
	 * @param table テーブル名
	 * @param where 条件
	 * @param order 並び替え対象
	 * @param limit 取得件数
	 * @return Cursor
	 * @throws Exception 例外発生時の情報
	 */
	public static Cursor selectOrderByLimit(String table, String where, String order, String limit) throws Exception {
		SQLiteDatabase db = getInstance().getReadableDatabase();
		// The limit string becomes SQLite's LIMIT clause; for example, "10" returns at most ten
		// rows after ordering by order.
		Cursor cur = db.query(table, null, where, null, null, null, order, limit);
		cur.moveToFirst();
		return cur;
	}

	/**
	 * インサート.
	 * @param db データベース
	 * @param table テーブル名
	 * @param values 値情報
	 * @throws Exception 例外発生時の情報
	 */
	public static void insert(SQLiteDatabase db, String table, ContentValues values) throws Exception {
		try {
			// insertOrThrow reports constraint failures, such as a duplicate bookmark key, as
			// SQLException. That exception is wrapped in a DBException together with the values
			// that failed.
			db.insertOrThrow(table, null, values);
		} catch (SQLException se) {
			throw new DBException(se, values);
		}
	}

	/**
	 * アップデート.
	 * @param db データベース
	 * @param table テーブル名
	 * @param values 値情報
	 * @param where 条件
	 * @throws Exception 例外発生時の情報
	 */
	public static void update(SQLiteDatabase db, String table, ContentValues values, String where) throws Exception {
		try {
			// No where arguments are bound, so any values must already be written into the where
			// string. The affected-row count is not returned.
			db.update(table, values, where, null);
		} catch (SQLException se) {
			throw new DBException(se, values);
		}
	}

	/**
	 * デリート.
	 * @param db データベース
	 * @param table テーブル名
	 * @param where 条件
	 * @return int
	 * @throws Exception 例外発生時の情報
	 */
	public static int delete(SQLiteDatabase db, String table, String where) throws Exception {
		int result = 0;
		try {
			// The count from SQLiteDatabase.delete is passed back. A SQLException is wrapped
			// without values, since none are involved.
			result = db.delete(table, where, null);
		} catch (SQLException se) {
			throw new DBException(se);
		}
		return result;
	}

	/**
	 * テーブルが存在するか.
	 * @param db データベース
	 * @param tableName テーブル名
	 * @return テーブルが存在するか
	 */
	private static boolean isTableExists(SQLiteDatabase db, String tableName) {
		// The name is bound as a parameter in the sqlite_master lookup. try-with-resources closes
		// the cursor on every path, including the early return of true.
		try (Cursor cursor = db.rawQuery(
				"select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
				new String[] {String.valueOf(tableName)})) {
			if (cursor != null && cursor.getCount() > 0) {
				return true;
			}
		}
		return false;
	}

}
