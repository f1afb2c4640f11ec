/*
 * Background WorkManager job that records one search keyword in the local search history. It reads
 * the keyword from the input data, stamps it with the current time as text and hands the bean to
 * TableSearchHistory.addKeyWord. Any exception, including a missing keyword, ends the job with
 * failure.
 */
package jp.co.selrolix.moraroid.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.selrolix.moraroid.bean.SearchHistoryBean;
import jp.co.selrolix.moraroid.db.TableSearchHistory;
import jp.co.selrolix.moraroid.util.MLog;

public class AddSearchHistoryWorker extends Worker {

    public static final String WORKER_PARAM_KEYWORD = "WORKER_PARAM_KEYWORD";

    public AddSearchHistoryWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        MLog.d("AddSearchHistoryWorker start");

        try {

            String keyWord = getInputData().getString(WORKER_PARAM_KEYWORD);

            MLog.d("AddSearchHistoryWorker keyWord:" + keyWord);

            // A missing keyword is turned into an exception so that the shared catch block logs it
            // and returns failure.
            if (keyWord == null) {
                throw new Exception("reqParam is null");
            }

            SearchHistoryBean searchHistoryBean = new SearchHistoryBean();
            searchHistoryBean.mSearchWord = keyWord;

            // 現在日時を取得
            Date nowDate = new Date();
            // 表示形式: "yyyy/MM/dd HH:mm:ss"
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
            // Formatted in the device's default time zone as fixed-width, zero-padded fields on a
            // 24-hour clock, so for four-digit years the text order of stored times matches their
            // time order.
            String searchTime = sdf.format(nowDate);
            searchHistoryBean.mSearchTime = searchTime;

            TableSearchHistory.addKeyWord(searchHistoryBean);

        } catch (Exception e) {
            MLog.e("AddSearchHistoryWorker error:" + e.getMessage());
            MLog.d("AddSearchHistoryWorker failure");
            return Result.failure();
        }

        MLog.d("AddSearchHistoryWorker success");
        return Result.success();
    }
}
