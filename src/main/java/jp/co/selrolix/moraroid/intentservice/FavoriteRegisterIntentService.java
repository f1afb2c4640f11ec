/*
 * Sends a favorite-registration request to the server off the main thread. Callers attach a
 * serializable FavoriteRegisterRequestBean under INTENT_FAVORITE_REGISTER_REQUEST_BEAN.
 * onHandleIntent POSTs it through MoraHttpController to the host and action path taken from
 * Property, then parses the reply into FavoriteRegisterResBean. The result code is only logged, so
 * callers get no outcome.
 */
package jp.co.selrolix.moraroid.intentservice;

import android.app.IntentService;
import android.content.Intent;

import jp.co.selrolix.moraroid.bean.meta.FavoriteRegisterRequestBean;
import jp.co.selrolix.moraroid.bean.meta.FavoriteRegisterResBean;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.MLog;

/**
 * お気に入り登録を非同期で行うサービス
 */
public class FavoriteRegisterIntentService extends IntentService {

    // サービスで使用するIntentのパラメータ名
    public static final String INTENT_FAVORITE_REGISTER_REQUEST_BEAN = "FAVORITE_REGISTER_REQUEST_BEAN";

    public FavoriteRegisterIntentService(String name) {
        super(name);
    }

    /**
     * A public no-argument constructor lets the system create the service; it names the worker
     * thread.
     */
    public FavoriteRegisterIntentService() {
        super("FavoriteRegisterIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        MLog.d("FavoriteRegisterIntentService start");
        try {
            // Intentからリクエストパラメータを取得
            FavoriteRegisterRequestBean reqParam = (FavoriteRegisterRequestBean)intent.getSerializableExtra(INTENT_FAVORITE_REGISTER_REQUEST_BEAN);

            if (reqParam == null) {
                throw new Exception("reqParam is null");
            }

            // The blocking request is acceptable here because onHandleIntent runs on the worker
            // thread.
            FavoriteRegisterResBean resBean =
                    new MoraHttpController(
                            Http.Method.POST,
                            Property.getMapfServer(),
                            Property.getFavoriteRegisterActionRequestDo(),
                            reqParam
                    ).getBean(FavoriteRegisterResBean.class);

            MLog.d("FavoriteRegisterIntentService resultCode:" + resBean.resultCode);
        } catch (Exception e) {
            // Any failure, whether a null extra, a network error or a parse error, is only logged,
            // and the intent is dropped without a retry.
            MLog.e("FavoriteRegisterIntentService error:" + e.getMessage());
        }

        MLog.d("FavoriteRegisterIntentService end");
    }
}
