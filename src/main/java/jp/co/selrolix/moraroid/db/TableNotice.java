/*
 * Keeps the notice table in step with the server's notice list and serves the notices that can be
 * shown. insertOrDelete first deletes stored IDs that are missing from the received array, then
 * merges each received bean, using its array index as the display order. merge resets the read and
 * top-confirm flags for new rows and for rows whose update date has moved forward. select reads
 * rows in display order and drops those outside their start/end window, while the flag updaters
 * write a single column by notice ID.
 */
package jp.co.selrolix.moraroid.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

import jp.co.selrolix.moraroid.bean.NoticeBean;
import jp.co.selrolix.moraroid.bean.NoticeListBean;
import jp.co.selrolix.moraroid.util.Util;

/**
 * お知らせテーブル
 */
public final class TableNotice implements DBConst{
	/** テーブル名 */
	public static final String NAME = "t_notice";
	
	/** お知らせID */
	public static final String COL_NOTICE_ID = "noticeID";
	
	/** タイトル */
	public static final String COL_TITLE = "title";
	
	/** 開始日 */
	public static final String COL_START_DATE = "startDate";
	
	/** 終了日 */
	public static final String COL_END_DATE = "endDate";
	
	/** 本文 */
	public static final String COL_COMMENT = "comment";
	
	/** Intent URL */
	public static final String COL_INTENT_URL = "intentUrl";
	
	/** 更新日 */
	public static final String COL_UPD_DATE = "updDate";
	
	/** 既読フラグ */
	public static final String COL_READ_FLG = "readFlg";
	
	/** トップ画面お知らせ確認 */
	public static final String COL_COMFIRM_TOP = "comfirmTop";
	
	/** 表示順 */
	public static final String COL_DISP_ORDER = "dispOrder";
	
	/** テーブルカラムリスト */
	public static final String[] COLS = {COL_NOTICE_ID, COL_TITLE, COL_START_DATE, COL_END_DATE, COL_COMMENT, COL_INTENT_URL, COL_UPD_DATE, COL_READ_FLG, COL_COMFIRM_TOP, COL_DISP_ORDER};
	
	/** テーブルカラムの型リスト */
	public static final String[] COLS_TYPE = {"int(4)",  "text", "text", "text", "text", "text", "text", "int(1)", "int(1)", "int"};
	
	/** テーブルPKリスト */
	public static final String[] PK = {COL_NOTICE_ID};
	
	/** テーブルNOTNULLリスト */
	public static final String[] NOT_NULL = {COL_NOTICE_ID, COL_TITLE, COL_READ_FLG, COL_COMFIRM_TOP, COL_DISP_ORDER};
	
	/** テーブルINDEXリスト */
	public static final String[] INDEX = {COL_DISP_ORDER};
	
	
	/**
	 * 受信したお知らせをインサートまたはアップデートし、受信一覧にないお知らせを削除
	 * @param bean {@link NoticeBean}
	 * @throws Exception 予期せず例外が発生した場合
	 */
	public static void insertOrDelete(NoticeBean[] bean) throws Exception{
		
		//無ければ何もしない
		if(bean == null){
			// A null array leaves the table untouched, but an empty array deletes every stored
			// notice, since no stored ID finds a match.
			return;
		}
		
		int l;
		int u;
		boolean before;
		
		// selectIdList returns null rather than an empty array when the table is empty, so the
		// delete pass is skipped in that case.
		int[] ids = selectIdList();
		if(ids != null)
		{
			//DBに登録済みのID数
			u = ids.length;
		
		// Each stored ID is searched for among the received beans, and only an ID with no match is
		// deleted; the cost is stored count times received count.
		for(l = 0 ; l < u; l++){
			before = false;
			for(int j = 0; j < bean.length; j++)
			{
				if(ids[l] == bean[j].id)
				{
					before = true;
					break;
				}
			}
			
				if(before == false)
				{
					delete(ids[l]);
				}
			}
		}
		

		SQLiteDatabase db = DBController.getWriteDB();
		// One ContentValues is shared by every merge call, and merge clears it at the end so one
		// bean's columns do not carry into the next.
		ContentValues values = new ContentValues();
		
		// The array index becomes dispOrder, so received order is display order: bean[0] gets 0,
		// bean[1] gets 1.
		for(l = 0; l < bean.length; l++){
			merge(db, values, bean[l], l);
		}
	}	
	
	/**
	 * インサートorアップデート
	 */
	private static void merge(SQLiteDatabase db, ContentValues values, NoticeBean bean, int dispOrder) throws Exception{
		
		//同一IDの登録件数を取得
		int cnt = DBUtil.selectCount(null, NAME, getWhereId(bean.id));
		// These columns are written on both paths; the ID and the two flags are added below only
		// where each path needs them.
		values.put(COL_TITLE, bean.title);
		values.put(COL_START_DATE, bean.startDate);
		values.put(COL_END_DATE, bean.endDate);
		values.put(COL_COMMENT, bean.context);
		values.put(COL_INTENT_URL, bean.intentUrl);
		values.put(COL_DISP_ORDER, dispOrder);
		values.put(COL_UPD_DATE, bean.updDate);
		
		// With noticeID as the primary key the count is 0 or 1, and any count other than 1 takes
		// the insert path.
		if(cnt == 1){
			// checkUpdate reads the stored updDate, so it must run before the update below
			// overwrites it. A newer received date makes the notice unread and unconfirmed again;
			// otherwise the flags stay out of values and keep their stored values.
			if(checkUpdate(bean)){
				values.put(COL_READ_FLG, 0);
				values.put(COL_COMFIRM_TOP, 0);
			}
			DBController.update(db, NAME, values, getWhereId(bean.id));
		}else{
			// New rows always start unread and unconfirmed.
			values.put(COL_NOTICE_ID, bean.id);
			values.put(COL_READ_FLG, 0);
			values.put(COL_COMFIRM_TOP, 0);
			DBController.insert(db, NAME, values);
		}
		// The clear is needed because values is reused: without it, an insert's noticeID and flags
		// would go into the next bean's update.
		values.clear();
	}
	
	/**
	 * 引数のNoticeBean.updDateとDBを精査し、アップデートしているか否か。
	 * @param bean <code>NoticeBean</code>
	 * @return true アップデートしている場合。
	 * @exception Exception 予期せず例外が発生した場合
	 */
	private static boolean checkUpdate(NoticeBean bean) throws Exception{
		
		// Both dates go through Util.getTimeFormatDate, and if either gives null the notice counts
		// as not updated, so its flags stay as they are.
		String sDBDate = selectUpdDate(bean.id);
		Date DBDate = Util.getTimeFormatDate(sDBDate);
		Date BeanDate = Util.getTimeFormatDate(bean.updDate);
		if(DBDate == null || BeanDate == null) return false;
		// The test is strictly earlier, so equal timestamps do not count as an update.
		return DBDate.before(BeanDate);		
	}
	
	/**
	 * セレクト
	 * 表示順に読み出し、表示期間内のお知らせのみを返す。
	 */
	public static NoticeListBean select() throws Exception{
		
		// Rows are ordered by dispOrder, the received-array index assigned in insertOrDelete.
		Cursor c = DBController.selectOrderBy(NAME, null, COL_DISP_ORDER);
		
		int l = c.getCount();
		NoticeListBean ret = new NoticeListBean();
		ret.noticelist = new NoticeBean[l];
		
		for(int i = 0; i < l; i++){
			NoticeBean bean = new NoticeBean();
			bean.id = c.getInt(c.getColumnIndex(COL_NOTICE_ID));
			bean.title = c.getString(c.getColumnIndex(COL_TITLE));
			bean.startDate = c.getString(c.getColumnIndex(COL_START_DATE));
			bean.endDate = c.getString(c.getColumnIndex(COL_END_DATE));
			bean.context = c.getString(c.getColumnIndex(COL_COMMENT));
			bean.intentUrl = c.getString(c.getColumnIndex(COL_INTENT_URL));
			bean.updDate = c.getString(c.getColumnIndex(COL_UPD_DATE));
			// Only a stored 1 reads as true; 0 or any other value reads as false.
			bean.readFlg = (c.getInt(c.getColumnIndex(COL_READ_FLG)) == 1) ? true : false;
			bean.comfirmTop = (c.getInt(c.getColumnIndex(COL_COMFIRM_TOP)) == 1) ? true : false;
			ret.noticelist[i] = bean;
			
			c.moveToNext();
		}
		c.close();
		
		// Filtering runs after the full read, so the returned array can be shorter than the row
		// count.
		ret = getCanDispNotice(ret);
		return ret;
	}
	
	/**
	 * NoticeBeanListで要素を精査し、期間内であるもののみを返す
	 * @param list 精査しようとしているNoticeBeanのリスト
	 * @return 精査後のNoticeBeanのリスト
	 */
	private static NoticeListBean getCanDispNotice(NoticeListBean list) throws Exception{
		// An empty list is returned as given, without building a new one.
		if(list != null && list.noticelist.length > 0){
		
			ArrayList<NoticeBean> beanList = new ArrayList<NoticeBean>();
			for(int i = 0; i < list.noticelist.length; i++){
	    		boolean hasStarted = true;
	    		boolean notEnded = true;
	    		
	    		// If a date is null, the lines below force its result to true, so a missing bound
	    		// leaves that side open, and a notice with neither date is always kept.
	    		hasStarted = Util.isDatePast(list.noticelist[i].startDate);
	    		notEnded = Util.isDateFuture(list.noticelist[i].endDate);
	    		if(list.noticelist[i].startDate == null) hasStarted = true;
	    		if(list.noticelist[i].endDate == null) notEnded = true;
	    		
	    		if(hasStarted && notEnded){
	    			beanList.add(list.noticelist[i]);
	    		}
			}
			// A fresh bean holds only the kept notices, still in display order.
			list = new NoticeListBean();
			list.noticelist = new NoticeBean[beanList.size()];
			for(int i = 0; i < beanList.size(); i++){
				list.noticelist[i] = beanList.get(i);
			}
			beanList.clear();
		}
		return list;
	}
	
	/**
	 * トップ画面でのダイアログ表示で確認したか否かを更新
	 * @param b 更新するValue
	 * @throws Exception
	 */
	public static void updateComfirmTop(NoticeListBean list, boolean b) throws Exception{
		
		// A null or empty list changes nothing, and each listed notice is updated in its own call.
		if(list != null && list.noticelist != null && list.noticelist.length > 0){
			ContentValues values = new ContentValues();
			
			for(int i = 0; i < list.noticelist.length; i++){
				// SQLite binds a Boolean from ContentValues as 1 or 0, which select's == 1 test
				// reads back.
				values.put(COL_COMFIRM_TOP, b);
				DBController.update(DBController.getWriteDB(), NAME, values, getWhereId(list.noticelist[i].id));
				values.clear();
			}
		}
	}
	
	/**
	 * 既読か否かを更新
	 * @param id 更新するID
	 * @param bool 既読にするか否か
	 * @throws Exception
	 */
	public static void update(int id, boolean bool) throws Exception{
		
		ContentValues values = new ContentValues();
		
		// The flag is stored as 1 or 0, in the same way as in updateComfirmTop.
		values.put(COL_READ_FLG, bool);
		DBController.update(DBController.getWriteDB(), NAME, values, getWhereId(id));
	}
	
	/**
	 * NoticeIDの一覧を返す。
	 * @return 全ID
	 * @throws Exception
	 */
	public static int[] selectIdList() throws Exception{
		Cursor c = null;
		try{
			c = DBController.select(NAME, new String[]{COL_NOTICE_ID}, null);
			int max = c.getCount();
			// An empty table gives null, not a zero-length array, so callers must check for null.
			if(max <= 0) return null;
			
			int[] id = new int[max];
			for(int i = 0; i < max; i++){
				id[i] = c.getInt(c.getColumnIndex(COL_NOTICE_ID));
				c.moveToNext();
			}
			
			return id;
		}
		finally{
			// The finally block closes the cursor on every path, including the early null return.
			c.close();
		}
	}
	
	/**
	 * 指定したIDのNoticeの更新日を返す。
	 * @param id NoticeのID
	 * @return 更新日
	 * @throws Exception
	 */
	public static String selectUpdDate(int id) throws Exception{
		// Only the updDate column of the row matching the ID is selected.
		Cursor c = DBController.select(NAME, new String[]{COL_UPD_DATE}, getWhereId(id));
		String ret = c.getString(c.getColumnIndex(COL_UPD_DATE));
		c.close();
		return ret;
	}
	
	/**
	 * 指定したIDのNoticeを削除
	 * @param id 削除したいNoticeのID
	 * @throws Exception
	 */
	public static void delete(int id) throws Exception{
		DBUtil.delete(null, NAME, getWhereId(id));
	}
	
	
	/**
	 * 指定したNoticeID用のWHERE文を返します。
	 * 変数名<code> COL_NOTICE_ID=id</code>
	 * @param id <code>NoticeBean.Id</code>
	 * @return <code> NoticeBean.Id </code>用のWHERE文
	 */
	private static String getWhereId(int id){
		StringBuffer str = new StringBuffer();
		// For id 7 this builds "noticeID=7", with the int unquoted to match the int column.
		str.append(COL_NOTICE_ID).append("=").append(id);
		return str.toString();
	}
}
