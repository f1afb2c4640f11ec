/*
 * Stores ranking rows by kind and rebuilds RankingBean arrays from them. insert writes one row per
 * bean, except that for kinds 5, 10 and 15 it skips beans without a material number. select and
 * selectLimit21 read one kind, set mediaFlg to "2" for kinds 11 to 15, and fill material details
 * through TableMaterial. The key is material number, kind and prefecture code together.
 */
package jp.co.selrolix.moraroid.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.selrolix.moraroid.bean.RankingBean;
import jp.co.selrolix.moraroid.util.Util;

/**
 * ランキングテーブル.
 */
public final class TableRank implements DBConst{

	/** テーブル名 */
	public static final String NAME = "t_rank";

	/** 属性：素材ID */
	public static final String COL_MATERIAL_NO = "materialNo";

	/** 属性：ランク */
	public static final String COL_RANK = "rank";

	/** 属性：ランキングの種類 */
	public static final String COL_RANK_KIND = "rankKind";

	/** 属性：ランクの推移 */
	public static final String COL_MOVEMENT = "movement";

	/** 属性：都道府県コード */
	public static final String COL_PREF_CODE = "prefCode";

	/** テーブルカラムリスト */
	public static final String[] COLS = {COL_MATERIAL_NO, COL_RANK, COL_RANK_KIND, COL_MOVEMENT, COL_PREF_CODE};

	/** テーブルカラムの型リスト */
	public static final String[] COLS_TYPE = {"int(4)",  "int(1)", "int(1)", "int(4)","text"};

	/** テーブルPKリスト */
	public static final String[] PK = {COL_MATERIAL_NO, COL_RANK_KIND, COL_PREF_CODE};

	/** テーブルNOTNULLリスト */
	public static final String[] NOT_NULL = {COL_MATERIAL_NO, COL_RANK_KIND};

	/**
	 * ランキングDBにインサート
	 * @param rankBean ランキング
	 * @param rankKind ランキングの種類
	 * @throws Exception 保存時に失敗した場合
	 */
	public static void insert(RankingBean[] rankBean, int rankKind) throws Exception{

		// A null array leaves the table unchanged.
		if(rankBean == null){
			return;
		}

		SQLiteDatabase db = DBController.getWriteDB();

		int max = rankBean.length;
		Util.L("*====* insert rank! max[" + max + "]");

		ContentValues values = new ContentValues();
		for(int i = 0; i < max; i++){

			final RankingBean bean = rankBean[i];

			// Beans that fail the check are skipped; clearing only after an insert is enough,
			// since nothing is put for a skipped bean.
			if(checkMaterialByPrefTop(bean, rankKind)){

				values.put(COL_MATERIAL_NO, bean.materialNo);
				values.put(COL_RANK, bean.rank);
				values.put(COL_MOVEMENT, bean.movement);
				values.put(COL_RANK_KIND, rankKind);
				values.put(COL_PREF_CODE, bean.prefecture);
				DBController.insert(db, NAME, values);
				values.clear();
			}
		}
	}

	/**
	 * 素材ID持っているかのチェック
	 * @param bean トラック情報
	 * @param rankKind ランキング種別
	 * @return 登録対象の場合true
	 */
	private static boolean checkMaterialByPrefTop(RankingBean bean, int rankKind){

		// For kinds 5, 10 and 15, Integer.MIN_VALUE marks a bean with no material number, and that
		// bean is not stored; every other kind stores all beans.
		if(rankKind == 5
				|| rankKind == 10
				|| rankKind == 15){

			return bean.materialNo != Integer.MIN_VALUE; //素材ID持っているかのチェック
		}
		return true;
	}

	/**
	 * ランキングをDBから取り出す
	 * ランキング表示に使う。
	 * @throws Exception 取り出す際に失敗した場合
	 */
	public static RankingBean[] select(int rankKind) throws Exception{

		// rankKind goes into the clause unquoted, so kind 3 gives "rankKind=3".
		String whereClause = "rankKind=" + rankKind;
		Cursor c = DBController.select(NAME, whereClause);

		int max = c.getCount();
		Util.L("*=======* TableRank#select max! [" + max + "]");
		// No order clause is given, so rows come in the order the database returns them.
		RankingBean[] bean = new RankingBean[max];

		for(int i = 0; i < max; i++){

			int materialNo = c.getInt(c.getColumnIndex(COL_MATERIAL_NO));
			bean[i] = new RankingBean();
			bean[i].materialNo = materialNo;
			bean[i].rank = c.getInt(c.getColumnIndex(COL_RANK));
			bean[i].movement = c.getInt(c.getColumnIndex(COL_MOVEMENT));
			bean[i].prefecture = c.getString(c.getColumnIndex(COL_PREF_CODE));

			// Kinds 11 through 15 set mediaFlg to "2"; other kinds leave it unset here.
			if(rankKind == 11
					|| rankKind == 12
					|| rankKind == 13
					|| rankKind == 14
					|| rankKind == 15){
				bean[i].mediaFlg = "2";

			}
			// The remaining fields are filled from the material table using the material number.
			TableMaterial.setBeanMaterial(bean[i], materialNo);

			c.moveToNext();
		}

		c.close();

		return bean;
	}
	
	
	/**
	 * ランキングをDBから最大21件取り出す
	 * @throws Exception 取り出す際に失敗した場合
	 */
	public static RankingBean[] selectLimit21(int rankKind) throws Exception{

		String whereClause = "rankKind=" + rankKind;
		Cursor c = DBController.select(NAME, whereClause);

		int max = c.getCount();
		Util.L("*=======* TableRank#select max! [" + max + "]");
		// The array length is the smaller of the row count and 21, so with fewer rows the array is
		// shorter rather than padded with null slots.
		RankingBean[] bean = new RankingBean[Math.min(max, 21)];

		// At most 21 rows are read. With 30 rows, only the first 21 beans are built and returned.
		if(max >= 21) max = 21;
		for(int i = 0; i < max; i++){

			int materialNo = c.getInt(c.getColumnIndex(COL_MATERIAL_NO));
			bean[i] = new RankingBean();
			bean[i].materialNo = materialNo;
			bean[i].rank = c.getInt(c.getColumnIndex(COL_RANK));
			bean[i].movement = c.getInt(c.getColumnIndex(COL_MOVEMENT));
			bean[i].prefecture = c.getString(c.getColumnIndex(COL_PREF_CODE));

			if(rankKind == 11
					|| rankKind == 12
					|| rankKind == 13
					|| rankKind == 14
					|| rankKind == 15){
				bean[i].mediaFlg = "2";

			}
			TableMaterial.setBeanMaterial(bean[i], materialNo);

			c.moveToNext();
		}

		c.close();

		return bean;
	}
}
