/*
 * Formats log messages, writes them to logcat and/or an append-only file according to a bit mask,
 * and queues them for upload to a log server. A main-looper Handler sends queued entries in
 * batches: on a timer set through update, at once for errors when no timer is set, or when the
 * queue reaches 200 entries. Upload runs on its own named thread, whose log lines stay out of the
 * queue. iStart and iEnd pair timestamps in 16 slots to log elapsed milliseconds.
 */
package jp.co.selrolix.moraroid.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.co.selrolix.moraroid.activity.download.utils.IOUtils;
import jp.co.selrolix.moraroid.bean.meta.BaseResBean;
import jp.co.selrolix.moraroid.bean.meta.TerminalLogParamBean;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MoraHttpController;

public class MLog {
	public static final String LOG_TAG = "Mora";
	public static final String LOG_TAG_MEDIA = "Mora-m";
	public static final String LOG_TAG_REMOTE = "Mora-r";
	
	
	private static final File FILE = new File("/sdcard/moratouch/mora.log");
	private static String logTag = LOG_TAG;
	

	/** ログ出力しない */
	public static final int LOG_KIND_NONE = 0;
	/** ログ出力LogCat */
	public static final int LOG_KIND_LOGCAT = 1;
	/** ログ出力ファイル */
	public static final int LOG_KIND_LOGFILE = 2;
	/** ログ出力LogCatとファイル */
	public static final int LOG_KIND_LOGCAT_LOGFILE = 3;

	/**
	 * Bit mask: bit 1 selects logcat and bit 2 the file, so LOG_KIND_LOGCAT_LOGFILE (3) enables
	 * both; the default 0 writes nowhere, yet messages are still cached for upload.
	 */
	private static int mLogKind;
	private static boolean dispHeap = false;

	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	static DecimalFormat df = new DecimalFormat("[heap:0,000kB]");

	public static void d(String format, Object... args) {
		writeLog(Log.DEBUG, format, null, args);
	}

	public static void i(String format, Object... args) {
		writeLog(Log.INFO, format, null, args);
	}

	public static void i(String format, Throwable cause, Object... args) {
		writeLog(Log.INFO, format, cause, args);
	}

	public static void w(String format, Object... args) {
		writeLog(Log.WARN, format, null, args);
	}

	public static void w(String format, Throwable cause, Object... args) {
		writeLog(Log.WARN, format, cause, args);
	}

	public static void e(String format, Object... args) {
		writeLog(Log.ERROR, format, null, args);
	}

	public static void e(String format, Throwable cause, Object... args) {
		writeLog(Log.ERROR, format, cause, args);
	}

	public static void setLogKind(int kind) {
		mLogKind = kind;
	}

	/**
	 * ヒープ情報を表示させるかどうか
	 * @param enable
	 */
	public static void setDispHeap(boolean enable) {
		dispHeap = enable;
	}

	private static final int MAX_CHECK_TIME = 16;
	/**
	 * iStart fills the lowest free slot and iEnd frees the highest used one, so nested
	 * measurements pair last-in first-out.
	 */
	private static long[] startTime = new long[MAX_CHECK_TIME];
	static {
		// -1は未使用スロット
		for (int i = 0; i < MAX_CHECK_TIME; i++) {
			startTime[i] = -1;
		}
	}

	/**
	 * 時間計測開始start
	 * @param message
	 */
	public static void iStart(final String message) {
		if (mLogKind == LOG_KIND_NONE) return;
		for(int i = 0; i < MAX_CHECK_TIME; i ++) {
			if(startTime[i] == -1) {
				// When all 16 slots are busy no start is recorded, but the start line is still
				// logged.
				startTime[i] = System.currentTimeMillis();
				break;
			}
		}
		i("==start checkTime== " + message);
		return;
	}
	/**
	 * 時間計測終了
	 * @param message
	 */
	public static void iEnd(final String message) {
		if (mLogKind == LOG_KIND_NONE) return;
		long time = 0;
		for (int i = MAX_CHECK_TIME - 1; i >= 0; i --) {
			if (startTime[i] != -1) {
				long endTime = System.currentTimeMillis();
				// If no slot is in use, time stays 0 and "0(ms)" is logged.
				time = (endTime - startTime[i]);
				startTime[i] = -1;
				break;
			}
		}
		i("==end checkTime " + time + "(ms) == " + message);
		return;
	}

	private static void writeLog(int level, String format, Throwable cause, Object... args) {
		PrintWriter pWriter = null;
		try {
			// With no arguments the format string is used verbatim, so a message containing '%' is
			// not run through String.format.
			if (args != null && args.length != 0) {
				format = String.format(format, args);
			}
			String __message = format;
			if(dispHeap) {
				long usedHeap = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
				// The pattern keeps at least four digits: 524,288 bytes used gives 512 and the
				// prefix "[heap:0,512kB]".
				__message = df.format(usedHeap / 1024) + format;
			}
			if (cause != null) {
				__message = __message + "\n" + Log.getStackTraceString(cause);
			}
			final String message = "[" + Thread.currentThread().getName() + "] " + __message;

			// Example: kind 3 passes both tests (3 & 2 and 3 & 1 are nonzero); kind 1 reaches
			// logcat only.
			if ((mLogKind & LOG_KIND_LOGFILE) > 0) {
				final File parentDir = FILE.getParentFile();
				if (!parentDir.exists()) parentDir.mkdirs();
				if ((parentDir.exists())) {
					// The file is reopened in append mode for each message, and the writer is
					// handed to IOUtils.close in the finally block.
					pWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(FILE, true)));
					pWriter.printf("%s [%-5s] [%-6s] %s\n", SDF.format(new Date()), level(level), logTag, message);
				}
			}
			if ((mLogKind & LOG_KIND_LOGCAT) > 0) {
				Log.println(level, logTag, message);
			}
			cacheLogForPost(level, message, cause);
		} catch (Exception e) {
			// Any exception, including a bad format or an unwritable file, is printed and
			// swallowed, so it does not reach the caller.
			e.printStackTrace();
		} finally {
			IOUtils.close(pWriter);
		}
	}

	private static int terminalLogInterval = 0;
	private static int MESSAGE_CRON = 1;
	private static int MESSAGE_TIMELY = 2;
	private static boolean canTimelySend = true;
	private static String amsUserId;
	
	/**
	 * ログ送信間隔を設定する
	 * 未設定だった場合は定期送信を開始する
	 * @param time
	 */
	public static void update(int time) {
		// Only a call made while the interval is zero schedules a CRON message; later calls just
		// change the delay used when dispatchMessage reschedules. Example: update(60000) then
		// update(30000) sends the first batch after 60 s, then every 30 s.
		if (terminalLogInterval == 0) {
			logPostHandler.sendEmptyMessageDelayed(MESSAGE_CRON, time);
		}
		terminalLogInterval = time;
	}

	/**
	 * amsUserIdをセットする
	 * ログをpostするまで保持
	 */
	public static void setAmsUserId(String amsUserId) {
		MLog.amsUserId = amsUserId;
	}
	
	/**
	 * ログのプレフィックスを変更する
	 */
	public static void setLogTag(String logTag) {
		MLog.logTag = logTag;
	}

	public static int getTerminalLogInterval() {
		return terminalLogInterval ;
	}
	
	/**
	 * ログをキャッシュする
	 * @param level 優先順位
	 * @param msg ログメッセージ
	 * @param cause 例外
	 */
	private static void cacheLogForPost(int level, String msg, Throwable cause) {
		// The post's own logging is not cached, or every post would fill the cache for the next.
		if (POST_THREAD_NAME.equals(Thread.currentThread().getName())) return;
		/** post不要な時以外はここで制御 */
		if (terminalLogInterval == 0) {
			// Without a timer only errors are queued, each one triggering an immediate send; other
			// levels are never uploaded.
			if (Log.ERROR == level) {
				addCache(level, msg, cause);
				// 即時メッセージを呼び出して、即時指定サーバーPOST
				logPostHandler.sendEmptyMessage(MESSAGE_TIMELY);
			}
		}else {
			// With a timer every level is queued and waits for the CRON or size-triggered send.
			addCache(level, msg, cause);
		}
	}

	static TerminalLogParamBean logParamBean;
	private static ArrayList<TerminalLogParamBean.LogBean> logList = new ArrayList<TerminalLogParamBean.LogBean>();
	private static final int MAX_CACHE = 200;
	private static final String POST_THREAD_NAME = "MLogPost";

	private static void addCache(int level, String msg, Throwable cause) {
		try {
		TerminalLogParamBean.LogBean bean = new TerminalLogParamBean.LogBean();
		StringWriter sWriter = new StringWriter();
		PrintWriter pWriter = new PrintWriter(sWriter);
		try {
			pWriter.printf("%s [%-5s] [%-6s] [%10s] %s", SDF.format(new Date()), level(level), logTag, amsUserId, msg);
			if (cause != null) {
				pWriter.println();
				cause.printStackTrace(pWriter);
			}
		} finally {
			pWriter.close();
		}

		bean.amsUserId = amsUserId;
		bean.priority = level;
		bean.log = sWriter.toString();
		synchronized (logList) {
		logList.add(bean);
		// canTimelySend lets only one size-triggered message be pending; dispatchMessage sets it
		// back to true when it drains the list.
		if (logList.size() >= MAX_CACHE && canTimelySend) {
			canTimelySend = false;
			logPostHandler.sendEmptyMessage(MESSAGE_TIMELY);
		}
		}
		}catch(Exception e) {
			return;//何もしない
		}
	}

	/**
	 * 溜まったログをサーバーへPOSTし、配列の中身は削除する
	 * 定期メッセージの場合は次回の送信を予約する
	 */
	private static Handler logPostHandler = new Handler(Looper.getMainLooper()) {
		// Overriding dispatchMessage sends every message, CRON or TIMELY, down the same drain
		// path; only the rescheduling at the end looks at msg.what.
		@Override
		public void dispatchMessage(Message msg) {
			// ***即時***
			if (logList.size() > 0) {
				try {
					logParamBean = new TerminalLogParamBean();
					final TerminalLogParamBean postBean = logParamBean;
					// Entries move into a fresh bean and the list is cleared under the lock
					// addCache uses, so entries added meanwhile wait for the next send.
					synchronized (logList) {
						for (TerminalLogParamBean.LogBean log : logList) {
							postBean.logList.add(log);
						}
						canTimelySend = true;
						logList.clear();
					}
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Util.L("--------------------------------------------------------------------------------------------------------------------------");
								// The response and any exception are ignored; since the list was
								// already cleared, a failed post drops that batch.
								new MoraHttpController(Http.Method.POST, Property.getMapfServer(), Property.getTerminalLogDo(), postBean).getBean(BaseResBean.class);
							} catch (Exception e) {
							}
						}
					}, POST_THREAD_NAME);
					thread.join();
					thread.start();
				} catch (Exception e) {
				}
			}
			// ***定期***
			if (terminalLogInterval > 0) {
				// Only CRON messages reschedule, so TIMELY sends never start another timer chain.
				if (msg.what == MESSAGE_CRON) {
					logPostHandler.sendEmptyMessageDelayed(MESSAGE_CRON, terminalLogInterval);
				}
			}
		}
	};

	/**
	 * Maps Android priority constants to names for file and upload lines; any unknown value is
	 * labeled DEBUG.
	 */
	private static String level(int level) {
		switch (level) {
		case Log.ASSERT:
			return "ASSERT";
		case Log.ERROR:
			return "ERROR";
		case Log.WARN:
			return "WARN";
		case Log.INFO:
			return "INFO";
		case Log.VERBOSE:
			return "VERBOSE";
		case Log.DEBUG:
		default:
			return "DEBUG";
		}
	}
}
