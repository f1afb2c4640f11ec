/*
 * Supplies keyword suggestions for the store search box: for each typed query it calls the
 * suggestion URL from Property with the text and fills a two-column cursor from the parsed
 * response, reusing the parent adapter's column and display.
 */
package jp.co.selrolix.moraroid.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import jp.co.selrolix.moraroid.bean.SearchSuggestListBean;
import jp.co.selrolix.moraroid.core.MoraWebView;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.MLog;

/**
 * ストア検索窓(SearchView)の入力補完
 * 表示は購入履歴検索の補完と同じで、候補は入力中のキーワードでキーワード候補APIから取得する
 */
public class SearchSuggestionsAdapter extends PurchaseHistorySearchSuggestionsAdapter {

	/** キーワード候補APIのキーワードのパラメータ名 (ストア検索URLと同じ) */
	private static final String PARAM_KEY_WORD = MoraWebView.REQUEST_PARAM_SEARCH_KEY_WORD.replace("=", "");

	public SearchSuggestionsAdapter(Context context) {
		super(context);
	}

	/**
	 * Runs off the UI thread, so the blocking GET is allowed here; the returned cursor has the _ID
	 * and suggestion columns and stays empty when the input is empty or any step throws.
	 */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// 候補が取れない場合(未入力・通信エラー)は空のカーソルを返す
		MatrixCursor mc = new MatrixCursor(new String[]{BaseColumns._ID, COL_SUGGESTION});
		try {
			if (!TextUtils.isEmpty(constraint)) {
				// appendQueryParameter percent-encodes the text, so spaces or symbols in the
				// keyword are sent escaped.
				String url = Uri.parse(Property.getSearchSuggestionUrl()).buildUpon()
						.appendQueryParameter(PARAM_KEY_WORD, constraint.toString()).build().toString();
				new MoraHttpController(Http.Method.GET, url).getBean(SearchSuggestListBean.class).cursorAddRow(mc);
			}
		} catch (Exception e) {
			MLog.e(e.getMessage(), e);
		}
		return mc;
	}
}
