/*
 * Turns raw accelerometer readings into deviations from a running median. start registers for the
 * default accelerometer and creates fresh 20-sample holders for each axis. Each event stores its
 * reading, subtracts that axis's median and passes the three differences to the listener. Because
 * the median follows the steady part of the signal, such as tilt-dependent gravity, what reaches
 * the listener is mostly the short-term change. stop unregisters but keeps the holders, and the
 * next start replaces them with empty history.
 */
package jp.co.selrolix.moraroid.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Arrays;

/**
 * モーションセンサーのハイパスフィルタ。
 * 本体の傾きに依存しないフラットな体感で、モーションセンサーの変化を得ることができる。
 * しかしながら、微妙な加速度の違いは読み取れなくなってしまうという欠点もあるので、
 * 本体の傾きさえ安定していればMotionSensorリスナーの使用を検討するべき。
 *
 * 下記のようにリスナーを実装してstart/stopの制御を楽に。
 * (UIコンポーネントを用いるような処理の場合、別途HandlerなどでUIスレッドにコンテキストを移動すること)
 * ----------------
 * mMotionSensorHighpassFilter = new MotionSensorHighpassFilter(this, new MotionSensorListener() {
 *     @Override
 *     public void onShaked(SensorEvent event, float x, float y, float z) {
 *         // 処理
 *     }
 * });
 * ----------------
 */
public class MotionSensorHighpassFilter implements SensorEventListener {

	/**
	 * 判定に利用する履歴数
	 */
	private static final int HOLDER_COUNT = 20;

	/**
	 * MotionSensorListenerリスナー
	 */
	private MotionSensorListener listener;

	/**
	 * 値保持クラスのインスタンス
	 */
	private ValueHolder x;
	private ValueHolder y;
	private ValueHolder z;

	/**
	 * SensorManager
	 */
	private SensorManager sensorManager = null;

	/**
	 * Constructor
	 */
	@SuppressWarnings("unused")
	private MotionSensorHighpassFilter() {
	}

	/**
	 * Constructor
	 * @param context Context
	 */
	public MotionSensorHighpassFilter(Context context) {
		// With no listener set, values are still computed but are not delivered until
		// setMotionSensorListener is called.
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Constructor
	 * @param context Context
	 * @param listener MotionSensorListener
	 */
	public MotionSensorHighpassFilter(Context context, MotionSensorListener listener) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.listener = listener;
	}

	/**
	 * リスナー設定
	 * @param listener MotionSensorListener
	 */
	public void setMotionSensorListener(MotionSensorListener listener) {
		this.listener = listener;
	}

	/**
	 * 加速度センサーリスナー開始
	 */
	public void start() {
		// If the sensor service could not be obtained, both start and stop do nothing.
		if (sensorManager != null) {
			// The holders are recreated on every start, which discards any samples from an earlier
			// run.
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
			x = new ValueHolder(HOLDER_COUNT);
			y = new ValueHolder(HOLDER_COUNT);
			z = new ValueHolder(HOLDER_COUNT);
		}
	}

	/**
	 * 加速度センサーリスナー停止
	 */
	public void stop() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
		}
	}

	/**
	 * 登録されているセンサーの精度が変わったときに呼び出されます.
	 * @param sensor 精度が変わったSensorオブジェクト
	 * @param accuracy センサーの精度/信頼性
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * SensorManagerにより登録されているセンサーの値が変わったときに呼び出されます.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {

		// The legacy DATA_X, DATA_Y and DATA_Z constants index 0, 1 and 2 of the event's value
		// array.
		float sensorX = event.values[SensorManager.DATA_X];
		float sensorY = event.values[SensorManager.DATA_Y];
		float sensorZ = event.values[SensorManager.DATA_Z];

		// The reading is stored before the median is taken, so for the first event the median
		// equals that reading and the output on each axis is 0.
		x.add(sensorX);
		y.add(sensorY);
		z.add(sensorZ);

		sensorX = sensorX - x.getMedian();
		sensorY = sensorY - y.getMedian();
		sensorZ = sensorZ - z.getMedian();

		if (listener != null) {
			listener.onShaked(event, sensorX, sensorY, sensorZ);
		}
	}

	/**
	 * 浮動小数値の中央値を取る便宜クラス
	 */
	private class ValueHolder {

		/**
		 * Marks unfilled slots; getMedian skips any entries equal to this value.
		 */
		private static final float BLANK = -999f;
		private float[] values;
		private int position;
		private int size;

		public ValueHolder(int size) {
			this.size = size;
			position = 0;
			values = new float[size];
			clear();
		}

		private void clear() {
			Arrays.fill(values, BLANK);
		}

		/**
		 * Writes into a ring of size slots and overwrites the oldest once the ring is full. It
		 * returns true when the write filled the last slot and the position wrapped back to 0.
		 */
		public boolean add(float value) {
			boolean list_end = false;

			values[position] = value;

			if (size - 1 == position) {
				list_end = true;
				position = 0;
			} else {
				position++;
			}
			return list_end;
		}

		/**
		 * Sorts a copy, skips the leading BLANK entries and picks the upper middle of the rest.
		 * For example, 3 readings [1,5,9] with 17 blanks give start 17 and index 17 + 3/2 = 18,
		 * which is 5. With 4 readings [1,2,3,4], start is 16 and index 18 gives 3. If every slot
		 * is BLANK, start stays 0 and BLANK is returned.
		 */
		public float getMedian() {
			int start = 0;
			float[] tmp = values.clone();
			Arrays.sort(tmp);
			int len = tmp.length;

			for (int i = 0; i < len; i++) {
				if (tmp[i] != BLANK) {
					start = i;
					break;
				}
			}
			return tmp[start + ((len - start) / 2)];
		}
	}
}
