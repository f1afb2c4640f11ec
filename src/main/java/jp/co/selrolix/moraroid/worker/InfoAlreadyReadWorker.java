/*
 * Background WorkManager job that tells the server a notice has been read. It takes the notice
 * sequence number from the input data and, when one is present, POSTs it through
 * MoraHttpController and logs the result code. An exception from the request yields failure, while
 * a missing number skips the request and still returns success.
 */
package jp.co.selrolix.moraroid.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import jp.co.selrolix.moraroid.bean.meta.InfoAlreadyReadParamBean;
import jp.co.selrolix.moraroid.bean.meta.InfoAlreadyReadResBean;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.MLog;

public class InfoAlreadyReadWorker extends Worker {

    public static final String WORKER_TAG_NOTICE_SEQ = "NOTICE_SEQ";

    public InfoAlreadyReadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        MLog.d("InfoAlreadyReadWorker start");

        try {

            // -1 is the value for a missing key; the check below uses it to decide whether to skip
            // the request.
            int noticeSeqTag = getInputData().getInt(WORKER_TAG_NOTICE_SEQ, -1);

            InfoAlreadyReadParamBean infoAlreadyReadParamBean = new InfoAlreadyReadParamBean();
            InfoAlreadyReadResBean resBean = null;

            // Example: input NOTICE_SEQ=12 sends noticeSeq 12, while input without NOTICE_SEQ
            // leaves resBean null and goes straight to success.
            if (noticeSeqTag != -1) {
                infoAlreadyReadParamBean.noticeSeq = noticeSeqTag;
                MLog.i("noticeSeq: " + infoAlreadyReadParamBean.noticeSeq);
                MoraHttpController con = new MoraHttpController(Http.Method.POST,
                        Property.getMapfServer(), Property.getInfoAlreadyReadDo(),
                        infoAlreadyReadParamBean);
                resBean = con.getBean(InfoAlreadyReadResBean.class);
                // The result code is only logged and does not change the job's result.
                MLog.i("resBean.resultCode: " + resBean.resultCode);
            }

        } catch (Exception e) {
            MLog.e("InfoAlreadyReadWorker error:" + e.getMessage());
            MLog.d("InfoAlreadyReadWorker end");
            return Result.failure();
        }

        MLog.d("InfoAlreadyReadWorker end");
        return Result.success();
    }
}
