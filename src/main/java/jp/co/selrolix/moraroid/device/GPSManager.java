/*
 * Keeps one process-wide instance that periodically asks the network location provider for a fix
 * and resolves it to prefecture and city names. start sets the listener and, unless a cycle is
 * already running, registers for updates and arms a timeout. Either a fix or a timeout stops the
 * updates and schedules a retry after the update period. The retry is posted to the handler's
 * thread and registers again. stop removes the updates, cancels the timers and clears busy, and
 * errors from the timers clear busy and are sent to the base activity.
 */
package jp.co.selrolix.moraroid.device;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jp.co.selrolix.moraroid.bean.GPSBean;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;

/**
 * GPS有効時に都道府県、市レベルまで住所を解決する
 */
@SuppressWarnings("unused")
public class GPSManager implements LocationListener {


	// 更新周期
	private static int UPDATE_PERIOD = 600; //秒
	// 試行タイムアウト
	private static int TIMEOUT_TIME = 5; //秒

	/**
	 * Created lazily in getInstance and never reset, so stop leaves it in place for the next
	 * start.
	 */
	private static GPSManager gpsManager = null;

	// UIスレッド
    final Handler handler = new Handler();

	// 位置情報マネージャ
	private LocationManager locmgr = null;

	/**
	 * Each start call replaces it, so only the most recent listener receives fixes.
	 */
	private GPSListener listener = null;

	// タイマー
	private ScheduledExecutorService service = null;
	/**
	 * Pending retry, armed after a fix or a timeout; it runs retryGPSTask after UPDATE_PERIOD
	 * seconds, as read from Property in init.
	 */
	private ScheduledFuture<?> retryFuture = null;
	/**
	 * Pending timeout, armed by each startGPS; if no fix arrives within TIMEOUT_TIME seconds,
	 * timeoutTask stops the request and schedules a retry.
	 */
	private ScheduledFuture<?> timeoutFuture = null;

	// 実行中は新しく再試行したりしない
	private boolean busy = false;


    // タイマータスク:再試行
    private final TimerTask retryGPSTask = new TimerTask() {
		@Override
		public void run() {
			// The executor thread has no Looper, so registration is posted to the handler, which
			// is bound to the Looper of the thread that built this manager.
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						startGPS();
					} catch (Exception e) {
						sendException(e);
					}
				}
			});
		}
	};

    // タイマータスク:タイムアウト
    private final TimerTask timeoutTask = new TimerTask() {
		@Override
		public void run() {
			MLog.i("----GPS TIME OUT----");
			// This runs on the executor thread. startRetryTimer cancels this already running
			// future with cancel(false), which does not interrupt it.
			try {
				// タイムアウトしたら一定時間をおいて再試行
				startRetryTimer();
			} catch (Exception e) {
				sendException(e);
			}
		}
	};


	/** Constructor */
	public GPSManager(Context context) { init(context); }

	/**
	 * Overwrites the static period and timeout with values from Property. A single-thread executor
	 * runs all retry and timeout tasks one after another.
	 */
	private void init(Context context){
		Util.L("GPSMnager - init");
		// 位置情報マネージャの取得
		locmgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// 周期
		UPDATE_PERIOD = Property.getGPSUpdatePeriod();

		// リトライタイムアウト
		TIMEOUT_TIME = Property.getGPSTimeOut();

		// スレッド
		service = Executors.newSingleThreadScheduledExecutor();
	}

	/**
	 * Builds the instance on the first call from StaticInfo's base context, and throws if that
	 * context has not been set yet.
	 */
	private static GPSManager getInstance()
			throws Exception {
		Util.L("GPSMnager - getInstance");
		if(gpsManager == null) {
			Context context = StaticInfo.getBaseContext();
			if(context==null){
				throw new NullPointerException("GPSManager get Instance :context null");
			}

			gpsManager = new GPSManager(context);
		}
		return gpsManager;
	}

	/** GPSをONにする
	 * @throws Exception */
	public static void start(GPSListener listener) throws Exception {
		Util.L("GPSManager - start");
		GPSManager manager = getInstance();
		manager.listener = listener;
		// If a cycle is already running, only the listener is swapped and the pending timers keep
		// their schedule.
		if(!manager.busy)
			manager.startGPS();
	}

	/** GPSをOFFにする */
	public static void stop() {
		Util.L("GPSManager - stop");
		// Does nothing before the first start; the instance, the listener and the executor are
		// kept for reuse.
		if(gpsManager != null){
			gpsManager.stopGPSAndTimer();
			gpsManager.busy = false;
		}
	}


	// internal function
	private void startGPS() throws Exception {
		Util.L("GPSMnager - startGPS");

		// Time and distance thresholds of 0 accept any update, and the first fix ends the request
		// because onLocationChanged calls startRetryTimer, which removes the updates.
		locmgr.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER,
				0,
				0,
				this);

        //TimeOut のタイマーを開始
		startTimeoutTimer();
		// busy
		busy = true;
	}

	private synchronized void startRetryTimer() throws Exception {
		// Removes updates and cancels both timers before arming the retry, so a retry never runs
		// alongside a live request or timeout.
		stopGPSAndTimer();
		Util.L("GPSMnager - startRetryTimer");

		if(retryFuture!= null){
			retryFuture.cancel(false);
			retryFuture = null;
		}

		retryFuture =
				service.schedule(retryGPSTask, UPDATE_PERIOD, TimeUnit.SECONDS);
	}

	/**
	 * Cancels any earlier timeout so that each startGPS leaves exactly one pending.
	 */
	private synchronized void startTimeoutTimer() throws Exception {
		Util.L("GPSMnager - startTimeoutTimer");

		if(timeoutFuture!= null){
			timeoutFuture.cancel(false);
			timeoutFuture = null;
		}

		timeoutFuture =
				service.schedule(timeoutTask, TIMEOUT_TIME, TimeUnit.SECONDS);
	}

	/**
	 * Futures are cancelled but not nulled, and cancel(false) lets a task that is already running
	 * finish.
	 */
	private synchronized void stopGPSAndTimer() {
		Util.L("GPSMnager - stopGPSAndTimer");

		if(locmgr!=null)
			locmgr.removeUpdates(this);
		if(retryFuture!=null)
			retryFuture.cancel(false);
		if(timeoutFuture!=null)
			timeoutFuture.cancel(false);
	}



	/**
	 * The next cycle is scheduled first and the address is resolved after it. Errors while
	 * resolving are only logged, while errors while scheduling also clear busy through
	 * sendException.
	 */
	public void onLocationChanged(Location location) {
		MLog.i("----GPS UPDATE----");
		try{
			// 住所を解決して一定時間をおいて再試行
			startRetryTimer();
		} catch(Exception ex) {
			sendException(ex);
		}
		try{
			// 位置情報から住所（文字列）を解決
			GPSBean gpsBean = point2address(location);
			if (listener != null) {
				listener.onGetLocation(location, gpsBean);
			}
		} catch (Exception ex){
			MLog.e("error get address", ex); //$NON-NLS-1$
		}
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Clearing busy lets the next start call register again; the error is passed on only when a
	 * base activity exists.
	 */
	private void sendException(Exception ex) {
		busy = false;
		if(StaticInfo.getBaseActivity() != null)
			StaticInfo.getBaseActivity().doException(ex);
	}



    /**
     * 位置情報から住所（文字列）を解決
     */
    private GPSBean point2address(Location location) throws Exception{
		Util.L("GPSMnager - point2address");
        GPSBean gpsBean = null;

		// Returns null, not an empty bean, in any of these cases: the context is missing, the
		// location is null, geocoding throws IOException or finds nothing, or no address has both
		// a prefecture and a city-level name.
		Context context = StaticInfo.getBaseContext();
		if(context==null){
			return null;
		}
		gpsBean = new GPSBean();

        //位置情報
        if (location == null) {
    		Util.L("GPSManager - location = null");
    		return null;
        }

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        gpsBean.latitude = latitude;
        gpsBean.longitude = longitude;

		Util.L("GPSManager - latitude = " + latitude); //$NON-NLS-1$
		Util.L("GPSManager - longitude = " + longitude); //$NON-NLS-1$

		// 緯度，経度から住所を取得
		List<Address> list_address = null;
        try {
            Geocoder geocoder=new Geocoder(context, Locale.JAPAN);
            // Asks for up to 100 addresses near the point, using the Japanese locale.
            list_address = geocoder.getFromLocation(latitude, longitude, 100);
        } catch (IOException e) {
            return null;
        }

        if (list_address.isEmpty()) {
        	return null;
        }

        // debug
        StringBuffer debug = new StringBuffer();

        // Later addresses overwrite earlier matches, and within one address a non-null sub-admin
        // area wins over the locality; for example, admin area A, locality B and sub-admin area C
        // give prefName A and cityName C.
        for(Address address : list_address){
            String str_address = null;

            // getAddressLine returns null past the last line, which ends the loop; these lines are
            // written only to the debug buffer.
            for(int i = 0;(str_address = address.getAddressLine(i)) != null; i++){
                debug.append("address.getAddressLine(" + i + "):" + str_address + "\n");
            }

            String provinceName = address.getAdminArea();
            String cityName = address.getLocality();
            String subCityName = address.getSubAdminArea();
            debug.append("        getAdminArea:" + address.getAdminArea() + "\n");
            debug.append("        getLocality:" + address.getLocality() + "\n");
            debug.append("        getSubAdminArea:" + address.getSubAdminArea() + "\n\n");

            if (provinceName != null && cityName != null) {
            	gpsBean.prefName = provinceName;
            	gpsBean.cityName = cityName;
            }
            if (provinceName != null && subCityName != null) {
            	gpsBean.prefName = provinceName;
            	gpsBean.cityName = subCityName;
            }
        }

        if (gpsBean.prefName == null || gpsBean.cityName == null) return null;

        gpsBean.prefCode = Util.getPrefCode(gpsBean.prefName);

		Util.L("GPSManager - location:" + gpsBean.prefName + gpsBean.cityName); //$NON-NLS-1$
        return gpsBean;
    }

}
