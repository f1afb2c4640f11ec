/*
 * Stand-in for the store's servers (see MoraStub): the JSON shapes the app's beans bind. Each spec
 * lists a bean's public fields in order, with its JSON type (":i" int/long -> number, ":d" double
 * -> number, ":*" a nested value as built, none -> string). pick() fills a spec from the properties
 * of a package, track, artist or purchase, leaving out what they don't have.
 */
package stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Shapes {

    static final String MATERIAL = "materialNo:i packMaterialNo:i packageUrl artistName artistNameKana title titleKana startDate endDate "
        + "dispStartDate duration:i price:i priceWithoutTax:i listimage packageimage fullsizeimage labelId labelCode listenFlg prFlg "
        + "packageComment musicComment artistNo:i mediaFormatNo:i mediaType:i couponProduct callCoupon tie tid";
    static final String TRACK_LIST = MATERIAL + " trackNo:i samplingFreq:i channelConf bitPerSample distFlg:i fileSize:d specialPageUrl mediaFlg";
    static final String RANKING = TRACK_LIST + " rank:i movement:i prefecture";
    static final String MUSIC_PACKAGE = MATERIAL + " trackList:* specialPageUrl packageId displayLabelname labelcompanyname labelname "
        + "bitPerSample samplingFreq:i fileSize:d mediaFlg distFlg:i dispFlg:i reviewableFlg:i";
    static final String NEW_RELEASE = "duration:i mediaFlg listenFlg materialType packMaterialNo:i packageUrl packagePageUrl couponProduct "
        + "packageimage artistNameKana artistName titleKana title startDate endDate dispStartDate mediaType:i trackCount:i "
        + "priceWithoutTax:i price:i prFlg labelCode productTypeNo:i packageComment fullsizeimage weblistsizeimage listimage "
        + "materialNo:i mediaFormatNo:i";
    static final String RECOMMEND = "materialNo:i title titleKana price:i artistName artistNameKana labelCode listenFlg prFlg containCoupon "
        + "startDate endDate packMaterialNo:i priceWithoutTax:i productTypeNo:i mediaType:i mediaFormatNo:i materialType packageUrl "
        + "packagePageUrl packageimage listimage weblistsizeimage fullsizeimage couponProduct mediaFlg";
    static final String MOAI = "id:i artistName imageUrl pcImagefile intentType intentUrl pcIntentType pcIntentUrl dispStartDate materialNo:i "
        + "apTargetBlank pcTargetBlank packageTitle startDate packageUrl packagePageUrl title";
    static final String STORE_PKG = "viewType:i artistNo:i artistName artistNameKana capitalLetter artistPageFlg labelCode packageId "
        + "materialNo:i packageTitle packageTitleKana mediaFlg mediaFormatNo mediaType:i packageUrl weblistsizeimage fullsizeimage "
        + "keyWord1 keyWord2 newFlg containCoupon couponProduct price:i priceWithoutTax:i packageTrack:i startDate endDate dispStartDate "
        + "bitPerSample samplingFreq:i channelConf packageComment distFlgS:distFlg distPartNo";
    static final String STORE_TRACK = "viewType:i artistNo:i artistName artistNameKana capitalLetter artistPageFlg labelCode packageId mediaFlg "
        + "materialNo:i mediaFormatNo mediaType:i packageUrl weblistsizeimage fullsizeimage couponProduct startDate endDate packageNo:i "
        + "trackNo:i packageTitle packageTitleKana trackTitle trackTitleKana price:i priceWithoutTax:i duration:i prFlg distFlgS:distFlg "
        + "listenFlg distPartNo bitPerSample samplingFreq:i channelConf tieupInfo musicComment newFlg";
    static final String ARTIST_INFO = "artistNo:i artistName artistNameKana capitalLetter artistPagePhoto artistThumbnail videoCommentUrl "
        + "artistPhoto intentUrl musicType webSiteUrl labelUrl artistPageFlg artistComment updDate regDate";
    static final String KW_ARTIST = "artistNo:i artistName artistNameKana artistPageFlg:i regDate updDate displayStartDate artistPhoto "
        + "weblistsizeimage_app artistComment artistThumbnail capitalLetter intentUrl";
    static final String KW_RESULT = "packageUrl tie materialNo:i mediaFormatNo:i mediaType:i artistName artistNameKana artistNo:i artistPhoto "
        + "titleKana fullsizeimage imageUrl artistThumbnail musicComment artistComment packageComment prFlg price:i priceWithoutTax:i "
        + "labelCode displayStartDate startDate reviewCount:i appraisal:i title duration:i packageNo:i couponProduct updDate regDate "
        + "endDate capitalLetter intentUrl artistPageFlg:i distPortNo listenFlg distFlg:i listenLinkUrl samplingFreq:i bitPerSample";
    static final String BOOKMARK = "kind:i packageUrl tie favoriteDate materialNo:i mediaFormatNo:i mediaType:i artistName artistNameKana "
        + "artistPhoto artistNo:i titleKana fullsizeimage imageUrl artistThumbnail musicComment artistComment packageComment prFlg "
        + "price:i priceWithoutTax:i labelCode displayStartDate startDate reviewCount:i distFlgS:distFlg appraisal:i favoriteKind:i "
        + "discoUpdDate listenLinkUrl packageImage address title minute:i duration:i trackNo:i listenFlg:i packageNo:i couponProduct";
    static final String HISTORY = "purchaseId:i purchaseRequestId:i purchaseDate purchaseTime kind:i price:i priceWithoutTax:i labelCode "
        + "materialNo:i artistNo packageNo:i trackNo:i trackCount:i title artistName packageUrl distFlgS:distFlg labelName imageUrl "
        + "purchaseCouponId receiptNo downloadList:* remainDownload:i downloadFlg:i usedCouponFlg point:i listenFlg:i startDate prFlg "
        + "mediaFlg:i migrationFlg duration:i mediaFormatNo:i fullsizeimage mediaType:i couponProduct payCategory payMethod address "
        + "artistNameKana artistNameHiragana titleKana titleHiragana packageComment musicComment";
    static final String DL_RESULT = "fileUrl purchaseRequestId:i purchaseId:i mediaFormatNo:i mediaFlg:i mediaType:i kind:i materialNo:i "
        + "title artist imageUrl trackList:* trackNo:i downloadId:i samplingFreq:i channelConf bitPerSample packageInfo:*";
    static final String DL_TRACK = "fileUrl mediaFormatNo:i mediaFlg:i mediaType:i title artist imageUrl trackNo:i downloadId:i "
        + "samplingFreq:i channelConf bitPerSample";
    static final String DL_PACKAGE = "mediaFormatNo:i mediaFlg:i materialNo:i title artist imageUrl";
    static final String PURCHASE_RESULT = "purchaseResultCd downloadId:i kind:i materialNo:i title artist fileUrl imageUrl packageInfo:* "
        + "purchaseId:i trackNo:i mediaFlg:i mediaFormatNo:i mediaType:i samplingFreq:i bitPerSample channelConf trackList:*";
    static final String PURCHASE_TRACK = "mediaFlg:i materialNo:i mediaFormatNo:i bitPerSample channelConf fileUrl imageUrl title artist "
        + "trackNo:i mediaType:i samplingFreq:i";
    static final String PURCHASE_PACKAGE = "artist materialNo:i mediaFlg:i mediaFormatNo:i title imageUrl";

    /** Media fields per format (a point coupon has none but its format number): mediaFlg, mediaFormatNo, mediaType, bitPerSample, samplingFreq, channelConf, file extension. */
    static Object[] media(String format) {
        switch (format) {
            case "flac": return new Object[] {"1", 12, 8, "24", 96000, "2", "flac"};
            case "video": return new Object[] {"2", 11, 7, "16", 48000, "2", "mp4"};
            case "coupon": return new Object[] {"0", 70, 0, "", 0, "", ""};
            default: return new Object[] {"1", 10, 6, "16", 44100, "2", "m4a"};
        }
    }

    /** Fills a spec from props; a field "name:type" or "prop:field" (a prop sent under another name). */
    static Map<String, Object> pick(String spec, Map<String, Object> props) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String f : spec.split(" ")) {
            String[] p = f.split(":");
            String prop = p[0];
            String type = p.length > 1 ? p[1] : "";
            String name = prop;
            if (!type.isEmpty() && !"i".equals(type) && !"d".equals(type) && !"*".equals(type)) { name = type; type = ""; }
            Object v = props.get(prop);
            if (v == null) continue;
            if ("i".equals(type)) v = v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
            else if ("d".equals(type)) v = v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString());
            else if (!"*".equals(type)) v = v.toString();
            m.put(name, v);
        }
        return m;
    }

    static List<Map<String, Object>> pickAll(String spec, List<Map<String, Object>> props) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> p : props) l.add(pick(spec, p));
        return l;
    }

    static int noTax(int price) { return (int) Math.round(price / 1.1); }

    static String packageUrl(String base, Db.Pkg p) { return base + "/contents/data/package/" + p.no + "/"; }

    /** Properties of an artist. */
    static Map<String, Object> artist(String base, Db.Artist a) {
        Map<String, Object> m = new LinkedHashMap<>();
        String dir = base + "/contents/data/artist/" + a.no + "/";
        m.put("artistNo", a.no); m.put("artistName", a.name); m.put("artistNameKana", a.kana); m.put("capitalLetter", a.capital);
        m.put("artistPageFlg", a.pageFlg); m.put("artistComment", a.comment); m.put("regDate", a.regDate); m.put("updDate", a.updDate);
        m.put("displayStartDate", a.regDate);
        m.put("artistPhoto", dir + "photo.png"); m.put("artistPagePhoto", dir + "photo.png"); m.put("artistThumbnail", dir + "thumb.png");
        m.put("weblistsizeimage_app", dir + "thumb.png");
        m.put("intentUrl", base + "/store/artist/" + a.no);
        m.put("webSiteUrl", base + "/store/artist/" + a.no); m.put("labelUrl", ""); m.put("videoCommentUrl", "");
        m.put("musicType", "1");
        return m;
    }

    /** Properties of a package (album, single or video); authKey: sold to holders of its auth-key coupon only. */
    static Map<String, Object> pkg(String base, Db.Pkg p, boolean authKey) {
        Map<String, Object> m = artist(base, p.artist);
        Object[] md = media(p.format);
        String url = packageUrl(base, p);
        m.put("materialNo", p.no); m.put("packMaterialNo", p.no); m.put("packageNo", p.no); m.put("packageId", String.valueOf(p.no));
        m.put("packageUrl", url); m.put("packagePageUrl", base + "/store/package/" + p.no);
        m.put("title", p.title); m.put("titleKana", p.kana); m.put("packageTitle", p.title); m.put("packageTitleKana", p.kana);
        m.put("startDate", p.start); m.put("dispStartDate", p.start); m.put("displayStartDate", p.start); m.put("endDate", "2099/12/31 23:59:59");
        m.put("discoUpdDate", p.artist.updDate);
        m.put("duration", p.duration()); m.put("minute", (p.duration() + 59) / 60);
        m.put("price", p.price); m.put("priceWithoutTax", noTax(p.price));
        m.put("listimage", "jacket_s.png"); m.put("packageimage", "jacket_m.png"); m.put("fullsizeimage", "jacket_l.png");
        m.put("weblistsizeimage", url + "jacket_s.png"); m.put("imageUrl", url + "jacket_l.png"); m.put("packageImage", url + "jacket_m.png");
        m.put("pcImagefile", url + "jacket_l.png");
        m.put("labelId", p.label.id); m.put("labelCode", p.label.code); m.put("labelname", p.label.name); m.put("labelName", p.label.name);
        m.put("displayLabelname", p.label.name); m.put("labelcompanyname", p.label.company);
        m.put("listenFlg", "1"); m.put("prFlg", "0"); m.put("packageComment", p.comment); m.put("musicComment", "");
        m.put("mediaFlg", md[0]); m.put("mediaFormatNo", md[1]); m.put("mediaType", md[2]); m.put("bitPerSample", md[3]);
        m.put("samplingFreq", md[4]); m.put("channelConf", md[5]);
        m.put("couponProduct", "0"); m.put("callCoupon", authKey ? "1" : "0"); m.put("containCoupon", authKey ? "1" : "0");
        m.put("tie", ""); m.put("tid", ""); m.put("tieupInfo", "");
        m.put("trackCount", p.tracks.size()); m.put("packageTrack", p.tracks.size()); m.put("trackNo", 0);
        m.put("distFlg", 0); m.put("distFlgS", "00"); m.put("dispFlg", 1); m.put("reviewableFlg", 0); m.put("distPartNo", "");
        m.put("materialType", p.tracks.size() == 1 ? "1" : "0"); m.put("productTypeNo", p.video() ? 3 : 1);
        m.put("fileSize", fileSize(p.format, p.duration()));
        m.put("keyWord1", p.artist.name); m.put("keyWord2", p.title); m.put("viewType", 1);
        m.put("newFlg", isNew(p.start) ? "1" : "0");
        m.put("kind", p.video() ? 3 : 1); m.put("favoriteKind", p.video() ? 3 : 1);
        m.put("reviewCount", 0); m.put("appraisal", 0); m.put("specialPageUrl", "");
        return m;
    }

    /** Properties of a track: the package's, with the track's own title, number, length and price. */
    static Map<String, Object> track(String base, Db.Track t, boolean authKey) {
        Map<String, Object> m = pkg(base, t.pkg, authKey);
        m.put("materialNo", t.no); m.put("trackNo", t.trackNo); m.put("title", t.title); m.put("titleKana", t.kana);
        m.put("trackTitle", t.title); m.put("trackTitleKana", t.kana);
        m.put("tid", t.lyrics != null ? String.valueOf(t.no) : ""); // a lyrics id where the track has lyrics
        m.put("duration", t.duration); m.put("minute", (t.duration + 59) / 60);
        m.put("price", t.price); m.put("priceWithoutTax", noTax(t.price)); m.put("couponProduct", t.couponProduct ? "1" : "0");
        m.put("fileSize", fileSize(t.pkg.format, t.duration));
        m.put("kind", 2); m.put("favoriteKind", 2); m.put("viewType", 2); m.put("materialType", "1");
        m.put("listenLinkUrl", base + "/store/listen/" + t.no);
        return m;
    }

    /** Size in MB of a track file as the app estimates it (type 6: 320 kbps, 7: 2128 kbps, 8: PCM). */
    static double fileSize(String format, int seconds) {
        double kbits = "flac".equals(format) ? 24 * 2 * 96.0 * seconds : "video".equals(format) ? 2128.0 * seconds : 320.0 * seconds;
        return Math.round(kbits / 8 / 1024 * 100) / 100.0;
    }

    static boolean isNew(String start) {
        return start.compareTo(MoraStub.daysAgo(30)) >= 0;
    }
}
