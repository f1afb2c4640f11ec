/*
 * Stand-in for the store's servers (see MoraStub): the data it holds. The catalog is read from
 * stubs/data at start-up; accounts, purchases, sessions, download tickets and the other state live
 * in memory and go back to the seed on reset().
 */
package stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
final class Db {

    static final String[] PREFS = {"", "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県",
        "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県", "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県", "岐阜県",
        "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県",
        "広島県", "山口県", "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県",
        "鹿児島県", "沖縄県"};

    static final class Artist {
        int no; String name, kana, capital, pageFlg, comment, regDate, updDate; boolean newcomer;
    }

    static final class Label {
        String id, code, name, kana, company, lyricsDisp, comingSoon;
    }

    /** A package: an album, a single or a video; format is aac, flac or video. */
    static final class Pkg {
        int no, price; String title, kana, format, start, comment; List<String> genres; Artist artist; Label label;
        final List<Track> tracks = new ArrayList<>();
        int duration() { return tracks.stream().mapToInt(t -> t.duration).sum(); }
        boolean video() { return "video".equals(format); }
    }

    static final class Track {
        int no, trackNo, duration, price; String title, kana; Pkg pkg; Map<String, Object> lyrics; boolean couponProduct, free;
    }

    static final class User {
        String id, htk, mail, password, nick, pref, gender, birthDate, magazine;
        int birthYear = Integer.MIN_VALUE, terminalLogInterval;
        boolean removed;
        final List<Map<String, Object>> payments = new ArrayList<>();
        final Set<String> coupons = new LinkedHashSet<>();
        final Set<Integer> readNotices = new LinkedHashSet<>();
        Map<String, Object> defaultPayment() {
            for (Map<String, Object> p : payments) if ("1".equals(p.get("defaultFlg"))) return p;
            return null;
        }
    }

    static final class Purchase {
        int id, requestId, materialNo, price, remain; String date, receipt, address, payCategory, payMethod, couponId; User user;
        Pkg pkg; Track track; // track == null: the whole package
        final List<Map<String, Object>> downloads = new ArrayList<>();
        int kind() { return pkg.video() ? 3 : track == null ? 1 : 2; }
        List<Track> tracks() { return track == null ? pkg.tracks : List.of(track); }
    }

    /** A download ticket (downloadUrlId): ready at readyAt; one file token per track. */
    static final class Ticket {
        long id, readyAt; int waitTime; User user; final List<Purchase> purchases = new ArrayList<>();
    }

    /** A track file that a ticket hands out; state: issued, fetched, complete, failed. */
    static final class FileToken {
        String token, state = "issued"; int downloadId; Purchase purchase; Track track; Ticket ticket;
        Map<String, Object> record; // the purchase's download record, once the file was asked for
    }

    final Path dataDir;
    Map<String, Object> catalog, seed;
    final Map<Integer, Artist> artists = new LinkedHashMap<>();
    final Map<String, Label> labels = new LinkedHashMap<>();
    final List<Pkg> pkgs = new ArrayList<>();
    final Map<Integer, Pkg> pkgByNo = new HashMap<>();
    final Map<Integer, Track> trackByNo = new HashMap<>();

    // state
    final List<User> users = new ArrayList<>();
    final List<Purchase> purchases = new ArrayList<>();
    final Map<String, User> sessions = new HashMap<>();
    final Map<Long, Ticket> tickets = new HashMap<>();
    final Map<String, FileToken> files = new HashMap<>();
    final List<Map<String, Object>> notices = new ArrayList<>();
    final List<Map<String, Object>> blackDevices = new ArrayList<>();
    final List<Map<String, Object>> maintenances = new ArrayList<>();
    final List<Map<String, Object>> coupons = new ArrayList<>();
    final List<Map<String, Object>> favourites = new ArrayList<>();
    final Map<Integer, Map<String, Object>> pendingPurchases = new HashMap<>();
    final Map<String, User> openIdSessions = new HashMap<>();
    final List<String> terminalLog = new ArrayList<>();
    final Map<String, Long> versions = new HashMap<>();
    final Map<String, Object> app = new HashMap<>();
    boolean paid;
    int waitSeconds = 1;
    String failPath;
    int failures;
    private int nextId;

    private static final SecureRandom RANDOM = new SecureRandom();

    Db(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        catalog = (Map<String, Object>) Json.parse(Files.readString(dataDir.resolve("catalog.json"), StandardCharsets.UTF_8));
        seed = (Map<String, Object>) Json.parse(Files.readString(dataDir.resolve("users.json"), StandardCharsets.UTF_8));
        for (Map<String, Object> m : list(catalog, "artists")) {
            Artist a = new Artist();
            a.no = i(m, "artistNo"); a.name = s(m, "name"); a.kana = s(m, "kana"); a.capital = s(m, "capital");
            a.pageFlg = s(m, "pageFlg"); a.comment = s(m, "comment"); a.regDate = s(m, "regDate"); a.updDate = s(m, "updDate");
            a.newcomer = Boolean.TRUE.equals(m.get("newcomer"));
            artists.put(a.no, a);
        }
        for (Map<String, Object> m : list(catalog, "labels")) {
            Label l = new Label();
            l.id = s(m, "labelId"); l.code = s(m, "labelCode"); l.name = s(m, "name"); l.kana = s(m, "kana");
            l.company = s(m, "company"); l.lyricsDisp = s(m, "lyricsDisp"); l.comingSoon = s(m, "comingSoon");
            labels.put(l.code, l);
        }
        for (Map<String, Object> m : list(catalog, "packages")) {
            Pkg p = new Pkg();
            p.no = i(m, "materialNo"); p.price = i(m, "price"); p.title = s(m, "title"); p.kana = s(m, "kana");
            p.format = s(m, "format"); p.start = s(m, "startDate"); p.comment = s(m, "comment");
            p.genres = (List<String>) m.get("genres"); p.artist = artists.get(i(m, "artistNo")); p.label = labels.get(s(m, "labelCode"));
            for (Map<String, Object> tm : list(m, "tracks")) {
                Track t = new Track();
                t.no = i(tm, "materialNo"); t.trackNo = p.tracks.size() + 1; t.duration = i(tm, "duration"); t.price = i(tm, "price");
                t.title = s(tm, "title"); t.kana = s(tm, "kana"); t.lyrics = (Map<String, Object>) tm.get("lyrics"); t.pkg = p;
                t.couponProduct = Boolean.TRUE.equals(tm.get("couponProduct"));
                t.free = Boolean.TRUE.equals(tm.get("free"));
                p.tracks.add(t);
                trackByNo.put(t.no, t);
            }
            pkgs.add(p);
            pkgByNo.put(p.no, p);
        }
        for (Map<String, Object> m : list(catalog, "pointCoupons")) { // sold as items of their own: no tracks, no store lists
            Pkg p = new Pkg();
            p.no = i(m, "materialNo"); p.price = i(m, "price"); p.title = s(m, "title"); p.kana = s(m, "kana");
            p.format = "coupon"; p.start = s(m, "startDate"); p.comment = ""; p.genres = List.of(); p.label = labels.get(s(m, "labelCode"));
            p.artist = new Artist();
            p.artist.name = p.label.company; p.artist.kana = p.label.kana; p.artist.capital = ""; p.artist.pageFlg = "0"; p.artist.comment = "";
            p.artist.regDate = p.start; p.artist.updDate = p.start;
            pkgByNo.put(p.no, p);
        }
        reset();
    }

    /** Puts every piece of state back to the seed. */
    synchronized void reset() {
        users.clear(); purchases.clear(); sessions.clear(); tickets.clear(); files.clear(); terminalLog.clear();
        notices.clear(); blackDevices.clear(); maintenances.clear(); coupons.clear(); versions.clear(); app.clear();
        favourites.clear(); pendingPurchases.clear(); openIdSessions.clear();
        // a fresh copy of each seed list, so admin edits never touch the seed
        Map<String, Object> c = (Map<String, Object>) Json.parse(Json.write(catalog));
        notices.addAll(list(c, "notices"));
        blackDevices.addAll(list(c, "blackDevices"));
        maintenances.addAll(list(c, "maintenances"));
        coupons.addAll(list(c, "coupons"));
        app.putAll((Map<String, Object>) c.get("app"));
        paid = false;
        waitSeconds = 1;
        failPath = null;
        failures = 0;
        nextId = 9000;
        Map<String, Object> u = (Map<String, Object>) Json.parse(Json.write(seed));
        for (Map<String, Object> m : list(u, "users")) {
            User x = new User();
            x.id = s(m, "moraUserId"); x.htk = s(m, "htkUserId"); x.mail = s(m, "mailAddress"); x.password = s(m, "password");
            x.nick = s(m, "nickName"); x.pref = s(m, "prefectureCode"); x.gender = s(m, "gender"); x.birthDate = s(m, "birthDate");
            x.birthYear = i(m, "birthYear"); x.magazine = s(m, "mailMagazine"); x.terminalLogInterval = i(m, "terminalLogInterval");
            x.payments.addAll(list(m, "payments"));
            x.coupons.addAll((List<String>) m.get("coupons"));
            users.add(x);
        }
        for (Map<String, Object> m : list(u, "purchases")) {
            addPurchase(user(s(m, "user")), i(m, "materialNo"), s(m, "date"), i(m, "purchaseId")).remain = i(m, "remain");
        }
        favourites.addAll(list(u, "favourites"));
    }

    /** Records a purchase of a package or a track at the catalog price; the id is given or the next free one. */
    synchronized Purchase addPurchase(User user, int materialNo, String date, int id) {
        Purchase p = new Purchase();
        p.id = id > 0 ? id : ++nextId;
        p.requestId = 700000 + p.id;
        p.user = user;
        p.materialNo = materialNo;
        p.track = trackByNo.get(materialNo);
        p.pkg = p.track != null ? p.track.pkg : pkgByNo.get(materialNo);
        if (p.track != null && p.pkg.tracks.size() == 1) p.track = null; // a one-track package is bought as the package
        p.price = p.track != null ? p.track.price : p.pkg.price;
        p.date = date != null ? date : now();
        p.receipt = "R" + p.date.replaceAll("\\D", "").substring(2, 8) + "-" + p.id;
        p.remain = 10;
        if ("coupon".equals(p.pkg.format)) p.couponId = token(12).toUpperCase();
        p.address = PREFS[Integer.parseInt(user.pref)];
        Map<String, Object> pay = user.defaultPayment();
        p.payCategory = pay != null ? s(pay, "payCategory") : "00";
        p.payMethod = pay != null ? s(pay, "payMethod") : "00";
        purchases.add(p);
        return p;
    }

    synchronized Ticket newTicket(User user, List<Purchase> ps) {
        Ticket t = new Ticket();
        t.id = 80000000L + (++nextId);
        t.user = user;
        t.purchases.addAll(ps);
        t.waitTime = waitSeconds;
        t.readyAt = System.currentTimeMillis() + waitSeconds * 1000L;
        tickets.put(t.id, t);
        return t;
    }

    synchronized String newSession(User u) {
        String id = token(24);
        sessions.put(id, u);
        return id;
    }

    User user(String moraUserId) {
        for (User u : users) if (u.id.equals(moraUserId)) return u;
        return null;
    }

    /** The account with this mail address, a removed one included. */
    User userByMail(String mail) {
        for (User u : users) if (u.mail.equalsIgnoreCase(mail)) return u;
        return null;
    }

    synchronized int nextId() { return ++nextId; }

    /** Bumps the version counter of a data file whose content an edit changed. */
    synchronized void bump(String name) { versions.merge(name, 1L, Long::sum); }

    /** The data version of a file: 1 + the edits made to it since start or reset. */
    synchronized long version(String name) { return 1 + versions.getOrDefault(name, 0L); }

    static String token(int len) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < len; k++) b.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return b.toString();
    }

    static String now() { return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()); }

    static List<Map<String, Object>> list(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? new ArrayList<>() : (List<Map<String, Object>>) v;
    }

    static String s(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? null : v.toString();
    }

    static int i(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v instanceof Number ? ((Number) v).intValue() : v == null || v.toString().isEmpty() ? Integer.MIN_VALUE : Integer.parseInt(v.toString().trim());
    }
}
