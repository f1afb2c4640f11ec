/*
 * Checks Util's date, ranking-period, media-label, number, prefecture and flag helpers against
 * fixed inputs and against times built relative to the current clock. It runs under plain JUnit,
 * with no Robolectric runner. Times relative to now come from date(), so the new-badge,
 * sale-period and future/past checks stay valid whenever the test runs.
 */
package jp.co.selrolix.moraroid.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import jp.co.selrolix.moraroid.bean.PackageBean;

public class UtilTest {

    /**
     * One day in milliseconds, 86,400,000. The long literal keeps the product in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    // now + days
    private static String date(double days) {
        // The offset is multiplied before the cast, so fractional days work: 0.5 gives 43,200,000
        // ms ahead. The locale is fixed so the text does not follow the machine's settings.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN).format(new Date(System.currentTimeMillis() + (long) (days * DAY)));
    }

    @Test
    public void datesAreReadAndComparedWithNow() throws Exception {
        assertEquals("2024/05/10", Util.getOnlyDateStr("2024/05/10 23:59:59"));
        assertEquals("2024/05/10", Util.convertDateStringMep2App("2024-05-10 08:00:00"));
        assertEquals("2024年5月1日", Util.getNoticeDateStr("2024/05/01"));
        assertEquals("", Util.getNoticeDateStr(null));
        assertEquals("2024/05/10 09:05:00", Util.getPurchaseDateForInquiryStr("2024/05/10 09:05"));
        // An impossible month and day must throw rather than roll over into a later date.
        assertThrows(Exception.class, () -> Util.getOnlyDateStr("2024/13/40"));
        // Unlike getOnlyDateStr, this parser is expected to return null on unreadable text.
        assertNull(Util.getTimeFormatDate("not a date"));

        // NEW badge: released within the last 14 days
        assertTrue(Util.isDateNew(date(-13), 14));
        // The window runs only backwards from now. Fifteen days ago is outside it, and a future
        // date (next line) is not new either.
        assertFalse(Util.isDateNew(date(-15), 14));
        assertFalse(Util.isDateNew(date(1), 14));
        assertFalse(Util.isDateNew(null, 14));

        // sale period: started, and not yet ended (no end date = open)
        assertTrue(Util.isDispDate(date(-1), date(1)));
        assertTrue(Util.isDispDate(date(-1), null));
        // An open end does not help if the start is still ahead.
        assertFalse(Util.isDispDate(date(1), null));
        // Both dates past means the sale has ended.
        assertFalse(Util.isDispDate(date(-2), date(-1)));
        assertFalse(Util.isDispDate(null, null));
        // Offsets of half a day keep both times well away from now, so the moment between building
        // and checking cannot flip the result.
        assertTrue(Util.isDateFuture(date(0.5)) && Util.isDatePast(date(-0.5)));
        assertFalse(Util.isDateFuture(null) || Util.isDatePast(null));

        // a package is upcoming only if even its earliest track starts in the future
        assertEquals("2024/01/02", Util.getMostOldDateTime(new ArrayList<String>(Arrays.asList(null, "2024/03/01", "2024/01/02", "x"))));

        // items whose display start is still ahead are dropped
        PackageBean shown = new PackageBean();
        shown.dispStartDate = date(-1);
        PackageBean later = new PackageBean();
        later.dispStartDate = date(1);
        PackageBean undated = new PackageBean();
        // Only the bean whose start is ahead is dropped. The bean with no start date is kept, and
        // order is preserved.
        assertArrayEquals(new PackageBean[]{shown, undated}, Util.getDispStartDateBean(new PackageBean[]{shown, later, undated}));

        // ranking periods (2024/05/15 is a Wednesday)
        assertEquals("2024/05/14 集計", Util.getDailyPeriodString("2024/05/15 10:00:00"));
        // The daily period is the day before. A Wednesday and the following Sunday both yield the
        // previous Monday-to-Sunday week. Even the last day of a month yields the month before.
        assertEquals("2024/05/06～2024/05/12 集計", Util.getWeekPeriodString("2024/05/15 10:00:00"));
        assertEquals("2024/05/06～2024/05/12 集計", Util.getWeekPeriodString("2024/05/19 10:00:00"));
        assertEquals("2024年4月 集計", Util.getMonthPeriodString("2024/05/31 10:00:00"));
    }

    @Test
    public void formatsTextsAndCodes() throws Exception {
        // media format label: hi-res FLAC, DSD and lossless by format number, else AAC / video by media flag
        assertEquals(10, Util.getMediaFormatTextType(12, "1"));
        // Format numbers 12, 13 and 15 map to types 10, 11 and 12 whatever the flag. Numbers 10
        // and 11 fall back to the media flag (1 gives 1, 2 gives 2). The minimum int with a null
        // flag gives 0.
        assertEquals(11, Util.getMediaFormatTextType(13, "1"));
        assertEquals(12, Util.getMediaFormatTextType(15, "1"));
        assertEquals(1, Util.getMediaFormatTextType(10, "1"));
        assertEquals(2, Util.getMediaFormatTextType(11, "2"));
        assertEquals(0, Util.getMediaFormatTextType(Integer.MIN_VALUE, null));
        assertEquals("FLAC | 96kHz | 24bit", Util.getFlacText(96000, "24", " | "));
        // 44100 Hz shows as 44.1kHz, while 96000 shows without a decimal. A null bit depth drops
        // both the field and its separator.
        assertEquals("FLAC 44.1kHz", Util.getFlacText(44100, null, " "));
        // The boolean picks DSF or DSD. 11289600 Hz (11.2896 MHz) shows as 11.2, so the value is
        // cut to one decimal, not rounded.
        assertEquals("DSF 2.8MHz 1bit", Util.getDsdText(true, 9, 2822400, "1", " "));
        assertEquals("DSD | 11.2MHz | 1bit", Util.getDsdText(false, 10, 11289600, "1", " | "));

        assertEquals("1,234,567", Util.getMoneyComma(1234567));
        // 3725 s is 62 min 5 s. Minutes are not carried into hours.
        assertEquals("62:05", Util.getSecToMin(3725));
        assertEquals("07", Util.getOneNo2TowNo(7));
        assertEquals("/r/singleRank_pref_07.json", Util.getReplaceURIPath("/r/singleRank_pref_?.json", "07", "?"));

        // prefectures: code <-> name, an address starting with the name, unknown = 99
        assertEquals("北海道", Util.getPref(1));
        assertEquals("沖縄県", Util.getPref(47));
        // A code outside the 47 prefectures gives an empty name.
        assertEquals("", Util.getPref(99));
        assertEquals(13, Util.getPrefCode("東京都"));
        // The name only has to begin the address, so the Osaka prefecture followed by a city still
        // gives 27.
        assertEquals(27, Util.getPrefCode("大阪府大阪市北区"));
        assertEquals(99, Util.getPrefCode("どこか"));
        assertEquals(99, Util.getPrefCode(null));

        // "00" counts as well as "0", so the string is read as a number, not compared as text.
        assertTrue(Util.isDist(0) && Util.isDist("0") && Util.isDist("00"));
        assertFalse(Util.isDist(1) || Util.isDist("1") || Util.isDist((String) null));
        assertTrue(Util.isListen("1") && Util.isPrFlag("1"));
        // Full-width U+3000 spaces are trimmed along with ASCII ones, but only at the ends; the
        // inner space stays.
        assertEquals("検索 語", Util.trimSpace("\u3000検索 語 "));
    }
}
