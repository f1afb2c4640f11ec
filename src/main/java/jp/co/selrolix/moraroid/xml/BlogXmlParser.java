/*
 * Downloads the blog RSS feed as a string from the URL in Property and walks it with a pull
 * parser, building one BlogBean per item element. The current tag name is remembered at each start
 * tag, and the text that follows fills the matching field of the current bean. A bean is added to
 * the list at its closing item tag, and parsing stops after five beans or at the end of the
 * document. Any failure is logged and rethrown to the caller.
 */
package jp.co.selrolix.moraroid.xml;

import android.util.Xml;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import jp.co.selrolix.moraroid.bean.BlogBean;
import jp.co.selrolix.moraroid.bean.BlogListBean;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;

import org.xmlpull.v1.XmlPullParser;

/**
 * RSSを解析してBlog情報を取得する
 */
public class BlogXmlParser {
	
	public static BlogListBean parse() throws Exception {
		BlogBean data = new BlogBean();
		BlogListBean bloglist = new BlogListBean();
		try {
			MLog.d("MusicAction BlogXmlParser->  parse()");

			// XMLパーサーを生成する
			XmlPullParser parser = Xml.newPullParser();
			MoraHttpController moraHttp = new MoraHttpController (
					Property.getMoraBlogXmlUrl());
			// Surrounding whitespace is trimmed from the response so that the XML starts at its
			// first character.
			parser.setInput(new StringReader(moraHttp.getString().trim()));

			Date nowDate = new Date();
			Calendar calendarNow = Calendar.getInstance();
			calendarNow.setTime(nowDate);
			// Today's date at midnight, built from year, month and day only, so that it can be
			// compared with each entry's date without the time of day.
			Date dateNow = (new GregorianCalendar(calendarNow.get(Calendar.YEAR),
					calendarNow.get(Calendar.MONTH), calendarNow.get(Calendar.DAY_OF_MONTH)).getTime());
			SimpleDateFormat sdfMonthday = new SimpleDateFormat("MM/dd",
					Locale.getDefault());
			SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm",
					Locale.getDefault());
			// The English locale lets RFC 822 names such as "Mon" and "Jan" parse whatever the
			// device language is.
			SimpleDateFormat sdf = new SimpleDateFormat(
					"EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

			boolean isFisinhed = false;
			int eventType = parser.getEventType();
			String tagName = null;

			// 終了条件を定める
			while (eventType != XmlPullParser.END_DOCUMENT && !isFisinhed) {
				String name = null;
				int p_depth = parser.getDepth();
				switch (eventType) {
				// ドキュメント開始
				case XmlPullParser.START_DOCUMENT:
					break;
				// 開始タグ
				case XmlPullParser.START_TAG:
					// 取得
					name = parser.getName();
					tagName = name;
					if ("item".equals(tagName)) {
						data = new BlogBean();
					}
					// 画像はsrc属性から取得する
					if ("image".equals(tagName)) {
						data.setImage(parser.getAttributeValue(null, "src"));
					}
					break;
				// テキスト
				case XmlPullParser.TEXT:
					// タグの親はrss3以上
					if (p_depth > 3) {
						if ("title".equals(tagName)) {
							data.setTitle(parser.getText());
						} else if ("link".equals(tagName)) {
							data.setLink(parser.getText());
						} else if ("pubDate".equals(tagName)) {
							Date elements = sdf.parse(parser.getText());
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(elements);
							Date dateOld = (new GregorianCalendar(
									calendar.get(Calendar.YEAR),
									calendar.get(Calendar.MONTH),
									calendar.get(Calendar.DAY_OF_MONTH)).getTime());
							// If the entry was posted today, only its time is shown, such as
							// "14:05"; otherwise only its month and day are shown, such as
							// "03/21".
							if (dateNow.compareTo(dateOld) == 0) {
								data.setPubDate(sdfTime.format(elements));
							} else {
								data.setPubDate(sdfMonthday.format(elements));
							}
						}
					}
					break;
				// タグ終了
				case XmlPullParser.END_TAG:
					// This clears the remembered tag, so whitespace text between elements is not
					// written into the last field.
					tagName = "";
					name = parser.getName();
					// An item without a title is dropped.
					if ("item".equals(name) && !Util.isEmpty(data.getTitle())) {
						bloglist.getBlogList().add(data);
						// 最大5件まで取得する
						if (5 <= bloglist.getBlogList().size()) {
							isFisinhed = true;
						}
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			MLog.e("BlogXmlParser parse error:" + e.getMessage());
			// The error is rethrown, so the caller gets the exception and never a partially filled
			// list.
			throw e;
		}
		return bloglist;
	}
}
