/*
 * Stand-in for the store's servers (see MoraStub): the web-store pages under /store that the app's
 * web views load, built from the catalog and the account the page's morasessionId names. The buy
 * page is billing: it records the purchase and redirects to the StepIn=AndroidAppGetDownLoadUrl...
 * page only when a test switched billing to paid; unpaid, it answers a page saying so.
 */
package stub;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import stub.Db.Artist;
import stub.Db.Pkg;
import stub.Db.Purchase;
import stub.Db.Track;
import stub.Db.User;
import stub.MoraStub.Req;

final class Web {

    private static final Map<String, String> HELP = Map.of("index", "ヘルプ", "faq", "よくある質問", "copyright", "著作権について",
        "loyalty", "ポイントについて", "prepayment", "前払式支払手段について", "privacy", "個人情報の取扱い", "profile", "会社概要",
        "tokutei", "特定商取引法に基づく表示", "usage", "利用規約");
    private static final Map<String, String> PAGES = Map.of("operation", "運営からのお知らせ", "tell4friends", "友だちに教える",
        "state", "サービス状況", "social/facebook", "Facebook", "social/twitter", "X (Twitter)", "app/pointParts", "ポイント",
        "app/splash", "ようこそ", "freedownload", "無料ダウンロード", "history", "購入履歴", "mymenu", "マイメニュー");

    private static Db db() { return MoraStub.db; }

    static void handle(Req r) throws IOException {
        String p = r.path.replaceFirst("^/store/?", "").replaceFirst("/$", "");
        synchronized (db()) {
            if (p.equals("app/buy")) { buy(r); return; }
            if (p.equals("blog/rss.xml")) { rss(r); return; }
            if (p.startsWith("theme/") && p.endsWith(".mp3")) { MoraStub.file(r, "audio/mpeg", DataFiles.theme); return; }
            String[] s = p.split("/");
            switch (s[0]) {
                case "": packages(r, "ストア", db().pkgs); return;
                case "search": search(r); return;
                case "package": if (s.length == 2 && pkg(r, s[1])) return; break;
                case "artist":
                case "feature":
                    if (s.length == 1) { features(r); return; }
                    if (artist(r, s[1])) return;
                    break;
                case "genre": {
                    List<Pkg> l = new ArrayList<>();
                    for (Pkg x : db().pkgs) if (s.length == 2 && DataFiles.inGenre(x, s[1])) l.add(x);
                    packages(r, "ジャンル " + (s.length == 2 ? s[1] : ""), l);
                    return;
                }
                case "comingsoon": {
                    List<Pkg> l = new ArrayList<>();
                    for (Pkg x : db().pkgs) if ("1".equals(x.label.comingSoon)) l.add(x);
                    packages(r, "近日配信", l);
                    return;
                }
                case "notice": if (notice(r, s.length == 2 ? s[1] : null)) return; break;
                case "help": if (s.length == 2 && HELP.containsKey(s[1])) { page(r, HELP.get(s[1])); return; } break;
                case "blog": packages(r, "ブログ", db().pkgs); return;
                case "inquiry": inquiry(r); return;
                case "carrier": carrier(r, p.substring("carrier".length())); return;
                case "app": if (app(r, s.length == 2 ? s[1] : "")) return; break;
                default:
            }
            if (PAGES.containsKey(p)) { page(r, PAGES.get(p)); return; }
        }
        MoraStub.send(r, 404, "text/html; charset=UTF-8", "<html><body>404 not found</body></html>".getBytes());
    }

    private static void page(Req r, String title) throws IOException {
        MoraStub.html(r, title, "<p>" + MoraStub.esc(title) + "のページです。</p><p><a href=\"" + r.base + "/store\">ストアトップ</a></p>");
    }

    /** A list of packages, each opening the package screen of the app (MJI package command). */
    private static void packages(Req r, String title, List<Pkg> ps) throws IOException {
        StringBuilder b = new StringBuilder("<ul>");
        for (Pkg p : ps) {
            b.append("<li><a href=\"javascript:alert('<MJI:package:").append(MoraStub.enc(Shapes.packageUrl(r.base, p))).append(':').append(p.no)
                .append(":>')\">").append(MoraStub.esc(p.title)).append("</a> / ").append(MoraStub.esc(p.artist.name))
                .append(" (").append(p.start, 0, 10).append(") ").append(p.price).append("円</li>");
        }
        MoraStub.html(r, title, b.append("</ul>").toString());
    }

    private static void search(Req r) throws IOException {
        String w = r.p("keyWord");
        List<Pkg> hits = new ArrayList<>();
        if (w != null) {
            String lw = w.toLowerCase(Locale.ROOT);
            for (Pkg p : db().pkgs) {
                boolean hit = (p.title + p.kana + p.artist.name + p.artist.kana).toLowerCase(Locale.ROOT).contains(lw);
                for (Track t : p.tracks) hit |= (t.title + t.kana).toLowerCase(Locale.ROOT).contains(lw);
                if (hit) hits.add(p);
            }
        }
        packages(r, w == null ? "検索" : "「" + w + "」の検索結果 " + hits.size() + "件", hits);
    }

    private static boolean pkg(Req r, String no) throws IOException {
        Pkg p = no.matches("\\d+") ? db().pkgByNo.get(Integer.parseInt(no)) : null;
        if (p == null) return false;
        StringBuilder b = new StringBuilder("<p>" + MoraStub.esc(p.artist.name) + " / " + MoraStub.esc(p.label.name) + "</p><img src=\""
            + Shapes.packageUrl(r.base, p) + "jacket_m.png\"><ol>");
        for (Track t : p.tracks) b.append("<li>").append(MoraStub.esc(t.title)).append(' ').append(t.duration).append("秒 ").append(t.price).append("円</li>");
        MoraStub.html(r, p.title, b.append("</ol><p>").append(MoraStub.esc(p.comment)).append("</p>").toString());
        return true;
    }

    private static void features(Req r) throws IOException {
        StringBuilder b = new StringBuilder("<ul>");
        for (Artist a : db().artists.values()) b.append("<li><a href=\"").append(r.base).append("/store/feature/").append(a.no).append("\">")
            .append(MoraStub.esc(a.name)).append("</a></li>");
        MoraStub.html(r, "特集", b.append("</ul>").toString());
    }

    private static boolean artist(Req r, String no) throws IOException {
        Artist a = no.matches("\\d+") ? db().artists.get(Integer.parseInt(no)) : null;
        if (a == null) return false;
        List<Pkg> l = new ArrayList<>();
        for (Pkg p : db().pkgs) if (p.artist == a) l.add(p);
        packages(r, a.name, l);
        return true;
    }

    private static boolean notice(Req r, String id) throws IOException {
        if (id == null) {
            StringBuilder b = new StringBuilder("<ul>");
            for (Map<String, Object> n : DataFiles.current(db().notices))
                b.append("<li><a href=\"").append(r.base).append("/store/notice/").append(n.get("id")).append("\">")
                    .append(MoraStub.esc(Db.s(n, "title"))).append("</a></li>");
            MoraStub.html(r, "お知らせ", b.append("</ul>").toString());
            return true;
        }
        for (Map<String, Object> n : db().notices) {
            if (!String.valueOf(n.get("id")).equals(id)) continue;
            MoraStub.html(r, Db.s(n, "title"), "<p>" + MoraStub.esc(Db.s(n, "context")) + "</p><p>" + Db.s(n, "startDate").substring(0, 10) + "</p>");
            return true;
        }
        return false;
    }

    /** The account a web-store page is for: its morasessionId field (the app's session handed over). */
    private static User account(Req r) {
        String id = r.p("morasessionId");
        if (id == null) id = r.cookies.get("MORASESSIONID");
        User u = id == null ? null : db().sessions.get(id);
        return u == null || u.removed ? null : u;
    }

    private static boolean app(Req r, String page) throws IOException {
        switch (page) {
            case "complete":
                MoraStub.html(r, r.p("resultCode") != null && r.p("resultCode").startsWith("S") ? "購入が完了しました" : "購入できませんでした",
                    "<p>アプリの「ダウンロード」ボタンからダウンロードしてください。</p>");
                return true;
            case "notice": {
                Map<String, Object> last = null;
                for (Map<String, Object> n : DataFiles.current(db().notices)) if (Boolean.TRUE.equals(n.get("web"))) last = n;
                if (last == null) {
                    MoraStub.html(r, "お知らせ", "<p>お知らせはありません。</p><p><a href=\"javascript:alert('<MJI:closeNotice:>')\">閉じる</a></p>");
                    return true;
                }
                MoraStub.html(r, Db.s(last, "title"), "<p>" + MoraStub.esc(Db.s(last, "context")) + "</p>"
                    + "<p><a href=\"javascript:alert('<MJI:notNoticeDisplayNext:true:" + last.get("id") + ":>')\">次回から表示しない</a></p>"
                    + "<p><a href=\"javascript:alert('<MJI:closeNotice:>')\">閉じる</a></p>");
                return true;
            }
            case "passwordRemind": {
                String mail = r.p("mailAddress");
                User u = mail == null ? null : db().userByMail(mail);
                MoraStub.html(r, "パスワード再設定", u != null && !u.removed
                    ? "<p>" + MoraStub.esc(mail) + " にパスワード再設定のご案内を送信しました。</p>"
                    : "<p>" + MoraStub.esc(mail) + " は登録されていません。</p>");
                return true;
            }
            case "coupon":
            case "pointHistory":
            case "creditCard":
            case "creditCardList": {
                User u = account(r);
                if (u == null) {
                    MoraStub.html(r, "サインイン", "<p>サインインしてください。</p>");
                    return true;
                }
                StringBuilder b = new StringBuilder("<ul>");
                String title;
                if (page.equals("coupon")) {
                    title = "クーポン";
                    for (Map<String, Object> c : db().coupons)
                        if (u.coupons.contains(Db.s(c, "couponId")))
                            b.append("<li>").append(MoraStub.esc(Db.s(c, "couponId"))).append(" ").append(c.get("enableFrom")).append("〜").append(c.get("enableTo")).append("</li>");
                } else if (page.equals("pointHistory")) {
                    title = "ポイント履歴";
                    int total = 0;
                    for (Purchase p : db().purchases) {
                        if (p.user != u) continue;
                        total += p.price / 100;
                        b.append("<li>").append(p.date, 0, 10).append(' ').append(MoraStub.esc(p.track != null ? p.track.title : p.pkg.title))
                            .append(" +").append(p.price / 100).append("pt</li>");
                    }
                    b.append("<li>合計 ").append(total).append("pt</li>");
                } else {
                    title = "クレジットカード";
                    for (Map<String, Object> pay : u.payments) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> c = (Map<String, Object>) pay.get("credit");
                        if (c != null) b.append("<li>").append(c.get("cardCompany")).append(' ').append(c.get("cardNumber")).append("</li>");
                    }
                }
                MoraStub.html(r, title, b.append("</ul>").toString());
                return true;
            }
            default:
                return false;
        }
    }

    /** The buy page: POST with morasessionId and purchaseList[0].*; the price is the catalog's, not the form's. */
    private static void buy(Req r) throws IOException {
        User u = account(r);
        if (u == null) {
            MoraStub.html(r, "サインイン", "<p>サインインしてください。</p>");
            return;
        }
        int no = r.i("purchaseList[0].materialNo", -1);
        Track t = db().trackByNo.get(no);
        Pkg p = t != null ? t.pkg : db().pkgByNo.get(no);
        if (p == null) {
            MoraStub.html(r, "購入できません", "<p>この作品は販売していません。</p>");
            return;
        }
        if (Search.couponOnly(p) && db().coupons.stream().noneMatch(c -> "14".equals(c.get("couponType"))
                && Db.i(c, "materialNo") == p.no && u.coupons.contains(Db.s(c, "couponId")))) {
            MoraStub.html(r, "購入できません", "<p>この作品の購入には認証キーのクーポンが必要です。</p>");
            return;
        }
        if (!db().paid) {
            MoraStub.html(r, "お支払いが完了していません", "<p>" + MoraStub.esc(t != null ? t.title : p.title) + " のお支払いを確認できませんでした。"
                + "お支払い方法をご確認ください。</p>");
            return;
        }
        Purchase x = db().addPurchase(u, no, null, 0);
        if (r.p("address") != null) x.address = r.p("address");
        Db.Ticket ticket = db().newTicket(u, List.of(x));
        MoraStub.redirect(r, r.base + "/store/app/complete?StepIn=AndroidAppGetDownLoadUrlFromPurchase&resultCode=SM0306000"
            + "&downloadUrlId=" + ticket.id + "&waitTime=" + ticket.waitTime + "&purchaseId=" + x.id + "&price=" + x.price
            + "&materialNo=" + no + "&artistName=" + MoraStub.enc(p.artist.name));
    }

    /** Blog RSS: the newest packages as posts. */
    private static void rss(Req r) throws IOException {
        SimpleDateFormat rfc = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>ブログ</title><link>")
            .append(r.base).append("/store/blog</link>");
        List<Pkg> ps = new ArrayList<>(db().pkgs);
        ps.sort((a, c) -> c.start.compareTo(a.start));
        for (Pkg p : ps)
            b.append("<item><title>").append(MoraStub.esc("配信開始: " + p.title + " / " + p.artist.name)).append("</title><link>").append(r.base)
                .append("/store/package/").append(p.no).append("</link><pubDate>").append(rfc.format(new java.util.Date(DataFiles.parse(p.start))))
                .append("</pubDate><image src=\"").append(Shapes.packageUrl(r.base, p)).append("jacket_s.png\"/></item>");
        MoraStub.send(r, 200, "application/rss+xml; charset=UTF-8", b.append("</channel></rss>").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The purchase inquiry form's target: echoes what it received. */
    private static void inquiry(Req r) throws IOException {
        StringBuilder b = new StringBuilder("<dl>");
        for (Map.Entry<String, String> e : r.params.entrySet())
            b.append("<dt>").append(MoraStub.esc(e.getKey())).append("</dt><dd>").append(MoraStub.esc(e.getValue())).append("</dd>");
        MoraStub.html(r, "お問い合わせを受け付けました", b.append("</dl>").toString());
    }

    /** The address au sends the user back to, as the app has it registered (the app catches the redirect, nothing serves it). */
    static final String AU_RETURN = "http://client.musicstore.example";
    /** The same for SoftBank's payment step. */
    private static final String SBM_SOLD_RETURN = "https://shop.example/meta/sbmSold.do";

    /**
     * Plain carrier pages: the provider's sign-in (auth: au, SoftBank or sp-mode by method) and payment (pay: au or SoftBank)
     * steps and SoftBank's pre-connect, agreement and confirm pages, each passing at once to the next step or back to the
     * address the app watches for. Unknown pages say the request was received.
     */
    private static void carrier(Req r, String path) throws IOException {
        String c = r.base + "/store/carrier";
        String back;
        String tx = MoraStub.enc(String.valueOf(r.p("transactionId")));
        if (path.equals("/auth")) {
            String m = r.p("method") == null ? "" : r.p("method");
            String openId = "openid.mode=id_res&openid.session=" + MoraStub.enc(String.valueOf(r.p("session")));
            back = "03".equals(m) ? AU_RETURN + "/auth_Redirect?cpid=KDDI&" + openId
                : "06".equals(m) ? c + "/openIdDcmAuth?session=" + MoraStub.enc(String.valueOf(r.p("session")))
                : r.base + "/meta/openIDPostProcessing.do?" + openId;
        } else if (path.equals("/pay")) {
            back = "04".equals(r.p("method")) ? c + "/sbm/agreement?transactionId=" + tx
                : AU_RETURN + "/career_Purchase?cpid=KDDI&result=OK&transactionId=" + tx + "&X-ResultCd=0";
        } else if (path.equals("/openIdDcmAuth")) {
            MoraStub.html(r, "認証", "<form><input type=\"hidden\" name=\"openid.mode\" value=\"id_res\">"
                + "<input type=\"hidden\" name=\"session\" value=\"" + MoraStub.esc(r.p("session")) + "\"></form>");
            return;
        } else if (path.equals("/sbm/preConnectStart")) {
            r.ex.getResponseHeaders().add("Set-Cookie", "sbmDone=1; Path=/store/carrier/sbm/");
            back = c + "/sbm/preConnectFinish";
        } else if (path.equals("/sbm/agreement")) {
            MoraStub.html(r, "ご利用の確認", "<p><a href=\"" + c + "/sbm/confirm?transactionId=" + tx + "\">同意して購入する</a></p>");
            return;
        } else if (path.equals("/sbm/confirm")) {
            User u = null;
            Map<String, Object> pending = r.p("transactionId") == null || !r.p("transactionId").matches("T\\d+") ? null
                : db().pendingPurchases.get(Integer.parseInt(r.p("transactionId").substring(1)));
            if (pending != null) u = (User) pending.get("user");
            back = SBM_SOLD_RETURN + "?result=OK&transactionId=" + tx + "&serviceUserId=" + (u != null ? "SB" + u.id : "");
        } else {
            MoraStub.html(r, "お手続き", "<p>お手続きを受け付けました。</p>");
            return;
        }
        MoraStub.redirect(r, back);
    }
}
