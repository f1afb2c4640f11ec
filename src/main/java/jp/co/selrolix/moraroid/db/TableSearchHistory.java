/*
 * Stores search keywords for each login user in the t_search_history table. Rows owned by "guest"
 * hold searches made while logged out. addKeyWord trims the word, deletes the current owner's
 * existing row for it, then inserts it again, so a repeated search gets a new, higher id. select
 * reads rows newest id first and drops duplicates that differ only in case, and keepMaxCnt prunes
 * old rows for all users. Login state comes from InitAction and the user id from StaticInfo on
 * every call, so the same call targets different rows before and after login.
 */
package jp.co.selrolix.moraroid.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import jp.co.selrolix.moraroid.activity.init.InitAction;
import jp.co.selrolix.moraroid.bean.SearchHistoryBean;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;

public final class TableSearchHistory implements DBConst {

	private static final String COL_ID = "id";
	public static final String COL_AMS_USER_ID = "amsUserId"; // AmsUserIDを登録する列
	public static final String COL_SEARCH_WORD = "searchWord"; // 検索キーワードを登録する列
	public static final String COL_REGIST_DATE = "registDate"; // 検索日付を登録する列

	// MAX_MEMORY_CNTまで記憶する
	public static final int MAX_INIT_SELECT_CNT = 10; // 初期状態で選択してくる数
	public static final int MAX_MEMORY_CNT = 100; // 最大記憶する数
	public static final String NAME = "t_search_history"; // テーブル名
	public static final String[] COLS = { COL_ID, COL_AMS_USER_ID, COL_SEARCH_WORD, COL_REGIST_DATE }; // 列名。上記定数のいずれかを選択する
	/**
	 * The nocase collation makes SQLite compare searchWord ignoring ASCII case, so the delete in
	 * addKeyWord also removes rows that differ from the new word only in case.
	 */
	public static final String[] COLS_TYPE = { "integer", "text", "text collate nocase", "text" }; // 列型。列名の型に合う値を代入する
	public static final String[] PK = { COL_ID }; // プライマリキー列名
	public static final String[] NOT_NULL = { COL_AMS_USER_ID, COL_SEARCH_WORD }; // NOT NULL指定された列名

	/**
	 * Builds a WHERE fragment from the login state. Logged in as u1 with isInitUser true gives
	 * (amsUserId='u1' OR amsUserId='guest'), and with false gives (amsUserId='u1'). Logged out
	 * always gives amsUserId='guest', whatever isInitUser is.
	 */
	private static String getWhereUserId(boolean isInitUser) throws Exception {
		// ログイン済みの場合はログインユーザ識別子で取得し、isInitUser指定時はゲストも含める
		StringBuilder where = new StringBuilder();
		if (InitAction.isLoginFinish()) {
			where.append("(".concat(COL_AMS_USER_ID).concat("="));
			where.append("'".concat(StaticInfo.getAmsUserId()));
			if (isInitUser) {
				where.append("' OR ".concat(COL_AMS_USER_ID).concat("="));
				where.append(("'".concat("guest")));
			}
			where.append("')");
		} else {// 未ログインの場合は、ゲストで取得
			where.append(COL_AMS_USER_ID).append("=").append("'").append("guest").append("'");
		}
		return where.toString();
	}

	/**
	 * The word is appended as it is, so callers must pass it already quoted and escaped, as
	 * addKeyWord does with DatabaseUtils.sqlEscapeString.
	 */
	private static String getWhereUserIdWord(String word) throws Exception {
		String where = getWhereUserId(false);
		return where + " and " + COL_SEARCH_WORD + "=" + word;
	}

	/**
	 * select ログイン済みの場合、ログインユーザ識別子と、ゲストの検索キーワードを取得する。 未ログインの場合はゲストの検索キーワードのみとする。
	 * 検索キーワードの重複は排除し、新しい検索キーワードから順に並べる。
	 *
	 * @param maxCnt 取得する最大数（0の場合は無制限）
	 * @return SearchHistoryBeanのリスト
	 * @throws Exception
	 */
	public static ArrayList<SearchHistoryBean> select(int maxCnt) throws Exception {

		ArrayList<SearchHistoryBean> retLst = new ArrayList<SearchHistoryBean>();
		@SuppressWarnings("unused")
		SearchHistoryBean bean = new SearchHistoryBean();
		Cursor cursor = null;
		try {
			String whereClause = getWhereUserId(true);
			String order = COL_ID + " DESC";
			cursor = DBController.selectOrderBy(NAME, whereClause, order);
			// Walks at most getCount rows; each pass reads the current row and advances only if
			// the loop goes on.
			int loopCnt = cursor.getCount();
			int cnt = 0;
			for (int idx = 0; idx < loopCnt; idx++) {
				boolean isAlreadyAdd = false;
				// Compares against every bean kept so far, ignoring case, so for rows "Abc" then
				// "abc" in descending id order only "Abc" is kept, with the newer row's date.
				for (SearchHistoryBean sbean : retLst) {
					if (sbean.mSearchWord == null) {
						continue;
					}
					if (sbean.mSearchWord
							.equalsIgnoreCase(cursor.getString(cursor
									.getColumnIndex(COL_SEARCH_WORD)))) {
						isAlreadyAdd = true;
					}
				}
				if (!isAlreadyAdd) {
					bean = new SearchHistoryBean();
					bean.mSearchWord = cursor.getString(cursor
							.getColumnIndex(COL_SEARCH_WORD));
					bean.mSearchTime = cursor.getString(cursor
							.getColumnIndex(COL_REGIST_DATE));
					retLst.add(bean);
					cnt++;
				}
				// cnt counts only kept words, so maxCnt 10 can read more than 10 rows when
				// duplicates are skipped; maxCnt 0 reads every row.
				if (maxCnt != 0 && cnt >= maxCnt) {
					break;
				} else {
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			MLog.e("TableSearchHistory select error:" + e.getMessage());
			throw e;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return retLst;
	}

	/**
	 * 検索ワードをテーブルに追加する。 同じユーザーの同じキーワードは削除してから挿入する。
	 *
	 * @param bean
	 * @throws Exception
	 */
	public static void addKeyWord(SearchHistoryBean bean) throws Exception {
		// ログイン状態により、保存amsUserIdカラム値を決定する
		String amsUserId = "guest";
		if (InitAction.isLoginFinish()) {
			amsUserId = StaticInfo.getAmsUserId();
		}
		// The trimmed word is written back into the caller's bean before it is escaped and stored.
		bean.mSearchWord = Util.trimSpace(bean.mSearchWord);
		String workWord = DatabaseUtils.sqlEscapeString(bean.mSearchWord);
		// Uses getWhereUserId(false), so when logged in only this user's row for the word is
		// deleted, and a guest row with the same word stays.
		String whereClause = getWhereUserIdWord(workWord);
		SQLiteDatabase db = DBController.getWriteDB();
		db.delete(NAME, whereClause, null);
		ContentValues values = new ContentValues();
		values.put(COL_AMS_USER_ID, amsUserId);
		values.put(COL_SEARCH_WORD, bean.mSearchWord);
		values.put(COL_REGIST_DATE, bean.mSearchTime);
		DBController.insert(db, NAME, values);
	}

	/**
	 * ログインユーザーとゲストの履歴を削除する
	 */
	public static void deleteByUserID() throws Exception {
		try {
			SQLiteDatabase db = DBController.getWriteDB();
			// Logged in removes the user's and the guest rows; logged out removes only guest rows.
			// Errors are logged and passed on to the caller.
			String whereClause = getWhereUserId(true);
			db.delete(NAME, whereClause, null);
		} catch (Exception e) {
			MLog.e("TableSearchHistory deleteByUserID error:" + e.getMessage());
			throw e;
		}
	}

	/**
	 * 履歴の件数を制限する。 新しい順で101番目のレコードのIDを取得し、それより古いIDのレコードを削除する。
	 */
	public static void keepMaxCnt() throws Exception {

		// ユーザーID関係なく削除する。
		Cursor cursor = null;
		try {
			// LIMIT "100,1" skips the 100 newest rows and returns the 101st newest, if there is
			// one.
			cursor = DBController.selectOrderByLimit(NAME, null, COL_ID + " DESC", MAX_MEMORY_CNT + ",1");
			int cnt = cursor.getCount();
			MLog.d("TableSearchHistory keepMaxCnt cnt:" + cnt);
			if (cnt > 0) {
				int target = cursor.getInt(cursor.getColumnIndex(COL_ID));
				MLog.d("TableSearchHistory keepMaxCnt target:" + target);
				SQLiteDatabase db = DBController.getWriteDB();
				// Deletes every row with a smaller id, for every user, leaving that row and the
				// 100 rows above it; with 100 rows or fewer nothing is deleted.
				db.delete(NAME, "(" + COL_ID + "<" + target + ")", null);
			}
		} catch (Exception e) {
			MLog.e("TableSearchHistory keepMaxCnt error:" + e.getMessage());
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
