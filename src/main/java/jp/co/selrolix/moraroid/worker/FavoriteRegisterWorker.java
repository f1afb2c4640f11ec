/*
 * Background WorkManager job that sends a favorite registration to the server. The public
 * constants are the input data keys. doWork copies each value into a FavoriteRegisterRequestBean,
 * POSTs it through MoraHttpController and logs the returned result code. Any exception during
 * copying or the request yields failure; otherwise the job succeeds whatever result code the
 * server gives.
 */
package jp.co.selrolix.moraroid.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Map;

import jp.co.selrolix.moraroid.bean.meta.FavoriteRegisterRequestBean;
import jp.co.selrolix.moraroid.bean.meta.FavoriteRegisterResBean;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.MLog;

public class FavoriteRegisterWorker extends Worker {

    /**
     * Input data keys; each one is also the name of the request field its value is copied into.
     */
    public static final String prefectureCode = "prefectureCode";
    public static final String address = "address";
    public static final String latitude = "latitude";
    public static final String longitude = "longitude";
    public static final String favoriteKind = "favoriteKind";
    public static final String materialNo = "materialNo";
    public static final String artistNo = "artistNo";
    public static final String conversion = "conversion";

    public FavoriteRegisterWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        MLog.d("FavoriteRegisterWorker start");

        try {

            // Keys absent from the input yield null, which the casts below pass through unchanged;
            // a value stored under the wrong type makes its cast throw ClassCastException, which
            // ends the job with failure.
            Map<String, Object> inputMap = getInputData().getKeyValueMap();
            FavoriteRegisterRequestBean reqParam = new FavoriteRegisterRequestBean();
            reqParam.prefectureCode = (String) inputMap.get(prefectureCode);
            reqParam.address = (String) inputMap.get(address);
            reqParam.latitude = (String) inputMap.get(latitude);
            reqParam.longitude = (String) inputMap.get(longitude);
            // Numeric values must have been put into the input data as Integer; a Long, for
            // example, fails this cast.
            reqParam.favoriteKind = (Integer) inputMap.get(favoriteKind);
            reqParam.materialNo = (Integer) inputMap.get(materialNo);
            reqParam.artistNo = (Integer) inputMap.get(artistNo);
            reqParam.conversion = (String) inputMap.get(conversion);

            MoraHttpController con =
                    new MoraHttpController(Http.Method.POST, Property.getMapfServer(),
                            Property.getFavoriteRegisterActionRequestDo(), reqParam);
            FavoriteRegisterResBean resParam =
                    con.getBean(FavoriteRegisterResBean.class);

            // The result code is only logged; the job reports success whatever its value.
            MLog.d("FavoriteRegisterWorker resultCode:" + resParam.resultCode);

        } catch (Exception e) {
            MLog.e("FavoriteRegisterWorker error:" + e.getMessage());
            MLog.d("FavoriteRegisterWorker end");
            return Result.failure();
        }

        MLog.d("FavoriteRegisterWorker end");
        return Result.success();
    }
}
