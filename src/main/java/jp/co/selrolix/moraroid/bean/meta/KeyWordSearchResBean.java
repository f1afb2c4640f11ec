/*
 * Keyword search response: an artist block plus one KeyWordKindResBean per result kind.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 * キーワード検索結果格納用Bean
アーティストの名称、IDを取得
キーワードに合致する各アイテムのユニーク数・ページ数を取得
キーワードに合致する1ページ分のアイテム情報を取得
 *
 */
public class KeyWordSearchResBean extends BaseResBean {
	private static final long serialVersionUID = -8740096916791398264L;
	
	public KeyWordArtistResBean artist;
	public KeyWordKindResBean[] kindList;
	
}
