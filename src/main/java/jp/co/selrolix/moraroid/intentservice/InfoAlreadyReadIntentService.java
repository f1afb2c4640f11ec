/*
 * Marks a notice as read on the server from a worker thread. The notice sequence number arrives as
 * an int extra. When it is present, it is copied into InfoAlreadyReadParamBean and POSTed through
 * MoraHttpController, and the parsed result code is only logged.
 */
package jp.co.selrolix.moraroid.intentservice;

import android.app.IntentService;
import android.content.Intent;

import jp.co.selrolix.moraroid.bean.meta.InfoAlreadyReadParamBean;
import jp.co.selrolix.moraroid.bean.meta.InfoAlreadyReadResBean;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.MLog;

/**
 * お知らせ既読登録を非同期で行うサービス
 */
public class InfoAlreadyReadIntentService extends IntentService {

    // サービスで使用するIntentのパラメータ名
    public static final String INTENT_TAG_NOTICE_SEQ = "NOTICE_SEQ";


    public InfoAlreadyReadIntentService(String name) {
        super(name);
    }

    /**
     * A public no-argument constructor lets the system create the service; it names the worker
     * thread.
     */
    public InfoAlreadyReadIntentService() {
        super("InfoAlreadyReadIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MLog.d("InfoAlreadyReadIntentService:onHandleIntent");
        // Exceptions inside this block are logged and not rethrown.
        try {
            // -1 stands for a missing extra, and in that case no request is sent.
            int noticeSeq = intent.getIntExtra(INTENT_TAG_NOTICE_SEQ, -1);

            InfoAlreadyReadParamBean paramBean = new InfoAlreadyReadParamBean();
            if (noticeSeq != -1) {
                paramBean.noticeSeq = noticeSeq;
                MLog.i("noticeSeq: " + paramBean.noticeSeq);

                // The blocking request is acceptable here because onHandleIntent runs on the
                // worker thread.
                InfoAlreadyReadResBean resBean = new MoraHttpController(Http.Method.POST,
                        Property.getMapfServer(),
                        Property.getInfoAlreadyReadDo(),
                        paramBean).getBean(InfoAlreadyReadResBean.class);

                MLog.i("resBean.resultCode: " + resBean.resultCode);
            }

        } catch (Exception e) {
            MLog.i("InfoAlreadyReadIntentService:onHandleIntent exception: " + e);
        }

    }
}
