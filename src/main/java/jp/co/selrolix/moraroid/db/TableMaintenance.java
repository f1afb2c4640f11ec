/*
 * Stores notice and maintenance messages in t_maintenance. insert writes one row per
 * MaintenanceBean. selectSortMaintenanceId reads all rows ordered by maintenanceId and converts
 * them with setData into a MaintenanceListBean.
 */
package jp.co.selrolix.moraroid.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.selrolix.moraroid.bean.MaintenanceBean;
import jp.co.selrolix.moraroid.bean.MaintenanceListBean;

/**
 * お知らせメンテナンステーブル
 *
 */
public final class TableMaintenance implements DBConst
{
    /** テーブル名 */
    public static final String NAME = "t_maintenance";
    
    /** ID */
    public static final String COL_ID = "id";

    /** お知らせID */
    public static final String COL_MAINTENANCEID ="maintenanceId";
    
    /** タイトル */
    public static final String COL_TITLE = "title";
    
    /** コンテンツ */
    public static final String COL_CONTENT = "content";
    
    /** タッチブロック */
    public static final String COL_TOUCHBLOCKLEVEL = "touchBlockLevel";
    
    /** ウェブ表示ブロック */
    public static final String COL_WEBBLOCKLEVEL = "webBlockLevel";
    
    /** 開始日 */
    public static final String COL_STARTDATE = "startDate";
    
    /** 終了日 */
    public static final String COL_ENDDATE = "endDate";
    
    
    
    
    
    /** 全カラム名の配列 */
    public static final String[] COLS = {COL_ID, COL_MAINTENANCEID, COL_TITLE, COL_CONTENT, 
        COL_TOUCHBLOCKLEVEL, COL_WEBBLOCKLEVEL, COL_STARTDATE, COL_ENDDATE};
    
    /** 全カラム型の配列 */
    public static final String[] COLS_TYPE = {"integer", "int(8)", "text", "text",
            "text", "text", "text", "text"};
    
    /** プライマリキーカラムの配列 */
    public static final String[] PK = {COL_ID};
    
    /** NULL Constraintカラムの配列 */
    public static final String[] NOT_NULL = null;
    
    /**
     * インデックスカラムの配列
     */
    public static final String[] INDEX = {COL_MAINTENANCEID};
    
    /**
     * お知らせ/メンテナンス情報をDBに登録
     * @param infos お知らせ/メンテナンスの情報
     * @throws Exception
     */
    public static void insert(MaintenanceBean[] infos) throws Exception
    {
        // A null array writes nothing and returns at once.
        if (infos == null)
        {
            return;
        }
        SQLiteDatabase wdb = DBController.getWriteDB();
        int num = infos.length;
        ContentValues values = new ContentValues();
        for (int i = 0; i < num; ++i)
        {
        	MaintenanceBean bean = infos[i];
            values.put(COL_MAINTENANCEID, bean.maintenanceId);
            values.put(COL_TITLE, bean.title);
            values.put(COL_CONTENT, bean.content);
            values.put(COL_TOUCHBLOCKLEVEL, bean.touchBlockLevel);
            values.put(COL_WEBBLOCKLEVEL, bean.webBlockLevel);
            values.put(COL_STARTDATE, bean.startDate);
            values.put(COL_ENDDATE, bean.endDate);
            DBController.insert(wdb, NAME, values);
            // Clearing the reused ContentValues keeps one bean's values out of the next insert.
            values.clear();
        }
       
    }    
    
    /** 
     * メンテナンス・お知らせ情報をお知らせID順に取得
     * 
     * @return メンテナンス・お知らせの全データ
     * @throws Exception 
     */
    public static MaintenanceListBean selectSortMaintenanceId() throws Exception
    {
        // A null condition selects every row, and ordering by maintenanceId sets the order of the
        // returned list.
        Cursor cursor = DBController.selectOrderBy(NAME, null, TableMaintenance.COL_MAINTENANCEID);
        
        
        MaintenanceListBean bean = new MaintenanceListBean();
        // setData leaves the cursor open, so it is closed here after the conversion.
        bean.maintenanceList = setData(cursor);
        
        cursor.close();
        
        return bean;
    }  
    
    
    /**
     * カーソルの内容をBeanの配列に変換
     * @param cursor 検索結果のカーソル
     * @return メンテナンス・お知らせ情報の配列
     * @throws Exception
     */
    public static MaintenanceBean[] setData(Cursor cursor) throws Exception
    {
        // Reads getCount rows starting from the cursor's current position and advances with
        // moveToNext. It neither repositions nor closes the cursor, so the caller is responsible
        // for both.
        int num = cursor.getCount();

        MaintenanceBean[] list = new MaintenanceBean[num];
        for (int i = 0; i < num; i++)
        {
        	MaintenanceBean bean = new MaintenanceBean();
        	// The id column is not read, so each bean carries maintenanceId but not the row key.
        	bean.maintenanceId = cursor.getInt(cursor.getColumnIndex(COL_MAINTENANCEID));
        	bean.title = cursor.getString(cursor.getColumnIndex(COL_TITLE));
        	bean.content = cursor.getString(cursor.getColumnIndex(COL_CONTENT));
        	bean.touchBlockLevel = cursor.getString(cursor.getColumnIndex(COL_TOUCHBLOCKLEVEL));
        	bean.webBlockLevel = cursor.getString(cursor.getColumnIndex(COL_WEBBLOCKLEVEL));
        	bean.startDate = cursor.getString(cursor.getColumnIndex(COL_STARTDATE));
        	bean.endDate = cursor.getString(cursor.getColumnIndex(COL_ENDDATE));
        	list[i] = bean;

            cursor.moveToNext();
        }
        return list;
    }
    
    
    
}
