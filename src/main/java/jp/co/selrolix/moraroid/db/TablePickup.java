/*
 * Stores and reads the new-arrival and recommended lists, which are told apart by the kind column.
 * insert writes one row per package and repeats the list's caption and PC link on each row. select
 * rebuilds a MusicTopBean for one kind and fills each package's details through TableMaterial.
 * delete removes one kind's rows, then drops from the material table any material no longer
 * referenced.
 */
package jp.co.selrolix.moraroid.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.selrolix.moraroid.bean.MusicTopBean;
import jp.co.selrolix.moraroid.bean.PackageBean;

public final class TablePickup implements DBConst{

	/** テーブル名 */
	public static final String NAME = "t_pickup";

	/** 属性：ID */
	public static final String COL_ID = "id";

	/** 属性：素材ID(曲ID) */
	public static final String COL_MATERIAL_NO = "materialNo";

	/** 属性：新着/おすすめ判別 */
	public static final String COL_KIND = "kind";

	/** 属性：特集キャッチコピー */
	public static final String COL_CAPTION = "caption";

	/** 属性：もっと見るリンク先URL(PC) */
	public static final String COL_MORE_LINK_PC = "moreLinkPC";

	/** テーブルカラムリスト */
	public static final String[] COLS = {COL_ID, COL_MATERIAL_NO, COL_KIND, COL_CAPTION, COL_MORE_LINK_PC};

	/** テーブルカラムの型リスト */
	public static final String[] COLS_TYPE = {"integer", "int(4)", "int(1)", "text", "text"};

	/** テーブルPKリスト */
	public static final String[] PK = {COL_ID};

	/** テーブルINDEXリスト */
	public static final String[] INDEX = {COL_MATERIAL_NO, COL_KIND};

	/** テーブルNOTNULLリスト */
	public static final String[] NOT_NULL = {COL_MATERIAL_NO, COL_KIND};


	/**
	 * 新着/おすすめデータ登録
	 * @param pkg 素材情報一覧
	 * @param caption キャッチコピー
	 * @param moreLinkPC もっと見るリンク先URL(PC)
	 * @param kind 新着 or おすすめ
	 * @throws Exception
	 */
	public static void insert(PackageBean[] pkg, String caption, String moreLinkPC, int kind) throws Exception{

		// A null array leaves the table unchanged, and an empty array inserts nothing.
		if(pkg == null){
			return;
		}

		int max = pkg.length;
		SQLiteDatabase db = DBController.getWriteDB();

		ContentValues values = new ContentValues();
		// The id column is never put, so its value comes from the database.
		for(int i = 0; i < max; i++){

			// 素材ID登録
			values.put(COL_MATERIAL_NO, pkg[i].materialNo);

			// 新着/おすすめ区分
			values.put(COL_KIND, kind);

			// キャッチコピー
			values.put(COL_CAPTION, caption);

			// もっと見るリンク先URL(PC)
			values.put(COL_MORE_LINK_PC, moreLinkPC);

			DBController.insert(db, NAME, values);
			// Clearing keeps the shared values from carrying columns into the next insert.
			values.clear();
		}
	}


	/**
	 * 新着/おすすめ取得
	 * @param kind 区分(新着/おすすめ)
	 * @return 新着/おすすめリスト
	 */
	public static MusicTopBean select(int kind) throws Exception{

		Cursor c = DBController.select(NAME, getWhereKind(kind));

		int max = c.getCount();
		MusicTopBean bean = new MusicTopBean();
		bean.packageList = new PackageBean[max];

		for(int i = 0; i < max; i++){


			int materialNo = c.getInt(c.getColumnIndex(COL_MATERIAL_NO));
			String caption = c.getString(c.getColumnIndex(COL_CAPTION));
			String moreLinkPC = c.getString(c.getColumnIndex(COL_MORE_LINK_PC));

			bean.packageList[i] = new PackageBean();
			bean.packageList[i].materialNo = materialNo;
			// Caption and link live on the list bean rather than on each package, so each row
			// overwrites them and the last row's values remain.
			bean.caption = caption;
			bean.moreLinkPC = moreLinkPC;
			// The package's other fields are filled from the material table by its material
			// number.
			TableMaterial.setBeanMaterial(bean.packageList[i], materialNo);

			c.moveToNext();
		}
		c.close();

		return bean;
	}


	/**
	 * 新着/おすすめ削除
	 * @param kind 区分(新着/おすすめ)
	 * @exception Exception 予期せず例外が発生した場合
	 */
	public static void delete(int kind) throws Exception{

		// t_pickupに含まれる素材ID取得
		int[] pickupIdList = DBUtil.selectMaterialList(null, NAME, getWhereKind(kind));

		// 新着 or おすすめテーブル削除
		DBUtil.delete(null, NAME, getWhereKind(kind));

		if(pickupIdList == null){
			return;
		}

		// どこからも参照されなくなった素材をt_Materialから削除
		int max = pickupIdList.length;
		for(int i = 0; i < max; i++){

			// A material is removed only when DBUtil.isMaterial reports it unreferenced, so a
			// material still used elsewhere stays.
			if(!DBUtil.isMaterial(null, pickupIdList[i], null)){
				TableMaterial.delete(null, pickupIdList[i]);
			}
		}
	}


	/**
	 * 新着/おすすめ(区分別のwhereclause)
	 * @param kind 区分(新着/おすすめ)
	 * @return kindに対するwhereclause
	 */
	public static String getWhereKind(int kind){
		// For kind 2 this gives "kind=2".
		return COL_KIND + "=" + kind;
	}
}
