/*
 * Stores the entries of the "next small-lot product" page in t_nextbreak, grouped by an integer
 * kind. insert writes one row per PackageMoaiBean, stamping each row with the kind and caption the
 * caller passes. select(kind) reads those rows back into a NextBreakListBean. Images arrive later:
 * updateImage stores one per row id, and selectImageBinary or select reads it back. insert never
 * sets id, so the ids the image methods use are the values the database assigned to the rows.
 */
package jp.co.selrolix.moraroid.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.selrolix.moraroid.bean.NextBreakBean;
import jp.co.selrolix.moraroid.bean.NextBreakListBean;
import jp.co.selrolix.moraroid.bean.PackageMoaiBean;

/***************************************************************
 * ｢次の小分け商品｣ページ用(t_nextbreak)
 ***************************************************************/
public final class TableNextBreak implements DBConst {
	/**テーブル名	 */
	public static final String NAME = "t_nextbreak";

	/**id カラム	 */
	public static final String COL_ID = "id";
	/**種別	 */
	public static final String COL_KIND = "kind";
	/**キャプション(ジャンル名、分類名)	 */
	public static final String COL_CAPTION = "caption";
	/**別窓指定	 */
	public static final String COL_AP_TARGET_BLANK = "apTargetBlank";
	/**画像URL	 */
	public static final String COL_IMAGE_URL = "imageUrl";
	/**呼び出し方法種別	 */
	public static final String COL_INTENT_TYPE = "intentType";
	/**呼び出しURLor呼び出しID	 */
	public static final String COL_INTENT_URL = "intentUrl";
	/**素材No	 */
	public static final String COL_MATERIAL_NO = "materialNo";
	/**原盤アーティスト名	 */
	public static final String COL_ARTIST_NAME = "artistName";
	/**パッケージ詳細URL	 */
	public static final String COL_PACKAGE_PAGE_URL = "packagePageUrl";
	/**パッケージ名	 */
	public static final String COL_PACKAGE_TITLE = "packageTitle";
	/**パッケージURL	 */
	public static final String COL_PACKAGE_URL = "packageUrl";
	/**表示開始日時	 */
	public static final String COL_DISP_STARTDATE = "dispStartDate";
	/**発売開始日時	 */
	public static final String COL_START_DATE = "startDate";

	/**画像情報	 */
	public static final String COL_IMAGE_BIN = "imageBin";
	
	/**
	 * 全項目
	 */
	public static final String[] COLS = new String[]{
			COL_ID
			, COL_KIND
			, COL_CAPTION
			, COL_AP_TARGET_BLANK
			, COL_IMAGE_URL
			, COL_INTENT_TYPE
			, COL_INTENT_URL
			, COL_MATERIAL_NO
			, COL_ARTIST_NAME
			, COL_PACKAGE_PAGE_URL
			, COL_PACKAGE_TITLE
			, COL_PACKAGE_URL
			, COL_DISP_STARTDATE
			, COL_START_DATE
			, COL_IMAGE_BIN

	};

	/**
	 * カラムタイプ
	 */
	public static final String[] COLS_TYPE = new String[]{
				"integer"           //id
				, "int(1)"        // 種別
			    , "text"       // キャプション
			    , "text"        // 別窓指定
			    , "text"         // 画像URL
			    , "text"         // 呼び出し方法種別
			    , "text"         // 呼び出しURLor呼び出しID
			    , "int(4)"         // 素材No
			    , "text"         // 原盤アーティスト名
			    , "text"         // パッケージ詳細URL
			    , "text"         // パッケージ名
			    , "text"         // パッケージURL
			    , "text"         // 表時開始日時
			    , "text"         // 発売開始日時
			    , "blob"       // 画像情報
			};

	/**
	 * not null項目
	 */
	public static final String[] NOT_NULL = null;

	/**
	 * Primary key
	 */
	public static final String[] PK = new String[]{
		COL_ID
	};

	
	/*** insert ****/
	/**
	 * 小分け次商品画像Insert
	 * @param nexts
	 * @param caption
	 * @param kind
	 * @return
	 */
	public static void insert(PackageMoaiBean[] nexts, String caption, int kind) throws Exception{
		
		// A null array inserts nothing. A null element would throw NullPointerException when its
		// fields are read.
		if(null == nexts){ return; }
		
		SQLiteDatabase db = DBController.getWriteDB();
		int max = nexts.length;		// 次の商品数
		
		// 内部プロパティを取得しデータを詰め込みTOPへ
		int i = 0;
		// One ContentValues is reused for every row and cleared after each insert, so no values
		// leak between beans.
		ContentValues values = new ContentValues();
		for(i = 0; i < max; i++){
			PackageMoaiBean next = nexts[i];

			// KindとCaptionは親依存のデータ
			values.put(COL_KIND, kind);
			// Every row from one call gets the same kind and caption. select later reads the
			// caption back from these rows.
			values.put(COL_CAPTION, caption);

			// 個別に設定可能なデータ
			values.put(COL_AP_TARGET_BLANK, next.apTargetBlank);
			values.put(COL_IMAGE_URL, next.imageUrl);
			values.put(COL_INTENT_TYPE, next.intentType);
			values.put(COL_INTENT_URL, next.intentUrl);
			// The id and image columns are left out; the image is added afterwards by updateImage.
			values.put(COL_MATERIAL_NO, next.materialNo);
			values.put(COL_ARTIST_NAME, next.artistName);
			values.put(COL_PACKAGE_PAGE_URL, next.packagePageUrl);
			values.put(COL_PACKAGE_TITLE, next.packageTitle);
			values.put(COL_PACKAGE_URL, next.packageUrl);
			values.put(COL_DISP_STARTDATE, next.dispStartDate);
			values.put(COL_START_DATE, next.startDate);
			
			// Earlier rows of the same kind are not removed, so calling insert twice for one kind
			// leaves both sets in the table.
			DBController.insert(db, NAME, values);
			values.clear();
		}

	}
	
	/**** Get系 *****/
	
	/**
	 * テーブルに対するselectBinary
	 * @param id
	 * @return
	 */
	public static byte[] selectImageBinary(int id) throws Exception{
		// This matches the single row by its id. The method returns null when no row exists or
		// when imageBin has not been set yet.
		String whereCond = COL_ID + "=" + id;
		Cursor cursor = DBController.select(NAME, whereCond);
		
		// 件数０なら終了
		if(cursor.getCount() == 0){
			cursor.close();
			return null;
		}
		
		//１件取得しているし、バイナリなのでloop処理しない
		//画像バイナリを取得
		byte[] imageBinary = cursor.getBlob(cursor.getColumnIndex(COL_IMAGE_BIN));

		cursor.close();
		return imageBinary;
	}
	
	/**
	 * Returns every row of one kind. The list's caption is taken from the rows, not passed in.
	 */
	public static NextBreakListBean select(int kind)
										throws Exception{
		
		String where = getWhereKind(kind);
		Cursor cursor = DBController.select(NAME, where);
		// The array is sized from the row count. With 0 rows, packageList is an empty array and
		// list.caption is never assigned.
		int count = cursor.getCount();

		NextBreakListBean list = new NextBreakListBean();
		NextBreakBean[] next = new NextBreakBean[count];

		list.packageList = next;

		for (int i=0;i<count;i++){
			next[i] = new NextBreakBean();
			
			// The first row is read without moving the cursor first, and moveToNext at the end of
			// each pass advances it, so index i holds the i-th row.
			next[i].id = cursor.getInt(cursor.getColumnIndex(COL_ID));
			// 親再依存なものはここでコピー
			list.caption = cursor.getString(cursor.getColumnIndex(COL_CAPTION));
			// 以後個別依存とする
			next[i].apTargetBlank = cursor.getString(cursor.getColumnIndex(COL_AP_TARGET_BLANK));
			// The list caption is overwritten on every pass, so the last row's caption wins. Rows
			// from one insert call all share the same caption.
			next[i].imageUrl = cursor.getString(cursor.getColumnIndex(COL_IMAGE_URL));
			next[i].intentType = cursor.getString(cursor.getColumnIndex(COL_INTENT_TYPE));
			next[i].intentUrl = cursor.getString(cursor.getColumnIndex(COL_INTENT_URL));
			next[i].materialNo = cursor.getInt(cursor.getColumnIndex(COL_MATERIAL_NO));
			next[i].artistName = cursor.getString(cursor.getColumnIndex(COL_ARTIST_NAME));
			next[i].packagePageUrl = cursor.getString(cursor.getColumnIndex(COL_PACKAGE_PAGE_URL));
			next[i].packageTitle = cursor.getString(cursor.getColumnIndex(COL_PACKAGE_TITLE));
			next[i].packageUrl = cursor.getString(cursor.getColumnIndex(COL_PACKAGE_URL));
			next[i].dispStartDate = cursor.getString(cursor.getColumnIndex(COL_DISP_STARTDATE));
			next[i].startDate = cursor.getString(cursor.getColumnIndex(COL_START_DATE));
			// Each entry carries its stored image blob, which is null until updateImage has run
			// for that id.
			next[i].image = cursor.getBlob(cursor.getColumnIndex(COL_IMAGE_BIN));
			
			// The cursor advances to the next row, which the following pass reads.
			cursor.moveToNext();
		}
		// The cursor is closed once every row has been copied.
		cursor.close();

		return list;
	}

	/** update **/
	
	/**
	 * 個別テーブル１件の登録画像更新
	 * @param
	 * @param
	 * @return void
	 */
	public static void updateImage(byte[] bin ,int id) throws Exception {
		// The row is matched on its id, the same key selectImageBinary uses.
		String where = COL_ID + "=" + id;
		
		ContentValues values = new ContentValues();
		values.put(COL_IMAGE_BIN, bin);

		SQLiteDatabase db = DBController.getWriteDB();

		// Only imageBin changes, on the one row with that id.
		DBController.update(db, NAME, values, where);
	}
	
	/**
	 * whereカラムを作成
	 * @param kind
	 * @return
	 */
	public static String getWhereKind(int kind){
		// The kind is concatenated unquoted; for example, 2 gives kind=2.
		String where = COL_KIND + "=" + kind;
		return where;
	}
}
