package jp.co.selrolix.moraroid.activity.download.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.selrolix.moraroid.activity.download.service.DownloadService;
import jp.co.selrolix.moraroid.util.MLog;

/**
 * Download DB Helper
 */
public class DBHelper extends SQLiteOpenHelper {
	
	/**
	 * Static, so each new DBHelper overwrites it; onUpgrade clears temp directories through
	 * whichever context was stored last.
	 */
	private static Context mContext = null;
	
	
	/*
	 * 【SQLite 予約語】
	 * ACTION ADD AFTER ALL ALTER ANALYZE AND AS ASC ATTACH AUTOINCREMENT BEFORE BEGIN BETWEEN BY
	 * CASCADE CASE CHECK COLLATE COLUMN COMMIT CONFLICT CONSTRAINT CREATE CROSS CURRENT_DATE
	 * CURRENT_TIME CURRENT_TIMESTAMP DATABASE DEFAULT DEFERRABLE DEFERRED DELETE DESC DETACH
	 * DISTINCT DROP EACH ELSE ESCAPE EXCEPT EXCLUSIVE EXISTS EXPLAIN FAIL FOR FOREIGN FROM FULL
	 * GLOB GROUP HAVING IF IGNORE IMMEDIATE IN INDEX INDEXED INITIALLY INNER INSERT INSTEAD
	 * INTERSECT INTO IS ISNULL JOIN KEY LEFT LIKE LIMIT MATCH NATURAL NOT NOTNULL NULL OF OFFSET
	 * ON OR ORDER OUTER PLAN PRAGMA PRIMARY QUERY RAISE RECURSIVE REFERENCES REGEXP REINDEX
	 * RELEASE RENAME REPLACE RESTRICT RIGHT ROLLBACK ROW SAVEPOINT SELECT SET TABLE TEMP TEMPORARY
	 * THEN TO TRANSACTION TRIGGER UNION UNIQUE UPDATE USING VACUUM VALUES VIEW VIRTUAL WHEN WHERE
	 * WITH WITHOUT
	 */
	private static final String DB_NAME = "moradownload.db";
	
	/**
	 * Any change here runs onUpgrade, which drops the table and clears temp directories. Stored
	 * download rows are not migrated.
	 */
	private static final int DB_VERSION = 8;


	//@formatter:off
	public static final String DOWNLOAD_TRACK_TABLE = "download_track";
	/**
	 * Adding a column here also needs DownloadTrackDao.COLUMNS, insert, update and a DB_VERSION
	 * bump. "if not exists" leaves an existing table's columns unchanged.
	 */
	private static final String[] CREATE_TABLE_LIST = {
		"create table if not exists " + DOWNLOAD_TRACK_TABLE + " (" +
		"_id integer primary key autoincrement not null, " +
		"mDownloadGroupId text, " + 
		"mSelectTrackDownloadFlg integer, " +
		"mPackageTitle text, " +
		"mPackageArtist text, " +
		"mPackageDownloadDir text, " +
		"mPackageDownloadDirExternal text, " +
		"mFileUrl text not null, " +
		"mTitle text, " +
		"mArtist text, " +
		"mImageUrl text, " +
		"mMediaFlg integer not null, " +
		"mMediaFormatNo integer not null, " +
		"mMediaType integer, " +
		"mBitPerSample text, " +
		"mSamplingFreq integer, " +
		"mChannelConf text, " +
		"mDuration integer, " +
		"mFileSize integer, " +
		"mKind integer not null, " +
		"mPurchaseId integer not null, " +
		"mDsFileUrl text, " +
		"mContentUrl text, " +
		"mMoraUserId text not null, " +
		"mTrackNo integer not null, " +
		"mCookieMoraSessionId text, " +
		"mDownloadTempPath text, " +
		"mDownloadPath text, " +
		"mDownloadExternalTempUriString text, " +
		"mDownloadExternalTempRenameUriString text, " +
		"mDownloadExternalUriString text, " +
		"mStatus integer not null, " +
		"mError integer not null, " + 
		"mProgress integer not null " +
		")",
	};
	
	private static final String DROP_BASE = "drop table if exists ";
	private static final String[] DROP_LIST = {
		DROP_BASE + DOWNLOAD_TRACK_TABLE,
	};
	
	private static final String CREATE_INDEX_BASE = "create index ";
	/**
	 * These indexes are dropped along with the table, so onCreate after the drop in onUpgrade can
	 * create them again. The pair index matches getListByPurchaseId; the group index matches the
	 * mDownloadGroupId lookups.
	 */
	private static final String[] CREATE_INDEX_LIST = {
		CREATE_INDEX_BASE + "mPurchaseId_mTrackNo_idx on " + DOWNLOAD_TRACK_TABLE + "(mPurchaseId, mTrackNo)",
		CREATE_INDEX_BASE + "mDownloadGroupId_idx on " + DOWNLOAD_TRACK_TABLE + "(mDownloadGroupId)",
	};
	//@formatter:on


	// /////////////////////////////////////////////////////////////////////////
	//	Constructor / Method
	// /////////////////////////////////////////////////////////////////////////
	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		MLog.d("DBHelper - onCreate()");

		for (String createTble : CREATE_TABLE_LIST) {
			MLog.d("DBHelper - Create Table " + createTble);
			db.execSQL(createTble);
		}
		
		for (String createIndex : CREATE_INDEX_LIST) {
			MLog.d("DBHelper - Create Index " + createIndex);
			db.execSQL(createIndex);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		MLog.d("DBHelper - onUpgrade");

		if (oldVersion != newVersion) {
			// 古いバージョンのテーブルを全て削除(とりあえず状態を戻さない)
			for (String drop : DROP_LIST) {
				MLog.d("DBHelper - onUpgrade " + drop);
				db.execSQL(drop);
			}
			// Order matters: the drop must run before onCreate, or create would skip the old table
			// and create index would fail on existing names.
			onCreate(db);
			
			// 一時ディレクトリも削除
			DownloadService.clearTempDirectory(mContext);
			// Any temp files left for the dropped rows are removed from both internal and external
			// locations.
			DownloadService.clearTempDirectoryExternal(mContext);
		}
	}
}
