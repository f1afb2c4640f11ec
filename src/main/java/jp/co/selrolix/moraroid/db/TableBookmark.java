/*
 * Stores and reads bookmarks in the t_bookmark SQLite table, where each row is either a material
 * bookmark keyed by materialNo or an artist bookmark keyed by artistNo, owned by an AMS user id.
 * Until InitAction reports login finished, the write and read paths replace the user id with
 * "guest". Once logged in, the two where-builders and select also match guest rows, so bookmarks
 * made before login stay visible and are updated in place. Upserts count matching rows through
 * DBUtil and then insert or update through DBController. Deletes remove the bookmark row first and
 * then drop any t_material row that DBUtil no longer reports as referenced. Listing joins
 * t_material and fills each bean either from TableMaterial or from this table's own artist
 * columns.
 */
package jp.co.selrolix.moraroid.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import jp.co.selrolix.moraroid.activity.init.InitAction;
import jp.co.selrolix.moraroid.bean.BookmarkBean;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.util.Util;

/**
 * ブックマーク用テーブル DBユーティリティクラス
 */
public final class TableBookmark implements DBConst
{
    /** テーブル名 */
    public static final String NAME = "t_bookmark";
    
    /** ID */
    private static final String COL_ID = "id";
    /** AMS会員ID */
    public static final String COL_AMS_USER_ID = "amsUserId";  
    /** マテリアルNo */
    public static final String COL_MATERIAL_NO = "materialNo";  
    /** ブックマーク種別 */
    public static final String COL_BOOKMARK_KIND = "bookmarkKind";
    /** 登録地域 */
    public static final String COL_REGIST_PREF = "registPref";
    /** 登録都市 */
    public static final String COL_REGIST_CITY_NAME = "registCityName";    
    /** 登録日 */
    public static final String COL_REGIST_DATE = "registDate";    
    /** トラックNo */
    public static final String COL_TRACK_NO = "trackNo";    
  
    /** アーティストNo */
    public static final String COL_ARTIST_NO = "artistNo";
    /** アーティスト名 */
    public static final String COL_ARTIST_NAME = "artistName";
    /** アーティスト名(カナ) */
    public static final String COL_ARTIST_NAME_KANA = "artistNameKana";
    /** アーティスト説明 */
    public static final String COL_ARTIST_COMMENT = "artistComment";
    /** アーティスト公開開始日 */
    public static final String COL_ARTIST_DISPLAY_STARTDATE = "displayStartDate";
    /**アーティスト更新日 */
    public static final String COL_ARTIST_UPDATE_DATE = "updDate";
    /** サムネイルURL */
    public static final String COL_ARTIST_THUMBNAIL = "artistThumbnail";
    /** 写真URL */
    public static final String COL_ARTIST_PHOTO = "artistPhoto";
    /** 配信種別 */
    public static final String COL_DIST_FLG = "distFlg";    
    
    
    
    /** 全カラム名の配列 */
    public static final String[] COLS = {COL_ID, COL_AMS_USER_ID, COL_MATERIAL_NO, COL_BOOKMARK_KIND ,COL_REGIST_PREF, COL_REGIST_CITY_NAME, COL_REGIST_DATE, COL_TRACK_NO,
    	COL_ARTIST_NO, COL_ARTIST_NAME, COL_ARTIST_NAME_KANA, COL_ARTIST_COMMENT, COL_ARTIST_DISPLAY_STARTDATE, COL_ARTIST_UPDATE_DATE,
    	COL_ARTIST_THUMBNAIL, COL_ARTIST_PHOTO, COL_DIST_FLG};
    
    /** 全カラム型の配列 */
    public static final String[] COLS_TYPE = {"integer", "text", "int(4)", "int(1)", "int(1)", "text",
        "text", "int(4)", "int(4)", "text", "text", "text", "text", "text", "text", "text", "text"};
    
    /** プライマリキーカラムの配列 */
    public static final String[] PK = {COL_ID};
    
    /** NULL Constraintカラムの配列 */
    public static final String[] NOT_NULL = {COL_AMS_USER_ID, COL_BOOKMARK_KIND, COL_REGIST_PREF, COL_REGIST_CITY_NAME, COL_REGIST_DATE};
    
    /** 
     * マルチカラムユニークインデックス
     * {COL_MATERIAL_NO, COL_AMS_USER_ID}
     */
    public static final String[] MULTI_UNIQUE_INDEX = {COL_MATERIAL_NO, COL_AMS_USER_ID};
    
    
    /** 
     * 複数テーブル検索用 JOIN 句
     */
    private static final String JOIN_PART = 
    	new StringBuffer(NAME)
    		.append(" LEFT OUTER JOIN ")
    		.append("t_material")
    		.append(" ON (")
    		.append(NAME).append(".").append(COL_MATERIAL_NO)
    		.append("=")
    		.append("t_material").append(".").append(COL_MATERIAL_NO)
    		.append(")")
    		.toString();
    
    /**
     * お気に入りIDを取得する
     * @param materialNo マテリアルNo
     * @return int お気に入りID、未設定の場合はInteger.MIN_VALUE
     * @throws Exception 
     */
    public static int getFavoriteId(int materialNo) throws Exception
    {
    	// The id comes from StaticInfo but is replaced by "guest" before login, so the lookup
    	// matches rows saved while logged out.
    	String uid = StaticInfo.getAmsUserId();
    	
    	if (!InitAction.isLoginFinish())
    	{
    		uid = "guest";
    	}
    	
    	// Once logged in, the condition also matches guest rows: uid "abc" and materialNo 42 give
    	// "(amsUserId='abc' OR amsUserId='guest') and materialNo=42".
    	String where = getWhereAmsUserIdAndMaterial(uid, materialNo);
    	Cursor cursor = DBController.select(NAME, new String[]{COL_ID}, where);
    	int num = 0;
    	
    	// Integer.MIN_VALUE marks "not bookmarked", so callers must compare with it rather than
    	// with 0 or -1.
    	if (cursor.getCount() == 0) 
    	{
    		num = Integer.MIN_VALUE;    		
    	}
    	else{
    		num = cursor.getInt(cursor.getColumnIndex(COL_ID));
    	}
    	cursor.close();
        
    	return num;
    }
    
    /**
     * お気に入り追加
     * @param bean ブックマークBean
     * @param uid AMS会員ID
     * @throws Exception
     */
    public static void merge(BookmarkBean bean, String uid) throws Exception
    {
    	// Before login the passed uid is ignored and the row is owned by "guest".
    	if (!InitAction.isLoginFinish())
    	{
    		uid = "guest";
    	}
    	String where = getWhereAmsUserIdAndMaterial(uid, bean.materialNo);
    	
    	// The count decides between insert and update. Because the condition includes guest rows,
    	// a guest row for the same material counts as existing and is updated rather than
    	// duplicated.
    	int check = DBUtil.selectCount(null, NAME, where);

    	ContentValues values = new ContentValues();
    	SQLiteDatabase wdb = DBController.getWriteDB();
    	
    	values.put(COL_BOOKMARK_KIND, bean.bookmarkKind);
    	values.put(COL_REGIST_PREF, bean.registPref);
    	values.put(COL_REGIST_CITY_NAME, bean.registCityName);
    	values.put(COL_REGIST_DATE, bean.registDate);
    	values.put(COL_TRACK_NO, bean.trackNo);
    	// The kana is read again from t_material on every merge, and becomes an empty string when
    	// that material row is absent.
    	values.put(COL_ARTIST_NAME_KANA, getArtistKana(bean.materialNo));
    	values.put(COL_DIST_FLG, bean.distFlg);
    	
    	// Owner and materialNo are put only on insert, so an update never moves a guest row over
    	// to the logged-in user.
    	if(check == 0){
    		
    		// 未登録の場合は新規追加
    		values.put(COL_AMS_USER_ID, uid);
    		values.put(COL_MATERIAL_NO, bean.materialNo);
    		
    		DBController.insert(wdb, NAME, values);
    		
    	}else{
    		
    		// The update uses the same condition as the count, so every matching row, the user's
    		// and the guest's, receives the new values.
    		DBController.update(wdb, NAME, values, where);
    	}
    }
    
    /**
     * マテリアルテーブルからアーティスト名(カナ)を取得
     * @param materialNo マテリアルNo
     * @return アーティスト名(カナ)、見つからない場合は空文字
     * @throws Exception
     */
    public static String getArtistKana(int materialNo) 
    throws Exception
    {
    	// Matches t_material by materialNo, with the number written as a quoted literal.
    	Cursor cursor = DBController.select("t_material", COL_MATERIAL_NO + "='" + materialNo + "'");
    	String where;
    	// Only a single match is used; zero or several rows both give "".
    	if(cursor.getCount() == 1){
    		cursor.moveToFirst();
    		where = cursor.getString(cursor.getColumnIndex(COL_ARTIST_NAME_KANA));
    	} else{
    		where = "";
    	}
    	
    	cursor.close();
    	
    	
    	return where;    	
    }
    /**
     * アーティストをブックマーク追加
     * @param bean ブックマークBean
     * @param uid AMS会員ID
     * @throws Exception
     */
    public static void mergeArtist(BookmarkBean bean, String uid) throws Exception
    {
    	// Same guest substitution and insert-or-update pattern as merge, but keyed by artistNo
    	// instead of materialNo.
    	if (!InitAction.isLoginFinish())
    	{
    		uid = "guest";
    	}
    	String where = getWhereAmsUserIdAndArtist(uid, bean.artistNo);
    	
    	int check = DBUtil.selectCount(null, NAME, where);

    	ContentValues values = new ContentValues();
    	SQLiteDatabase wdb = DBController.getWriteDB();
    	
    	values.put(COL_BOOKMARK_KIND, bean.bookmarkKind);
    	values.put(COL_REGIST_PREF, bean.registPref);
    	values.put(COL_REGIST_CITY_NAME, bean.registCityName);
    	values.put(COL_REGIST_DATE, bean.registDate);
    	values.put(COL_ARTIST_COMMENT, bean.artistComment);
    	values.put(COL_ARTIST_DISPLAY_STARTDATE, bean.displayStartDate);
    	values.put(COL_ARTIST_UPDATE_DATE, bean.updDate);
    	values.put(COL_ARTIST_NAME, bean.artistName);
    	values.put(COL_ARTIST_NAME_KANA, bean.artistNameKana);
    	values.put(COL_ARTIST_THUMBNAIL, bean.artistThumbnail);
    	values.put(COL_ARTIST_PHOTO, bean.artistPhoto);
    	// On insert only amsUserId and artistNo are added as keys and materialNo is not put;
    	// select later uses a null materialNo to recognise an artist bookmark.
    	if(check == 0){
    		Util.L("*** mergeArtist new regist start");
    		// 未登録の場合は新規追加
    		values.put(COL_AMS_USER_ID, uid);
    		values.put(COL_ARTIST_NO, bean.artistNo);
    		DBController.insert(wdb, NAME, values);
    		Util.L("*** mergeArtist new regist end");
    	} else{
    		
    		DBController.update(wdb, NAME, values, where);
    	}
    }
    
    /** 
     * お気に入り一覧を取得
     * @param uid ログインしているアカウントのAMS会員ID
     * @param orderBy 順番
     * @return お気に入り一覧
     * @throws Exception 
     */
    public static BookmarkBean[] select(String uid, String orderBy) throws Exception
    {
    	// The guest substitution runs before the null check, so a null uid is only rejected while
    	// logged in.
    	if (!InitAction.isLoginFinish())
    	{
    		uid = "guest";
    	}
    	
    	// orderBy is passed straight into the query's ORDER BY, so it must be a valid column
    	// expression for the joined tables.
    	if(uid == null || orderBy == null){
    		throw new NullPointerException(" amsUserId:" + uid + "orderBy:" + orderBy);
    	}
    	
    	SQLiteDatabase rdb = DBController.getInstance().getReadableDatabase();
    	
    	SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    	// The left outer join with t_material keeps bookmark rows that have no material row, such
    	// as artist bookmarks.
    	builder.setTables(JOIN_PART);
    	
    	// 未ログイン時は指定のAMS会員IDのみ
    	String selection = new StringBuffer(COL_AMS_USER_ID).append("='").append(uid).append("'").toString();
    	if (InitAction.isLoginFinish())
    	{
    		// ログイン時はゲストで登録した分も含める
    		selection = new StringBuffer(COL_AMS_USER_ID).append("='").append(uid).append("'")
    					.append(" OR ").append(COL_AMS_USER_ID).append("='").append("guest").append("'")
    					.toString();
    		// The parentheses keep the OR together as one term.
    		selection = "(" + selection + ")";
    	}
    	
    	// No projection is given, so every column of both joined tables is returned.
    	Cursor cursor = builder.query(rdb, 
    					null,
    					selection, 
    					null, 
    					null, 
    					null,
    					orderBy);
    	
    	int num = cursor.getCount();
    	// Positions the cursor on the first row; the loop then reads one row per step and advances
    	// with moveToNext.
    	cursor.moveToFirst();

    	BookmarkBean[] beans = new BookmarkBean[num];
    	for (int i = 0; i < num; i++)
    	{
    		BookmarkBean bean = new BookmarkBean();      
    		bean.id = cursor.getInt(cursor.getColumnIndex(COL_ID));
    		bean.bookmarkKind = cursor.getInt(cursor.getColumnIndex(COL_BOOKMARK_KIND));
    		bean.registPref = cursor.getInt(cursor.getColumnIndex(COL_REGIST_PREF));
    		bean.registCityName = cursor.getString(cursor.getColumnIndex(COL_REGIST_CITY_NAME));
    		bean.registDate = cursor.getString(cursor.getColumnIndex(COL_REGIST_DATE));  
    		bean.trackNo = cursor.getInt(cursor.getColumnIndex(COL_TRACK_NO));
    		bean.distFlg = cursor.getString(cursor.getColumnIndex(COL_DIST_FLG));
    		// A null materialNo chooses the branch: material bookmarks are filled from
    		// TableMaterial, and the rest are artist bookmarks filled from this table.
    		int colNum = cursor.getColumnIndex(COL_MATERIAL_NO);
    		if(!cursor.isNull(colNum)){
    			int materialNum = cursor.getInt(colNum);
    			TableMaterial.setBeanMaterial(bean, materialNum);
    		}else{
    			// マテリアルNoが無い場合はアーティストのブックマーク
    			Util.L("**** select db insert start");
    			// setArtistBean queries t_bookmark again by artistNo alone, not by user.
    			setArtistBean(bean, cursor.getInt(cursor.getColumnIndex(COL_ARTIST_NO)));
    			Util.L("**** select :" + bean.artistNo);
    		}
        	
            
    		cursor.moveToNext();
    		beans[i] = bean;
    	}
    	cursor.close();
    	
    	return beans;
    }
    
    /** 
     * アーティスト情報をBeanに設定
     * @param bean アーティスト情報を格納するBean
     * @param artistNo アーティストNo
     */
    private static void setArtistBean(BookmarkBean bean, int artistNo)
    {
    	
    	// Failures are caught and printed rather than thrown, so for a missing artist the bean
    	// keeps only the fields select had already set.
    	Cursor cursor = null;
    	try{
	    	cursor = DBController.select(NAME, getWhereArtist(artistNo));
	    	// Zero matches raise DBException, which the catch below turns into a printed stack
	    	// trace.
	    	if (cursor != null && cursor.getCount() < 1 )
	    	{
	    		throw new DBException("dont find artist No:" + artistNo);
	    	}
	            // Only the artist columns are copied; the bean's id, kind and registration fields
	            // stay as select set them.
	            bean.artistNo = cursor.getInt( cursor.getColumnIndex(TableBookmark.COL_ARTIST_NO) );
        		bean.artistComment     = cursor.getString( cursor.getColumnIndex(TableBookmark.COL_ARTIST_COMMENT) );
		        bean.displayStartDate  = cursor.getString( cursor.getColumnIndex(TableBookmark.COL_ARTIST_DISPLAY_STARTDATE) );
		        bean.updDate           = cursor.getString( cursor.getColumnIndex(TableBookmark.COL_ARTIST_UPDATE_DATE) );
		        bean.artistName        = cursor.getString( cursor.getColumnIndex(TableBookmark.COL_ARTIST_NAME) );
		        bean.artistNameKana    = cursor.getString( cursor.getColumnIndex(TableBookmark.COL_ARTIST_NAME_KANA) );
		        bean.artistThumbnail   = cursor.getString( cursor.getColumnIndex(TableBookmark.COL_ARTIST_THUMBNAIL) );
		        bean.artistPhoto       = cursor.getString( cursor.getColumnIndex(TableBookmark.COL_ARTIST_PHOTO) );
	        cursor.close();
    	}catch(Exception e){
    		e.printStackTrace();
    	}finally{
    		// The finally block closes the cursor on both the normal path and the exception path.
    		if (cursor != null) cursor.close();
    	}
    	
    }
    
    /**
     * Returns an open cursor over every row whose bookmarkKind is 5, for all users; the caller
     * must close it.
     */
    public static Cursor getArtistBeanCursor() throws Exception
    {
    	Cursor cursor = DBController.select(NAME, "bookmarkKind=5");
    	return cursor;
    }
    
    /**
     * Refreshes only the artist display columns of rows that already exist for this artist, and
     * does nothing when none match. Unlike mergeArtist, it does not replace the given uid with
     * "guest" before login.
     */
    public static void updateArtistBean(BookmarkBean bean, String uid) throws Exception
    {
        String where = getWhereAmsUserIdAndArtist(uid,bean.artistNo);
         
        int check = DBUtil.selectCount( null, NAME, where);
        if (check > 0)
        {
            SQLiteDatabase wdb = DBController.getWriteDB();
            ContentValues values = new ContentValues();
            values.put(COL_ARTIST_COMMENT, bean.artistComment);
            values.put(COL_ARTIST_DISPLAY_STARTDATE, bean.displayStartDate);
            values.put(COL_ARTIST_UPDATE_DATE, bean.updDate);
            values.put(COL_ARTIST_NAME, bean.artistName);
            values.put(COL_ARTIST_NAME_KANA, bean.artistNameKana);
            values.put(COL_ARTIST_THUMBNAIL, bean.artistThumbnail);
            values.put(COL_ARTIST_PHOTO, bean.artistPhoto);
            DBController.update(wdb, NAME, values, where);
        }
    }    
    
    /**
     * Matches by artistNo only, so the rows of every user for that artist qualify.
     */
    private static String getWhereArtist(long artistNo)
    {
    	return COL_ARTIST_NO + "=" + artistNo;
    }
    
    /**
     * お気に入りの削除    
     * マテリアルが不要になった場合は、そのマテリアル情報を同時に物理削除する.
     * @param bookmarkId ブックマークID
     * @throws Exception 
     */
    public static void delete(int bookmarkId) throws Exception
    {
    	
    	String where = new StringBuffer(TableBookmark.COL_ID).append("=")
		.append(bookmarkId).toString();
    	
    	// Only materialNo is read, and it must be read before the row is deleted, since afterwards
    	// nothing links the bookmark id to its material.
    	Cursor cursor = DBController.select(NAME, new String[]{COL_MATERIAL_NO}, where);
    	
    	// An id that matches no row, or more than one, returns quietly with nothing deleted.
    	if (cursor.getCount() != 1)
    	{
    		cursor.close();
            return;
    	}
    	
        int materialNo = cursor.getInt(cursor.getColumnIndex(COL_MATERIAL_NO));
        
        cursor.close();
    
        DBUtil.delete(null, NAME, where);  
        
        // どこからも参照されていないマテリアルは削除する
        if (!DBUtil.isMaterial(null, materialNo, null))
        {
        	// The material is removed only after the bookmark is gone, so DBUtil.isMaterial no
        	// longer counts this bookmark as a reference.
        	TableMaterial.delete(null, materialNo);
        }
    }
    /**
     * Deletes every row with bookmarkKind 5 for all users, through the database handle the caller
     * passes in rather than DBController.getWriteDB.
     */
    public static void deleteArtist(SQLiteDatabase wdb) throws Exception
    {
    	wdb.delete(TableBookmark.NAME
    			, "bookmarkKind=5", null);
    }
    
    /**
     * 指定されたAMS会員IDのお気に入りを全て削除する
     * どこからも参照されてないマテリアルも削除する.
     * @param uid AMS会員ID
     * @throws Exception 
     */
    public static void delete(String uid) throws Exception
    {
    	
        // Exact match on the given uid; no guest substitution or guest rows are involved in this
        // delete.
        String where = new StringBuffer(TableBookmark.COL_AMS_USER_ID).append("='")
			.append(uid).append("'").toString();
    
        // Material numbers are collected before the delete, because the rows holding them are gone
        // afterwards.
        int[] materialNums = 
    	  DBUtil.selectMaterialList(
              null, 
              NAME,
              where
          );        

        DBUtil.delete(null, NAME, where);        
        
        // A null list skips the material cleanup.
        if (materialNums != null)
        {
	        for (int i = 0; i < materialNums.length; ++i)
	        {//マテリアル情報の削除
	            // Each material is dropped only when DBUtil.isMaterial reports that no reference
	            // to it remains.
	            if (!DBUtil.isMaterial(
	            				null, 
	                    	materialNums[i],
	                    	null)
	            ) 
	            {
	                TableMaterial.delete(null, materialNums[i]);
	            }
	        }
        }
        
    }
    
    
    /**
     * 条件文生成
     * ログイン中はゲストIDで登録した分も対象に含める
     * 
     * @param uid AMS会員ID
     * @param bookmarkId マテリアルNo
     * @return 条件文
     */
    private static String getWhereAmsUserIdAndMaterial(String uid, int bookmarkId){
    	// Builds the user part and then always appends the materialNo test; bookmarkId holds a
    	// material number here. Logged out, uid "guest" and 42 give "amsUserId='guest' and
    	// materialNo=42".
    	StringBuilder where = new StringBuilder();
        // The parentheses around the OR are required because AND binds tighter. Without them, "uid
        // OR guest and materialNo" would match every row of the user regardless of material.
        try
        {       
        	// ログイン中
        	if (InitAction.isLoginFinish())
        	{
        		where.append("(")
        		.append(COL_AMS_USER_ID).append("='").append(uid)
    	        .append("' OR ")
    	        .append(COL_AMS_USER_ID).append("='").append("guest")
    	        .append("')");    	        
        	}
        	// 未ログイン
        	else
        	{
	        	where.append(COL_AMS_USER_ID).append("='").append(uid).append("'");	        
	        }
	    } catch (Exception ex)
        {
        	ex.printStackTrace();
        }        
        where.append(" and ").append(COL_MATERIAL_NO).append("=").append(bookmarkId);
        return where.toString();
    }
    
    /**
     * 条件文生成
     * ログイン中はゲストIDで登録した分も対象に含める
     * 
     * @param uid AMS会員ID
     * @param bookmarkId アーティストNo
     * @return 条件文
     */
    private static String getWhereAmsUserIdAndArtist(String uid, int bookmarkId){
    	// Works like getWhereAmsUserIdAndMaterial but ends with the artistNo test. Logged in, it
    	// gives for example "(amsUserId='abc' OR amsUserId='guest') and artistNo=9".
    	StringBuilder where = new StringBuilder();
        try
        {       
        	// ログイン中
        	if (InitAction.isLoginFinish())
        	{
        		where.append("(")
        		.append(COL_AMS_USER_ID).append("='").append(uid)
    	        .append("' OR ")
    	        .append(COL_AMS_USER_ID).append("='").append("guest")
    	        .append("')");    	        
        	}
        	// 未ログイン
        	else
        	{
	        	where.append(COL_AMS_USER_ID).append("='").append(uid).append("'");	        
	        }
	    } catch (Exception ex)
        {
        	ex.printStackTrace();
        }        
        where.append(" and ")
        .append(COL_ARTIST_NO).append("=").append(bookmarkId);
        return where.toString();
    }
}
