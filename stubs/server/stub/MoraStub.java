/*
 * MoraStub: a stand-in for the music store's servers, which can't be had here. One HTTPS process
 * (JDK 17 only) that is both the API host and the data/download host the app's settings name:
 *   /meta/<Name>.do        the store API (POST form bodies; GET too)           -> Api
 *   /meta/dl/<token>/...   purchased track files (session cookie and token)   -> Api
 *   /contents/data/...     data JSON, package metadata, jackets              -> DataFiles
 *   /contents/listen/...   preview clips                                      -> DataFiles
 *   /contents/trial/...    the free-download page's files (trial download)   -> DataFiles
 *   /store/...             the web-store pages the app's web views load       -> Web
 *   /search/suggest        keyword suggestions for the app's search box       -> Search
 *   /admin/...             test controls (reset, paid, failures, data edits), only with the admin token
 * It holds a small data set (stubs/data) and computes every answer from it and the request.
 * Billing answers unpaid unless a test switched it to paid through /admin/paid.
 *
 * Start: java -cp target/test-classes stub.MoraStub [--port 443] [--host 127.0.0.1] [--data stubs/data]
 *        [--keystore target/stub/stub.p12] [--storepass stubpass] [--exit-on-eof]
 * The admin endpoints answer only when STUB_ADMIN_TOKEN is set in the environment and sent back
 * in the X-Admin-Token header.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MoraStub {

    /** One request: its form and query parameters (first value of each), cookies and base URL. */
    static final class Req {
        final HttpExchange ex;
        final String method, path, base;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> cookies = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "https://" + (host != null ? host : "127.0.0.1");
            form(ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) {
                form(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            List<String> cs = ex.getRequestHeaders().get("Cookie");
            if (cs != null) for (String c : cs) {
                for (String part : c.split("[;,]")) {
                    int eq = part.indexOf('=');
                    if (eq < 0) continue;
                    String k = part.substring(0, eq).trim();
                    if (!k.startsWith("$")) cookies.putIfAbsent(k, part.substring(eq + 1).trim().replace("\"", ""));
                }
            }
        }

        private void form(String s) {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                int eq = kv.indexOf('=');
                String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
                params.putIfAbsent(decode(k), decode(v));
            }
        }

        /** A parameter, or null when absent or empty (the app sends "" for unset fields). */
        String p(String k) {
            String v = params.get(k);
            return v == null || v.isEmpty() ? null : v;
        }

        int i(String k, int dflt) {
            String v = p(k);
            try {
                return v == null ? dflt : Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return dflt;
            }
        }

        String header(String k) { return ex.getRequestHeaders().getFirst(k); }
    }

    static Db db;
    private static String adminToken;

    public static void main(String[] args) throws Exception {
        Map<String, String> a = new HashMap<>(Map.of("--port", "443", "--host", "127.0.0.1", "--data", "stubs/data",
            "--keystore", "target/stub/stub.p12", "--storepass", "stubpass"));
        boolean exitOnEof = false;
        for (int k = 0; k < args.length; k++) {
            if (args[k].equals("--exit-on-eof")) exitOnEof = true;
            else a.put(args[k], args[++k]);
        }
        db = new Db(Path.of(a.get("--data")));
        DataFiles.init(db);
        adminToken = System.getenv("STUB_ADMIN_TOKEN");

        char[] pass = a.get("--storepass").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(a.get("--keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        System.setProperty("sun.net.httpserver.nodelay", "true"); // else each answer waits on the client's delayed ACK (40 ms)
        HttpsServer server = HttpsServer.create(new InetSocketAddress(a.get("--host"), Integer.parseInt(a.get("--port"))), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", MoraStub::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("MoraStub listening on https://" + a.get("--host") + ":" + a.get("--port"));
        if (exitOnEof) {
            // started by a test JVM: stop when it goes away (its end of our stdin closes)
            Thread t = new Thread(() -> {
                try {
                    while (System.in.read() >= 0) { /* wait */ }
                } catch (IOException ignored) {
                    // parent gone
                }
                System.exit(0);
            });
            t.setDaemon(true);
            t.start();
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            String p = r.path;
            if (p.startsWith("/admin/")) admin(r);
            else if (failing(p)) send(r, 500, "text/plain", "server error".getBytes());
            else if (p.startsWith("/meta/")) Api.handle(r);
            else if (p.startsWith("/contents/")) DataFiles.handle(r);
            else if (p.startsWith("/store")) Web.handle(r);
            else if (p.equals("/search/suggest")) Search.suggest(r);
            else send(r, 404, "text/plain", "not found".getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            try {
                byte[] b = ("error: " + e).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(500, b.length);
                ex.getResponseBody().write(b);
            } catch (IOException ignored) {
                // headers already sent
            }
        } finally {
            ex.close();
        }
    }

    /** Whether the path is the one a test has the stand-in fail (/admin/fail), counting each such request. */
    private static boolean failing(String path) {
        synchronized (db) {
            if (db.failPath == null || !path.endsWith(db.failPath)) return false;
            db.failures++;
            return true;
        }
    }

    /** /admin/ping, /admin/reset, /admin/paid?on=1|0, /admin/wait?seconds=N, /admin/fail?path=SUFFIX (answer 500, counted;
     *  without path: the count so far), /admin/app?minVersionCode=..&latestVersionCode=..,
     *  /admin/maintenance (add a window; now-1h..now+1h unless startDate/endDate given), /admin/blackDevice?filterString=MODEL,
     *  /admin/notice?title=..&context=.. (add), /admin/notice?id=N&remove=1, /admin/terminalLog (lines received),
     *  /admin/readNotices?mail=.. (the notices that user's app reported read),
     *  /admin/purchase?mail=..&materialNo=..[&date=yyyy/MM/dd HH:mm:ss] (a purchase of the account, now unless dated),
     *  /admin/favourites (the favourites registered). */
    private static void admin(Req r) throws IOException {
        if (adminToken == null || !adminToken.equals(r.header("X-Admin-Token"))) {
            send(r, 403, "text/plain", "admin token required".getBytes());
            return;
        }
        String what = r.path.substring("/admin/".length());
        Map<String, Object> out = new LinkedHashMap<>();
        synchronized (db) {
            switch (what) {
                case "ping": break;
                case "reset": db.reset(); break;
                case "paid": db.paid = "1".equals(r.p("on")); break;
                case "wait": db.waitSeconds = r.i("seconds", 1); break;
                case "fail":
                    if (r.p("path") != null) db.failPath = r.p("path");
                    out.put("failures", db.failures);
                    break;
                case "app":
                    for (String k : List.of("latestVersionCode", "minVersionCode")) if (r.p(k) != null) db.app.put(k, (long) r.i(k, 0));
                    for (String k : List.of("latestVersionName", "minVersionName")) if (r.p(k) != null) db.app.put(k, r.p(k));
                    db.bump("packageURLConfig");
                    break;
                case "maintenance": {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("maintenanceId", (long) db.nextId());
                    m.put("title", r.p("title") != null ? r.p("title") : "メンテナンス");
                    m.put("startDate", r.p("startDate") != null ? r.p("startDate") : minutesFromNow(-60));
                    m.put("endDate", r.p("endDate") != null ? r.p("endDate") : minutesFromNow(60));
                    m.put("content", r.p("content") != null ? r.p("content") : "ただいまメンテナンス中です。");
                    m.put("webBlockLevel", r.p("webBlockLevel") != null ? r.p("webBlockLevel") : "2");
                    m.put("touchBlockLevel", r.p("touchBlockLevel") != null ? r.p("touchBlockLevel") : "2");
                    db.maintenances.add(m);
                    db.bump("maintenance");
                    out.put("maintenanceId", m.get("maintenanceId"));
                    break;
                }
                case "blackDevice": {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("blackDeviceId", (long) db.nextId());
                    m.put("deviceKbn", r.p("deviceKbn") != null ? r.p("deviceKbn") : "2");
                    m.put("filterString", r.p("filterString"));
                    m.put("manageName", r.p("filterString"));
                    m.put("blockLevel", r.p("blockLevel") != null ? r.p("blockLevel") : "2");
                    db.blackDevices.add(m);
                    db.bump("blackDevice");
                    break;
                }
                case "notice":
                    if (r.p("remove") != null) {
                        db.notices.removeIf(n -> String.valueOf(n.get("id")).equals(r.p("id")));
                    } else {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("id", (long) db.nextId());
                        m.put("position", (long) db.notices.size() + 1);
                        m.put("title", r.p("title"));
                        m.put("context", r.p("context") != null ? r.p("context") : "");
                        m.put("intentUrl", r.p("intentUrl") != null ? r.p("intentUrl") : "");
                        m.put("startDate", r.p("startDate") != null ? r.p("startDate") : minutesFromNow(-60));
                        m.put("endDate", r.p("endDate") != null ? r.p("endDate") : "2099/12/31 23:59:59");
                        m.put("updDate", Db.now());
                        m.put("web", "1".equals(r.p("web")));
                        db.notices.add(m);
                        out.put("id", m.get("id"));
                    }
                    db.bump("notice");
                    break;
                case "terminalLog": out.put("lines", List.copyOf(db.terminalLog)); break;
                case "favourites": out.put("favourites", List.copyOf(db.favourites)); break;
                case "readNotices": {
                    Db.User u = db.userByMail(String.valueOf(r.p("mail")));
                    out.put("ids", u == null ? List.of() : List.copyOf(u.readNotices));
                    break;
                }
                case "purchase": {
                    Db.User u = db.userByMail(String.valueOf(r.p("mail")));
                    int no = r.i("materialNo", -1);
                    if (u == null || !db.pkgByNo.containsKey(no) && !db.trackByNo.containsKey(no)) { send(r, 404, "text/plain", "no such account or item".getBytes()); return; }
                    Db.Purchase p = db.addPurchase(u, no, r.p("date"), 0);
                    out.put("purchaseId", p.id);
                    out.put("purchaseCouponId", p.couponId);
                    break;
                }
                default: send(r, 404, "text/plain", "unknown admin request".getBytes()); return;
            }
        }
        out.put("ok", Boolean.TRUE);
        json(r, out);
    }

    // --- responses

    static void json(Req r, Map<String, Object> body) throws IOException {
        send(r, 200, "application/json; charset=UTF-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    static void html(Req r, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width\">"
            + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
        send(r, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static void redirect(Req r, String location) throws IOException {
        r.ex.getResponseHeaders().set("Location", location);
        r.ex.sendResponseHeaders(303, -1);
    }

    static void send(Req r, int status, String type, byte[] body) throws IOException {
        r.ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(r.method)) {
            r.ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            r.ex.sendResponseHeaders(status, -1);
            return;
        }
        r.ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = r.ex.getResponseBody()) {
            o.write(body);
        }
    }

    /** Sends bytes as a file: the whole with its exact length, or one range (206) when asked for. */
    static void file(Req r, String type, byte[] body) throws IOException {
        String range = r.header("Range");
        r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.matches("bytes=\\d*-\\d*") && !range.equals("bytes=-")) {
            String[] se = range.substring(6).split("-", -1);
            long from, to;
            if (se[0].isEmpty()) { from = Math.max(0, body.length - Long.parseLong(se[1])); to = body.length - 1; }
            else { from = Long.parseLong(se[0]); to = se[1].isEmpty() ? body.length - 1 : Math.min(Long.parseLong(se[1]), body.length - 1); }
            if (from >= body.length || from > to) {
                r.ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                send(r, 416, "text/plain", new byte[0]);
                return;
            }
            r.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            byte[] part = java.util.Arrays.copyOfRange(body, (int) from, (int) to + 1);
            send(r, 206, type, part);
            return;
        }
        send(r, 200, type, body);
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // a value the web view sent without encoding
        }
    }

    static String enc(String s) { return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static String minutesFromNow(int minutes) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new java.util.Date(System.currentTimeMillis() + minutes * 60000L));
    }

    static String daysAgo(int days) { return minutesFromNow(-days * 24 * 60); }
}
