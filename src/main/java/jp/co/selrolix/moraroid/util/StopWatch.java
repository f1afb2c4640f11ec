/*
 * Measures elapsed time of labelled sections through static calls on one current instance. init
 * starts timing under a first label, each lap closes the current section and opens the next, and
 * report logs the table. Time spent under a repeated label is summed into one entry. init must run
 * before lap or report, since both use the current instance directly.
 */
package jp.co.selrolix.moraroid.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 処理時間計測用クラス
 * <br> StopWatch.init("初期表示")
 * <br> StopWatch.lap("ajax"); StopWatch.report();
 */
public class StopWatch {

	private static StopWatch stopWatch;
	private LinkedHashMap<String, Long> lapTable = new LinkedHashMap<String, Long>();
	private static ArrayList<StopWatch> history = new ArrayList<StopWatch>();
	private long initTime;
	private long lastTime;
	private String lastLabel;
	private int longestLabel = 10;
	private long total = 0L;

	public static void init(String InitialLabel) {
		// The previous instance is kept in history instead of being discarded.
		if (stopWatch != null)
			history.add(stopWatch);

		stopWatch = new StopWatch();
		stopWatch.lapTable = new LinkedHashMap<String, Long>();
		stopWatch.lastTime = System.currentTimeMillis();

		// 初回ラップ時の比較対象
		stopWatch.initTime = stopWatch.lastTime;

		// 最初のラベルを読み込み
		stopWatch.lastLabel = InitialLabel;
		if (stopWatch.longestLabel < InitialLabel.length())
			stopWatch.longestLabel = InitialLabel.length();
	}

	public static void lap(String nextLabel) {
		long time = System.currentTimeMillis();
		Long preTime = stopWatch.lapTable.get(stopWatch.lastLabel);
		if (preTime == null)
			preTime = 0L;
		// Adds to any time already recorded for the label. Example: init("A") at 0 ms, lap("B") at
		// 30, lap("A") at 50 and report() at 70 give A = 30 + 20 = 50 and B = 20.
		long interval = preTime + (time - stopWatch.lastTime);
		stopWatch.lapTable.put(stopWatch.lastLabel, interval);
		stopWatch.lastTime = time;

		stopWatch.lastLabel = nextLabel;
		if (stopWatch.longestLabel < nextLabel.length())
			stopWatch.longestLabel = nextLabel.length();
	}

	public static void report() {
		// Closes the open section, which leaves "" as the current label, so a later lap records a
		// row with an empty label.
		lap("");
		long time = System.currentTimeMillis();
		// Pads labels to the longest one seen, at least 10 characters, e.g. "%-10s : %6d".
		String format = "%-" + stopWatch.longestLabel + "s : %6d";

		stopWatch.total = 0L;

		MLog.d("===================================================");
		for (Map.Entry<String, Long> record : stopWatch.lapTable.entrySet()) {
			String label = record.getKey();
			Long interval = record.getValue();
			MLog.d(format, label, interval);
			stopWatch.total += interval;
		}

		MLog.d("---------------------------------------------------");
		// Time since init not covered by any recorded section, such as the gap between the closing
		// lap and the time read just after it.
		MLog.d(format, "the other", (time - stopWatch.initTime)
				- stopWatch.total);
		MLog.d("---------------------------------------------------");
		MLog.d(format, "total", time - stopWatch.initTime);
		MLog.d("===================================================");
	}

	public static void reports() {
	}
}
