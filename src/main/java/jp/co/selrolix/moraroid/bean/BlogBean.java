/*
 * Holds one blog post's title, link, publication date and image URL as plain strings with getters
 * and setters; the fields stay null until set, and the date is kept as the unparsed text it was
 * given.
 */
package jp.co.selrolix.moraroid.bean;

/**
 * ブログ記事Beanクラス
 *  BlogXmlParserがRSSのitem毎に生成し、BlogListBeanに格納する
 */
public class BlogBean implements BaseBean {

	/** serialVersionUID */
	private static final long serialVersionUID = 3912843570216849115L;

	/** タイトル */
	private String title;

	/** 記事URL */
	private String link;

	/** 公開日 */
	private String pubDate;

	/** 画像URL */
	private String image;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
}
