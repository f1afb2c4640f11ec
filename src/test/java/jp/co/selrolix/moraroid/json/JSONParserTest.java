/*
 * Feeds a purchase-history response to JSONParser.getBean, both as a String and through a Reader,
 * and checks how values reach the nested bean arrays, including type coercion. It then checks that
 * malformed text ends in JSONException.
 */
package jp.co.selrolix.moraroid.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.io.StringReader;

import jp.co.selrolix.moraroid.bean.meta.PurchaseHistoryKindResBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseHistoryResBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseHistoryResultResBean;

public class JSONParserTest {

    /**
     * Types are mixed: purchaseId is a string in one entry and a number in the other, count is a
     * quoted number, price is 3.9 in the second entry, and unknownKey holds a nested object and
     * array that no field matches.
     */
    private static final String HISTORY = "{\"resultCode\":\"SM0000000\",\"kindList\":[{\"kind\":\"0\",\"count\":\"2\",\"total\":2,"
            + "\"list\":[{\"purchaseId\":\"101\",\"title\":\"\\u6b4c \\\"A\\\"\",\"price\":250,\"artistNo\":\"77\","
            + "\"purchaseDate\":\"2024/05/10\",\"mediaFormatNo\":12,\"unknownKey\":{\"x\":[1,2]},"
            + "\"downloadList\":[{\"downloadId\":\"5\",\"downloadStatus\":2,\"commoChannel\":null}]},"
            + "{\"purchaseId\":102,\"price\":3.9,\"mediaType\":null}]}]}";

    @Test
    public void bindsResponseIntoNestedBeans() throws Exception {
        PurchaseHistoryResBean res = new JSONParser().getBean(HISTORY, PurchaseHistoryResBean.class);

        assertEquals("SM0000000", res.resultCode);
        assertEquals(1, res.kindList.length);
        PurchaseHistoryKindResBean kind = res.kindList[0];
        assertEquals("0", kind.kind);
        assertEquals(2, kind.count);           // number given as a string
        assertEquals(2, kind.total);
        PurchaseHistoryResultResBean first = kind.list[0];
        assertEquals(101, first.purchaseId);
        assertEquals("歌 \"A\"", first.title);
        assertEquals(250, first.price);
        assertEquals("77", first.artistNo);
        assertEquals(12, first.mediaFormatNo);
        assertEquals(5, first.downloadList[0].downloadId);
        assertEquals(2, first.downloadList[0].downloadStatus);
        assertNull(first.downloadList[0].commoChannel);
        // absent keys and JSON null keep a primitive field's initial value
        PurchaseHistoryResultResBean second = kind.list[1];
        // 3.9 bound to an int field becomes 3, truncated toward zero.
        assertEquals(3, second.price);
        assertEquals(Integer.MIN_VALUE, second.mediaType);
        assertNull(second.downloadList);

        PurchaseHistoryResBean fromReader = new JSONParser().getBean(new StringReader(HISTORY), PurchaseHistoryResBean.class);
        assertEquals(102, fromReader.kindList[0].list[1].purchaseId);
    }

    @Test
    public void failsOnMalformedInput() {
        JSONParser parser = new JSONParser();
        // In order: empty text, an unclosed object, trailing text after the value, an unquoted
        // key, a trailing comma, an invalid \q escape, and an object where kindList expects an
        // array.
        for (String bad : new String[]{"", "{\"resultCode\":\"S\"", "{\"resultCode\":\"S\"} x", "{resultCode:\"S\"}",
                "{\"kindList\":[{\"count\":1,}]}", "{\"resultCode\":\"a\\qb\"}", "{\"kindList\":{}}"}) {
            assertThrows(bad, JSONException.class, () -> parser.getBean(bad, PurchaseHistoryResBean.class));
        }
        // an int field given a string that is not a number
        assertThrows(JSONException.class, () -> parser.getBean("{\"kindList\":[{\"count\":\"two\"}]}", PurchaseHistoryResBean.class));
    }
}
