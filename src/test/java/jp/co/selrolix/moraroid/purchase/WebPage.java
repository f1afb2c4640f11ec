package jp.co.selrolix.moraroid.purchase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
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
    /** The cookie the page sets, or null. */
    final String cookie;

    private WebPage(HttpURLConnection c) throws IOException {
        status = c.getResponseCode();
        location = c.getHeaderField("Location");
        cookie = c.getHeaderField("Set-Cookie");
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

    /** The input fields of an HTML text, name to value (the value attribute as a browser reads it), in order. */
    static Map<String, String> inputs(String html) {
        Map<String, String> out = new LinkedHashMap<>();
        Matcher m = Pattern.compile("<input[^>]*name=\"([^\"]*)\"[^>]*value=\"([^\"]*)\"").matcher(html);
        while (m.find()) {
            out.put(m.group(1), unescape(m.group(2)));
        }
        return out;
    }

    /** The input fields as a submitted form sends them. */
    static byte[] form(Map<String, String> fields) {
        StringBuilder b = new StringBuilder();
        fields.forEach((k, v) -> b.append(b.length() == 0 ? "" : "&").append(URLEncoder.encode(k, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The first attribute value of the given name in an HTML text (a form's action, a link's href), or null. */
    static String attribute(String html, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(html);
        return m.find() ? unescape(m.group(1)) : null;
    }

    private static String unescape(String s) {
        return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
