/*
 * Receives each accelerometer event with its per-axis deviation from the running median.
 */
package jp.co.selrolix.moraroid.device;

import android.hardware.SensorEvent;

/**
 * モーションセンサーリスナー
 */
public interface MotionSensorListener {

	public void onShaked(SensorEvent event, float x, float y, float z);
}
