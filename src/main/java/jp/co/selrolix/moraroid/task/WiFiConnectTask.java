/*
 * Turns Wi-Fi on from a background thread and waits for the device to report an active Wi-Fi
 * network, with a progress dialog shown meanwhile and the result sent to a callback on the UI
 * thread. The activity is held only through a weak reference, so every UI step reads it again and
 * skips its work when the activity has been collected. onPreExecute opens the dialog and
 * doInBackground enables Wi-Fi and polls. onPostExecute or onCancelled then closes the dialog, and
 * only onPostExecute calls the callback. The static isShowWiFiDialog reuses the same Wi-Fi check
 * to decide whether a caution dialog is needed.
 */
package jp.co.selrolix.moraroid.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;

import java.lang.ref.WeakReference;

import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.fragment.dialog.ProgressDialogFragment;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.webstore.WebStoreAction;
import jp.co.selrolix.moratouch.R;

/**
 * WIFI接続制御タスク
 */
public class WiFiConnectTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * ネットワーク接続判定最大待機時間(ミリ秒)
     */
    private static final long NETWORK_CHANGE_WAIT = 20000;

    /**
     * コールバック用のインタフェース。
     * <p>mainUIスレッドで動作させるので利用側でwidgetのアクセスを実装可能。
     */
    public interface WiFiConnectTaskCallback {
        /**
         * WIFI接続制御結果success
         */
        void onSucceed();

        /**
         * WIFI接続制御結果failed
         */
        void onFailed();
    }

    /**
     * コンテキスト、画面遷移制御用。
     */
    private WeakReference<MoraActivity> mWeakReferenceActivity;

    /**
     * コールバック
     */
    private WiFiConnectTaskCallback mCallback;

    /**
     * WIFI接続制御タスククラスコンストラクタ
     *
     * @param moraActivity activity
     * @param callback     WiFiConnectTaskCallback
     */
    public WiFiConnectTask(MoraActivity moraActivity, WiFiConnectTaskCallback callback) {
        // Held weakly so a task still running after the activity is destroyed does not keep it
        // alive; getActivity then returns null and each UI step is skipped.
        mWeakReferenceActivity = new WeakReference<>(moraActivity);
        mCallback = callback;
    }

    /**
     * WIFI接続制御タスク：activity取得
     *
     * @return 正常時Activity、異常時null
     */
    private MoraActivity getActivity() {
        return mWeakReferenceActivity.get();
    }

    /**
     * WIFI接続制御タスク：実行前処理
     * <p>表示：WiFi接続処理中
     */
    @Override
    protected void onPreExecute() {
        if (getActivity() != null) {
            getActivity().showProgressAlertDialog(null, getActivity().getString(R.string.PURCHASEWIFICONNECT_CONNECTING), false, new ProgressDialogFragment.ProgressDialogListener() {
                @Override
                public void onProgressDialogCancel() {
                    // Cancelling the dialog only closes it; the task is not cancelled, so the
                    // background wait continues and onPostExecute still calls the callback.
                    if (getActivity() != null) {
                        getActivity().closeFragmentDialog();
                    }
                }
            });
        }
        return;
    }

    /**
     * WIFI接続制御タスク：キャンセル時の処理
     */
    @Override
    protected void onCancelled() {
        if (getActivity() != null) {
            getActivity().closeFragmentDialog();
        }
    }

    /**
     * WIFI接続制御タスク：バックグラウンドの処理。
     * <p>1.WiFi有効化<br>
     * 2.WiFi接続状態確認
     *
     * @param params パラメータ
     * @return true WiFi接続成功、false WiFi接続失敗
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        boolean ret = false;

        // Without an activity there is no context for the system services, so failure is reported
        // at once.
        if (getActivity() == null) {
            return false;
        }

        // Any exception here, including one raised when the activity is collected mid-loop and a
        // null context reaches isWiFiConnect, is logged by the catch below and leaves ret false.
        try {
            WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // 1.WiFi接続実行
            wifiManager.setWifiEnabled(true);

            // 2.WiFi接続確認
            //     ＜成功条件＞最大待機時間内にWIFI接続となり、待機後もWIFI接続であること
            long timeout = System.currentTimeMillis() + NETWORK_CHANGE_WAIT;
            // Polls every 100 ms until Wi-Fi is seen or 20 s have passed. On the first sighting it
            // sleeps a further 3 s and leaves the loop, so success is decided by the check after
            // the loop. Example: if Wi-Fi appears at about 5 s, the final check runs at about 8 s;
            // if it never appears, the final check runs at about 20 s and returns false.
            while (System.currentTimeMillis() < timeout) {
                if (isWiFiConnect(getActivity()) == false) {
                    try {
                        //Wifi接続待
                        Thread.sleep(100);
                    } catch (Exception e) {
                        //例外は無視する。
                    }
                } else {
                    try {
                        //ネットワークへの接続待
                        Thread.sleep(3000);
                    } catch (Exception e) {
                        //例外は無視する。
                    }
                    break;
                }
            }
            // A connection that drops during the 3 s settle wait yields false here; the return
            // value of setWifiEnabled is never consulted.
            ret = isWiFiConnect(getActivity());
        } catch (Exception e) {
            //例外は明示的に外まで持ち上げない
            MLog.e("wifi connect error:" + e.getMessage(), e);
        }
        return ret;
    }

    /**
     * WIFI接続制御タスク：実行後処理
     * <p>非表示：WiFi接続処理中画面<br>
     * 呼び出し元への処理結果通知<br>
     *
     * @param result true WiFi接続成功、false WiFi接続失敗
     */
    @Override
    protected void onPostExecute(Boolean result) {
        if (getActivity() != null) {
            getActivity().closeFragmentDialog();
        }
        if (mCallback != null) {
            // result is never null here, because every path of doInBackground returns true or
            // false.
            if (result) {
                mCallback.onSucceed();
            } else {
                mCallback.onFailed();
            }
        }
    }

    /**
     * WiFi接続ダイアログ表示判定
     * <br>
     * 1.タブレットの場合はfalseを返す。<br>
     * 2.設定で非表示の場合はfalseを返す。<br>
     * 3.WiFiダイアログ表示でWiFi接続されていない場合はtrueを返す。<br>
     *
     * @param context コンテキスト
     * @return true:WiFi注意ダイアログを表示する。false:WiFi注意ダイアログを表示しない。
     */
    public static boolean isShowWiFiDialog(Context context) {
        // True only when all three conditions hold: not a tablet, the property enables the dialog,
        // and the device is not on Wi-Fi. An exception during any check falls back to false, so no
        // dialog is shown.
        boolean ret = false;
        try {
            //WiFiダイアログ表示
            if (WebStoreAction.isTablet(context) == false && Property.isViewHiresWiFiConnectDialog() && isWiFiConnect(context) == false) {
                //タブレットではなく、WiFi未接続の場合
                ret = true;
            }
        } catch (Exception e) {
            //例外は明示的に外まで持ち上げない
            MLog.e("isShowStorageSpaceDialog error:" + e.getMessage(), e);
        }
        return ret;
    }

    /**
     * WiFiに接続しているか調べる。
     *
     * @param context Context
     * @return 接続していたらtrue,それ以外はfalse
     */
    private static boolean isWiFiConnect(Context context) {
        //NetWork接続判定
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isWiFiConnect = false;

        //Android10以上の場合
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NetworkCapabilities networkCapabilities;
            // On Android 10 (Q) and later, the capabilities of the active network are tested for
            // the Wi-Fi transport; null capabilities count as not connected.
            networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                isWiFiConnect = true;
            } else {
                isWiFiConnect = false;
            }
        } else {
            // Older versions compare the type of the active NetworkInfo with TYPE_WIFI; no active
            // network counts as not connected.
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                isWiFiConnect = true;
            } else {
                isWiFiConnect = false;
            }
        }

        return isWiFiConnect;
    }
}
