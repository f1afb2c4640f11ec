/*
 * Defines the t_material table (column names, a type list parallel to COLS, and key and not-null
 * lists) and the operations that read and write it through DBController and DBUtil. Every write of
 * catalogue data goes through the private merge, which counts the rows for a material number and
 * then updates that row or inserts a new one. Only bean fields that hold a value are written:
 * Integer.MIN_VALUE marks an unset int and null marks an unset string. Reads either hand back a
 * Cursor, copy one row into a MaterialBean, or pull out the image blob. The image column is
 * written only by updateImage and cleared for all rows by deleteAllImage; merge never touches it.
 */
package jp.co.selrolix.moraroid.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Enumeration;
import java.util.Vector;

import jp.co.selrolix.moraroid.bean.MaterialBean;
import jp.co.selrolix.moraroid.util.MLog;

/***************************************************************
 * 素材情報テーブル(t_material)
 ***************************************************************/
public final class TableMaterial implements DBConst {
    /**
     * テーブル名
     */
    public static final String NAME = "t_material";

    /**
     * 素材No.カラム
     */
    public static final String COL_MATERIAL_NO = "materialNo";

    /**
     * Pack商品素材No.カラム
     */
    public static final String COL_PACKMATERIAL_NO = "packMaterialNo";

    /**
     * 素材リンクURLカラム
     */
    public static final String COL_PACKAGE_URL = "packageUrl";

    /**
     * 原盤アーティスト名カラム
     */
    public static final String COL_ARTIST_NAME = "artistName";

    /**
     * 原盤アーティスト名読み仮名カラム
     */
    public static final String COL_ARTIST_NAME_KANA = "artistNameKana";

    /**
     * 楽曲タイトルカラム
     */
    public static final String COL_TITLE = "title";

    /**
     * 楽曲タイトルかなカラム
     */
    public static final String COL_TITLE_KANA = "titleKana";

    /**
     * 発売開始日カラム
     */
    public static final String COL_START_DATE = "startDate";

    /**
     * 販売終了日カラム
     */
    public static final String COL_END_DATE = "endDate";

    /**
     * 表示開始日
     */
    public static final String COL_DISP_START_DATE = "dispStartDate";

    /**
     * 曲の長さカラム
     */
    public static final String COL_DURATION = "duration";

    /**
     * 標準価格（税込）カラム
     */
    public static final String COL_PRICE = "price";

    /**
     * 標準価格（税抜）カラム
     */
    public static final String COL_PRICE_NO_TAX = "priceNOTax";

    /**
     * 評価情報カラム
     */
    public static final String COL_APPRAISAL = "appraisal";

    /**
     * レビュー数カラム
     */
    public static final String COL_REVIEW_COUNT = "reviewCount";

    /**
     * リスト画像URLカラム
     */
    public static final String COL_LIST_IMAGE = "listImage";

    /**
     * パッケージ画像URLカラム
     */
    public static final String COL_PACKAGE_IMAGE = "packageImage";

    /**
     * フルサイズ画像URLカラム
     */
    public static final String COL_FULLSIZE_IMAGE = "fullsizeImage";

    /**
     * レーベル名カラム
     */
    public static final String COL_LABEL_CODE = "labelCode";

    /**
     * 試聴情報カラム
     */
    public static final String COL_LISTEN_FLG = "listenFlg";

    /**
     * 試聴リンク情報カラム
     */
    public static final String COL_LISTEN_LINK_URL = "listenLinkUrl";

    /**
     * PR情報カラム
     */
    public static final String COL_PR_FLG = "prFlg";

    /**
     * アルバムジャケット画像
     */
    public static final String COL_IMAGE_BIN = "imageBin";

    /**
     * パッケージ説明文章
     */
    public static final String COL_PACKAGE_COMMENT = "packageComment";

    /**
     * 曲紹介文章
     */
    public static final String COL_MUSIC_COMMENT = "musicComment";

    /**
     * タイアップ情報
     */
    public static final String COL_TIE = "tie";

    /**
     * MEDIA形式ID
     */
    public static final String COL_MEDIA_FORMAT_NO = "mediaFormatNo";

    /**
     * MEDIAタイプ
     */
    public static final String COL_MEDIA_TYPE = "mediaType";

    /**
     * クーポン対象商品
     */
    public static final String COL_COUPON_PRODUCT = "couponProduct";

    /**
     * 全項目
     */
    public static final String[] COLS = new String[]{
            COL_MATERIAL_NO
            , COL_PACKMATERIAL_NO
            , COL_PACKAGE_URL
            , COL_ARTIST_NAME
            , COL_ARTIST_NAME_KANA
            , COL_TITLE
            , COL_TITLE_KANA
            , COL_START_DATE
            , COL_END_DATE
            , COL_DISP_START_DATE
            , COL_DURATION
            , COL_PRICE
            , COL_PRICE_NO_TAX
            , COL_REVIEW_COUNT
            , COL_APPRAISAL
            , COL_LIST_IMAGE
            , COL_PACKAGE_IMAGE
            , COL_FULLSIZE_IMAGE
            , COL_LABEL_CODE
            , COL_LISTEN_FLG
            , COL_LISTEN_LINK_URL
            , COL_PR_FLG
            , COL_IMAGE_BIN
            , COL_PACKAGE_COMMENT
            , COL_MUSIC_COMMENT
            , COL_TIE
            , COL_MEDIA_FORMAT_NO
            , COL_MEDIA_TYPE
            , COL_COUPON_PRODUCT

    };

    /**
     * カラムタイプ
     */
    public static final String[] COLS_TYPE = new String[]{
            "int(4)"     // 素材No.
            , "int(4)"     // Pack商品素材No.
            , "text"       // 素材リンクURL
            , "text"       // 原盤アーティスト名
            , "text"       // 原盤アーティスト名読み仮名
            , "text"       // 楽曲タイトル
            , "text"       // 楽曲タイトルかな
            , "text"       // 発売開始日
            , "text"       // 販売終了日
            , "text"       // 表時開始日
            , "int(4)"     // 曲の長さ
            , "int(4)"     // 標準価格（税込）
            , "int(4)"     // 標準価格（税抜）
            , "int(4)"     // レビュー数
            , "int(4)"     //  評価情報
            , "text"       // リスト画像URL
            , "text"       // パッケージ画像URL
            , "text"       // フルサイズ画像URL
            , "text"       // レーベル名
            , "text"       // 試聴情報
            , "text"       // 試聴リンク情報
            , "text"       // PR情報
            , "blob"       // アルバムジャケット画像
            , "text"       // パッケージ説明文章
            , "text"       // 曲紹介文章
            , "text"       // タイアップ情報
            , "int(4)"     // MEDIA形式ID
            , "int(4)"     // MEDIAタイプ
            , "text"       // クーポン対象商品
    };
    /**
     * Primary key
     */
    public static final String[] PK = new String[]{
            COL_MATERIAL_NO  // 素材No.
    };

    /**
     * not null項目
     */
    public static final String[] NOT_NULL = new String[]{
            COL_MATERIAL_NO  // 素材No.
            , COL_TITLE        // 楽曲タイトル
            , COL_ARTIST_NAME  // 原盤アーティスト名
    };

    /**** Get系 *****/

    /**
     * テーブルに対するselect
     *
     * @param materialNo
     * @return
     */
    public static Cursor select(long materialNo) throws Exception {
        // The where clause comes from getWhereMaterial. The caller owns the returned Cursor and
        // must close it. setBeanMaterial reads its row straight from this cursor without moving it
        // first.
        Cursor mateCur = DBController.select(NAME, getWhereMaterial(materialNo));
        return mateCur;
    }

    /**
     * テーブルに対するselect
     *
     * @param materialNo
     * @return
     */
    public static Cursor select(String[] selCol, long materialNo) throws Exception {
        // Only the columns named in selCol are fetched. getColumnIndex on any other column of this
        // cursor gives -1, so readers such as setBeanMaterial must not be fed this variant.
        Cursor mateCur = DBController.select(NAME, selCol, getWhereMaterial(materialNo));
        return mateCur;
    }

    /**
     * [ガイド作成]マテリアル情報をマージする
     *
     * @param
     * @return void
     */
    public static void mergeMaterial(Vector<MaterialBean> vsBean) throws Exception {
        // The write database is fetched once and shared by every merge call in the loop.
        SQLiteDatabase db = DBController.getWriteDB();

        // The raw Enumeration is cast element by element, so a non-MaterialBean element throws
        // ClassCastException. Unlike the array overload, this one does not skip a bean whose
        // materialNo is Integer.MIN_VALUE.
        Enumeration enu = vsBean.elements();
        ContentValues values = new ContentValues();
        while (enu.hasMoreElements()) {
            MaterialBean matBean = (MaterialBean) enu.nextElement();
            merge(db, values, matBean);
            // Each bean starts from an empty ContentValues, so no column set for one bean carries
            // over to the next.
            values.clear();
        }
    }

    /**
     * [ガイド作成]マテリアル情報をマージする
     *
     * @param matBean
     * @return void
     */
    public static void mergeMaterial(MaterialBean[] matBean) throws Exception {
        MLog.d("ver_1.0.0:mergeMaterial start:");
        // The database is fetched before the null check, so getWriteDB still runs when the array
        // is null.
        SQLiteDatabase db = DBController.getWriteDB();

        // A null array writes nothing. A null element would throw NullPointerException when its
        // materialNo is read below.
        if (matBean == null) {
            return;
        }

        int max = matBean.length;
        MLog.d("ver_1.0.0:mergeMaterial max:" + max);
        ContentValues values = new ContentValues();
        for (int i = 0; i < max; i++) {
            // Integer.MIN_VALUE means the material number was never filled in, and such a bean is
            // skipped. Example: with three beans where the middle one has MIN_VALUE, merge runs
            // twice, once for index 0 and once for index 2.
            if (Integer.MIN_VALUE == matBean[i].materialNo)
                //素材Noが取れなければスルー
            {
                continue;
            }

            merge(db, values, matBean[i]);
            values.clear();
        }
    }

    /**
     * [ガイド作成]マテリアル情報をマージする
     *
     * @param matBean
     * @return void
     */
    public static void mergeMaterial(MaterialBean matBean) throws Exception {
        // A single bean gets a fresh ContentValues. Its materialNo is not checked for
        // Integer.MIN_VALUE, so an unset number is merged under that value.
        SQLiteDatabase db = DBController.getWriteDB();
        ContentValues values = new ContentValues();
        merge(db, values, matBean);
    }

    /**
     * [ガイド作成]マテリアル情報をマージする（クラス別）
     *
     * @param matBean
     * @return void
     */
    private static void merge(SQLiteDatabase db, ContentValues values, MaterialBean matBean) throws Exception {
        Cursor c = null;

        //レコード数をカウントして更新・追加を振り分ける
        int recCount = DBUtil.selectCount(db, NAME, matBean.materialNo);

        //値格納開始
        if (Integer.MIN_VALUE != matBean.packMaterialNo) {
            // Each column is added only when its field is set. On the update path the columns left
            // out keep their stored values; on the insert path they are absent from the new row.
            // Example: a bean with title set and price at MIN_VALUE updates the title and leaves
            // the stored price unchanged. No branch here writes appraisal, reviewCount,
            // listenLinkUrl or imageBin.
            values.put(COL_PACKMATERIAL_NO, matBean.packMaterialNo);
        }//素材リンクURL
        if (null != matBean.packageUrl) {
            values.put(COL_PACKAGE_URL, matBean.packageUrl);
        }//原盤アーティスト名
        if (null != matBean.artistName) {
            values.put(COL_ARTIST_NAME, matBean.artistName);
        }//原盤アーティスト名読み仮名
        if (null != matBean.artistNameKana) {
            values.put(COL_ARTIST_NAME_KANA, matBean.artistNameKana);
        }//楽曲タイトル
        if (null != matBean.title) {
            values.put(COL_TITLE, matBean.title);
        }//楽曲タイトル読み仮名
        if (null != matBean.titleKana) {
            values.put(COL_TITLE_KANA, matBean.titleKana);
        }//発売開始日
        if (null != matBean.startDate) {
            values.put(COL_START_DATE, matBean.startDate);
        }//販売終了日
        if (null != matBean.endDate) {
            values.put(COL_END_DATE, matBean.endDate);
        }//表示開始日
        if (null != matBean.dispStartDate) {
            values.put(COL_DISP_START_DATE, matBean.dispStartDate);
        }//曲の長さ
        if (Integer.MIN_VALUE != matBean.duration) {
            values.put(COL_DURATION, matBean.duration);
        }//標準価格（税込み）
        if (Integer.MIN_VALUE != matBean.price) {
            values.put(COL_PRICE, matBean.price);
        }//標準価格（税抜き）
        if (Integer.MIN_VALUE != matBean.priceWithoutTax) {
            values.put(COL_PRICE_NO_TAX, matBean.priceWithoutTax);
        }//リスト画像URL
        if (null != matBean.listimage) {
            values.put(COL_LIST_IMAGE, matBean.listimage);
        }//パッケージ画像URL
        if (null != matBean.packageimage) {
            values.put(COL_PACKAGE_IMAGE, matBean.packageimage);
        }//フルサイズ画像URL
        if (null != matBean.fullsizeimage) {
            values.put(COL_FULLSIZE_IMAGE, matBean.fullsizeimage);
        }//レーベル名
        if (null != matBean.labelCode) {
            values.put(COL_LABEL_CODE, matBean.labelCode);
        }//試聴情報
        if (null != matBean.listenFlg) {
            values.put(COL_LISTEN_FLG, matBean.listenFlg);
        }//PR情報
        if (null != matBean.prFlg) {
            values.put(COL_PR_FLG, matBean.prFlg);
        }//パッケージ説明文章
        if (null != matBean.packageComment) {
            values.put(COL_PACKAGE_COMMENT, matBean.packageComment);
        }//曲紹介文章
        if (null != matBean.musicComment) {
            values.put(COL_MUSIC_COMMENT, matBean.musicComment);
        }//タイアップ情報
        if (null != matBean.tie) {
            values.put(COL_TIE, matBean.tie);
        }
        //MEDIA形式
        if (Integer.MIN_VALUE != matBean.mediaFormatNo) {
            values.put(COL_MEDIA_FORMAT_NO, matBean.mediaFormatNo);
        }//MEDIAタイプ
        if (Integer.MIN_VALUE != matBean.mediaType) {
            values.put(COL_MEDIA_TYPE, matBean.mediaType);
        }//クーポン対象商品
        if (null != matBean.couponProduct) {
            values.put(COL_COUPON_PRODUCT, matBean.couponProduct);
        }

        // Only a count of exactly 1 takes the update path, which matches the row on materialNo. A
        // count of 0, or any other count, inserts a row, and materialNo is added to the values
        // only in that branch.
        if (recCount == 1) {
            //更新
            DBController.update(db, NAME, values, getWhereMaterial(matBean.materialNo));
        } else {
            //追加
            values.put(COL_MATERIAL_NO, matBean.materialNo);
            DBController.insert(db, NAME, values);
        }
        // The shared ContentValues is emptied so that callers reusing it start clean.
        values.clear();
    }

    /**
     * テーブルに対するselectBinary
     *
     * @param materialNo
     * @return
     */
    public static byte[] selectImageBinary(int materialNo) throws Exception {
        // This builds the same materialNo=<n> clause that getWhereMaterial builds, but from an
        // int.
        String whereCond = COL_MATERIAL_NO + "=" + materialNo;
        Cursor cursor = DBController.select(NAME, whereCond);

        // 件数０なら終了
        if (cursor.getCount() == 0) {
            // The cursor is closed before returning. A null result means no row exists for that
            // number.
            cursor.close();
            return null;
        }

        //１件取得しているし、バイナリなのでloop処理しない
        //画像バイナリを取得
        byte[] imageBinary = cursor.getBlob(cursor.getColumnIndex(COL_IMAGE_BIN));

        // Only the first row's blob is read. It is also null when the row exists but imageBin is
        // NULL, for example after deleteAllImage.
        cursor.close();
        return imageBinary;
    }

    /**
     * １件の素材テーブルに対するアップデート
     *
     * @param materialNo
     * @return
     */
    public static void updateImage(byte[] bin, int materialNo) throws Exception {
        // imageBin is the only column in values, so no other column changes. This only updates an
        // existing row matched by materialNo; the row itself comes from merge.
        ContentValues values = new ContentValues();
        values.put(COL_IMAGE_BIN, bin);
        SQLiteDatabase db = DBController.getWriteDB();
        DBController.update(db, NAME, values, getWhereMaterial(materialNo));
    }

    /**
     * 素材単独取得
     *
     * @param materialNo
     * @return
     */
    public static void setBeanMaterial(MaterialBean bean, int materialNo) throws Exception {
        // The int material number widens to long for select.
        Cursor c = select(materialNo);

        // 該当materialNoが1件でない場合、DBExceptionを投げる
        if (c.getCount() != 1) {
            // The count is read before closing so that it can go into the message. For example, 0
            // means the material was never merged.
            int count = c.getCount();
            c.close();
            throw new DBException("dont find material No:" + materialNo + " mateCur.getCount():" + count);
        }

        // boundカラム設定
        bean.materialNo = c.getInt(c.getColumnIndex(COL_MATERIAL_NO));
        // Every column except appraisal, reviewCount and listenLinkUrl is copied from the single
        // row into the bean.
        bean.packMaterialNo = c.getInt(c.getColumnIndex(COL_PACKMATERIAL_NO));
        bean.packageUrl = c.getString(c.getColumnIndex(COL_PACKAGE_URL));
        bean.artistName = c.getString(c.getColumnIndex(COL_ARTIST_NAME));
        bean.artistNameKana = c.getString(c.getColumnIndex(COL_ARTIST_NAME_KANA));
        bean.title = c.getString(c.getColumnIndex(COL_TITLE));
        bean.titleKana = c.getString(c.getColumnIndex(COL_TITLE_KANA));
        bean.startDate = c.getString(c.getColumnIndex(COL_START_DATE));
        bean.endDate = c.getString(c.getColumnIndex(COL_END_DATE));
        bean.dispStartDate = c.getString(c.getColumnIndex(COL_DISP_START_DATE));
        bean.duration = c.getInt(c.getColumnIndex(COL_DURATION));
        bean.price = c.getInt(c.getColumnIndex(COL_PRICE));
        bean.priceWithoutTax = c.getInt(c.getColumnIndex(COL_PRICE_NO_TAX));
        bean.listimage = c.getString(c.getColumnIndex(COL_LIST_IMAGE));
        bean.packageimage = c.getString(c.getColumnIndex(COL_PACKAGE_IMAGE));
        bean.fullsizeimage = c.getString(c.getColumnIndex(COL_FULLSIZE_IMAGE));
        bean.labelCode = c.getString(c.getColumnIndex(COL_LABEL_CODE));
        bean.listenFlg = c.getString(c.getColumnIndex(COL_LISTEN_FLG));
        bean.prFlg = c.getString(c.getColumnIndex(COL_PR_FLG));
        // The image blob is copied into the bean along with the text columns, so this read also
        // carries the stored picture.
        bean.image = c.getBlob(c.getColumnIndex(COL_IMAGE_BIN));
        bean.packageComment = c.getString(c.getColumnIndex(COL_PACKAGE_COMMENT));
        bean.musicComment = c.getString(c.getColumnIndex(COL_MUSIC_COMMENT));
        bean.tie = c.getString(c.getColumnIndex(COL_TIE));
        //MEDIA形式
        bean.mediaFormatNo = c.getInt(c.getColumnIndex(COL_MEDIA_FORMAT_NO));
        //MEDIAタイプ
        bean.mediaType = c.getInt(c.getColumnIndex(COL_MEDIA_TYPE));
        //クーポン対象商品
        bean.couponProduct = c.getString(c.getColumnIndex(COL_COUPON_PRODUCT));

        // The cursor is closed on the success path here; the count-mismatch path closes it before
        // throwing.
        c.close();
    }

    /**
     * 素材削除
     *
     * @param materialNo
     * @return
     */
    public static void delete(SQLiteDatabase db, int materialNo) throws Exception {
        // This uses the caller's database handle and DBUtil, whereas the other writers fetch the
        // write database from DBController themselves.
        DBUtil.delete(db, NAME, getWhereMaterial(materialNo));
    }

    /**
     * 素材単独取得(MaterialNo where句)
     *
     * @param materialNo
     * @return
     */
    private static String getWhereMaterial(long materialNo) {
        // The number is concatenated unquoted; for example, 1234 gives materialNo=1234. select,
        // merge, updateImage and delete all match rows through this clause.
        String where = TableMaterial.COL_MATERIAL_NO + "=" + materialNo;
        return where;
    }

    /**
     * テーブルのimageを全て削除
     */
    public static void deleteAllImage() throws Exception {
        SQLiteDatabase db = DBController.getWriteDB();
        // The table and column names are written as literals rather than NAME and COL_IMAGE_BIN,
        // so they must be kept in step with those constants. Every row loses its image, and the
        // other columns are left as they are.
        db.execSQL("UPDATE t_material SET imageBin = NULL");
    }

    /**
     * デバッグ用テーブルダンプ
     *
     */
    public static void dump() {
        Cursor mCursor = null;
        try {
            // A null where clause selects all rows. The cast picks the select overload that takes
            // a String where clause.
            mCursor = DBController.select(NAME, (String)null);
            String accText = "";
            accText += NAME + ":dump->\n";
            // The loop walks from the first row until it passes the last. An empty table logs only
            // the header line.
            for (mCursor.moveToFirst(); !mCursor.isAfterLast(); mCursor.moveToNext()) {
                // The separator has no newline, so the materialNo entry follows it on the same
                // line.
                accText += "    ---------------->";
                accText += "materialNo:" + mCursor.getInt(mCursor.getColumnIndex(TableMaterial.COL_MATERIAL_NO)) + "\n";
                accText += "artistName:" + mCursor.getString(mCursor.getColumnIndex(TableMaterial.COL_ARTIST_NAME)) + "\n";
                accText += "title:" + mCursor.getString(mCursor.getColumnIndex(TableMaterial.COL_TITLE)) + "\n";
                accText += "mediaFormatNo:" + mCursor.getInt(mCursor.getColumnIndex(TableMaterial.COL_MEDIA_FORMAT_NO)) + "\n";
                accText += "mediaType:" + mCursor.getInt(mCursor.getColumnIndex(TableMaterial.COL_MEDIA_TYPE)) + "\n";
                accText += "couponProduct:" + mCursor.getString(mCursor.getColumnIndex(TableMaterial.COL_COUPON_PRODUCT)) + "\n";
            }
            // The whole dump is logged as a single message.
            MLog.d(accText);
        } catch (Exception e) {
            // Any exception is printed and swallowed, so dump never throws. The finally block
            // still closes the cursor.
            e.printStackTrace();
            return;
        } finally {
            // The cursor is null when select threw before returning one.
            if (mCursor != null) {
                mCursor.close();
            }
        }
    }
}
