/*
 * Loads search history through TableSearchHistory.select(10) when constructed and exposes the
 * entry count and each entry's keyword and time by index.
 */
package jp.co.selrolix.moraroid.bean;

import java.io.Serializable;
import java.util.ArrayList;

import jp.co.selrolix.moraroid.db.TableSearchHistory;
import jp.co.selrolix.moraroid.util.MLog;

/**
 * 検索履歴用Bean
 *
 */
public class SearchHistoryListBean implements Serializable {
	private static final long serialVersionUID = -7760475415121722117L;
	/** 検索履歴 */
	private ArrayList<SearchHistoryBean> mSearchHistoryListBean;
	
	public SearchHistoryListBean() {
		mSearchHistoryListBean = new ArrayList<SearchHistoryBean>();
		// If select throws, the empty list assigned just before stays in place, so getSize returns
		// 0 instead of failing.
		try {
			mSearchHistoryListBean = TableSearchHistory.select(10);
		} catch (Exception e) {
			MLog.e("SearchHistoryListBean error:" + e.getMessage());
		}
	}
	
	/**
	 *  sizeの取得
	 *  
	 * @return 件数
	 */
	public int getSize() {
		return mSearchHistoryListBean.size();
	}
	
	/**
	 * 引数の位置にある検索キーワードを返す
	 * 
	 * @param intent 任意の位置
	 * @return キーワード
	 */
	public String getSearchWord(int intent) {
		// intent is a list index; an index outside 0 to getSize()-1 makes ArrayList.get throw
		// IndexOutOfBoundsException.
		return mSearchHistoryListBean.get(intent).mSearchWord;
	}
	
	/**
	 * 引数の位置にある検索日時を返す
	 * 
	 * @param intent 任意の位置
	 * @return 日時
	 */
	public String getSearchTime(int intent) {
		return mSearchHistoryListBean.get(intent).mSearchTime;
	}
	
}
