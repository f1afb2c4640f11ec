/*
 * Serializable pair of one search keyword and its search time, both kept as strings.
 */
package jp.co.selrolix.moraroid.bean;

import java.io.Serializable;

/**
 * 検索履歴用Bean
 *
 */
public class SearchHistoryBean implements Serializable {
	private static final long serialVersionUID = 1201953320974010399L;
	/** 検索キーワード */
	public String mSearchWord;
	/** 検索日時 */
	public String mSearchTime;
}
