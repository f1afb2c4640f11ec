/*
 * Helpers shared by the table classes for deleting rows, counting rows and reading materialNo
 * values, plus a cursor dump to the debug log and an account removal routine. Most methods accept
 * a null database and fall back to DBController's read or write handle. deleteWithDeleteMaterial
 * ties the pieces together: it reads the distinct materialNo values of the rows about to go, asks
 * isMaterial whether each is still used by another table in TABLE_LIST_WITH_MATERIAL, removes
 * unused ones through TableMaterial, and only then deletes the rows.
 */
package jp.co.selrolix.moraroid.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;

import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.util.MLog;

public class DBUtil {

	/** materialNoを保持するテーブル */
    public static final String[] TABLE_LIST_WITH_MATERIAL = {
    	"t_bookmark",
    	"t_comingsoon",
    	"t_pickup",
    	"t_rank"
    	};
    
    
    /**
     * The materialNo list must be read before the delete on the last line, because afterwards the
     * matching rows are gone. When no row matches the where clause, the method returns without
     * deleting anything.
     */
    public static void deleteWithDeleteMaterial(SQLiteDatabase db, String tableName, String where) throws Exception {
    	final int[] materialNo = selectMaterialList(db, tableName, where);
    	if (materialNo == null) {
    		return;
    	}
    	
    	final int len = materialNo.length;
        for (int i=0; i<len; ++i) {
        	// isMaterial skips tableName itself, so a material that only rows of this same table
        	// still use is removed as well.
        	if (!isMaterial(db, materialNo[i], tableName)) {
                TableMaterial.delete(db, materialNo[i]);
			}
        }
        
    	delete(db, tableName, where);
    }
    
    public static void delete(SQLiteDatabase db, String tableName) throws Exception {
    	delete(db, tableName, null);
    }
    
    /**
     * A null where clause makes SQLiteDatabase.delete remove every row of the table, which the
     * two-argument overload relies on.
     */
    public static void delete(final SQLiteDatabase db, String tableName, String where) throws Exception {
    	SQLiteDatabase wdb = null;
    	wdb = (db == null) ? DBController.getWriteDB() : db;
        wdb.delete(tableName, where, null);
    }
    
    
    /**
     * materialNoが他のテーブルに存在するかをチェックする。
     * あるなら削除をしない。
     * @param db
     * @param materialNo
     * @param tableName チェック対象から除くテーブル
     * @return 他のテーブルに存在する場合：true
     * @throws Exception
     */
    public static boolean isMaterial(final SQLiteDatabase db, final int materialNo, final String tableName) throws Exception {
    	final int tableNum = TABLE_LIST_WITH_MATERIAL.length;
    	for (int i=0; i<tableNum; ++i) {
    		final String table = TABLE_LIST_WITH_MATERIAL[i];
    		if (table.equals(tableName)) {
    			continue;
    		}
    		// Stops at the first other table that holds a row with this materialNo; if tableName
    		// is not in the list, all four tables are checked.
    		if (DBUtil.selectCount(db, table, materialNo) > 0) {
    			return true;
    		}
    	}
    	return false;
    }
    
    
    public static int selectCount(SQLiteDatabase db, String tableName, int materialNo) throws Exception {
    	// For materialNo 42 the condition is materialNo=42, which the string overload then counts.
    	return selectCount(db, tableName, "materialNo" + "=" + materialNo);
    }
    
    /**
     * Builds, for example, select count(*) from t_rank where materialNo=42 ; and reads its single
     * value; with a null where clause the whole table is counted.
     */
    public static int selectCount(SQLiteDatabase db, String tableName, String where) throws Exception {
    	final StringBuilder sb = new StringBuilder("select count(*) from ");
    	sb.append(tableName);
    	if (where != null) {
    		sb.append(" where ").append(where);
    	}
    	sb.append(" ;");
    	
        SQLiteDatabase rdb = null;
        SQLiteStatement stm = null;
        int count = 0;
        
        rdb = (db == null) ? DBController.getReadDB() : db;
        stm = rdb.compileStatement(sb.toString());
        try {
	        count = (int)stm.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            count = 0;
        } finally {
            stm.close();
        }
        return count;
    }
    
    /**
     * Queries distinct materialNo values (the first query argument is true) for the rows matching
     * where. It returns null rather than an empty array when there are none, and closes the cursor
     * on both paths.
     */
    public static int[] selectMaterialList(SQLiteDatabase db, String tableName, String where) throws Exception {
    	SQLiteDatabase rdb = null;
    	rdb = (db == null) ? DBController.getReadDB() : db;
        final Cursor cursor = rdb.query(true, tableName, new String[] {"materialNo"}, where, null, null, null, null, null);
        
        cursor.moveToFirst();
        final int size = cursor.getCount();
        if (size <= 0) {
        	cursor.close();
        	return null;
        }
        
        final int[] materialNo = new int[size];
        for (int i=0; i<size; ++i) {
            materialNo[i] = cursor.getInt(cursor.getColumnIndex("materialNo")); 
            cursor.moveToNext();
        }
        cursor.close();
        return materialNo;
    }
    
    /**
     * Logs the column names joined by |, for example id|title|, then one such line per row, and
     * leaves the cursor on its first row again.
     */
    public static void showDumpCursor(Cursor c) throws Exception {
        int len = c.getCount();
        
        String[] col_name = c.getColumnNames();
        if (col_name == null) {
            MLog.d("columns = null");
        }
        
        StringBuilder sb = new StringBuilder(); 
        for (int i=0; i < col_name.length; i++) {
            sb.append(col_name[i]);
            sb.append("|");
        }
        MLog.d(sb.toString());

        c.moveToFirst();
        for (int i=0; i<len; i++) {
            sb = new StringBuilder(); 
            for (int j=0; j<col_name.length; j++) {
                sb.append(c.getString(j));
                sb.append("|");
            }
            MLog.d("showDumpCursor " + sb.toString());
            c.moveToNext();
        }
        c.moveToFirst();
    }
    
    /**
     * アカウント削除
     */
    public static void deleteAccount() throws Exception {
    	// アカウント情報削除
    	TableAccount.delete(StaticInfo.getAmsUserId());
    	// ユーザプロファイル更新：ログイン情報削除
    	TableProfile.updateLastLogin(null);
    	// ブックマーク削除
    	TableBookmark.delete(StaticInfo.getAmsUserId());
    	// AMS_USER_ID削除
    	StaticInfo.setAmsUserId(null);
    	// HTK_USER_ID削除
    	Property.setHtkUserId("");
    }
}
