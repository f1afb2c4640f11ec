package jp.co.selrolix.moraroid.purchase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A page of the stand-in fetched for a web view, which under Robolectric loads nothing: the request the app's web view
 * would make, answered without following a redirect, so the test can hand the web view's hooks the URL it would be sent to.
 */
final class WebPage {

    final int status;
    /** Where a redirect sends the web view, or null. */
    final String location;
    final String body;

    private WebPage(HttpURLConnection c) throws IOException {
        status = c.getResponseCode();
        location = c.getHeaderField("Location");
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static WebPage get(String url) throws IOException {
        return fetch(url, null);
    }

    /** A form post, as WebView.postUrl or a submitted form sends it. */
    static WebPage post(String url, byte[] form) throws IOException {
        return fetch(url, form);
    }

    private static WebPage fetch(String url, byte[] form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(5000);
        c.setReadTimeout(30000);
        if (form != null) {
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(form);
            }
        }
        try {
            return new WebPage(c);
        } finally {
            c.disconnect();
        }
    }

    /** The name=value pairs of the page's input fields, joined as a form body (values encoded). */
    String inputs() {
        return String.join("&", inputList(body));
    }

    /** The name=value pairs of the input fields of an HTML text, in order, values URL-encoded. */
    static List<String> inputList(String html) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("<input[^>]*name=\"([^\"]*)\"[^>]*value=\"([^\"]*)\"").matcher(html);
        while (m.find()) {
            out.add(m.group(1) + "=" + java.net.URLEncoder.encode(m.group(2), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** The first attribute value of the given name in an HTML text (e.g. a form's action, a link's href), or null. */
    static String attribute(String html, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(html);
        return m.find() ? m.group(1).replace("&amp;", "&") : null;
    }
}
