/*
 * Handles the system search intent, both at creation and when it arrives again through
 * onNewIntent. The query is sent as keyWord to the web search screen, then this activity finishes.
 * Intents of any other action leave it open with nothing done.
 */
package jp.co.selrolix.moraroid.activity.search;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;

import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.MoraWebView;
import jp.co.selrolix.moraroid.util.MLog;

public class Searchable extends MoraActivity {
	@Override
	public void customOnCreate() throws Exception {
		MLog.d("xxxtest customOnCreate()");
		// 検索語の取得
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		MLog.d("xxxtest onNewIntent()");
		// 検索語の取得
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String searchWord = intent.getStringExtra(SearchManager.QUERY);
			MLog.d("MoraWebView ACTION_SEARCH handleIntent() query:" + searchWord);

			// 検索語でWeb検索画面を開き、自身は終了する
			String urlParam = "keyWord=" + Uri.encode(searchWord);
			// The application context is passed because this activity finishes straight after.
			MoraWebView.startSearch(getApplicationContext(), urlParam);
			finish();
		}
	}
}
