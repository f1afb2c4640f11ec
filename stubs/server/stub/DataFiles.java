/*
 * Stand-in for the store's servers (see MoraStub): the data files under /contents/data/ (version,
 * configs, notices, top-screen lists, rankings, new releases, labels, everyone's lists, package
 * metadata and recommendations, jackets) and the preview clips under /contents/listen/. Each is
 * built on request from the catalog and the state; the media are made once at start-up.
 */
package stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import stub.Db.Artist;
import stub.Db.Pkg;
import stub.Db.Purchase;
import stub.Db.Track;
import stub.MoraStub.Req;

final class DataFiles {

    private static final Map<Integer, byte[]> TRACKS = new HashMap<>(), PREVIEWS = new HashMap<>();
    private static final Map<String, byte[]> IMAGES = new HashMap<>();
    static byte[] theme;

    private static final String[] VERSION_KEYS = ("artistList newRelease anmTopBanner anmNextBreak anmNewRelease anmSpecial asaTopBanner "
        + "asaNextBreak asaNewRelease eduTopBanner eduNextBreak eduNewRelease eduSpecial homeTopBanner homeNextBreak homeNewRelease "
        + "homeSpecial intTopBanner intNextBreak intNewRelease intSpecial japTopBanner japNextBreak japNewRelease japSpecial "
        + "highresoTopBanner highresoNextBreak highresoNewRelease highresoSpecial videoTopBanner videoNextBreak videoNewRelease "
        + "moraAppSetting notice rankingDaily rankingWeekly rankingMonthly packageURLConfig supportDevice blackDevice maintenance").split(" ");

    private static final Map<String, String> GENRES = Map.ofEntries(Map.entry("audio", "音楽"), Map.entry("home", "音楽"),
        Map.entry("all", "総合"), Map.entry("video", "ビデオ"), Map.entry("vid", "ビデオ"), Map.entry("highreso", "ハイレゾ"),
        Map.entry("hrs", "ハイレゾ"), Map.entry("hja", "ハイレゾ邦楽"), Map.entry("hin", "ハイレゾ洋楽"), Map.entry("jpn", "邦楽"),
        Map.entry("int", "洋楽"), Map.entry("var", "バラエティ"), Map.entry("anime", "アニメ"), Map.entry("asia", "アジア"),
        Map.entry("edu", "キッズ・教育"), Map.entry("jazzclassic", "ジャズ・クラシック"));

    /** Makes every track file, preview clip and picture once. */
    static void init(Db db) {
        for (Pkg p : db.pkgs) {
            for (Track t : p.tracks) {
                double freq = 220 * Math.pow(2, (t.no % 24) / 12.0);
                TRACKS.put(t.no, "flac".equals(p.format) ? Media.flac(t.duration, 96000, freq)
                    : p.video() ? Media.mp4Video(t.duration) : Media.m4a(t.duration));
                PREVIEWS.put(t.no, p.video() ? Media.mp4Video(Math.min(2, t.duration)) : Media.wav(Math.min(3, t.duration), 22050, 1, freq));
            }
            String dir = "package/" + p.no + "/";
            IMAGES.put(dir + "jacket_s.png", Media.png(96, p.no));
            IMAGES.put(dir + "jacket_m.png", Media.png(240, p.no));
            IMAGES.put(dir + "jacket_l.png", Media.png(480, p.no));
        }
        for (Artist a : db.artists.values()) {
            IMAGES.put("artist/" + a.no + "/photo.png", Media.png(320, a.no));
            IMAGES.put("artist/" + a.no + "/thumb.png", Media.png(96, a.no));
        }
        theme = Media.mp3(8);
    }

    static byte[] trackFile(Track t) { return TRACKS.get(t.no); }

    static String type(String ext) {
        switch (ext) {
            case "flac": return "audio/flac";
            case "m4a": return "audio/mp4";
            case "mp4": return "video/mp4";
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            case "png": return "image/png";
            default: return "application/octet-stream";
        }
    }

    private static Db db() { return MoraStub.db; }

    private static final Pattern RANKING = Pattern.compile("ranking/web/(imaima|daily|weekly|monthly)(/singleRank|/albumRank)?_(\\w+)\\.json");
    private static final Pattern RANK_PREF = Pattern.compile("ranking/web/(imaima|daily|weekly|monthly)/(single|album|video)Rank_pref(?:_(\\d\\d))?\\.json");
    private static final Pattern NEW_RELEASE = Pattern.compile("newrelease/web/newrelease/newRelease_(\\w+)_(\\d{4})\\.json");
    private static final Pattern LIST = Pattern.compile("(pickup|banner|feature|nextbreak)/\\1_(\\w+)\\.json");
    private static final Pattern TOP = Pattern.compile("top/(CLPPP01|PCKUP01|PRDCT0\\d|LNGHT01)_(\\w+)\\.json");
    private static final Pattern PACKAGE = Pattern.compile("package/(\\d+)/([\\w.]+)");

    static void handle(Req r) throws IOException {
        if (r.path.startsWith("/contents/listen/")) {
            String f = r.path.substring("/contents/listen/".length());
            byte[] b = f.matches("\\d+\\.(wav|mp4)") ? PREVIEWS.get(Integer.parseInt(f.substring(0, f.indexOf('.')))) : null;
            if (b == null) MoraStub.send(r, 404, "text/plain", "no such clip".getBytes());
            else MoraStub.file(r, type(f.substring(f.indexOf('.') + 1)), b);
            return;
        }
        if (r.path.startsWith("/contents/trial/")) { // the free-download page's files: a free track, as bought
            String f = r.path.substring("/contents/trial/".length());
            Track t = f.matches("\\d+\\.\\w+") ? db().trackByNo.get(Integer.parseInt(f.substring(0, f.indexOf('.')))) : null;
            if (t == null || !t.free || !f.endsWith("." + Shapes.media(t.pkg.format)[6])) MoraStub.send(r, 404, "text/plain", "no such file".getBytes());
            else MoraStub.file(r, type(f.substring(f.indexOf('.') + 1)), trackFile(t));
            return;
        }
        if (!r.path.startsWith("/contents/data/")) {
            MoraStub.send(r, 404, "text/plain", "not found".getBytes());
            return;
        }
        String f = r.path.substring("/contents/data/".length());
        if (IMAGES.containsKey(f)) {
            MoraStub.file(r, "image/png", IMAGES.get(f));
            return;
        }
        Object body;
        synchronized (db()) {
            body = build(r, f);
        }
        if (body == null) MoraStub.send(r, 404, "text/plain", ("no such file " + f).getBytes());
        else MoraStub.send(r, 200, "application/json; charset=UTF-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> build(Req r, String f) {
        Matcher m;
        Map<String, Object> out = new LinkedHashMap<>();
        switch (f) {
            case "version.json":
                for (String k : VERSION_KEYS) out.put(k, db().version(k));
                return out;
            case "webViewNotice.json": {
                long id = -1;
                for (Map<String, Object> n : current(db().notices)) if (Boolean.TRUE.equals(n.get("web"))) id = Math.max(id, Db.i(n, "id"));
                out.put("webViewNoticeId", id);
                return out;
            }
            case "packageURLConfig.json": {
                @SuppressWarnings("unchecked")
                Map<String, Object> l = (Map<String, Object>) db().catalog.get("listen");
                out.put("version", db().version("packageURLConfig"));
                out.put("listenP", l.get("password"));
                out.put("listenU", l.get("user"));
                out.put("latestVersionCode", db().app.get("latestVersionCode"));
                out.put("minVersionCode", db().app.get("minVersionCode"));
                out.put("latestVersionName", db().app.get("latestVersionName"));
                out.put("minVersionName", db().app.get("minVersionName"));
                out.put("packageMeta", "packageMeta.json");
                out.put("helpPageUrl", r.base + "/store/help/index");
                out.put("organizationURL", "/contents/data/");
                return out;
            }
            case "blackDevice.json":
                out.put("version", db().version("blackDevice"));
                out.put("deviceList", db().blackDevices);
                return out;
            case "maintenance.json": {
                out.put("version", db().version("maintenance"));
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> x : db().maintenances) {
                    Map<String, Object> y = new LinkedHashMap<>(x);
                    y.put("version", db().version("maintenance"));
                    list.add(y);
                }
                out.put("maintenanceList", list);
                return out;
            }
            case "notice.json": {
                out.put("version", db().version("notice"));
                out.put("caption", "お知らせ");
                out.put("moreLinkPC", r.base + "/store/notice");
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> n : current(db().notices)) {
                    Map<String, Object> y = new LinkedHashMap<>();
                    for (String k : List.of("id", "position", "title", "context", "intentUrl", "startDate", "endDate", "updDate")) y.put(k, n.get(k));
                    String url = Db.s(n, "intentUrl");
                    if (url != null && url.startsWith("/")) y.put("intentUrl", r.base + url);
                    list.add(y);
                }
                out.put("noticelist", list);
                return out;
            }
            case "label/label.json": {
                out.put("version", db().version("label"));
                List<Map<String, Object>> list = new ArrayList<>();
                for (Db.Label l : db().labels.values()) {
                    Map<String, Object> y = new LinkedHashMap<>();
                    y.put("labelId", l.id); y.put("labelName", l.name); y.put("labelNameKana", l.kana); y.put("displayLabelname", l.name);
                    y.put("comingSoonFlg", l.comingSoon); y.put("lyricsDispFlg", l.lyricsDisp); y.put("scnCode", l.code);
                    list.add(y);
                }
                out.put("labellist", list);
                return out;
            }
            case "purchaseInquiryConfig.json":
                out.put("purchaseInquiryFormUrl", r.base + "/store/inquiry");
                return out;
            case "supportDevice.json":
                out.put("version", db().version("supportDevice"));
                out.put("supportList", List.of());
                return out;
            case "sbm/sbmPurchaseConfig.json": {
                String c = r.base + "/store/carrier/";
                out.put("sbmDoneCookieParam", "sbmDone");
                out.put("sbmDonePreConnectFinishUrl", List.of(c + "sbm/preConnectFinish"));
                out.put("sbmInnerBrowserUrl", List.of(c + "sbm/"));
                for (String k : List.of("sbmLoginUrl:login", "sbmLoginIndexUrl:loginIndex", "sbmPwReissuUrl:pwReissue", "sbmPurchConfirmUrl:confirm",
                    "sbmAgreementUrl:agreement", "sbmAgreeUrl:agree", "sbmSetPreConnectStartUrl:preConnectStart", "sbmSetPreConnectFinishUrl:preConnectFinish"))
                    out.put(k.split(":")[0], c + "sbm/" + k.split(":")[1]);
                return out;
            }
            case "every/everyFavorite.json":
                return everyFavourite(r);
            case "every/everyPurchaseHistory.json": {
                List<Purchase> ps = new ArrayList<>(db().purchases);
                ps.sort(Comparator.comparing((Purchase p) -> p.date).reversed());
                List<Map<String, Object>> list = new ArrayList<>();
                for (Purchase p : ps.subList(0, Math.min(20, ps.size()))) list.add(Shapes.pick(Shapes.HISTORY, Api.historyProps(r.base, p)));
                Map<String, Object> kind = new LinkedHashMap<>();
                kind.put("count", list.size()); kind.put("total", list.size()); kind.put("kind", "0"); kind.put("list", list);
                kind.put("purchasedAmount", ps.stream().mapToInt(p -> p.price).sum());
                out.put("kindList", List.of(kind));
                return out;
            }
            default:
        }
        if ((m = LIST.matcher(f)).matches()) return list(r, m.group(1), m.group(2));
        if ((m = TOP.matcher(f)).matches()) return top(r, m.group(1), m.group(2));
        if ((m = RANK_PREF.matcher(f)).matches()) return rankPref(r, m.group(1), m.group(2), m.group(3));
        if ((m = RANKING.matcher(f)).matches()) return ranking(r, m.group(1), m.group(2) == null ? "video" : m.group(2).substring(1, 7), m.group(3));
        if ((m = NEW_RELEASE.matcher(f)).matches()) return newRelease(r, m.group(1), Integer.parseInt(m.group(2)));
        if ((m = PACKAGE.matcher(f)).matches()) return packageFile(r, db().pkgByNo.get(Integer.parseInt(m.group(1))), m.group(2));
        return null;
    }

    /** Items whose startDate..endDate window holds now. */
    static List<Map<String, Object>> current(List<Map<String, Object>> items) {
        String now = Db.now();
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> n : items) if (Db.s(n, "startDate").compareTo(now) <= 0 && Db.s(n, "endDate").compareTo(now) >= 0) l.add(n);
        return l;
    }

    static boolean inGenre(Pkg p, String g) {
        boolean flac = "flac".equals(p.format);
        switch (g) {
            case "home": case "all": return true;
            case "audio": return !p.video();
            case "video": case "vid": return p.video();
            case "highreso": case "hrs": return flac;
            case "hja": return flac && p.genres.contains("jpn");
            case "hin": return flac && p.genres.contains("int");
            case "var": return p.genres.contains("anime") || p.genres.contains("edu");
            default: return p.genres.contains(g);
        }
    }

    private static List<Pkg> packages(String genre, Predicate<Pkg> also) {
        List<Pkg> l = new ArrayList<>();
        for (Pkg p : db().pkgs) if (inGenre(p, genre) && also.test(p)) l.add(p);
        l.sort(Comparator.comparing((Pkg p) -> p.start).reversed());
        return l;
    }

    private static Map<String, Object> head(Req r, String name, String caption, String genre) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("version", db().version(name));
        out.put("caption", caption + (GENRES.containsKey(genre) ? " " + GENRES.get(genre) : ""));
        out.put("moreLinkPC", r.base + "/store/genre/" + genre);
        return out;
    }

    /** pickup (PackageBean list), banner and next-break (packages), feature (one per artist) of a genre. */
    private static Map<String, Object> list(Req r, String kind, String genre) {
        if (!GENRES.containsKey(genre)) return null;
        Map<String, Object> out = head(r, kind + "_" + genre, Map.of("pickup", "ピックアップ", "banner", "おすすめ", "feature", "特集", "nextbreak", "ネクストブレイク").get(kind), genre);
        List<Map<String, Object>> items = new ArrayList<>();
        if ("pickup".equals(kind)) {
            for (Pkg p : packages(genre, p -> true)) items.add(Shapes.pick(Shapes.MATERIAL, Shapes.pkg(r.base, p, Search.couponOnly(p))));
        } else {
            out.put("moreLinkAP", out.get("moreLinkPC"));
            out.put("itemType", kind);
            if ("feature".equals(kind)) {
                List<Artist> seen = new ArrayList<>();
                for (Pkg p : packages(genre, p -> true)) {
                    if (seen.contains(p.artist)) continue;
                    seen.add(p.artist);
                    Map<String, Object> m = Shapes.pkg(r.base, p, false);
                    m.put("id", p.artist.no);
                    m.put("imageUrl", m.get("artistPhoto"));
                    m.put("intentType", "1");
                    m.put("intentUrl", r.base + "/store/feature/" + p.artist.no);
                    m.put("title", "特集 " + p.artist.name);
                    m.put("packageTitle", "特集 " + p.artist.name);
                    items.add(Shapes.pick(Shapes.MOAI, moai(r, m)));
                }
            } else {
                List<Pkg> ps = packages(genre, p -> !"nextbreak".equals(kind) || p.artist.newcomer);
                for (Pkg p : ps.subList(0, Math.min(3, ps.size()))) items.add(Shapes.pick(Shapes.MOAI, moai(r, Shapes.pkg(r.base, p, false))));
            }
        }
        out.put("packageList", items);
        return out;
    }

    private static Map<String, Object> moai(Req r, Map<String, Object> m) {
        m.putIfAbsent("id", m.get("materialNo"));
        if (!"1".equals(m.get("intentType"))) {
            m.put("intentType", "0"); // opens the package screen from packageUrl and materialNo
            m.put("intentUrl", "");
        }
        m.put("pcIntentType", m.get("intentType"));
        m.put("pcIntentUrl", "1".equals(m.get("intentType")) ? m.get("intentUrl") : m.get("packagePageUrl"));
        m.put("apTargetBlank", "0");
        m.put("pcTargetBlank", "0");
        return m;
    }

    /** Top-screen lists: CLPPP01 video clips and PCKUP01 newest (as banners), PRDCT newest and LNGHT best sellers (as packages). */
    private static Map<String, Object> top(Req r, String kind, String genre) {
        String g = genre;
        if (!GENRES.containsKey(g)) return null;
        Map<String, Object> out = head(r, kind + "_" + g, Map.of("CLPPP01", "ミュージッククリップ", "PCKUP01", "注目作品", "LNGHT01", "ロングヒット").getOrDefault(kind, "新着作品"), g);
        List<Map<String, Object>> items = new ArrayList<>();
        if (kind.startsWith("CLPPP") || kind.startsWith("PCKUP")) {
            out.put("moreLinkAP", out.get("moreLinkPC"));
            out.put("itemType", kind);
            for (Pkg p : packages(g, p -> !kind.startsWith("CLPPP") || p.video())) items.add(Shapes.pick(Shapes.MOAI, moai(r, Shapes.pkg(r.base, p, false))));
        } else {
            List<Pkg> ps = packages(g, p -> true);
            if (kind.startsWith("LNGHT")) ps.sort(Comparator.comparingInt((Pkg p) -> Search.sales(p, null, null)).reversed());
            for (Pkg p : ps) items.add(Shapes.pick(Shapes.MATERIAL, Shapes.pkg(r.base, p, Search.couponOnly(p))));
        }
        out.put("packageList", items);
        return out;
    }

    /** Days a ranking period covers, ending at the newest purchase. */
    private static int days(String period) {
        switch (period) {
            case "imaima": return 1;
            case "daily": return 2;
            case "weekly": return 7;
            default: return 30;
        }
    }

    /** The items of a ranking type (tracks for single; packages for album and video) in a genre, ordered by sales in the period. */
    private static String[] window(String period) {
        String asOf = db().purchases.stream().map(p -> p.date).max(String::compareTo).orElse(Db.now());
        long end = parse(asOf), span = days(period) * 86400000L;
        return new String[] {fmt(end - span), asOf, fmt(end - 2 * span)};
    }

    private static List<Map<String, Object>> ranked(Req r, String period, String type, String genre, Predicate<Purchase> where) {
        String[] w = window(period);
        String from = w[0], prevFrom = w[2];
        List<Object> items = new ArrayList<>();
        // the video genre's ranking is asked for as single: its videos' tracks
        for (Pkg p : packages(genre, p -> "video".equals(type) == p.video() || "vid".equals(genre))) {
            if ("single".equals(type)) items.addAll(p.tracks);
            else if (!"album".equals(type) || p.tracks.size() > 1) items.add(p);
        }
        Map<Object, int[]> score = new HashMap<>();
        for (Object o : items) {
            int now = 0, before = 0, all = 0;
            for (Purchase x : db().purchases) {
                boolean hit = o instanceof Track ? x.track == o || (x.track == null && x.pkg == ((Track) o).pkg) : x.pkg == o;
                if (!hit || !where.test(x)) continue;
                all++;
                if (x.date.compareTo(from) > 0) now++;
                else if (x.date.compareTo(prevFrom) > 0) before++;
            }
            score.put(o, new int[] {now, before, all});
        }
        Comparator<Object> byNow = Comparator.comparingInt((Object o) -> score.get(o)[0]).thenComparingInt(o -> score.get(o)[2]);
        Comparator<Object> byBefore = Comparator.comparingInt((Object o) -> score.get(o)[1]).thenComparingInt(o -> score.get(o)[2]);
        List<Object> prev = new ArrayList<>(items);
        prev.sort(byBefore.reversed());
        items.sort(byNow.reversed());
        List<Map<String, Object>> out = new ArrayList<>();
        for (int k = 0; k < items.size(); k++) {
            Object o = items.get(k);
            Map<String, Object> m = o instanceof Track ? Shapes.track(r.base, (Track) o, false) : Shapes.pkg(r.base, (Pkg) o, false);
            m.put("rank", k + 1);
            m.put("movement", prev.indexOf(o) - k);
            m.put("sales", score.get(o)[2]);
            out.add(m);
        }
        return out;
    }

    private static Map<String, Object> ranking(Req r, String period, String type, String genre) {
        if (!GENRES.containsKey(genre)) return null;
        Map<String, Object> out = head(r, "ranking" + period, "ランキング", genre);
        List<Map<String, Object>> items = ranked(r, period, type, genre, x -> true);
        out.put("rankingList", Shapes.pickAll(Shapes.RANKING, items));
        String[] w = window(period);
        out.put("periodStart", w[0].substring(0, 10));
        out.put("periodEnd", w[1].substring(0, 10));
        return out;
    }

    /** Prefecture rankings: the top item of each prefecture with purchases, or one prefecture's ranking. */
    private static Map<String, Object> rankPref(Req r, String period, String type, String pref) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (pref != null) {
            int code = Integer.parseInt(pref);
            if (code < 1 || code >= Db.PREFS.length) return null;
            String name = Db.PREFS[code];
            List<Map<String, Object>> items = ranked(r, period, type, "all", x -> x.address.startsWith(name));
            items.removeIf(m -> (Integer) m.get("sales") == 0);
            for (Map<String, Object> m : items) m.put("prefecture", pref);
            out.put("packageComment", name + "のランキング");
            out.put("totalRank", Shapes.pickAll(Shapes.RANKING, items));
            return out;
        }
        out.putAll(head(r, "ranking" + period, "ご当地ランキング", "all"));
        List<Map<String, Object>> tops = new ArrayList<>();
        for (int code = 1; code < Db.PREFS.length; code++) {
            String name = Db.PREFS[code];
            List<Map<String, Object>> items = ranked(r, period, type, "all", x -> x.address.startsWith(name));
            if (items.isEmpty() || (Integer) items.get(0).get("sales") == 0) continue;
            items.get(0).put("prefecture", String.format("%02d", code)); // the app reads the 2-digit code
            tops.add(Shapes.pick(Shapes.RANKING, items.get(0)));
        }
        out.put("prefectureTop", tops);
        return out;
    }

    /** New releases of a genre, newest first, one to a file (so the app's paging over files is used). */
    private static Map<String, Object> newRelease(Req r, String genre, int file) {
        if (!List.of("jpn", "int", "var", "vid", "hrs").contains(genre)) return null;
        List<Pkg> ps = packages(genre, p -> true);
        int per = 1, files = Math.max(1, (ps.size() + per - 1) / per);
        if (file < 1 || file > files) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("version", db().version("newRelease"));
        out.put("totalItemCnt", ps.size());
        out.put("splitFileCnt", files);
        out.put("maxItemPerFile", per);
        List<Map<String, Object>> items = new ArrayList<>();
        for (Pkg p : ps.subList((file - 1) * per, Math.min(ps.size(), file * per))) items.add(Shapes.pick(Shapes.NEW_RELEASE, Shapes.pkg(r.base, p, Search.couponOnly(p))));
        out.put("newReleaseList", items);
        return out;
    }

    private static Map<String, Object> everyFavourite(Req r) {
        List<Map<String, Object>> list = new ArrayList<>();
        List<Map<String, Object>> favs = new ArrayList<>(db().favourites);
        favs.sort(Comparator.comparing((Map<String, Object> f) -> Db.s(f, "date")).reversed());
        for (Map<String, Object> f : favs) {
            int kind = Db.i(f, "favoriteKind");
            Map<String, Object> m;
            if (kind == 5) {
                Artist a = db().artists.get(Db.i(f, "artistNo"));
                m = Shapes.artist(r.base, a);
                m.put("title", a.name);
            } else {
                Track t = db().trackByNo.get(Db.i(f, "materialNo"));
                Pkg p = db().pkgByNo.get(Db.i(f, "materialNo"));
                m = t != null ? Shapes.track(r.base, t, false) : Shapes.pkg(r.base, p, false);
            }
            m.put("kind", kind);
            m.put("favoriteKind", kind);
            m.put("favoriteDate", f.get("date"));
            m.put("address", f.get("address"));
            list.add(Shapes.pick(Shapes.BOOKMARK, m));
        }
        Map<String, Object> kind = new LinkedHashMap<>();
        kind.put("kind", "0");
        kind.put("count", list.size());
        kind.put("total", list.size());
        kind.put("list", list);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("kindList", List.of(kind));
        return out;
    }

    /** packageMeta.json (MusicPackageBean) and recommend.json of a package directory. */
    private static Map<String, Object> packageFile(Req r, Pkg p, String name) {
        if (p == null || !name.endsWith(".json")) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        if ("recommend.json".equals(name)) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Pkg o : db().pkgs)
                if (o != p && (o.artist == p.artist || o.genres.stream().anyMatch(p.genres::contains)))
                    list.add(Shapes.pick(Shapes.RECOMMEND, Shapes.pkg(r.base, o, Search.couponOnly(o))));
            out.put("recommendList", list);
            return out;
        }
        Map<String, Object> m = Shapes.pkg(r.base, p, Search.couponOnly(p));
        List<Map<String, Object>> tracks = new ArrayList<>();
        for (Track t : p.tracks) tracks.add(Shapes.pick(Shapes.TRACK_LIST, Shapes.track(r.base, t, Search.couponOnly(p))));
        m.put("trackList", tracks);
        return Shapes.pick(Shapes.MUSIC_PACKAGE, m);
    }

    static long parse(String date) {
        try {
            return new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(date).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(date, e);
        }
    }

    static String fmt(long t) { return new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new java.util.Date(t)); }
}
