package jp.co.selrolix.moraroid.bean;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;

/**
 * キーワード候補APIのサジェストキーワード格納用Beanクラス
 *
 */
public class SearchSuggestSuggestionsBean extends BaseResBean {

	/** サジェストキーワード */
	public String suggestion;
	
}
