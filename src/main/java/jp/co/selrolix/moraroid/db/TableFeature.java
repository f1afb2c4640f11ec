/*
 * Caches feature listings in the t_ｆeature table, one row per package, each with a kind and a
 * caption. insert stores the text fields of PackageMoaiBeans without an image. updateImage later
 * writes the image bytes into imageBin by row id, and selectImageBinary or select read them back.
 * select groups the rows of one kind into a FeatureListBean that holds a single caption taken from
 * the rows.
 */
package jp.co.selrolix.moraroid.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.selrolix.moraroid.bean.FeatureBean;
import jp.co.selrolix.moraroid.bean.FeatureListBean;
import jp.co.selrolix.moraroid.bean.PackageMoaiBean;

public final class TableFeature implements DBConst
{
	public static final String NAME           = "t_ｆeature";

    public static final String COL_ID         = "id";
    public static final String COL_KIND       = "kind";
    public static final String COL_CAPTION    = "caption";
    public static final String COL_AP_TARGET_BLANK = "apTargetBlank";
    public static final String COL_IMAGE_URL  = "imageUrl";
    public static final String COL_INTENT_TYPE = "intentType";
    public static final String COL_INTENT_URL = "intentUrl";
    public static final String COL_MATERIAL_NO = "materialNo";
    public static final String COL_ARTIST_NAME = "artistName";
    public static final String COL_PACKAGE_PAGE_URL = "packagePageUrl";
    public static final String COL_PACKAGE_TITLE = "packageTitle";
    public static final String COL_PACKAGE_URL = "packageUrl";
    public static final String COL_DISP_STARTDATE = "dispStartDate";
    public static final String COL_START_DATE = "startDate";
    public static final String COL_IMAGE_BIN  = "imageBin";
   
    
	/**
	 * COLS and COLS_TYPE are parallel, so the type at index i belongs to the column at index i: id
	 * at index 0 is "integer" and imageBin at index 14 is "blob".
	 */
	public static final String[] COLS = {COL_ID, COL_KIND, COL_CAPTION, COL_AP_TARGET_BLANK, COL_IMAGE_URL,
				COL_INTENT_TYPE,COL_INTENT_URL, COL_MATERIAL_NO, COL_ARTIST_NAME, COL_PACKAGE_PAGE_URL,
				COL_PACKAGE_TITLE, COL_PACKAGE_URL, COL_DISP_STARTDATE, COL_START_DATE, COL_IMAGE_BIN};
    
    public static final String[] COLS_TYPE = {"integer", "int(1)", "text", "text", "text", 
    	"text", "text", "int(4)", "text", "text",
    	"text", "text", "text", "text", "blob"};
    
    public static final String[] PK = {COL_ID};
    /**
     * NOT_NULL is null here, declaring no column as required; insert indeed leaves imageBin unset.
     */
    public static final String[] NOT_NULL = null;
    
    


    /**
     * 特集情報をDBに登録
     * @param packages パッケージBeans
     * @param caption キャプション
     * @param kind 特集種別
     */
    public static void insert(PackageMoaiBean[] packages, String caption ,int kind) throws Exception{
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
             PackageMoaiBean bean = packages[i];

             // The kind and caption are the same for every row written by one call, which is what
             // lets select take the caption from any row.
             values.put( COL_KIND, kind);
             values.put( COL_CAPTION, caption);
             values.put( COL_AP_TARGET_BLANK, bean.apTargetBlank);
             values.put( COL_IMAGE_URL, bean.imageUrl);
             values.put( COL_INTENT_TYPE, bean.intentType);
             values.put( COL_INTENT_URL, bean.intentUrl);
             values.put( COL_MATERIAL_NO, bean.materialNo);
             values.put( COL_ARTIST_NAME, bean.artistName);
             values.put( COL_PACKAGE_PAGE_URL, bean.packagePageUrl);
             values.put( COL_PACKAGE_TITLE, bean.packageTitle);
             values.put( COL_PACKAGE_URL, bean.packageUrl);
             values.put( COL_DISP_STARTDATE, bean.dispStartDate);
             values.put( COL_START_DATE, bean.startDate);
             
             // Neither id nor imageBin is put, so a new row has no image until updateImage is
             // called with its id.
             DBController.insert(sqldb, NAME, values);
             // Clearing the reused ContentValues keeps one package's values out of the next row.
             values.clear();
         }
    }
    
    /**
     * 画像をバイナリで取得
     * @param id featureId
     * @return 画像バイナリ
     * @throws Exception 
     */
    public static byte[] selectImageBinary(int id) throws Exception
    {
        Cursor cursor = DBController.select(NAME, COL_ID + "=" + id);
        // A missing row returns null instead of throwing.
        if (cursor.getCount() == 0)
        {
        	cursor.close();
        	return null;
        }
        byte[] image = cursor.getBlob(cursor.getColumnIndex(COL_IMAGE_BIN));
        cursor.close();
        return image;
    }    
    
    
    /**
     * 特集種別から特集一覧Beanを取得
     * @param kind 特集種別
     * @return 特集一覧Bean
     * @throws Exception 
     */
    public static FeatureListBean select(int kind) throws Exception
    {
        Cursor cursor = DBController.select(NAME, getWhereKind(kind));
        int num = cursor.getCount();

        FeatureListBean beans = new FeatureListBean();
        FeatureBean[] featureBeans = new FeatureBean[num];
        beans.packageList = featureBeans;

        for (int i = 0; i < num; ++i)
        {
        	featureBeans[i] = new FeatureBean();
        	featureBeans[i].id = cursor.getInt(cursor.getColumnIndex(COL_ID)); 

            // The caption is overwritten on every row, so the list ends with the caption of the
            // last row read.
            beans.caption = cursor.getString(cursor.getColumnIndex(COL_CAPTION));
            featureBeans[i].apTargetBlank = cursor.getString(cursor.getColumnIndex(COL_AP_TARGET_BLANK));
            featureBeans[i].imageUrl = cursor.getString(cursor.getColumnIndex(COL_IMAGE_URL));
            featureBeans[i].intentType = cursor.getString(cursor.getColumnIndex(COL_INTENT_TYPE));
            featureBeans[i].intentUrl = cursor.getString(cursor.getColumnIndex(COL_INTENT_URL));
            featureBeans[i].materialNo = cursor.getInt(cursor.getColumnIndex(COL_MATERIAL_NO));
            featureBeans[i].artistName = cursor.getString(cursor.getColumnIndex(COL_ARTIST_NAME));
            featureBeans[i].packagePageUrl = cursor.getString(cursor.getColumnIndex(COL_PACKAGE_PAGE_URL));
            featureBeans[i].packageTitle = cursor.getString(cursor.getColumnIndex(COL_PACKAGE_TITLE));
            featureBeans[i].packageUrl = cursor.getString(cursor.getColumnIndex(COL_PACKAGE_URL));
            featureBeans[i].dispStartDate = cursor.getString(cursor.getColumnIndex(COL_DISP_STARTDATE));
            featureBeans[i].startDate = cursor.getString(cursor.getColumnIndex(COL_START_DATE));
            // The image bytes are read with each row, so the returned list carries all images of
            // that kind.
            featureBeans[i].image  = cursor.getBlob(cursor.getColumnIndex(COL_IMAGE_BIN));
            
            cursor.moveToNext();
        }
        cursor.close();
        return beans;
    }    
    
    /**
     * セレクト条件文の取得
     * @param kind 特集種別
     * @return 条件文
     */
    public static String getWhereKind(int kind)
    {
        return COL_KIND + "=" + kind;
    }
    
    
    /**
     * 画像バイナリの設定、更新
     * @param image 画像バイナリ
     * @param id featureId
     */
    public static void updateImage(byte[] image, int id) throws Exception
    {
       
        // Builds a condition such as "id=3", so only that row's imageBin changes.
        StringBuffer where = new StringBuffer(COL_ID).append("=").append(id);
        ContentValues values = new ContentValues();
        values.put(TableFeature.COL_IMAGE_BIN, image);
        DBController.update(
        		DBController.getWriteDB(), 
        		TableFeature.NAME, 
        		values, 
        		where.toString());
    }

}
