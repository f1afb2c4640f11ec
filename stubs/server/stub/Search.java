/*
 * Stand-in for the store's servers (see MoraStub): artist discography and keyword search over the
 * catalog, and the sales counts that order them and the rankings.
 */
package stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import stub.Db.Artist;
import stub.Db.Pkg;
import stub.Db.Purchase;
import stub.Db.Track;
import stub.MoraStub.Req;

final class Search {

    private static Db db() { return MoraStub.db; }

    /** Purchases of a package (any of it) or of a track (it alone or its whole package) since a date (null: all). */
    static int sales(Pkg p, Track t, String since) {
        int n = 0;
        for (Purchase x : db().purchases) {
            if (since != null && x.date.compareTo(since) < 0) continue;
            if (t == null ? x.pkg == p : x.track == t || (x.track == null && x.pkg == t.pkg)) n++;
        }
        return n;
    }

    /** Whether the package is sold only to holders of its auth-key coupon (a type-14 coupon names it). */
    static boolean couponOnly(Pkg p) {
        return db().coupons.stream().anyMatch(c -> "14".equals(c.get("couponType")) && Db.i(c, "materialNo") == p.no);
    }

    /** StoreArtistSearch: one artist's packages (kind 02) or tracks (kind 03), filtered by media format, sorted and paged. */
    static void artist(Req r, Map<String, Object> out) {
        Artist a = r.p("artistNo") == null ? null : db().artists.get(r.i("artistNo", -1));
        if (a != null) out.put("artistInfo", Shapes.pick(Shapes.ARTIST_INFO, Shapes.artist(r.base, a)));
        Set<Integer> formats = new HashSet<>();
        for (int k = 0; r.p("mediaFormatNoList[" + k + "]") != null; k++) formats.add(r.i("mediaFormatNoList[" + k + "]", -1));
        int mediaType = r.i("mediaType", Integer.MIN_VALUE);
        Predicate<Pkg> keep = p -> a != null && p.artist == a && (formats.isEmpty() || formats.contains((Integer) Shapes.media(p.format)[1]))
            && (mediaType == Integer.MIN_VALUE || mediaType == (Integer) Shapes.media(p.format)[2]);
        String kind = r.p("kind");
        if (!"03".equals(kind)) {
            List<Pkg> ps = new ArrayList<>();
            for (Pkg p : db().pkgs) if (keep.test(p)) ps.add(p);
            ps.sort(order(r.i("sortColumn", 1), r.i("sortOrder", 2), p -> p.start, p -> p.kana, p -> sales(p, null, null)));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Pkg p : page(ps, r)) list.add(Shapes.pick(Shapes.STORE_PKG, Shapes.pkg(r.base, p, couponOnly(p))));
            out.put("packageResult", result(ps.size(), list));
        }
        if (!"02".equals(kind)) {
            List<Track> ts = new ArrayList<>();
            for (Pkg p : db().pkgs) if (keep.test(p)) ts.addAll(p.tracks);
            ts.sort(order(r.i("sortColumn", 1), r.i("sortOrder", 2), t -> t.pkg.start + (char) (100 - t.trackNo), t -> t.kana, t -> sales(t.pkg, t, null)));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Track t : page(ts, r)) list.add(Shapes.pick(Shapes.STORE_TRACK, Shapes.track(r.base, t, couponOnly(t.pkg))));
            out.put("trackResult", result(ts.size(), list));
        }
    }

    /** KeywordSearch: the artist a keyword, artist number or material number points at, and the matching packages and tracks. */
    static void keyword(Req r, Map<String, Object> out) {
        String word = r.p("keyWord") != null ? r.p("keyWord") : r.p("keyWordOrg");
        String w = word == null ? null : word.toLowerCase(Locale.ROOT);
        int artistNo = r.i("artistNo", -1), materialNo = r.i("materialNo", -1);
        Predicate<String[]> hit = s -> {
            for (String x : s) if (x != null && x.toLowerCase(Locale.ROOT).contains(w)) return true;
            return false;
        };
        List<Pkg> ps = new ArrayList<>();
        List<Track> ts = new ArrayList<>();
        for (Pkg p : db().pkgs) {
            if (artistNo > 0 && p.artist.no != artistNo) continue;
            if (materialNo > 0) {
                if (p.no == materialNo) ps.add(p);
                for (Track t : p.tracks) if (t.no == materialNo) ts.add(t);
                continue;
            }
            if (w == null || hit.test(new String[] {p.title, p.kana, p.artist.name, p.artist.kana})) ps.add(p);
            for (Track t : p.tracks) if (w == null || hit.test(new String[] {t.title, t.kana, p.artist.name, p.artist.kana})) ts.add(t);
        }
        if (artistNo <= 0 && materialNo <= 0 && w == null) { ps.clear(); ts.clear(); }
        Artist a = artistNo > 0 ? db().artists.get(artistNo) : null;
        if (a == null && w != null && materialNo <= 0)
            for (Artist x : db().artists.values()) if (a == null && hit.test(new String[] {x.name, x.kana})) a = x;
        if (a == null && !ps.isEmpty()) a = ps.get(0).artist;
        if (a == null && !ts.isEmpty()) a = ts.get(0).pkg.artist;
        if (a != null) out.put("artist", Shapes.pick(Shapes.KW_ARTIST, Shapes.artist(r.base, a)));
        int column = r.i("sortColumn", 3), order = r.i("sortOrder", 2);
        ps.sort(order(column, order, p -> p.start, p -> p.kana, p -> sales(p, null, null)));
        ts.sort(order(column, order, t -> t.pkg.start, t -> t.kana, t -> sales(t.pkg, t, null)));
        String kind = r.p("kind");
        List<Map<String, Object>> kinds = new ArrayList<>();
        if (kind == null || "02".equals(kind)) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Pkg p : page(ps, r)) list.add(Shapes.pick(Shapes.KW_RESULT, Shapes.pkg(r.base, p, couponOnly(p))));
            kinds.add(kind("02", ps.size(), list));
        }
        if (kind == null || "03".equals(kind)) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Track t : page(ts, r)) list.add(Shapes.pick(Shapes.KW_RESULT, Shapes.track(r.base, t, couponOnly(t.pkg))));
            kinds.add(kind("03", ts.size(), list));
        }
        out.put("kindList", kinds);
    }

    private static Map<String, Object> kind(String kind, int total, List<Map<String, Object>> list) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", kind);
        m.put("total", total);
        m.put("list", list);
        return m;
    }

    private static Map<String, Object> result(int total, List<Map<String, Object>> list) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("total", total);
        m.put("list", list);
        return m;
    }

    /** Sort by column 1 date, 2 title (kana), 3 sales; order 2 descending, else ascending. */
    static <T> Comparator<T> order(int column, int order, java.util.function.Function<T, String> date,
                                   java.util.function.Function<T, String> title, java.util.function.ToIntFunction<T> sales) {
        Comparator<T> c = column == 2 ? Comparator.comparing(title) : column == 3 ? Comparator.comparingInt(sales) : Comparator.comparing(date);
        if (column == 3) c = c.thenComparing(date);
        return order == 2 ? c.reversed() : c;
    }

    static <T> List<T> page(List<T> all, Req r) {
        int count = r.i("count", 0), page = Math.max(1, r.i("page", 1));
        if (count <= 0) return all;
        return all.subList(Math.min(all.size(), (page - 1) * count), Math.min(all.size(), page * count));
    }
}
