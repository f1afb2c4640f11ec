/*
 * Wraps a keyword suggestion response and copies its suggestion strings into a caller's
 * MatrixCursor for input completion.
 */
package jp.co.selrolix.moraroid.bean;

import android.database.MatrixCursor;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;

/**
 * キーワード候補API】レスポンス格納用Beanクラス
 *
 */
public class SearchSuggestListBean extends BaseResBean {
	
	public SearchSuggestBean suggest;
	
	/**
	 * 入力補完用のカーソルにレコードを追加
	 * ※キーワードを１件も取得できていない場合は、何もせず復帰する。
	 * 
	 * @param cursor カーソル
	 * @return カーソル
	 */
	public MatrixCursor cursorAddRow(MatrixCursor cursor){
		
		// キーワードを１件も取得できていない場合は何もせず復帰
		if (suggest == null|| suggest.suggestions == null || suggest.suggestions.length <= 0) return cursor;
		
		// カーソルにキーワードを格納
		int cnt = 0;
		// Each row is a two-element String array, so the cursor must have two columns: the id
		// first, then the text.
		SearchSuggestSuggestionsBean[] sss = suggest.suggestions;
		for(SearchSuggestSuggestionsBean bean : sss){
			
			// Null entries and entries without text are skipped without using up an id, so ids
			// stay consecutive: entries a, null, b become rows (0,a) and (1,b).
			if(bean != null && bean.suggestion != null){
				cursor.addRow(new String[] {String.valueOf(cnt), bean.suggestion});
				cnt++;
			}
		}
		
		return cursor;
	}

}
