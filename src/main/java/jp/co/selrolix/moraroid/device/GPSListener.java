/*
 * Callback for each location fix and its resolved address, which may be null.
 */
package jp.co.selrolix.moraroid.device;

import android.location.Location;

import jp.co.selrolix.moraroid.bean.GPSBean;

public interface GPSListener {
	void onGetLocation(Location location, GPSBean gpsBean);
}
