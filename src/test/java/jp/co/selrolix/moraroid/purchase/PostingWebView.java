package jp.co.selrolix.moraroid.purchase;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's web view, which loads nothing, keeping also what the app posts with postUrl (the URL and the form body),
 * so a test can send that request to the stand-in itself.
 */
@Implements(WebView.class)
public class PostingWebView extends ShadowWebView {

    private String postedUrl;
    private byte[] postedData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedData = postData;
    }

    public String getPostedUrl() {
        return postedUrl;
    }

    public byte[] getPostedData() {
        return postedData;
    }
}
