/*
 * Stateless static helpers for the app's screens. They escape and trim strings, parse and format
 * date strings against the device clock, decode server flag values and build audio-format labels.
 * They also map prefecture, gender and card-company codes to names, and provide small device and
 * I/O helpers. Every date method goes through parseDate, which picks its pattern from the trimmed
 * length. Each SimpleDateFormat is created per call and never shared.
 */
package jp.co.selrolix.moraroid.util;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.selrolix.moraroid.bean.PackageBean;
import jp.co.selrolix.moraroid.bean.PackageMoaiBean;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MoraHttpController;

/**
 * 共通ユーティリティ
 *
 * 日時の文字列はアプリ内では "yyyy/MM/dd HH:mm:ss"(時刻の省略可)で扱う。
 * 日付の比較は端末の現在時刻を基準にする。
 */
public class Util {

	private static final String FORMAT_DATE_TIME = "yyyy/MM/dd HH:mm:ss";
	private static final String FORMAT_DATE = "yyyy/MM/dd";
	/**
	 * Fixed 24-hour day in milliseconds; isDateNew counts days as spans of 86,400,000 ms, not as
	 * calendar days.
	 */
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/** 都道府県名(JIS X 0401の都道府県コード順、コード1が北海道) */
	private static final String[] PREF_NAMES = {
		"北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県",
		"茨城県", "栃木県", "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県",
		"新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県", "岐阜県",
		"静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県",
		"奈良県", "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県",
		"徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県",
		"熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県"
	};
	/** 都道府県が不明・未登録のコード */
	private static final int PREF_CODE_UNKNOWN = 99;

	/** カード会社名(カード会社コード順) */
	private static final String[] CARD_COMPANY_NAMES = {
		"クレジットカード", "VISA", "MasterCard", "JCB", "American Express", "Diners Club"
	};

	//---------------------------------------------------------------- ログ・文字列

	public static void L(String msg) {
		MLog.d(msg);
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 前後の半角・全角スペースを取り除く
	 */
	public static String trimSpace(String str) {
		if (str == null) return null;
		// \s alone does not match the ideographic space U+3000, so it is listed explicitly; only
		// leading and trailing runs go, and inner spaces stay.
		return str.replaceAll("^[\\s\u3000]+|[\\s\u3000]+$", "");
	}

	/**
	 * HTMLの属性値・本文に埋め込めるようにエスケープする
	 */
	public static String EscapeForHtml(String str) {
		// Null becomes "", not null, so the result can be embedded directly.
		if (str == null) return "";
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			// One pass over the input, so entities just appended are never escaped again; "a<b&c"
			// → "a&lt;b&amp;c".
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	/**
	 * HTMLタグを取り除く。改行タグは改行にする。
	 */
	public static String htmlTagRemover(String html) {
		if (html == null) return null;
		// Break tags, case-insensitive and with an optional slash, become newlines first, because
		// the second pass would otherwise delete them; "a<BR/>b<p>c</p>" → "a\nbc".
		return html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "");
	}

	/**
	 * RFC 3986のパーセントエンコードをUTF-8で戻す('+'は空白にしない)
	 */
	public static String urlDecodeRFC_3986(String str) throws Exception {
		// URLDecoder would turn '+' into a space; rewriting it to %2B first keeps a literal plus,
		// so "a+b%20c" → "a+b c".
		return URLDecoder.decode(str.replace("+", "%2B"), "UTF-8");
	}

	/**
	 * pathの中のtargetをすべてvalueに置き換える
	 */
	public static String getReplaceURIPath(String path, String value, String target) {
		// Replaces every literal occurrence, with no regex; note the argument order: value is the
		// replacement and target is the text searched for.
		return path.replace(target, value);
	}

	/**
	 * 1桁の番号を2桁にする(1 → "01")
	 */
	public static String getOneNo2TowNo(int no) {
		// The width of 2 only pads: 7 → "07", 123 → "123".
		return String.format(Locale.US, "%02d", no);
	}

	public static boolean isInList(int[] list, int value) {
		for (int v : list) {
			if (v == value) return true;
		}
		return false;
	}

	/**
	 * 3桁ごとにカンマを入れる(1234 → "1,234")
	 */
	public static String getMoneyComma(int money) {
		return NumberFormat.getNumberInstance(Locale.JAPAN).format(money);
	}

	/**
	 * 秒を「分:秒」にする(225 → "3:45")
	 */
	public static String getSecToMin(int sec) {
		// Minutes are not folded into hours: 3725 → "62:05".
		return String.format(Locale.US, "%d:%02d", sec / 60, sec % 60);
	}

	//---------------------------------------------------------------- 日時

	/**
	 * 現在日時("yyyy/MM/dd HH:mm:ss")
	 */
	public static String getNowTime() {
		return new SimpleDateFormat(FORMAT_DATE_TIME, Locale.JAPAN).format(new Date());
	}

	/**
	 * "yyyy/MM/dd HH:mm:ss"、"yyyy/MM/dd HH:mm"、"yyyy/MM/dd" を解析する。
	 */
	private static Date parseDate(String str) throws ParseException {
		if (str == null) throw new ParseException("date is null", 0);
		String s = str.trim();
		// The pattern is chosen by trimmed length: 17 or more characters use the seconds pattern,
		// 11 to 16 use the minutes pattern ("yyyy/MM/dd HH:mm" is exactly 16), and 10 or fewer use
		// the date pattern.
		String pattern = s.length() > 16 ? FORMAT_DATE_TIME : s.length() > 10 ? "yyyy/MM/dd HH:mm" : FORMAT_DATE;
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.JAPAN);
		// Strict parsing rejects out-of-range fields, such as month 13, instead of rolling them
		// over.
		sdf.setLenient(false);
		return sdf.parse(s);
	}

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.JAPAN).format(date);
	}

	/**
	 * 日時を解析する。解析できない場合はnull。
	 */
	public static Date getTimeFormatDate(String str) {
		try {
			return parseDate(str);
		} catch (ParseException e) {
			// Null and unparseable input both collapse to null, which the checks below treat as
			// "no date".
			return null;
		}
	}

	/**
	 * 日付部分("yyyy/MM/dd")を返す
	 */
	public static String getOnlyDateStr(String str) throws Exception {
		// Unlike getTimeFormatDate, this throws on null or unparseable input.
		return format(FORMAT_DATE, parseDate(str));
	}

	/**
	 * 日時を分まで("yyyy/MM/dd HH:mm")返す
	 */
	public static String getDateTimeStr(String str) throws Exception {
		return format("yyyy/MM/dd HH:mm", parseDate(str));
	}

	/**
	 * お知らせ・配信予定日の表示("yyyy年M月d日")。null・空文字は空文字。
	 */
	public static String getNoticeDateStr(String str) throws Exception {
		if (isEmpty(str)) return "";
		return format("yyyy年M月d日", parseDate(str));
	}

	/**
	 * 購入日時(購入日 + " " + 購入時刻)を問い合わせフォーム用の "yyyy/MM/dd HH:mm:ss" にする
	 */
	public static String getPurchaseDateForInquiryStr(String str) throws Exception {
		return format(FORMAT_DATE_TIME, parseDate(str));
	}

	/**
	 * サーバ(MEP)の日時("yyyy-MM-dd HH:mm:ss" または "yyyy/MM/dd HH:mm:ss"、時刻は省略可)を
	 * アプリの日付("yyyy/MM/dd")にする
	 */
	public static String convertDateStringMep2App(String str) throws Exception {
		// Only '-' is swapped, so the dashed and slashed forms parse alike; any time part is
		// dropped.
		return getOnlyDateStr(str.replace('-', '/'));
	}

	/**
	 * 未来の日時か。null・解析できない場合はfalse。
	 */
	public static boolean isDateFuture(String str) {
		Date date = getTimeFormatDate(str);
		// Must be strictly later than now; a time equal to now counts as past in isDatePast, so
		// the two never both return true.
		return date != null && date.getTime() > System.currentTimeMillis();
	}

	/**
	 * 現在までの日時か。null・解析できない場合はfalse。
	 */
	public static boolean isDatePast(String str) {
		Date date = getTimeFormatDate(str);
		return date != null && date.getTime() <= System.currentTimeMillis();
	}

	/**
	 * 現在から遡ってdays日以内の日時か(NEWアイコンの判定)。null・解析できない場合はfalse。
	 */
	public static boolean isDateNew(String str, int days) {
		try {
			Date date = parseDate(str);
			long now = System.currentTimeMillis();
			// The window is (now − days × 24 h, now]: a future date is false, and days 0 makes the
			// window empty, so the result is false. DAY_MILLIS is long, so the product is computed
			// in long.
			return date.getTime() <= now && date.getTime() > now - days * DAY_MILLIS;
		} catch (ParseException e) {
			return false;
		}
	}

	/**
	 * 現在が開始日時から終了日時までの期間内か。開始日時がない場合は期間外、終了日時がない場合は終わりなし。
	 * 解析できない日時は例外。
	 */
	public static boolean isDispDate(String start, String end) throws Exception {
		// Empty start returns false before end is looked at; a start after now is false; an empty
		// end means no end; otherwise now must be at or before end, inclusive.
		if (isEmpty(start)) return false;
		long now = System.currentTimeMillis();
		if (parseDate(start).getTime() > now) return false;
		return isEmpty(end) || now <= parseDate(end).getTime();
	}

	/**
	 * 最も古い日時を返す。nullや解析できない日時は除く。該当がなければnull。
	 */
	public static String getMostOldDateTime(ArrayList<String> dates) {
		String oldest = null;
		Date oldestDate = null;
		for (String str : dates) {
			Date date = getTimeFormatDate(str);
			// before() is strict, so among equal times the first in the list wins; an empty list
			// gives null.
			if (date != null && (oldestDate == null || date.before(oldestDate))) {
				oldest = str;
				oldestDate = date;
			}
		}
		return oldest;
	}

	/**
	 * 表示開始日時が未来のものを除いた配列(表示開始日時がないものは残す)
	 */
	public static PackageBean[] getDispStartDateBean(PackageBean[] beans) {
		if (beans == null) return null;
		List<PackageBean> list = new ArrayList<PackageBean>();
		for (PackageBean bean : beans) {
			// A bean whose dispStartDate is null or unparseable is kept, since isDateFuture is
			// false for it; order is kept in a new array.
			if (!isDateFuture(bean.dispStartDate)) list.add(bean);
		}
		return list.toArray(new PackageBean[0]);
	}

	public static PackageMoaiBean[] getDispStartDateBean(PackageMoaiBean[] beans) {
		if (beans == null) return null;
		List<PackageMoaiBean> list = new ArrayList<PackageMoaiBean>();
		for (PackageMoaiBean bean : beans) {
			if (!isDateFuture(bean.dispStartDate)) list.add(bean);
		}
		return list.toArray(new PackageMoaiBean[0]);
	}

	/**
	 * 日間ランキングの集計期間(nowTimeの前日)
	 */
	public static String getDailyPeriodString(String nowTime) throws Exception {
		Calendar cal = Calendar.getInstance(Locale.JAPAN);
		cal.setTime(parseDate(nowTime));
		// Calendar rolls across month and year boundaries, so the first day of a month reports the
		// last day of the month before.
		cal.add(Calendar.DAY_OF_MONTH, -1);
		return format(FORMAT_DATE, cal.getTime()) + " 集計";
	}

	/**
	 * 週間ランキングの集計期間(nowTimeの前週の月曜日から日曜日)
	 */
	public static String getWeekPeriodString(String nowTime) throws Exception {
		Calendar cal = Calendar.getInstance(Locale.JAPAN);
		cal.setTime(parseDate(nowTime));
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so (d+5)%7 is the number of days since
		// Monday: Monday 0, Wednesday (4+5)%7 = 2, Sunday 6. Stepping back that plus 7 reaches the
		// Monday of the previous week, and +6 reaches its Sunday.
		int sinceMonday = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		cal.add(Calendar.DAY_OF_MONTH, -sinceMonday - 7);
		String from = format(FORMAT_DATE, cal.getTime());
		cal.add(Calendar.DAY_OF_MONTH, 6);
		return from + "～" + format(FORMAT_DATE, cal.getTime()) + " 集計";
	}

	/**
	 * 月間ランキングの集計期間(nowTimeの前月)
	 */
	public static String getMonthPeriodString(String nowTime) throws Exception {
		Calendar cal = Calendar.getInstance(Locale.JAPAN);
		cal.setTime(parseDate(nowTime));
		// The day is set to 1 before stepping back a month, so the date always lands inside the
		// previous month; a January date reports December of the year before.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.MONTH, -1);
		return format("yyyy年M月", cal.getTime()) + " 集計";
	}

	//---------------------------------------------------------------- フラグ

	/**
	 * 配信中か(配信フラグ0が配信中。配信中でない素材は開始日をnullにして扱う:StoreSearch*ResultBean、MusicAction)
	 */
	public static boolean isDist(int distFlg) {
		return distFlg == 0;
	}

	public static boolean isDist(String distFlg) {
		try {
			// parseInt throws NumberFormatException for null as well as for non-numeric text, so
			// both give false.
			return isDist(Integer.parseInt(distFlg));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 表示可か(表示フラグ1が表示)
	 */
	public static boolean isDisp(int dispFlg) {
		return dispFlg == 1;
	}

	/**
	 * 試聴できるか(試聴フラグ"1")
	 */
	public static boolean isListen(String listenFlg) {
		// Calling equals on the constant makes null return false.
		return "1".equals(listenFlg);
	}

	/**
	 * 無料再生項目か(PRフラグ"1")
	 */
	public static boolean isPrFlag(String prFlg) {
		return "1".equals(prFlg);
	}

	/**
	 * メディアフラグの数値(1:音楽、2:ビデオ)。数値でない場合は0。
	 */
	public static int isMediaFlg(String mediaFlg) {
		try {
			// Null and non-numeric text both give 0.
			return Integer.parseInt(mediaFlg);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * アプリ内で購入できる支払方法か(クレジットカード:01、キャリア決済:03)
	 */
	public static boolean isInAppPurchasePayment(String payCategory, String payMethod) {
		return "01".equals(payCategory) || "03".equals(payCategory);
	}

	/**
	 * 順位変動の矢印アイコン(上昇・下降、それ以外はアイコンなし:0)
	 */
	public static int getMovementAllow(int movement) {
		// Integer.MIN_VALUE is treated like 0: no arrow.
		if (movement == Integer.MIN_VALUE || movement == 0) return 0;
		return movement > 0 ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float;
	}

	//---------------------------------------------------------------- メディアフォーマット

	/**
	 * フォーマット表示の種類: 1:AAC、2:AVC(ビデオ)、10:FLAC(ハイレゾ)、11:DSD、12:ロスレス(FLAC)、0:不明
	 * (mediaFormatNo 12:ハイレゾFLAC、13:ハイレゾDSD、15:ロスレス、それ以外はmediaFlgの1:音楽、2:ビデオ)
	 */
	public static int getMediaFormatTextType(int mediaFormatNo, String mediaFlg) {
		// mediaFormatNo takes priority, so 12 with mediaFlg "2" still gives 10; other numbers fall
		// back to mediaFlg, and anything else gives 0.
		switch (mediaFormatNo) {
		case 12: return 10;
		case 13: return 11;
		case 15: return 12;
		}
		switch (isMediaFlg(mediaFlg)) {
		case 1: return 1;
		case 2: return 2;
		}
		return 0;
	}

	public static String getAacText() {
		return "AAC-LC 320kbps";
	}

	public static String getAvcText() {
		return "H.264/AVC";
	}

	/**
	 * "FLAC" + sep + "96kHz" + sep + "24bit"(値のないものは省く)
	 */
	public static String getFlacText(int samplingFreq, String bitPerSample, String sep) {
		return formatSpec("FLAC", frequencyText(samplingFreq), bitPerSample, sep);
	}

	/**
	 * "DSD"(fileTypeがtrueの場合はmediaTypeのファイル形式 9:"DSF"、10:"DSDIFF")+ sep + "2.8MHz" + sep + "1bit"
	 */
	public static String getDsdText(boolean fileType, int mediaType, int samplingFreq, String bitPerSample, String sep) {
		String name = "DSD";
		if (fileType) {
			// With fileType false, or with a mediaType other than 9 or 10, the name stays "DSD".
			if (mediaType == 9) name = "DSF";
			else if (mediaType == 10) name = "DSDIFF";
		}
		return formatSpec(name, frequencyText(samplingFreq), bitPerSample, sep);
	}

	// 44100 → "44.1kHz"、2822400 → "2.8MHz"。値がなければnull。
	private static String frequencyText(int samplingFreq) {
		if (samplingFreq <= 0) return null;
		if (samplingFreq >= 1000000) {
			// MHz values are truncated to one decimal: 2822400 → floor(28.224)/10 = 2.8, and
			// 11289600 → 11.2. The Japanese symbols keep '.' as the decimal separator whatever the
			// default locale is.
			return new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.JAPAN)).format(Math.floor(samplingFreq / 100000.0) / 10) + "MHz";
		}
		// "0.#" drops a zero fraction: 96000 → "96kHz", 44100 → "44.1kHz".
		return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.JAPAN)).format(samplingFreq / 1000.0) + "kHz";
	}

	private static String formatSpec(String name, String freq, String bitPerSample, String sep) {
		StringBuilder sb = new StringBuilder(name);
		// The separator goes only before a part that exists: getFlacText(0, "", " ") is just
		// "FLAC", and getFlacText(96000, "24", " / ") is "FLAC / 96kHz / 24bit".
		if (freq != null) sb.append(sep).append(freq);
		if (!isEmpty(bitPerSample)) sb.append(sep).append(bitPerSample).append("bit");
		return sb.toString();
	}

	//---------------------------------------------------------------- 都道府県・ユーザ情報

	/**
	 * 都道府県コードの名前。範囲外は空文字。
	 */
	public static String getPref(int prefCode) {
		// Codes 1 to 47 index PREF_NAMES from zero; 0, 99 and other codes outside that range give
		// "".
		return (prefCode >= 1 && prefCode <= PREF_NAMES.length) ? PREF_NAMES[prefCode - 1] : "";
	}

	/**
	 * 都道府県名(またはそれで始まる住所)の都道府県コード。該当がなければ99。
	 */
	public static int getPrefCode(String prefName) {
		if (prefName != null) {
			for (int i = 0; i < PREF_NAMES.length; i++) {
				// Prefix match, so a longer string that starts with a prefecture name also
				// resolves; the first match in code order is returned, and null gives 99.
				if (prefName.startsWith(PREF_NAMES[i])) return i + 1;
			}
		}
		return PREF_CODE_UNKNOWN;
	}

	/**
	 * 性別コードの表示(1:男性、2:女性)。それ以外は空文字。
	 */
	public static String getSex(int gender) {
		switch (gender) {
		case 1: return "男性";
		case 2: return "女性";
		}
		return "";
	}

	/**
	 * カード会社コードの名前
	 */
	public static String getCardCompany(int cardCompany) {
		return CARD_COMPANY_NAMES[cardCompany];
	}

	//---------------------------------------------------------------- 端末・データ

	public static boolean isLandScape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * ウォークマン端末か(機種名が"NW-"で始まる)
	 */
	public static boolean isWalkman(Context context) {
		return Build.MODEL != null && Build.MODEL.startsWith("NW-");
	}

	/**
	 * URLの内容を取得する。HTTPステータスが200以外の場合はnull。
	 */
	public static byte[] loadBin(String url) throws Exception {
		MoraHttpController controller = new MoraHttpController(Http.Method.GET, url);
		try {
			controller.connect();
			// A status other than 200 returns null; the finally block still calls
			// controller.finish on that path and on exceptions.
			if (controller.getStatusCode() != HttpURLConnection.HTTP_OK) return null;
			InputStream in = controller.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The whole body is read into memory in 8 KB chunks until the end of the stream.
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			controller.finish();
		}
	}

	public static Bitmap byteToBitmap(byte[] data) {
		if (data == null) return null;
		// decodeByteArray returns null when the bytes are not a decodable image.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * カーソルとDBを閉じる(nullは無視)
	 */
	public static void close(SQLiteDatabase db, Cursor cursor) {
		// The cursor is closed before its database.
		if (cursor != null) cursor.close();
		if (db != null) db.close();
	}
}
