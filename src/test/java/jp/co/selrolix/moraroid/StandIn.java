package jp.co.selrolix.moraroid;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Starts the stand-in for the store's servers (stubs/server, class stub.MoraStub) for the tests:
 * once per test JVM, as a child process listening on https://127.0.0.1:443 (the host the app's
 * settings name), stopped when the JVM exits. The JVM trusts its certificate through the
 * javax.net.ssl.trustStore settings of the pom.
 *
 * Only the tests hold the admin token the child is started with, so only they can switch billing
 * to paid ({@link #setPaid}) or edit its data ({@link #admin}).
 */
public final class StandIn {

    /** The stand-in's base URL. */
    public static final String BASE = "https://127.0.0.1";
    /** The seed accounts (stubs/data) and their passwords: hanako's (Tokyo, a card registered) and taro's. */
    public static final String HANAKO = "hanako@example.com";
    public static final String HANAKO_PASSWORD = "Hanako2024";
    public static final String TARO = "taro@example.com";
    public static final String TARO_PASSWORD = "Taro2023x";

    private static final String TOKEN_PROPERTY = "moraroid.standin.token";
    private static final long START_TIMEOUT_MS = 10 * 60 * 1000L; // another checkout's tests may hold the port for a while

    private StandIn() {
    }

    /** Starts the stand-in unless this JVM already did; returns once it answers. */
    public static synchronized void start() {
        if (System.getProperty(TOKEN_PROPERTY) != null) {
            return;
        }
        String token = UUID.randomUUID().toString();
        String dir = System.getProperty("stub.dir", "target/stub");
        File log = new File(dir, "stand-in.log");
        long deadline = System.currentTimeMillis() + START_TIMEOUT_MS;
        try {
            while (true) {
                ProcessBuilder pb = new ProcessBuilder(
                        new File(System.getProperty("java.home"), "bin/java").getPath(),
                        "-cp", classesDir(), "stub.MoraStub",
                        "--data", System.getProperty("stub.data", "stubs/data"),
                        "--keystore", new File(dir, "stub.p12").getPath(),
                        "--exit-on-eof");
                pb.environment().put("STUB_ADMIN_TOKEN", token);
                pb.redirectErrorStream(true).redirectOutput(log);
                Process p = pb.start(); // its stdin stays open until this JVM ends; then it stops itself
                System.setProperty(TOKEN_PROPERTY, token);
                while (p.isAlive() && !answers()) {
                    Thread.sleep(100);
                }
                if (p.isAlive()) {
                    Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
                    return;
                }
                System.clearProperty(TOKEN_PROPERTY);
                String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
                if (!out.contains("Address already in use") || System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("the stand-in did not start (port 443 needs root):\n" + out);
                }
                Thread.sleep(2000); // another test run holds the port: wait for it
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("the stand-in did not start", e);
        }
    }

    /** Puts the stand-in's data back to its seed: accounts, purchases, notices, billing unpaid. */
    public static void reset() {
        admin("reset");
    }

    /** Switches the stand-in's billing (web-store buy step, card and carrier purchases) to paid or back to unpaid. */
    public static void setPaid(boolean paid) {
        admin("paid", "on", paid ? "1" : "0");
    }

    /**
     * Calls an admin request of the stand-in and returns its JSON answer: "reset", "paid" (on=1|0),
     * "wait" (seconds until a download is ready), "fail" (path: requests ending so answer 500; answers the count),
     * "app" (minVersionCode, latestVersionCode, ...),
     * "maintenance" (a window from an hour ago to an hour ahead unless startDate/endDate given),
     * "blackDevice" (filterString=model), "notice" (title, context, web=1 | id and remove=1),
     * "terminalLog" (the lines received), "purchase" (mail, materialNo, date: a purchase of the account),
     * "favourites" (the favourites registered).
     */
    public static String admin(String what, String... keyValues) {
        start();
        StringBuilder q = new StringBuilder();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            q.append(q.length() == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8));
        }
        try {
            String answer = post(what, q.toString());
            if (answer == null) {
                throw new IllegalStateException("stand-in admin request failed: " + what);
            }
            return answer;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in admin request failed: " + what, e);
        }
    }

    /** The seed account's password. */
    public static String password(String mail) {
        return HANAKO.equals(mail) ? HANAKO_PASSWORD : TARO_PASSWORD;
    }

    /** The URL of a package's data, as the store's pages and lists give it. */
    public static String packageUrl(int materialNo) {
        return BASE + "/contents/data/package/" + materialNo + "/";
    }

    /** Has the stand-in publish a notice (web: the start-up web notice); returns its id. */
    public static long addNotice(String title, boolean web) {
        return Long.parseLong(admin("notice", "title", title, "web", web ? "1" : "0").replaceAll(".*\"id\":(\\d+).*", "$1"));
    }

    /** The notices the stand-in was told the account read, in order. */
    public static List<Integer> readNotices(String mail) {
        String ids = admin("readNotices", "mail", mail).replaceAll("(?s).*\"ids\":\\[([^\\]]*)].*", "$1");
        List<Integer> out = new ArrayList<>();
        for (String id : ids.split(",")) {
            if (!id.isBlank()) {
                out.add(Integer.parseInt(id.trim()));
            }
        }
        return out;
    }

    private static boolean answers() {
        try {
            return post("ping", "") != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** POSTs a form to /admin/<what>; null unless the stand-in answered 200. */
    private static String post(String what, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/admin/" + what).openConnection();
        c.setConnectTimeout(2000);
        c.setReadTimeout(10000);
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Admin-Token", System.getProperty(TOKEN_PROPERTY, ""));
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try {
            if (c.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            c.disconnect();
        }
    }

    /** The directory the stand-in's classes were compiled into (the test classes). */
    private static String classesDir() {
        URL u = ClassLoader.getSystemClassLoader().getResource("stub/MoraStub.class");
        try {
            if (u != null && "file".equals(u.getProtocol())) {
                return new File(u.toURI()).getParentFile().getParent();
            }
        } catch (java.net.URISyntaxException e) {
            // fall back to Maven's layout
        }
        return "target/test-classes";
    }
}
