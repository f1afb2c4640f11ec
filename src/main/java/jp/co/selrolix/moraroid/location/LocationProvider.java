/*
 * Obtains the device location for a MoraActivity and hands each fix to a LocationProviderListener.
 * start() builds a balanced-power request with a ten-minute interval, creates a fused location
 * client and connects a GoogleApiClient with this object as its callbacks. onConnected() then
 * checks coarse-location permission, reports the last known location, registers for periodic
 * updates and schedules stop() to run sixty seconds later. stop() removes the update callback,
 * clears the client and disconnects. The activity is held only weakly, so getActivity() returns
 * null once it has been collected.
 */
package jp.co.selrolix.moraroid.location;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.util.MLog;

/**
 * LocationProviderクラス
 *
 */
public class LocationProvider extends LocationCallback implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	// ----------------------------------------------------------------
	// 定数
	// ----------------------------------------------------------------
	/** ログ出力用TAG */
	private static final String LOG_TAG = "LocationProvider-> ";

	// ----------------------------------------------------------------
	// 変数
	// ----------------------------------------------------------------
	
	/** Activity */
	private WeakReference<MoraActivity> mWeakReferenceActivity;
	
	/** 位置情報取得時のイベントリスナー */
	private LocationProviderListener mListener = null;
	
	/** Google Api Client */
	private GoogleApiClient mGoogleApiClient;
	
	/** Location Request */
	private LocationRequest mLocationRequest;
	
	/** Fused Location Provider Client */
	private FusedLocationProviderClient mFusedLocationProviderClient;

	/** 位置情報更新のコールバック */
	private LocationCallback mLocationCallback;

	// ----------------------------------------------------------------
	// リスナー
	// ----------------------------------------------------------------
	public interface LocationProviderListener {

		/**
		 * 位置情報取得時の処理
		 * 
		 * @param lastLocation Location
		 */
		void onGetLocation(Location lastLocation);
	}

	// ----------------------------------------------------------------
	// コンストラクタ
	// ----------------------------------------------------------------
	public LocationProvider(MoraActivity activity,
			LocationProviderListener listener) {
		// Held weakly so this provider does not keep the activity alive; every use goes through
		// getActivity().
		mWeakReferenceActivity = new WeakReference<MoraActivity>(activity);
		mListener = listener;
	}

	/**
	 * MoraActivityを取得するメソッド
	 */
	protected MoraActivity getActivity() {
		return mWeakReferenceActivity.get();
	}

	// ----------------------------------------------------------------
	// 処理
	// ----------------------------------------------------------------
	
	/**
	 * 位置情報取得処理の開始
	 */
	public void start() {
		MLog.d(LOG_TAG + "start()");
		try {
			mLocationRequest = LocationRequest.create();
			mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			// アプリ実行中、10分ごと(60 * 10 * 1000)に1回の頻度で更新。
			mLocationRequest.setInterval(600000);
			// Setting the fastest interval equal to the interval keeps updates from arriving more
			// often than every 600000 ms, even when other requests on the device get faster fixes.
			mLocationRequest.setFastestInterval(600000);

			// The client and the request above must exist before connect(), because onConnected()
			// reads both.
			mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
			mGoogleApiClient = new GoogleApiClient.Builder(
					getActivity().getApplicationContext())
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
			// connect() returns at once; the outcome arrives later through onConnected() or
			// onConnectionFailed() on this object.
			mGoogleApiClient.connect();
		} catch (Exception e) {
			// A failure here is only logged; any fields assigned before it keep their new values.
			MLog.e(e.getMessage(), e);
		}
	}

	/**
	 * 位置情報取得処理の停止
	 */
	public void stop() {
		try {
			// The method only acts while the client is connected, so a second call, from the
			// scheduled task or the permission branch, finds a null client and does nothing.
			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				if(mFusedLocationProviderClient != null) {
					if (mLocationCallback != null) {
						mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
						mLocationCallback = null;
					}
					mFusedLocationProviderClient = null;
					MLog.d(LOG_TAG + "removeLocationUpdates()");
				}
				// Nulling the client also makes the guard in onConnected() fail for any later
				// callback.
				mGoogleApiClient.disconnect();
				mGoogleApiClient = null;
				MLog.d(LOG_TAG + "disconnect()");
			}
		} catch (Exception e) {
			MLog.e(e.getMessage(), e);
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		MLog.d(LOG_TAG + "onConnected()");
		try {
			// Only coarse location is checked; without it the freshly connected client is torn
			// down and no request is made.
			if (ActivityCompat.checkSelfPermission(
					getActivity().getApplicationContext(),
					Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// パーミッションがない場合は停止する
				stop();
				return;
			}
			
			if(mFusedLocationProviderClient != null && mGoogleApiClient != null) {
				// The listener is bound to the activity, so the Tasks API drops it if the activity
				// stops before the result arrives.
				mFusedLocationProviderClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
					@Override
					public void onSuccess(Location location) {
						MLog.d(LOG_TAG + "onSuccess()");
						// getLastLocation() can yield null when no fix is cached, and then nothing
						// is reported.
						if (location != null && mListener != null) {
							// 最後に取得された位置情報を通知
							mListener.onGetLocation(location);
						}
					}
				});
	
				mLocationCallback = new LocationCallback() {
					@Override
					public void onLocationResult(LocationResult locationResult) {
						MLog.d(LOG_TAG + "onLocationResult()");
						if (locationResult != null && mListener != null) {
							// A result may batch several fixes; only the most recent one is passed
							// on.
							Location location = locationResult.getLastLocation();
							mListener.onGetLocation(location);
						}
					}
				};
				// A null Looper delivers results on the Looper of the thread calling this method.
				mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, 
					mLocationCallback,
				null);
	
				// 60秒後に位置情報取得処理を停止する
				ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
				// After sixty seconds stop() runs on the scheduler's thread, so each start() gives
				// a short update window rather than continuous tracking.
				scheduler.schedule(new Runnable() {
					@Override
					public void run() {
						stop();
					}
				}, 60000L, TimeUnit.MILLISECONDS);
				// 予約済みのタスクは実行され、その後スレッドは終了する
				scheduler.shutdown();
			}
		} catch (Exception e) {
			MLog.e(e.getMessage(), e);
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// A suspension is only logged; the update callback is not registered again here.
		MLog.d(LOG_TAG + "onConnectionSuspended() cause:" + cause);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// A failure is only logged; the client stays non-null but unconnected, so stop() skips it.
		MLog.d(LOG_TAG + "onConnectionFailed() ErrorCode:" + result.getErrorCode() + " ErrorMessage:" + result.getErrorMessage());
	}
}
