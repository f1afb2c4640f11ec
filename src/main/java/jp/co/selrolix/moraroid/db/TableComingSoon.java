/*
 * Keeps lists of upcoming releases in t_comingsoon as pairs of material number and kind, while the
 * material details themselves live in TableMaterial. insert writes one pair per package for a
 * given kind. select reads back the pairs of one kind, has TableMaterial fill a PackageBean for
 * each, and wraps them in a MusicTopBean.
 */
package jp.co.selrolix.moraroid.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.selrolix.moraroid.bean.MusicTopBean;
import jp.co.selrolix.moraroid.bean.PackageBean;

/**
 * 近日発売用テーブル
 *
 */
public final class TableComingSoon implements DBConst
{
    /** テーブル名 */
    public static final String NAME = "t_comingsoon";

    public static final String COL_MATERIAL_NO = "materialNo";
    
    /** 近日発売種別 */
    public static final String COL_COMING_SOON_KIND = "comingSoonKind"; 
    
    /** 全カラム名の配列 */
    public static final String[] COLS = {COL_MATERIAL_NO, COL_COMING_SOON_KIND};

    /** 全カラム型の配列 */
    public static final String[] COLS_TYPE = {"int(4)", "int(1)"};
    /** プライマリキーカラムの配列 */
    public static final String[] PK = {COL_MATERIAL_NO, COL_COMING_SOON_KIND};
    /** NULL Constraintカラムの配列 */
    public static final String[] NOT_NULL = {COL_MATERIAL_NO, COL_COMING_SOON_KIND};  

    
    
    
    /**
     * 近日発売のデータを取得
     * 
     * @param comingSoonKind 近日発売種別
     * @return 近日発売のパッケージ一覧
     * @throws Exception 
     */
    public static MusicTopBean select(int comingSoonKind) throws Exception
    {
        // Each row carries only a material number; the package details come from
        // TableMaterial.setBeanMaterial.
        Cursor cursor = DBController.select(NAME, getWhereKind(comingSoonKind));
        int num = cursor.getCount();

        MusicTopBean beans = new MusicTopBean();
        PackageBean[] packageBeans = new PackageBean[num];
        // packageList has exactly one entry per row, so a kind with no rows gives an empty array,
        // not null.
        beans.packageList = packageBeans;

        for (int i = 0; i < num; ++i)
        {
            packageBeans[i] = new PackageBean();
            int materialNum = cursor.getInt(cursor.getColumnIndex(COL_MATERIAL_NO));
            TableMaterial.setBeanMaterial(packageBeans[i], materialNum);
            cursor.moveToNext();
        }
        cursor.close();
        return beans;
    }    

    /**
     * パッケージ情報をDBに登録
     * @param packages パッケージBeans
     * @param kind 近日発売種
     * @throws Exception
     */
    public static void insert(PackageBean[] packages, int kind) throws Exception{
    	// A null array inserts nothing and returns at once.
    	if (packages == null)
        {
            return;
        }
    	 SQLiteDatabase sqldb = DBController.getWriteDB();
         int count = packages.length;
         
         ContentValues values = new ContentValues();
         for (int i = 0; i < count; ++i)
         {
             PackageBean bean = packages[i];

             values.put( COL_MATERIAL_NO, bean.materialNo);
             values.put( COL_COMING_SOON_KIND, kind);
             DBController.insert(sqldb, NAME, values);
             // One ContentValues is reused across the loop; clearing it after each insert keeps
             // one package's values out of the next.
             values.clear();
         }
    }
    
    /**
     * セレクト条件文の取得
     * @param kind 近日発売種
     * @return 条件文
     */
    public static String getWhereKind(int kind)
    {
        return COL_COMING_SOON_KIND + "=" + kind;
    }
    
    
}
