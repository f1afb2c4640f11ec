/*
 * Stores and reads rows of the download_track table through one SQLiteDatabase handle opened in
 * the constructor and held until close(). Writes go through insert, update and delete helpers, and
 * reads go through two private query helpers that turn each cursor row into a DownloadTrackBean.
 * getListForUi and getListByDownloadGroupId then walk those results to fill the list bean's track
 * counts. Callers must create the DAO, call its methods and then call close(); the static
 * logDump(Context) shows that pattern with a read-only instance.
 */
package jp.co.selrolix.moraroid.activity.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackBean;
import jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackListBean;
import jp.co.selrolix.moraroid.util.MLog;

/**
 * Download DB Dao
 */
public class DownloadTrackDao {
	
	/**
	 * Each DAO builds its own helper, so every instance opens and closes its own connection.
	 */
	private DBHelper mDBHelper;
	private SQLiteDatabase mDb;
	
	
	/**
	 * The order here is the read contract: createDownloadTrackBean reads the cursor by position,
	 * so adding, removing or moving a name here means changing those indexes too.
	 */
	private static final String[] COLUMNS = {
		"_id",
		"mDownloadGroupId",
		"mSelectTrackDownloadFlg",
		"mPackageTitle",
		"mPackageArtist",
		"mPackageDownloadDir",
		"mPackageDownloadDirExternal",
		"mFileUrl",
		"mTitle",
		"mArtist",
		"mImageUrl",
		"mMediaFlg",
		"mMediaFormatNo",
		"mMediaType",
		"mBitPerSample",
		"mSamplingFreq",
		"mChannelConf",
		"mDuration",
		"mFileSize",
		"mKind",
		"mPurchaseId",
		"mDsFileUrl",
		"mContentUrl",
		"mMoraUserId",
		"mTrackNo",
		"mCookieMoraSessionId",
		"mDownloadTempPath",
		"mDownloadPath",
		"mDownloadExternalTempUriString",
		"mDownloadExternalTempRenameUriString",
		"mDownloadExternalUriString",
		"mStatus",
		"mError",
		"mProgress",
	};


	/**
	 * Constructor
	 */
	public DownloadTrackDao(Context context, boolean write) {
		mDBHelper = new DBHelper(context);
		
		if (mDb != null && mDb.isOpen()) {
			mDb.close();
		}

		// If opening fails the exception is only logged and mDb stays null, so every later method
		// assumes the open succeeded.
		try {
			if (write) {
				mDb = mDBHelper.getWritableDatabase();	// DB 取得
			} else {
				mDb = mDBHelper.getReadableDatabase();	// DB 取得
			}
		} catch (Exception e) {
			MLog.e(e.getMessage());
		}
	}


	public void close() {

		// The database and the helper are closed in separate try blocks, so an error closing the
		// first still lets the second be closed.
		try {
			if (mDb != null && mDb.isOpen()) {
				mDb.close();
			}
		} catch (Exception e) {
			MLog.e(e.getMessage());
		}
		
		try {
			if (mDBHelper != null) {
				mDBHelper.close();
			}
		} catch (Exception e) {
			MLog.e(e.getMessage());
		}
	}


	/**
	 * SQL 文字列リテラル化 (null はそのまま null)
	 */
	private static String quote(String value) {
		// A null value is written as the bare keyword null, not as a quoted string; any other
		// value is escaped and wrapped in single quotes, so a quote inside it cannot end the
		// literal early.
		return value == null ? "null" : DatabaseUtils.sqlEscapeString(value);
	}



	// /////////////////////////////////////////////////////////////////////////
	//	Interface
	// /////////////////////////////////////////////////////////////////////////


	/**
	 * 挿入処理
	 */
	public long insert(DownloadTrackBean bean) {

		// Every column except _id is copied from the bean; _id comes from autoincrement, and the
		// new row id is returned.
		final String table = DBHelper.DOWNLOAD_TRACK_TABLE;
		final String nullColum = "";

		ContentValues values = new ContentValues();
		values.put("mDownloadGroupId", bean.getDownloadGroupId());
		values.put("mSelectTrackDownloadFlg", bean.getSelectTrackDownloadFlg());
		values.put("mPackageTitle", bean.getPackageTitle());
		values.put("mPackageArtist", bean.getPackageArtist());
		values.put("mPackageDownloadDir", bean.getPackageDownloadDir());
		values.put("mPackageDownloadDirExternal", bean.getPackageDownloadDirExternal());
		values.put("mFileUrl", bean.getFileUrl());
		values.put("mTitle", bean.getTitle());
		values.put("mArtist", bean.getArtist());
		values.put("mImageUrl", bean.getImageUrl());
		values.put("mMediaFlg", bean.getMediaFlg());
		values.put("mMediaFormatNo", bean.getMediaFormatNo());
		values.put("mMediaType", bean.getMediaType());
		values.put("mBitPerSample", bean.getBitPerSample());
		values.put("mSamplingFreq", bean.getSamplingFreq());
		values.put("mChannelConf", bean.getChannelConf());
		values.put("mDuration", bean.getDuration());
		values.put("mFileSize", bean.getFileSize());
		values.put("mKind", bean.getKind());
		values.put("mPurchaseId", bean.getPurchaseId());
		values.put("mDsFileUrl", bean.getDsFileUrl());
		values.put("mContentUrl", bean.getContentUrl());
		values.put("mMoraUserId", bean.getMoraUserId());
		values.put("mTrackNo", bean.getTrackNo());
		values.put("mCookieMoraSessionId", bean.getCookieMoraSessionId());
		values.put("mDownloadTempPath", bean.getDownloadTempPath());
		values.put("mDownloadPath", bean.getDownloadPath());
		values.put("mDownloadExternalTempUriString", bean.getDownloadExternalTempUriString());
		values.put("mDownloadExternalTempRenameUriString", bean.getDownloadExternalTempRenameUriString());
		values.put("mDownloadExternalUriString", bean.getDownloadExternalUriString());
		values.put("mStatus", bean.getStatus());
		values.put("mError", bean.getError());
		values.put("mProgress", bean.getProgress());

		// SQLiteDatabase.insert logs and returns -1 on failure instead of throwing, so callers
		// must check the id.
		long id = mDb.insert(table, nullColum, values);
		MLog.d("DownloadTrackDao.insert, id = " + id);
		
		return id;
	}


	/**
	 * 削除処理
	 */
	public int deleteById(int id) {

		// The id is an int, so concatenating it into the where clause cannot add SQL text.
		String where = "_id=" + id;

		int count = mDb.delete(DBHelper.DOWNLOAD_TRACK_TABLE, where, null);
		MLog.d("DownloadTrackDao.delete, where = " + where + ", count = " + count);
		
		return count;
	}
	public int deleteByDownloadGroupId(String downloadGroupId) {

		String where = "mDownloadGroupId=" + quote(downloadGroupId);

		int count = mDb.delete(DBHelper.DOWNLOAD_TRACK_TABLE, where, null);
		MLog.d("DownloadTrackDao.deleteByDownloadGroupId, where = " + where + ", count = " + count);
		
		return count;
	}
	public int deleteByMoraUserId(String moraUserId) {

		// The operator is not-equal, so this keeps the given user's rows and deletes every other
		// user's; for user "u1" with rows for u1, u2 and u3, the two rows for u2 and u3 are
		// removed.
		String where = "mMoraUserId<>" + quote(moraUserId);

		int count = mDb.delete(DBHelper.DOWNLOAD_TRACK_TABLE, where, null);
		MLog.d("DownloadTrackDao.deleteByMoraUserId, where = " + where + ", count = " + count);
		
		return count;
	}
	public int truncate() {

		// A null where clause deletes every row, and the deleted count is still returned.
		int count = mDb.delete(DBHelper.DOWNLOAD_TRACK_TABLE, null, null);
		MLog.d("DownloadTrackDao.truncate, count = " + count);

		return count;
	}


	/**
	 * 挿入処理(List)
	 */
	public void addList(DownloadTrackListBean beans) {

		// トランザクション開始
		mDb.beginTransaction();

		// All inserts share one transaction, so only an exception stops the loop and makes
		// endTransaction roll back the whole batch; a row whose insert returns -1 does not stop
		// the commit.
		try {
			for (DownloadTrackBean bean : beans.getList()) {
				// insert loop
				insert(bean);
			}
			// トランザクション終了
			mDb.setTransactionSuccessful();

		} finally {
			// SQLiteDatabase#endTransactionを呼びつつロールバック
			mDb.endTransaction();
		}
	}


	/**
	 * 検索処理(単体)
	 * 
	 * @param where
	 * @return DownloadTrackBean
	 */
	private DownloadTrackBean get(String where, String order, String limit) {

		final String table = DBHelper.DOWNLOAD_TRACK_TABLE;

		// Stays null when no row matches, so callers of every single-row getter get null for an
		// empty result.
		DownloadTrackBean result = null;

		Cursor cr = null;

		try {
			// Sql
			cr = mDb.query(table, COLUMNS, where, null, null, null, order, limit);
			// On an empty cursor moveToFirst leaves it after the last row, which the next check
			// uses to detect no match.
			cr.moveToFirst();
			if (!cr.isAfterLast()) {

				// For UI
				result = createDownloadTrackBean(cr);
			}

		} finally {
			// The cursor is closed even if building the bean throws.
			if (cr != null)
				cr.close();
		}

		return result;
	}
	public DownloadTrackBean getById(int id) {
		
		String where = "_id=" + id;
		
		return get(where, null, null);
	}
	public DownloadTrackBean getByIndex(int index) {
		
		// Rows with status 5 or 2 are skipped and rows are ordered by _id, so the index counts
		// only the remaining rows.
		String where = "mStatus!=5 and mStatus!=2";
		String order = "_id";
		// SQLite reads "offset, count", so index 0 gives the first remaining row and index 3 gives
		// the fourth; an index past the end gives null.
		String limit = index + ", 1";
		
		return get(where, order, limit);
	}
	public DownloadTrackBean getByDownloadGroupId(String downloadGroupId) {
		
		String where = "mDownloadGroupId=" + quote(downloadGroupId);
		// Of a group's rows, the one with the lowest _id is returned.
		String order = "_id";
		String limit = "1";
		
		return get(where, order, limit);
	}


	/**
	 * 検索処理(結果リスト)
	 * 
	 * @param where
	 * @return DownloadTrackListBean
	 */
	private DownloadTrackListBean getList(String where, String limit) {

		final String table = DBHelper.DOWNLOAD_TRACK_TABLE;

		// An empty list bean, not null, is returned when no row matches.
		DownloadTrackListBean beans = new DownloadTrackListBean();

		Cursor cr = null;

		try {
			// Sql
			cr = mDb.query(table, COLUMNS, where, null, null, null, "_id", limit);
			cr.moveToFirst();
			while (!cr.isAfterLast()) {

				// For UI
				DownloadTrackBean bean = createDownloadTrackBean(cr);

				beans.add(bean);

				cr.moveToNext();
			}

		} finally {
			if (cr != null)
				cr.close();
		}

		return beans;
	}
	public DownloadTrackListBean getList() {
		
		String where = null;
		String limit = null;
		
		return getList(where, limit);
	}
	public DownloadTrackListBean getListForUi() {
		DownloadTrackListBean rtnBeanList = new DownloadTrackListBean();
		
		String preDownloadGroupId = "";
		boolean isAdded = false;
		
		// Rows with status 5 are left out of both the returned list and its counts.
		String selection = "(mStatus!=5)";
		DownloadTrackListBean beanList = getList(selection, null);
		for (DownloadTrackBean bean : beanList.getList()) {
			// Only the previous row's group is compared, so a group counts as one run only while
			// its rows are adjacent in _id order; a group split by another group's rows can add a
			// second entry.
			if (!preDownloadGroupId.equals(bean.getDownloadGroupId())) {
				isAdded = false;
			}
			
			// Here only STATUS_SUCCESS counts as completed, unlike getListByDownloadGroupId, which
			// also counts SEND_COMPLETE and COMPLETE.
			boolean isCompleted = (bean.getStatus() == DownloadTrackBean.STATUS_SUCCESS);
			// Every listed row goes into the counts, including rows that are not added to the
			// list.
			rtnBeanList.addTotalTrackCnt(bean, isCompleted);
			
			// グループごとに最初の未完了トラックだけを追加
			if (!isCompleted && !isAdded) {
				// For group A with rows (success, pending, pending) followed by group B with
				// (pending), the list gets A's second row and B's only row, while all four rows
				// are passed to addTotalTrackCnt.
				rtnBeanList.add(bean);
				isAdded = true;
			}
			
			preDownloadGroupId = bean.getDownloadGroupId();
		}
		
		return rtnBeanList;
	}
	public DownloadTrackListBean getListByPurchaseId(int purchaseId) {
		
		String where = "mPurchaseId=" + purchaseId;
		String limit = null;
		
		return getList(where, limit);
	}
	public DownloadTrackListBean getListByDownloadGroupId(String downloadGroupId) {
		
		String where = "mDownloadGroupId=" + quote(downloadGroupId);
		String limit = null;
		
		// Unlike getListForUi, every row of the group stays in the list, and the counts treat
		// three statuses as completed.
		DownloadTrackListBean beanList = getList(where, limit);
		for (DownloadTrackBean bean : beanList.getList()) {
			boolean isCompleted = (bean.getStatus() == DownloadTrackBean.STATUS_SUCCESS
									|| bean.getStatus() == DownloadTrackBean.STATUS_SEND_COMPLETE
									|| bean.getStatus() == DownloadTrackBean.STATUS_COMPLETE);
			beanList.addTotalTrackCnt(bean, isCompleted);
		}
		
		return beanList;
	}


	/**
	 * DownloadTrackBean作成
	 * 
	 * @param cr
	 */
	private DownloadTrackBean createDownloadTrackBean(Cursor cr) {

		// Positions 0 to 33 follow COLUMNS; file size is read as a double although its column is
		// declared integer.
		DownloadTrackBean result = new DownloadTrackBean(
										cr.getInt(0),		// ID
										cr.getString(1),	// DownloadGroupId
										cr.getInt(2),		// SelectTrackDownloadFlg
										cr.getString(3),	// PackageTitle
										cr.getString(4),	// PackageArtist
										cr.getString(5),	// PackageDownloadDir
										cr.getString(6),	// PackageDownloadDirExternal
										cr.getString(7),	// FileUrl
										cr.getString(8),	// Title
										cr.getString(9),	// Artist
										cr.getString(10),	// ImageUrl
										cr.getInt(11),		// MediaFlg
										cr.getInt(12),		// MediaFormatNo
										cr.getInt(13),		// MediaType
										cr.getString(14),	// BitPerSample
										cr.getInt(15),		// SamplingFreq
										cr.getString(16),	// ChannelConf
										cr.getInt(17),		// Duration
										cr.getDouble(18),	// FileSize
										cr.getInt(19),		// Kind
										cr.getInt(20),		// PurchaseId
										cr.getString(21),	// DsFileUrl
										cr.getString(22),	// ContentUrl
										cr.getString(23),	// MoraUserId
										cr.getInt(24),		// TrackNo
										cr.getString(25),	// CookieMoraSessionId
										cr.getString(26),	// DownloadTempPath
										cr.getString(27),	// DownloadPath
										cr.getString(28),	// DownloadExternalTempUriString
										cr.getString(29),	// DownloadExternalTempRenameUriString
										cr.getString(30),	// DownloadExternalUriString
										cr.getInt(31),		// Status
										cr.getInt(32),		// Error
										cr.getInt(33)		// Progress
									);

		return result;
	}


	/**
	 * 更新処理
	 */
	private int update(ContentValues values, String where, boolean isLog) {

		final String table = DBHelper.DOWNLOAD_TRACK_TABLE;
		// Where clauses are built with their values already inline, so no placeholder arguments
		// are passed.
		final String[] whereArgs = null;

		int count = mDb.update(table, values, where, whereArgs);
		// The logged text lists each key=value pair inside parentheses, for example "(mStatus=1
		// mError=0 )".
		if (isLog) {
			String valuesStr = "(";
			for (Map.Entry<String, Object> entry : values.valueSet()) {
				valuesStr += entry.getKey() + "=" + entry.getValue() + " ";
			}
			valuesStr += ")";
			MLog.d("DownloadTrackDao.update, values = " + valuesStr + ", where = " + where + ", count = " + count);
		}
		
		return count;
	}
	/**
	 * All columns except _id are overwritten from the bean, and the row is matched by the bean's
	 * id.
	 */
	public int update(DownloadTrackBean bean) {

		ContentValues values = new ContentValues();

		// ContentValues
		values.put("mDownloadGroupId", bean.getDownloadGroupId());
		values.put("mSelectTrackDownloadFlg", bean.getSelectTrackDownloadFlg());
		values.put("mPackageTitle", bean.getPackageTitle());
		values.put("mPackageArtist", bean.getPackageArtist());
		values.put("mPackageDownloadDir", bean.getPackageDownloadDir());
		values.put("mPackageDownloadDirExternal", bean.getPackageDownloadDirExternal());
		values.put("mFileUrl", bean.getFileUrl());
		values.put("mTitle", bean.getTitle());
		values.put("mArtist", bean.getArtist());
		values.put("mImageUrl", bean.getImageUrl());
		values.put("mMediaFlg", bean.getMediaFlg());
		values.put("mMediaFormatNo", bean.getMediaFormatNo());
		values.put("mMediaType", bean.getMediaType());
		values.put("mBitPerSample", bean.getBitPerSample());
		values.put("mSamplingFreq", bean.getSamplingFreq());
		values.put("mChannelConf", bean.getChannelConf());
		values.put("mDuration", bean.getDuration());
		values.put("mFileSize", bean.getFileSize());
		values.put("mKind", bean.getKind());
		values.put("mPurchaseId", bean.getPurchaseId());
		values.put("mDsFileUrl", bean.getDsFileUrl());
		values.put("mContentUrl", bean.getContentUrl());
		values.put("mMoraUserId", bean.getMoraUserId());
		values.put("mTrackNo", bean.getTrackNo());
		values.put("mCookieMoraSessionId", bean.getCookieMoraSessionId());
		values.put("mDownloadTempPath", bean.getDownloadTempPath());
		values.put("mDownloadPath", bean.getDownloadPath());
		values.put("mDownloadExternalTempUriString", bean.getDownloadExternalTempUriString());
		values.put("mDownloadExternalTempRenameUriString", bean.getDownloadExternalTempRenameUriString());
		values.put("mDownloadExternalUriString", bean.getDownloadExternalUriString());
		values.put("mStatus", bean.getStatus());
		values.put("mError", bean.getError());
		values.put("mProgress", bean.getProgress());

		// UpdateStmt
		String where = "_id=" + bean.getId();
		
		// The return value is the number of matching rows, 0 when the id does not exist.
		return update(values, where, true);
	}

	
	public int updateStatus(int id, int status, int error) {
		ContentValues values = new ContentValues();
		values.put("mStatus", status);
		values.put("mError", error);
		
		String where = "_id=" + id;
		
		return update(values, where, true);
	}
	public int updateStatusForInit() {
		ContentValues values = new ContentValues();
		// Every row left with status 1, 3 or 4 is set to STATUS_ERROR with ERROR_TERMINATED, and
		// the number of rows changed is returned.
		values.put("mStatus", DownloadTrackBean.STATUS_ERROR);
		values.put("mError", DownloadTrackBean.ERROR_TERMINATED);
		
		String where = "mStatus=1 or mStatus=3 or mStatus=4";
		
		return update(values, where, true);
	}

	/**
	 * Sets the same status and error on every row of the group in a single statement.
	 */
	public int updateStatusByDownloadGroupId(String downloadGroupId, int status, int error) {
		ContentValues values = new ContentValues();
		values.put("mStatus", status);
		values.put("mError", error);
		
		String where = "mDownloadGroupId=" + quote(downloadGroupId);
		
		return update(values, where, true);
	}

	public int updateProgress(int id, int progress) {
		ContentValues values = new ContentValues();
		values.put("mProgress", progress);

		String where = "_id=" + id;
		
		// Logging is turned off here, so frequent progress writes add nothing to the log.
		return update(values, where, false);
	}


	// /////////////////////////////////////////////////////////////////////////
	//	Log
	// /////////////////////////////////////////////////////////////////////////
	public void logDump() {
		// The whole table is read in _id order, and the list bean writes it to the log.
		DownloadTrackListBean list = getList();
		list.logDump();
	}
	public static void logDump(Context context) {
		// A read-only instance is enough for dumping, and the finally block closes it even if the
		// dump throws.
		DownloadTrackDao dao = new DownloadTrackDao(context, false);
		try {
			dao.logDump();
		} finally {
			dao.close();
		}
	}
	

}
