/*
 * Keeps a set of notice ids in the single-column t_webview_notice table, where an id's presence
 * means that notice is not to be displayed. insert adds an id only if it is not already stored,
 * getNotDisplayFlag tests whether it is present, and delete removes it. Each method treats -1 as
 * "no id" and does nothing, or reports the notice as displayed. Each where clause compares the
 * column with the id written as a quoted literal.
 */
package jp.co.selrolix.moraroid.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/***************************************************************
 * MORA WebViewお知らせテーブル(t_webview_notice)
 ***************************************************************/
public final class TableMoraWebViewNotice implements DBConst {

    /**
     * テーブル名
     */
    public static final String NAME = "t_webview_notice";

    /**
     * MORA WebViewお知らせIDカラム
     */
    public static final String COL_WEBVIEW_NOTICE_ID = "webViewNoticeId";


    /**
     * 全項目
     */
    public static final String[] COLS = new String[]{
            COL_WEBVIEW_NOTICE_ID

    };

    /**
     * カラムタイプ
     */
    public static final String[] COLS_TYPE = new String[]{
            "int(8)"               // MORA WebViewお知らせID

    };

    /**
     * not null項目
     */
    public static final String[] NOT_NULL = new String[]{
            COL_WEBVIEW_NOTICE_ID  //MORA WebViewお知らせIDカラム
    };

    /**
     * レコードの登録
     * MORA WebViewお知らせIDカラム
     *
     * @param webViewNoticeId
     * @return void
     */
    public static void insert(long webViewNoticeId) throws Exception {

        // -1 means there is no id, so nothing is stored.
        if (-1 == webViewNoticeId) {
            return;
        }
        // This runs a lookup first so that an id already present is not stored again by this
        // method.
        Cursor c =  DBController.select(TableMoraWebViewNotice.NAME, COL_WEBVIEW_NOTICE_ID + "='" + webViewNoticeId + "'");

        // もし同じものが取れる場合
        int count = c.getCount();
        c.close();
        if (count >= 1) {
            return;
        }

        SQLiteDatabase db = DBController.getWriteDB();


        ContentValues values = new ContentValues();

        values.put(COL_WEBVIEW_NOTICE_ID, webViewNoticeId);


            DBController.insert(db, TableMoraWebViewNotice.NAME, values);
    }

    /**
     * レコードの取得
     * COL_WEBVIEW_NOTICE_ID
     *
     * @param webViewNoticeId
     * @return 非表示ならtrue
     */
    public static Boolean getNotDisplayFlag(long webViewNoticeId) throws Exception {

        // Without an id, the notice counts as displayable.
        if (-1 == webViewNoticeId) {
            //IDなし→表示
            return false;
        }
        Cursor c =  DBController.select(TableMoraWebViewNotice.NAME, COL_WEBVIEW_NOTICE_ID + "='" + webViewNoticeId + "'");

        // もし同じものが取れる場合
        int count = c.getCount();
        c.close();
        // Any number of matching rows, one or more, hides the notice.
        if (count >= 1) {
            //非表示
            return true;
        }

        return false;
    }

    /**
     * レコードの削除
     * COL_WEBVIEW_NOTICE_ID
     *
     * @param webViewNoticeId
     * @return void
     */
    public static void delete(long webViewNoticeId) throws Exception {

        if (-1 == webViewNoticeId) {
            return;
        }

        // Every row holding this id is removed.
        String whereCond = COL_WEBVIEW_NOTICE_ID + "='" + webViewNoticeId + "'";

        //テーブル接続開始
        SQLiteDatabase db = DBController.getWriteDB();

        //削除実行
        DBController.delete(db, TableMoraWebViewNotice.NAME, whereCond) ;
    }
}
