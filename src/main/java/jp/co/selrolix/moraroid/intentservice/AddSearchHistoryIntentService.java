/*
 * Records a search keyword in the search history table on the IntentService worker thread. Callers
 * put the keyword under INTENT_PARAM_KEYWORD. onHandleIntent stamps it with the current time and
 * passes the bean to TableSearchHistory.addKeyWord, and failures are only logged.
 */
package jp.co.selrolix.moraroid.intentservice;

import android.app.IntentService;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.selrolix.moraroid.bean.SearchHistoryBean;
import jp.co.selrolix.moraroid.db.TableSearchHistory;
import jp.co.selrolix.moraroid.util.MLog;

/**
 * 検索履歴の登録を非同期で行うサービス
 */
public class AddSearchHistoryIntentService extends IntentService {

    // サービスで使用するIntentのパラメータ名
    public static final String INTENT_PARAM_KEYWORD = "INTENT_PARAM_KEYWORD";

    public AddSearchHistoryIntentService(String name) {
        super(name);
    }

    /**
     * A public no-argument constructor lets the system create the service; it names the worker
     * thread.
     */
    public AddSearchHistoryIntentService() {
        super("AddSearchHistoryIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MLog.d("AddSearchHistoryIntentService start");
        try {
            // Intentからリクエストパラメータを取得
            String keyWord = intent.getStringExtra(INTENT_PARAM_KEYWORD);
            MLog.d("AddSearchHistoryIntentService keyWord:" + keyWord);

            // A missing keyword is turned into an exception so it takes the same log-and-continue
            // path as a database error, and nothing is stored.
            if (keyWord == null) {
                throw new Exception("reqParam is null");
            }

            SearchHistoryBean searchHistoryBean = new SearchHistoryBean();
            searchHistoryBean.mSearchWord = keyWord;
            Date searchDate = new Date();
            // Stored as zero-padded 24-hour text in the default time zone, so text order matches
            // time order.
            searchHistoryBean.mSearchTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN).format(searchDate);
            // dbに登録
            TableSearchHistory.addKeyWord(searchHistoryBean);
        } catch (Exception e) {
            MLog.e("AddSearchHistoryIntentService error:" + e.getMessage());
        }

        MLog.d("AddSearchHistoryIntentService end");
    }
}
