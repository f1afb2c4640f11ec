/*
 * Runs the app's SQLite layer on a Robolectric application. The database is created once and its
 * table list is checked in sqlite_master. Purchase history, materials and notices are then written
 * through the static Table* classes and read back through their select methods. All steps share
 * one database, so each step sees the rows earlier steps left, and the notice checks depend on the
 * two insertOrDelete calls running in this order.
 */
package jp.co.selrolix.moraroid.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jp.co.selrolix.moraroid.bean.MaterialBean;
import jp.co.selrolix.moraroid.bean.NoticeBean;
import jp.co.selrolix.moraroid.bean.NoticeListBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseHistoryResultResBean;
import jp.co.selrolix.moraroid.core.StaticInfo;

@RunWith(RobolectricTestRunner.class)
public class DBControllerTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * One test: DBController keeps its first instance for the whole process.
     */
    @Test
    public void createsTablesAndReadsBackStoredRows() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The table calls below take no context, so the static base context and the database must
        // exist before the first of them.
        StaticInfo.setBaseContext(app);
        DBController.createDB(app);

        Set<String> tables = new HashSet<String>();
        Cursor c = DBController.getReadDB().rawQuery("select name from sqlite_master where type='table'", null);
        while (c.moveToNext()) tables.add(c.getString(0));
        c.close();
        // containsAll tolerates extra tables, and the set's text is the failure message, so a
        // missing table shows beside the ones that exist.
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList(TableProfile.NAME, TableVersion.NAME,
                TableAccount.NAME, TableNotice.NAME, TableMaterial.NAME, TableBookmark.NAME, TableSearchHistory.NAME,
                TablePurchaseHistory.NAME, TablePurchaseHistoryMonth.NAME, TableMoraWebViewNotice.NAME)));

        // purchase history is cached per user and read back by month
        TablePurchaseHistory.insert(purchase(101, "2024/05/10", "夜の歌"), "u1");
        // u1's second row falls in the previous month and u2's row in the same month as 101, so
        // the month select below returns exactly one row only if it filters by both user and month
        // prefix.
        TablePurchaseHistory.insert(purchase(102, "2024/04/30", "朝の歌"), "u1");
        TablePurchaseHistory.insert(purchase(103, "2024/05/01", "昼の歌"), "u2");
        PurchaseHistoryResultResBean[] may = TablePurchaseHistory.select("u1", "2024/05", TablePurchaseHistory.COL_PURCHASE_DATE);
        assertEquals(1, may.length);
        assertEquals(101, may[0].purchaseId);
        assertEquals("夜の歌", may[0].title);
        assertEquals(250, may[0].price);
        assertEquals("12:00:00", may[0].purchaseTime);

        // a material merged twice is updated in place
        MaterialBean material = new MaterialBean();
        material.materialNo = 500;
        material.title = "旧題";
        material.artistName = "歌手";
        TableMaterial.mergeMaterial(material);
        material.title = "新題";
        // The same materialNo is merged again with a new title; a count of 1 shows the row was
        // replaced rather than a second one added.
        TableMaterial.mergeMaterial(material);
        Cursor m = TableMaterial.select(500);
        assertEquals(1, m.getCount());
        // The cursor is read without a move call, so this relies on select returning it already on
        // its row.
        assertEquals("新題", m.getString(m.getColumnIndex(TableMaterial.COL_TITLE)));
        m.close();

        // notices: only those inside their period are shown; a newer updDate makes a read notice unread;
        // a notice missing from the received list is deleted
        NoticeBean current = notice(1, date(-1), date(1), date(-1));
        // Notice 1 runs from a day ago to a day ahead, notice 2 ended two days ago, and notice 3
        // starts in two days with no end, so only notice 1 is inside its period now.
        TableNotice.insertOrDelete(new NoticeBean[]{current, notice(2, date(-3), date(-2), date(-3)), notice(3, date(2), null, date(-1))});
        TableNotice.update(1, true);
        NoticeListBean shown = TableNotice.select();
        assertEquals(1, shown.noticelist.length);
        assertEquals(1, shown.noticelist[0].id);
        assertTrue(shown.noticelist[0].readFlg);

        // Moving updDate from a day ago to now makes the stored copy older than the received one.
        current.updDate = date(0);
        TableNotice.insertOrDelete(new NoticeBean[]{current});
        shown = TableNotice.select();
        assertEquals(1, shown.noticelist.length);
        assertFalse(shown.noticelist[0].readFlg);
        assertEquals(1, TableNotice.selectIdList().length);
    }

    private static PurchaseHistoryResultResBean purchase(int id, String date, String title) {
        PurchaseHistoryResultResBean bean = new PurchaseHistoryResultResBean();
        bean.purchaseId = id;
        bean.purchaseDate = date;
        bean.purchaseTime = "12:00:00";
        bean.price = 250;
        bean.title = title;
        bean.titleKana = "ウタ";
        bean.artistName = "歌手";
        bean.artistNameKana = "カシュ";
        return bean;
    }

    private static NoticeBean notice(int id, String start, String end, String upd) {
        NoticeBean bean = new NoticeBean();
        bean.id = id;
        bean.title = "お知らせ" + id;
        bean.startDate = start;
        bean.endDate = end;
        bean.updDate = upd;
        return bean;
    }

    // now + days, in the app's date-time format
    private static String date(int days) {
        // days * DAY is computed in long because DAY is long, so it cannot overflow int; date(-1)
        // is exactly 24 hours before now.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN).format(new Date(System.currentTimeMillis() + days * DAY));
    }
}
