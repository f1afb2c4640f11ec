/*
 * Records, per user, which yyyy/MM months of purchase history have been fetched. insert adds a
 * user/month pair only when it is absent, gotFlag tests for one pair, and delete removes all of a
 * user's rows. gotFlagAllMonth compares the user's row count with the term length from
 * PurchaseHistoryTermBean. Every method rejects a null user ID, and those taking a month also
 * reject one not in yyyy/MM form.
 */
package jp.co.selrolix.moraroid.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import jp.co.selrolix.moraroid.bean.PurchaseHistoryTermBean;

/**
 * 購入履歴：取得年月テーブル
 */
public final class TablePurchaseHistoryMonth implements DBConst{
	
	/** テーブル名 */
	public static final String NAME = "t_purchase_history_month";
	
	/** AMSユーザID */
	public static final String COL_AMS_USER_ID = "amsUserId";
	
	/** 購買履歴を取得した期間(yyyy/MM) */
	public static final String COL_GOT_YEAR_MONTH = "gotYearMonth";
	
	/** テーブルカラムリスト */
	public static final String[] COLS = {COL_AMS_USER_ID, COL_GOT_YEAR_MONTH };
	
	/** テーブルカラムの型リスト */
	public static final String[] COLS_TYPE = {"text",  "text"};
	
	/** テーブルNOTNULLリスト */
	public static final String[] NOT_NULL = {COL_AMS_USER_ID, COL_GOT_YEAR_MONTH};
	
	
	/**
	 * 購入履歴：取得年月登録(同じデータがあれば無視される)
	 * @param yearMonth 購買履歴を取得した期間(yyyy/MM)
	 * @param amsUserId AMSユーザID
	 * @throws Exception
	 */
	public static void insert(String yearMonth, String amsUserId) throws Exception{
		
		// A null in either argument throws NullPointerException with both values in the message.
		if((yearMonth == null) || (amsUserId == null))
			throw new NullPointerException(" amsUserId:" + amsUserId + " yearMonth:" + yearMonth);
		
		// The month must be four digits, a slash and a two-digit month from 01 to 12, so a month
		// of 13 or a one-digit month such as 7 fails.
		if(!yearMonth.matches("[0-9]{4}/(0[1-9]|1[0-2])"))
			throw new IllegalArgumentException(" yearMonth:" + yearMonth);
		
		// sqlEscapeString wraps the ID in single quotes and doubles any quote inside it.
		String userIdWhere = COL_AMS_USER_ID + "=" + DatabaseUtils.sqlEscapeString(amsUserId);
		// yearMonth goes straight inside quotes, and the check above limits it to digits and one
		// slash.
		Cursor c = DBController.select(NAME, userIdWhere + " AND (" + COL_GOT_YEAR_MONTH + "='" + yearMonth + "')");
		int max = c.getCount();
		c.close();
		
		// Duplicates are skipped by this lookup, so calling twice with the same pair still leaves
		// one row.
		if(max >= 1){
			return;
		}
		
		SQLiteDatabase db = DBController.getWriteDB();
		ContentValues values = new ContentValues();
		values.put(COL_AMS_USER_ID ,amsUserId);
		values.put(COL_GOT_YEAR_MONTH ,yearMonth);
		DBController.insert(db, NAME, values);
	}
	
	
	/**
	 * 取得フラグ(取得済：TRUE/未取得：FALSE)
	 * @param amsUserId AMSユーザID
	 * @param yearMonth 購買履歴を取得した期間(yyyy/MM)
	 * @return 取得済(TRUE)or未取得(FALSE)
	 * @throws Exception
	 */
	public static Boolean gotFlag(String amsUserId, String yearMonth) throws Exception{

		if((amsUserId == null) || (yearMonth == null))
			throw new NullPointerException(" amsUserId:" + amsUserId + " yearMonth:" + yearMonth);
		
		if(!yearMonth.matches("[0-9]{4}/(0[1-9]|1[0-2])"))
			throw new IllegalArgumentException(" yearMonth:" + yearMonth);
		
		String userIdWhere = COL_AMS_USER_ID + "=" + DatabaseUtils.sqlEscapeString(amsUserId);
		Cursor c = DBController.select(NAME, userIdWhere + " AND (" + COL_GOT_YEAR_MONTH + "='" + yearMonth + "')");
		int max = c.getCount();
		c.close();
		
		// Any count of one or more counts as fetched.
		if(max >= 1){
			return true;
		}
		return false;
	}
	
	
	/**
	 * 取得フラグ(規定期間分取得済：TRUE)
	 * @param amsUserId AMSユーザID
	 * @return 取得済(TRUE)or未取得(FALSE)
	 * @throws Exception
	 */
	public static Boolean gotFlagAllMonth(String amsUserId) throws Exception{
		
		if(amsUserId == null){
			throw new NullPointerException(" amsUserId:" + amsUserId);
		}
		
		String userIdWhere = COL_AMS_USER_ID + "=" + DatabaseUtils.sqlEscapeString(amsUserId);
		Cursor c = DBController.select(NAME, userIdWhere);
		int max = c.getCount();
		c.close();
		
		// Only an exact match counts: if getAllTermMonth returned 13, 12 rows would give true,
		// while 11 or 13 rows would give false.
		if(max == PurchaseHistoryTermBean.getAllTermMonth() - 1){
			return true;
		}
		return false;
	}
	
	
	/**
	 * AMSユーザに対応した購入履歴：取得年月削除
	 * @param amsUserId AMSユーザID
	 * @throws Exception
	 */
	public static void delete(String amsUserId) throws Exception{

		if(amsUserId == null){
			throw new NullPointerException(" amsUserId:" + amsUserId);
		}
		
		// Every month row for that user is removed.
		String whereClause = COL_AMS_USER_ID + "=" + DatabaseUtils.sqlEscapeString(amsUserId);
		DBController.delete(DBController.getWriteDB(), NAME, whereClause);
	}
}
