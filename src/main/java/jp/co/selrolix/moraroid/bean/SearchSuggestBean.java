/*
 * Response bean holding the suggestion entries returned by the keyword candidate API.
 */
package jp.co.selrolix.moraroid.bean;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;

/**
 * キーワード候補API】レスポンス格納用Beanクラス
 *
 */
public class SearchSuggestBean extends BaseResBean {
	
	public SearchSuggestSuggestionsBean[] suggestions;
}
