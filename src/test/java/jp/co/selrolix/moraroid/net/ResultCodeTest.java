/*
 * Exercises ResultCode's static lookups: getKind maps a code string to a kind constant or -1,
 * isSuccess tells success codes apart, and getDisp turns a code's kind into its string resource,
 * or null.
 */
package jp.co.selrolix.moraroid.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moratouch.R;

@RunWith(RobolectricTestRunner.class)
public class ResultCodeTest {

    @Test
    public void mapsResultCodesToKinds() {
        assertEquals(ResultCode.KIND_APP_SEARCH_NO_HIT, ResultCode.getKind(ResultCode.APP_ERRCODE_SEARCH_NO_HIT));
        assertEquals(ResultCode.KIND_HTK_SORRY_SERVER, ResultCode.getKind("EC0000001"));
        assertEquals(ResultCode.KIND_MEP_NO_REST_DOWNLOAD_CNT, ResultCode.getKind("EM0000207"));
        assertEquals(ResultCode.KIND_MEP_ERR_TOKEN, ResultCode.getKind("EM0001104"));
        assertEquals(ResultCode.KIND_HTK_DIFFERENT_PASSWORD, ResultCode.getKind("EH1011203"));
        assertEquals(-1, ResultCode.getKind("EX0000001"));
        // The cast selects the String overload of getKind; null and an unknown prefix both give
        // -1.
        assertEquals(-1, ResultCode.getKind((String) null));

        assertTrue(ResultCode.isSuccess(ResultCode.RC_GET_DOWNLOAD_URL_OK));
        assertTrue(ResultCode.isSuccess("WM0000001"));
        assertFalse(ResultCode.isSuccess("EM0000207"));
    }

    @Test
    public void givesTheMessageOfAKind() {
        Context app = RuntimeEnvironment.getApplication();
        // getDisp resolves strings through the static base context, so the context is set first.
        StaticInfo.setBaseContext(app);
        assertEquals(app.getString(R.string.result_code_kind_no_rest_download_cnt), ResultCode.getDisp("EM0000207"));
        // A code from the EH family shares the token-error message.
        assertEquals(app.getString(R.string.result_code_kind_err_token), ResultCode.getDisp("EH1081801"));
        // A code with no message to show gives null.
        assertNull(ResultCode.getDisp("EM0000801"));
    }
}
