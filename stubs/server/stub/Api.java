/*
 * Stand-in for the store's servers (see MoraStub): the API under /meta/ and the purchased track
 * files under /meta/dl/. Every answer is HTTP 200 with the outcome in resultCode ("S..." success,
 * "EM000xxxx" store errors, "EH1xxxxxx" account and billing errors), except listen and lyrics
 * without the right Basic credentials (401) and unknown paths (404).
 */
package stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import stub.Db.FileToken;
import stub.Db.Pkg;
import stub.Db.Purchase;
import stub.Db.Ticket;
import stub.Db.Track;
import stub.Db.User;
import stub.MoraStub.Req;

final class Api {

    static final String OK = "SM0000000";
    static final String NO_SESSION = "EM0000104";
    static final String REQUIRED = "EM0000100";
    static final String NO_HIT = "EM0000200";
    static final String PAYMENT_ERROR = "EH1091399";

    private static Db db() { return MoraStub.db; }

    static void handle(Req r) throws IOException {
        if (r.path.startsWith("/meta/dl/")) {
            track(r);
            return;
        }
        String name = r.path.substring("/meta/".length()).replaceFirst("\\.do$", "");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("resultCode", OK);
        synchronized (db()) {
            switch (name) {
                case "Signin": signin(r, out); break;
                case "UserReference": if (user(r, out) != null) reference(r.base, user(r, out), out); break;
                case "UserRegister": register(r, out); break;
                case "CheckMailAddress": checkMail(r, out); break;
                case "Unsubscribe": unsubscribe(r, out); break;
                case "PaymentRegister": paymentRegister(r, out); break;
                case "PaymentInfoDelete": paymentDelete(r, out); break;
                case "PurchaseHistory": history(r, out); break;
                case "RedownloadRequest": redownload(r, out); break;
                case "GetDownloadUrl": downloadUrl(r, out); break;
                case "DownloadComplete": complete(r, out); break;
                case "ListenDownload": if (!listenAuth(r)) return; listen(r, out); break;
                case "LyricsReference": if (!listenAuth(r)) return; lyrics(r, out); break;
                case "StoreArtistSearch": Search.artist(r, out); break;
                case "KeywordSearch": Search.keyword(r, out); break;
                case "FavoriteRegister": favourite(r, out); break;
                case "InfoAlreadyRead": noticeRead(r, out); break;
                case "CouponReference": couponReference(r, out); break;
                case "CouponRegister": couponRegister(r, out); break;
                case "TerminalLog": terminalLog(r, out); break;
                case "PurchaseRequest": purchaseRequest(r, out); break;
                case "OpenIdPreProcessing": openIdPre(r, out); break;
                case "OpenIdPostProcessing": openIdPost(r, out); break;
                case "AuthorySold": sold(r, out, "SM0317000", "0".equals(r.p("xResultCd")) || "OK".equals(r.p("xResultCd"))); break;
                case "SBMPurchaseStart": sold(r, out, "SM0320000", "OK".equals(r.p("result"))); break;
                case "SPModePurchaseComplete": sold(r, out, "SM0306000", true); break;
                case "SPModePurchaseEndAction":
                case "SPModeErrorNotifyAction":
                    MoraStub.html(r, name.contains("Error") ? "決済を中止しました" : "決済が完了しました", "<p>アプリに戻ります。</p>");
                    return;
                default:
                    MoraStub.send(r, 404, "text/plain", ("unknown API " + name).getBytes());
                    return;
            }
        }
        MoraStub.json(r, out);
    }

    /** The signed-in account of the request's MORASESSIONID cookie; else sets the "sign in again" code. */
    private static User user(Req r, Map<String, Object> out) {
        User u = db().sessions.get(r.cookies.get("MORASESSIONID"));
        if (u == null || u.removed) {
            out.put("resultCode", NO_SESSION);
            return null;
        }
        return u;
    }

    private static boolean fail(Map<String, Object> out, String code) {
        out.put("resultCode", code);
        return false;
    }

    // --- account

    private static void signin(Req r, Map<String, Object> out) {
        String mail = r.p("mailAddress"), pass = r.p("password");
        if (mail == null || pass == null) { fail(out, REQUIRED); return; }
        User u = db().userByMail(mail);
        if (u == null) { fail(out, "EH1011201"); return; }
        if (u.removed) { fail(out, "EH1011105"); return; }
        if (!u.password.equals(pass)) { fail(out, "EH1011203"); return; }
        r.ex.getResponseHeaders().add("Set-Cookie", "MORASESSIONID=" + db().newSession(u) + "; Path=/meta/");
        out.put("resultCode", "SM0301000");
        defaultPayment(u, out);
        out.put("moraUserId", u.id);
        out.put("htkUserId", u.htk);
        out.put("terminalLogInterval", u.terminalLogInterval);
        Map<String, Object> pay = u.defaultPayment();
        out.put("defaultPayCategory", pay != null ? pay.get("payCategory") : "00");
        out.put("defaultPayMethod", pay != null ? pay.get("payMethod") : "00");
    }

    private static void defaultPayment(User u, Map<String, Object> out) {
        Map<String, Object> pay = u.defaultPayment();
        if (pay == null) return;
        out.put("defaultPaymentId", pay.get("paymentId"));
        out.put("defaultPaymentStatus", pay.getOrDefault("openIdStatus", 0L));
    }

    private static void reference(String base, User u, Map<String, Object> out) {
        out.put("moraUserId", u.id);
        out.put("password", u.password);
        out.put("mailAddress", u.mail);
        out.put("prefectureCode", u.pref);
        out.put("prefecture", Db.PREFS[Integer.parseInt(u.pref)]);
        out.put("gender", u.gender);
        out.put("birthDate", u.birthDate);
        out.put("nickName", u.nick);
        out.put("mailMagazine", u.magazine);
        defaultPayment(u, out);
        Map<String, Object> pay = u.defaultPayment();
        out.put("defaultPayCategory", pay != null ? pay.get("payCategory") : "00");
        out.put("defaultPayMethod", pay != null ? pay.get("payMethod") : "00");
        if (u.birthYear != Integer.MIN_VALUE) out.put("birthYear", u.birthYear);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> p : u.payments) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("paymentId", p.get("paymentId"));
            m.put("payCategory", p.get("payCategory"));
            m.put("payMethod", p.get("payMethod"));
            m.put("defaultFlg", p.get("defaultFlg"));
            @SuppressWarnings("unchecked")
            Map<String, Object> c = (Map<String, Object>) p.get("credit");
            if (c != null) {
                Map<String, Object> cm = new LinkedHashMap<>(c);
                cm.put("expiry", c.get("expiryMonth") + "/" + c.get("expiryYear"));
                cm.put("paymentStatus", 0);
                m.put("credit", cm);
            }
            if (p.containsKey("openIdStatus")) m.put("openIdInfo", Map.of("paymentStatus", p.get("openIdStatus")));
            list.add(m);
        }
        out.put("paymentList", list);
        out.put("couponList", coupons(base, u, "couponId description enabled materialNo useCount:i couponType enableFrom enableTo packageUrl"));
    }

    private static void register(Req r, Map<String, Object> out) {
        boolean update = "2".equals(r.p("register"));
        User u;
        String mail = r.p("mailAddress");
        if (update) {
            u = user(r, out);
            if (u == null) return;
            User other = mail == null ? null : db().userByMail(mail);
            if (other != null && other != u && !other.removed) { fail(out, "EH1021201"); return; }
        } else {
            if (mail == null || r.p("password") == null) { fail(out, REQUIRED); return; }
            if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) { fail(out, "EM0000101"); return; }
            User other = db().userByMail(mail);
            if (other != null && !other.removed) { fail(out, "EH1041202"); return; }
            u = new User();
            int n = db().nextId();
            u.id = String.format("M%09d", n);
            u.htk = String.format("H%09d", n);
            u.pref = "99";
            u.magazine = "0";
            db().users.add(u);
        }
        if (mail != null) u.mail = mail;
        if (r.p("password") != null) u.password = r.p("password");
        if (r.p("prefectureCode") != null && r.p("prefectureCode").matches("\\d{1,2}") && Integer.parseInt(r.p("prefectureCode")) < Db.PREFS.length)
            u.pref = r.p("prefectureCode");
        if (r.p("gender") != null) u.gender = r.p("gender");
        if (r.p("birthDate") != null) u.birthDate = r.p("birthDate");
        if (r.p("birthYear") != null) u.birthYear = r.i("birthYear", u.birthYear);
        if (r.p("nickName") != null) u.nick = r.p("nickName");
        if (r.p("mailMagazine") != null) u.magazine = r.p("mailMagazine");
        out.put("htkUserId", u.htk);
        out.put("moraUserId", u.id);
    }

    private static void checkMail(Req r, Map<String, Object> out) {
        String mail = r.p("mailAddress");
        if (mail == null) { fail(out, REQUIRED); return; }
        if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) { fail(out, "EM0000101"); return; }
        User u = db().userByMail(mail);
        if (u != null && !u.removed) fail(out, "EH1021201"); // the kind AccountInputProfile takes as a duplicate
    }

    private static void unsubscribe(Req r, Map<String, Object> out) {
        User u = user(r, out);
        if (u == null) return;
        if (!u.password.equals(r.p("password"))) { fail(out, "EH1011203"); return; }
        u.removed = true;
        db().sessions.values().removeIf(x -> x == u);
    }

    private static void paymentRegister(Req r, Map<String, Object> out) {
        User u = user(r, out);
        if (u == null) return;
        int id = r.i("paymentId", Integer.MIN_VALUE);
        Map<String, Object> pay = null;
        for (Map<String, Object> p : u.payments) if (Db.i(p, "paymentId") == id) pay = p;
        if (!"1".equals(r.p("onlyDefault")) || pay == null) { // a method chosen as default that isn't registered yet is registered
            String cat = r.p("payCategory"), method = r.p("payMethod");
            if (cat == null || method == null) { fail(out, REQUIRED); return; }
            String number = r.p("cardNumber");
            if ("01".equals(cat) && (number == null || !number.matches("\\d{12,19}"))) { fail(out, "EH1061201"); return; }
            if (pay == null) {
                for (Map<String, Object> p : u.payments)
                    if (cat.equals(p.get("payCategory")) && method.equals(p.get("payMethod"))) { fail(out, "EH1061202"); return; }
                pay = new LinkedHashMap<>();
                pay.put("paymentId", (long) db().nextId());
                pay.put("defaultFlg", u.payments.isEmpty() ? "1" : "0");
                u.payments.add(pay);
            }
            pay.put("payCategory", cat);
            pay.put("payMethod", method);
            if ("01".equals(cat)) {
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("cardCompany", r.p("cardCompany"));
                c.put("cardNumber", number.substring(number.length() - 4)); // the app shows and sends back the last four digits
                c.put("expiryMonth", r.p("expiryMonth"));
                c.put("expiryYear", r.p("expiryYear"));
                c.put("userName", r.p("userName"));
                c.put("birthDate", r.p("birthDate"));
                pay.put("credit", c);
                pay.remove("openIdStatus");
            } else if ("03".equals(cat)) {
                pay.put("openIdStatus", 1L); // carrier billing: not linked until the OpenID steps are done
                pay.remove("credit");
            }
        }
        if ("1".equals(r.p("defaultFlg")) || "1".equals(r.p("onlyDefault"))) {
            for (Map<String, Object> p : u.payments) p.put("defaultFlg", "0");
            pay.put("defaultFlg", "1");
        }
    }

    private static void paymentDelete(Req r, Map<String, Object> out) {
        User u = user(r, out);
        if (u == null) return;
        int id = r.i("paymentId", Integer.MIN_VALUE);
        if (!u.payments.removeIf(p -> Db.i(p, "paymentId") == id)) fail(out, NO_HIT);
    }

    // --- purchase history and downloads

    private static void history(Req r, Map<String, Object> out) {
        User u = user(r, out);
        if (u == null) return;
        String period = r.p("period"), artistNo = r.p("artistNo");
        List<Purchase> list = new ArrayList<>();
        for (Purchase p : db().purchases) {
            if (p.user != u) continue;
            if (artistNo != null && !artistNo.equals(String.valueOf(p.pkg.artist.no))) continue;
            if (period != null && period.matches("\\d{4}/\\d{2}") && !p.date.startsWith(period)) continue;
            if (period != null && period.matches("\\d+") && !"0".equals(period) && p.date.compareTo(MoraStub.daysAgo(Integer.parseInt(period))) < 0) continue;
            list.add(p);
        }
        Comparator<Purchase> c = r.i("sortColumn", 1) == 2 ? Comparator.comparing(p -> title(p)) : Comparator.comparing(p -> p.date);
        list.sort(r.i("sortOrder", 1) == 2 ? c.reversed() : c);
        int count = r.i("count", 0), page = Math.max(1, r.i("page", 1));
        if (count <= 0) count = Math.max(1, list.size());
        List<Map<String, Object>> items = new ArrayList<>();
        for (int k = (page - 1) * count; k < Math.min(list.size(), page * count); k++) items.add(Shapes.pick(Shapes.HISTORY, historyProps(r.base, list.get(k))));
        Map<String, Object> kind = new LinkedHashMap<>();
        kind.put("count", items.size());
        kind.put("total", list.size());
        kind.put("kind", "0");
        kind.put("list", items);
        kind.put("purchasedAmount", list.stream().mapToInt(p -> p.price).sum());
        out.put("kindList", List.of(kind));
    }

    private static String title(Purchase p) { return p.track != null ? p.track.title : p.pkg.title; }

    static Map<String, Object> historyProps(String base, Purchase p) {
        Map<String, Object> m = p.track != null ? Shapes.track(base, p.track, false) : Shapes.pkg(base, p.pkg, false);
        m.put("purchaseId", p.id);
        m.put("purchaseRequestId", p.requestId);
        m.put("purchaseDate", p.date.substring(0, 10));
        m.put("purchaseTime", p.date.substring(11));
        m.put("kind", p.kind());
        m.put("price", p.price);
        m.put("priceWithoutTax", Shapes.noTax(p.price));
        m.put("trackCount", p.tracks().size());
        m.put("receiptNo", p.receipt);
        m.put("remainDownload", p.remain);
        m.put("downloadFlg", p.downloads.isEmpty() ? 0 : 1);
        m.put("downloadList", p.downloads);
        m.put("purchaseCouponId", p.couponId != null ? p.couponId : "");
        m.put("usedCouponFlg", "0");
        m.put("point", 0);
        m.put("migrationFlg", "0");
        m.put("payCategory", p.payCategory);
        m.put("payMethod", p.payMethod);
        m.put("address", p.address);
        return m;
    }

    private static void redownload(Req r, Map<String, Object> out) {
        User u = user(r, out);
        if (u == null) return;
        int id = r.i("purchaseId", Integer.MIN_VALUE);
        Purchase p = db().purchases.stream().filter(x -> x.id == id && x.user == u).findFirst().orElse(null);
        if (p == null) { fail(out, "EM0000203"); return; }
        if (r.p("receiptNo") != null && !r.p("receiptNo").equals(p.receipt)) { fail(out, "EM0000204"); return; }
        if (p.remain <= 0) { fail(out, "EM0000207"); return; }
        ticketAnswer(r.base, db().newTicket(u, List.of(p)), out);
    }

    /** downloadUrlId, waitTime and one result per purchase of a new ticket (PurchaseRequestResBean). */
    private static void ticketAnswer(String base, Ticket t, Map<String, Object> out) {
        out.put("downloadUrlId", t.id);
        out.put("waitTime", t.waitTime);
        List<Map<String, Object>> results = new ArrayList<>();
        for (Purchase p : t.purchases) {
            Map<String, Object> m = dlProps(base, p, null);
            List<Map<String, Object>> tracks = new ArrayList<>();
            for (Track tr : p.tracks()) tracks.add(Shapes.pick(Shapes.PURCHASE_TRACK, dlProps(base, p, tr)));
            m.put("trackList", tracks);
            m.put("packageInfo", Shapes.pick(Shapes.PURCHASE_PACKAGE, packageInfo(base, p)));
            m.put("purchaseResultCd", "0");
            results.add(Shapes.pick(Shapes.PURCHASE_RESULT, m));
        }
        out.put("resultList", results);
        out.put("purchaseRequestId", t.purchases.get(0).requestId);
    }

    /** Download fields of a purchase (track == null) or of one of its tracks. */
    private static Map<String, Object> dlProps(String base, Purchase p, Track t) {
        Map<String, Object> m = new LinkedHashMap<>();
        Object[] md = Shapes.media(p.pkg.format);
        m.put("purchaseId", p.id);
        m.put("purchaseRequestId", p.requestId);
        m.put("kind", p.track == null ? 1 : 2);
        Track one = t != null ? t : p.track;
        m.put("materialNo", one != null ? one.no : p.pkg.no);
        m.put("title", one != null ? one.title : p.pkg.title);
        m.put("artist", p.pkg.artist.name);
        m.put("imageUrl", Shapes.packageUrl(base, p.pkg) + "jacket_l.png");
        m.put("mediaFlg", md[0]); m.put("mediaFormatNo", md[1]); m.put("mediaType", md[2]);
        m.put("bitPerSample", md[3]); m.put("samplingFreq", md[4]); m.put("channelConf", md[5]);
        if (one != null) m.put("trackNo", one.trackNo);
        return m;
    }

    private static Map<String, Object> packageInfo(String base, Purchase p) {
        Map<String, Object> m = dlProps(base, p, null);
        m.put("materialNo", p.pkg.no);
        m.put("title", p.pkg.title);
        return m;
    }

    private static void downloadUrl(Req r, Map<String, Object> out) {
        User u = user(r, out);
        if (u == null) return;
        Ticket t = db().tickets.get((long) r.i("downloadUrlId", -1));
        if (t == null || t.user != u) { fail(out, "EM0000212"); return; }
        long left = t.readyAt - System.currentTimeMillis();
        if (left > 0) {
            out.put("resultCode", "SM0306010");
            out.put("waitTime", (int) ((left + 999) / 1000));
            return;
        }
        out.put("resultCode", "SM0308000");
        out.put("waitTime", 0);
        List<Map<String, Object>> results = new ArrayList<>();
        for (Purchase p : t.purchases) {
            Map<String, Object> m = dlProps(r.base, p, null);
            if (p.track == null) {
                List<Map<String, Object>> tracks = new ArrayList<>();
                for (Track tr : p.tracks()) {
                    Map<String, Object> tm = dlProps(r.base, p, tr);
                    FileToken f = token(t, p, tr);
                    tm.put("fileUrl", fileUrl(r.base, f));
                    tm.put("downloadId", f.downloadId);
                    tracks.add(Shapes.pick(Shapes.DL_TRACK, tm));
                }
                m.put("trackList", tracks);
            } else {
                FileToken f = token(t, p, p.track);
                m.put("fileUrl", fileUrl(r.base, f));
                m.put("downloadId", f.downloadId);
                m.put("packageInfo", Shapes.pick(Shapes.DL_PACKAGE, packageInfo(r.base, p)));
            }
            results.add(Shapes.pick(Shapes.DL_RESULT, m));
        }
        out.put("resultList", results);
    }

    /** The file token of a track of a ticket; made once, so asking again gives the same URL. */
    private static FileToken token(Ticket t, Purchase p, Track tr) {
        for (FileToken f : db().files.values()) if (f.ticket == t && f.track == tr) return f;
        FileToken f = new FileToken();
        f.token = Db.token(20);
        f.downloadId = db().nextId();
        f.ticket = t;
        f.purchase = p;
        f.track = tr;
        db().files.put(f.token, f);
        return f;
    }

    private static String fileUrl(String base, FileToken f) {
        String ext = (String) Shapes.media(f.track.pkg.format)[6];
        return base + "/meta/dl/" + f.token + "/" + String.format("%02d", f.track.trackNo) + "." + ext + "?fileUrl=" + f.token;
    }

    /** /meta/dl/<token>/<name>: the track file, for the session that owns the token. */
    private static void track(Req r) throws IOException {
        String[] parts = r.path.split("/");
        FileToken f;
        synchronized (db()) {
            f = parts.length > 3 ? db().files.get(parts[3]) : null;
            if (f == null) { MoraStub.send(r, 404, "text/plain", "no such file".getBytes()); return; }
            User u = db().sessions.get(r.cookies.get("MORASESSIONID"));
            if (u != f.purchase.user) { MoraStub.send(r, 403, "text/plain", "session required".getBytes()); return; }
            if (!"complete".equals(f.state)) {
                f.state = "fetched";
                Map<String, Object> d = download(f);
                d.put("downloadStatus", 1);
                d.put("downloadStartDate", Db.now());
            }
        }
        String ext = (String) Shapes.media(f.track.pkg.format)[6];
        MoraStub.send(r, 200, DataFiles.type(ext), DataFiles.trackFile(f.track));
    }

    /** The purchase's download record of a file token. */
    private static Map<String, Object> download(FileToken f) {
        if (f.record == null) {
            f.record = new LinkedHashMap<>();
            f.record.put("downloadId", f.downloadId);
            f.purchase.downloads.add(f.record);
        }
        return f.record;
    }

    private static void complete(Req r, Map<String, Object> out) {
        User u = user(r, out);
        if (u == null) return;
        FileToken f = r.p("fileUrl") == null ? null : db().files.get(r.p("fileUrl"));
        if (f == null || f.purchase.user != u) { fail(out, "EM0000210"); return; }
        boolean ok = r.i("result", 0) == 2;
        boolean first = ok && db().files.values().stream().noneMatch(x -> x.ticket == f.ticket && x.purchase == f.purchase && "complete".equals(x.state));
        f.state = ok ? "complete" : "failed";
        if (first) f.purchase.remain = Math.max(0, f.purchase.remain - 1);
        Map<String, Object> d = download(f);
        d.put("downloadStatus", ok ? 2 : 9);
        d.putIfAbsent("downloadStartDate", Db.now());
        d.put("downloadEndDate", Db.now());
        d.put("commoChannel", String.valueOf(r.i("commoChannel", -1)));
        out.put("resultCode", "SM0309000");
    }

    // --- preview and lyrics (Basic auth with the package-URL config's listenU/listenP)

    @SuppressWarnings("unchecked")
    private static boolean listenAuth(Req r) throws IOException {
        Map<String, Object> l = (Map<String, Object>) db().catalog.get("listen");
        String want = "Basic " + Base64.getEncoder().encodeToString((l.get("user") + ":" + l.get("password")).getBytes(StandardCharsets.UTF_8));
        if (want.equals(r.header("Authorization"))) return true;
        r.ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"listen\"");
        MoraStub.send(r, 401, "text/plain", "authorization required".getBytes());
        return false;
    }

    private static void listen(Req r, Map<String, Object> out) {
        int no = r.i("materialNo", -1);
        Track t = db().trackByNo.get(no);
        if (t == null && db().pkgByNo.containsKey(no)) t = db().pkgByNo.get(no).tracks.get(0);
        if (t == null) { fail(out, NO_HIT); return; }
        out.put("listenUrl", r.base + "/contents/listen/" + t.no + (t.pkg.video() ? ".mp4" : ".wav"));
    }

    private static void lyrics(Req r, Map<String, Object> out) {
        Track t = db().trackByNo.get(r.i("materialNo", -1));
        if (t == null || t.lyrics == null || !"1".equals(t.pkg.label.lyricsDisp)) { fail(out, NO_HIT); return; }
        out.put("title", t.title);
        out.put("lyrics", t.lyrics.get("text"));
        out.put("artist", t.pkg.artist.name);
        out.put("words", t.lyrics.get("words"));
        out.put("music", t.lyrics.get("music"));
    }

    // --- favourites, notices, coupons, terminal log

    private static void favourite(Req r, Map<String, Object> out) {
        int kind = r.i("favoriteKind", 0), materialNo = r.i("materialNo", -1), artistNo = r.i("artistNo", -1);
        boolean known = kind == 5 ? db().artists.containsKey(artistNo)
            : kind >= 1 && kind <= 4 && (db().pkgByNo.containsKey(materialNo) || db().trackByNo.containsKey(materialNo));
        if (!known) { fail(out, NO_HIT); return; }
        User u = db().sessions.get(r.cookies.get("MORASESSIONID"));
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("user", u != null ? u.id : "");
        f.put("favoriteKind", (long) kind);
        if (kind == 5) f.put("artistNo", (long) artistNo);
        else f.put("materialNo", (long) materialNo);
        f.put("date", Db.now());
        f.put("address", r.p("address") != null ? r.p("address") : "");
        db().favourites.add(f);
    }

    private static void noticeRead(Req r, Map<String, Object> out) {
        int id = r.i("noticeSeq", -1);
        if (db().notices.stream().noneMatch(n -> Db.i(n, "id") == id)) { fail(out, NO_HIT); return; }
        User u = db().sessions.get(r.cookies.get("MORASESSIONID"));
        if (u != null) u.readNotices.add(id);
    }

    private static void couponReference(Req r, Map<String, Object> out) {
        User u = user(r, out);
        if (u == null) return;
        out.put("couponList", coupons(r.base, u, "couponType packageUrl enableFrom enableTo"));
    }

    /** The coupons the account registered, each with the fields of spec (see Shapes.pick). */
    private static List<Map<String, Object>> coupons(String base, User u, String spec) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> c : db().coupons) {
            if (!u.coupons.contains(Db.s(c, "couponId"))) continue;
            Pkg p = db().pkgByNo.get(Db.i(c, "materialNo"));
            Map<String, Object> m = new LinkedHashMap<>(c);
            m.put("materialNo", p != null ? String.valueOf(p.no) : "");
            m.put("packageUrl", p != null ? Shapes.packageUrl(base, p) : "");
            m.put("enabled", Db.i(c, "useCount") > 0 ? "0" : "1"); // "0": it can be used
            list.add(Shapes.pick(spec, m));
        }
        return list;
    }

    private static void couponRegister(Req r, Map<String, Object> out) {
        User u = user(r, out);
        if (u == null) return;
        String id = r.p("couponId");
        Map<String, Object> c = db().coupons.stream().filter(x -> x.get("couponId").equals(id)).findFirst().orElse(null);
        if (c == null) { fail(out, "EH1061207"); return; }
        if (u.coupons.contains(id)) { fail(out, "EH1061206"); return; }
        if (Db.s(c, "enableTo").compareTo(Db.now().substring(0, 10)) < 0) { fail(out, "EH1061208"); return; }
        u.coupons.add(id);
    }

    private static void terminalLog(Req r, Map<String, Object> out) {
        for (int k = 0; r.params.containsKey("logList[" + k + "].log"); k++)
            db().terminalLog.add(r.params.get("logList[" + k + "].amsUserId") + " " + r.params.get("logList[" + k + "].priority") + " "
                + r.params.get("logList[" + k + "].log"));
    }

    // --- purchase outside the web store and carrier billing (answers unpaid unless a test set paid)

    private static void purchaseRequest(Req r, Map<String, Object> out) {
        User u = user(r, out);
        if (u == null) return;
        int no = r.i("purchaseList[0].materialNo", -1);
        if (!db().pkgByNo.containsKey(no) && !db().trackByNo.containsKey(no)) { fail(out, NO_HIT); return; }
        Map<String, Object> pay = u.defaultPayment();
        int id = r.i("paymentId", Integer.MIN_VALUE);
        for (Map<String, Object> p : u.payments) if (Db.i(p, "paymentId") == id) pay = p;
        if (pay == null) { fail(out, "EH1081201"); return; }
        String method = "03".equals(pay.get("payCategory")) ? Db.s(pay, "payMethod") : "";
        if (!method.isEmpty() && !Long.valueOf(0).equals(pay.get("openIdStatus"))) { fail(out, "EH1081202"); return; } // carrier not linked yet
        int requestId = 600000 + db().nextId();
        Map<String, Object> pending = new LinkedHashMap<>();
        pending.put("user", u);
        pending.put("materialNo", no);
        db().pendingPurchases.put(requestId, pending);
        out.put("purchaseRequestId", requestId);
        switch (method) {
            case "03": // au: the provider's page, then AuthorySold
            case "04": // SoftBank: the provider's page, then SBMPurchaseStart
                out.put("resultCode", "03".equals(method) ? "SM0306001" : "SM0306003");
                out.put("transactionId", "T" + requestId);
                out.put("requestUri", r.base + "/store/carrier/pay?method=" + method + "&transactionId=T" + requestId + "&purchaseRequestId=" + requestId);
                if ("03".equals(method)) {
                    out.put("memberAuthOkUrl", Web.AU_RETURN + "/career_Purchase?cpid=KDDI&result=OK");
                    out.put("memberAuthNgUrl", Web.AU_RETURN + "/career_Purchase?cpid=KDDI&result=NG");
                }
                break;
            case "06": // sp-mode: an auto-posted form, then SPModePurchaseComplete
                out.put("resultCode", "SM0306002");
                out.put("sTerkn", Db.token(16));
                out.put("sSpcd", "SP" + requestId);
                out.put("sCptok", Db.token(16));
                out.put("sNuidset", "1");
                out.put("cpArbParam", String.valueOf(requestId));
                break;
            default: // card and the rest: charged here
                db().pendingPurchases.remove(requestId);
                out.remove("purchaseRequestId");
                if (!db().paid) { fail(out, PAYMENT_ERROR); return; }
                out.put("resultCode", "SM0306000");
                ticketAnswer(r.base, db().newTicket(u, List.of(db().addPurchase(u, no, null, 0))), out);
        }
    }

    private static void openIdPre(Req r, Map<String, Object> out) {
        User u = user(r, out);
        if (u == null) return;
        String method = r.p("payMethod");
        if (!"03".equals(r.p("payCategory")) || method == null || !method.matches("0[346]")) { fail(out, "EM0000101"); return; }
        String sid = Db.token(16);
        db().openIdSessions.put(sid, u);
        out.put("resultCode", "SM0315000");
        out.put("sessionId", sid);
        out.put("requestUri", r.base + "/store/carrier/auth?method=" + method);
        out.put("params", List.of(Map.of("name", "openid.mode", "value", "checkid_setup"), Map.of("name", "session", "value", sid)));
    }

    private static void openIdPost(Req r, Map<String, Object> out) {
        User u = db().openIdSessions.remove(r.p("sessionId") == null ? "" : r.p("sessionId"));
        if (u == null) { fail(out, "EH1061210"); return; }
        boolean idRes = false;
        for (int k = 0; r.params.containsKey("params[" + k + "].name"); k++)
            if ("openid.mode".equals(r.params.get("params[" + k + "].name"))) idRes = "id_res".equals(r.params.get("params[" + k + "].value"));
        if (!idRes) { fail(out, "EH1061211"); return; }
        Map<String, Object> pay = null;
        for (Map<String, Object> p : u.payments) if ("03".equals(p.get("payCategory")) && r.p("payMethod") != null && r.p("payMethod").equals(p.get("payMethod"))) pay = p;
        if (pay == null) {
            pay = new LinkedHashMap<>();
            pay.put("paymentId", (long) db().nextId());
            pay.put("payCategory", "03");
            pay.put("payMethod", r.p("payMethod"));
            pay.put("defaultFlg", u.payments.isEmpty() ? "1" : "0");
            u.payments.add(pay);
        }
        pay.put("openIdStatus", 0L);
        out.put("resultCode", "SM0316000");
    }

    /** The carrier's "sold" report: charges the pending purchase when billing is paid and the carrier said OK. */
    private static void sold(Req r, Map<String, Object> out, String okCode, boolean carrierOk) {
        int id = r.i("purchaseRequestId", r.i("cpArbParam", -1));
        if (id < 0 && r.p("transactionId") != null && r.p("transactionId").startsWith("T")) id = Integer.parseInt(r.p("transactionId").substring(1));
        Map<String, Object> pending = db().pendingPurchases.get(id);
        if (pending == null) { fail(out, "EM0000212"); return; }
        if (!carrierOk || !db().paid) { db().pendingPurchases.remove(id); fail(out, PAYMENT_ERROR); return; }
        db().pendingPurchases.remove(id);
        User u = (User) pending.get("user");
        out.put("resultCode", okCode);
        ticketAnswer(r.base, db().newTicket(u, List.of(db().addPurchase(u, (Integer) pending.get("materialNo"), null, 0))), out);
    }
}
