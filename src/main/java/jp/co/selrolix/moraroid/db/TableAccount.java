/*
 * Stores one account row per amsUserId in t_account and reads or writes its columns by that key.
 * Every query puts the key into its where clause through quote, so it arrives as an escaped SQL
 * string literal. Existence is tested by reading the mail address: a null from getMailAddress is
 * taken to mean no row. merge uses that test to choose between insert and update, and
 * updatePassword uses it to skip the write.
 */
package jp.co.selrolix.moraroid.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import jp.co.selrolix.moraroid.bean.meta.UserRegisterParamBean;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;

/**
 * ユーザ登録テーブル
 */
public final class TableAccount implements DBConst {
    /** テーブル名 */
    public static final String NAME = "t_account";

    /** カラム名 */
    public static final String COL_AMS_USER_ID = "amsUserId";
    public static final String COL_MAIL_ADDRESS = "mailAddress";
    public static final String COL_PASSWORD = "password";
    public static final String COL_NICK_NAME = "nickName";
    public static final String COL_PREF = "pref";

	/** 列名一覧 */
	public static final String[] COLS = {
		COL_AMS_USER_ID,
		COL_MAIL_ADDRESS,
		COL_PASSWORD,
		COL_NICK_NAME,
		COL_PREF
	};

	/** 列型一覧 */
	public static final String[] COLS_TYPE = {
		"text",
		"text",
	    "text",
		"text",
		"int(1)"
	};

	/** 主キー */
	public static final String[] PK = {
        COL_AMS_USER_ID
    };

	/** NOT NULL条件カラム */
    public static final String[] NOT_NULL = {
        COL_AMS_USER_ID,
        COL_PASSWORD,
        COL_MAIL_ADDRESS,
        COL_PASSWORD
    };

    /**
     * Throws DBException on a null id or password; when no account row exists for the id, it logs
     * an error and returns without inserting one.
     */
    public static void updatePassword(String amsUserId, String password) throws Exception {
    	if (amsUserId == null) {
    		throw new DBException("amsUserId == null");
    	}
    	if (password == null) {
    		throw new DBException("password == null");
    	}

    	String mailAddress = getMailAddress(amsUserId);
    	if (mailAddress == null) {
    		MLog.e("getMailAddress error amsUserId:" + amsUserId);
    		return;
    	}

		final SQLiteDatabase wdb = DBController.getWriteDB();
		ContentValues cv = new ContentValues();
		cv.put(COL_PASSWORD, password);
		// The update is keyed only by amsUserId; the mail address read above serves just as an
		// existence check.
		DBController.update(
				wdb,
				NAME,
				cv,
				COL_AMS_USER_ID + "=" + quote(amsUserId));
		cv.clear();
    }

    /**
     * 更新処理
     *
     * @param amsUserId
     * @param uRegBean
     * @throws Exception
     */
    public static void merge(String amsUserId, UserRegisterParamBean uRegBean) throws Exception {
    	// Both null checks run before any database handle is taken, so rejected input changes
    	// nothing.
    	if (uRegBean == null) {
    		throw new DBException("UserRegisterParamBean == null");
    	}

    	if (amsUserId == null) {
    		throw new DBException("amsUserId == null");
    	}

		final SQLiteDatabase wdb = DBController.getWriteDB();
		ContentValues cv = new ContentValues();
		cv.put(COL_MAIL_ADDRESS, uRegBean.mailAddress);
		cv.put(COL_PASSWORD, uRegBean.password);
		cv.put(COL_NICK_NAME, uRegBean.nickName);
		cv.put(COL_PREF, uRegBean.prefectureCode);

		// 未登録なら登録、登録済なら更新
		String mailAddress = getMailAddress(amsUserId);
		if (mailAddress == null) {
			// The key column is added only on the insert path; the update path keeps the key in
			// the where clause and leaves the stored key unchanged.
			cv.put(COL_AMS_USER_ID, amsUserId);
			DBController.insert(wdb, NAME, cv);
		}
		else {
			DBController.update(
					wdb,
					NAME,
					cv,
					COL_AMS_USER_ID + "=" + quote(amsUserId));
		}
		cv.clear();

	    // Logs the mail address, nickname and prefecture code that were just written.
	    Util.L("*** TableAccount merge:" + uRegBean.mailAddress);
	    Util.L("*** TableAccount merge:" + uRegBean.nickName);
	    Util.L("*** TableAccount merge:" + uRegBean.prefectureCode);
    }

    /**
     * 削除処理
     *
     * @param amsUserId
     * @throws Exception
     */
    public static void delete(String amsUserId) throws Exception {
        // A null id deletes nothing; otherwise DBUtil.delete gets a null database and so uses the
        // write handle.
        if (amsUserId == null) {
            return;
        }

        final StringBuilder sb = new StringBuilder();
        sb.append(COL_AMS_USER_ID).append("=").append(quote(amsUserId));

        DBUtil.delete(null, NAME, sb.toString());
    }

    /**
     * amsUserIdからパスワード取得
     *
     * @param amsUserId
     * @return パスワード DBに存在しない場合：null
     * @throws Exception
     */
    public static String getPassword(String amsUserId) throws Exception {
    	if (amsUserId == null) {
    		return null;
		}

    	return select(COL_PASSWORD, amsUserId);
    }

    /**
     * amsUserIdからmailアドレス取得
     *
     * @param amsUserId
     * @return mailアドレス DBに存在しない場合：null
     * @throws Exception
     */
    public static String getMailAddress(String amsUserId) throws Exception {
    	if (amsUserId == null) {
    		return null;
		}

    	return select(COL_MAIL_ADDRESS, amsUserId);
    }

    /**
     * amsUserIdからnickName取得
     *
     * @param amsUserId
     * @return nickName DBに存在しない場合：null
     * @throws Exception
     */
    public static String getNickName(String amsUserId) throws Exception {
    	if (amsUserId == null) {
    		return null;
		}

    	return select(COL_NICK_NAME, amsUserId);
    }

    /**
     * amsUserIdから都道府県コード取得
     *
     * @param amsUserId
     * @return 都道府県コード
     * @throws Exception
     */
    public static int getPref(String amsUserId) throws Exception {
    	// Parses the text of the pref column as a decimal int; for example, "13" gives 13.
    	return Integer.parseInt(select(COL_PREF, amsUserId));
    }

    /**
     * Reads searchCol as a string from the row whose amsUserId equals the quoted id, for example
     * amsUserId='u1'. It returns null when the query yields no row and closes the cursor on both
     * paths.
     */
    private static String select(String searchCol, String amsUserId) throws Exception {
    	final Cursor cur = DBController.select(NAME, COL_AMS_USER_ID + "=" + quote(amsUserId));
    	if (cur.getCount() == 0) {
    		cur.close();
    		return null;
    	}
    	String ret = cur.getString(cur.getColumnIndex(searchCol));
    	cur.close();
    	return ret;
    }

    /** SQL文字列リテラルとしてエスケープする（nullは'null'） */
    private static String quote(String value) {
    	return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
}
