/*
 * Appends timestamped lines to a log file under ServerConfig.ROOT_PATH, but only when a check file
 * exists there at class load; otherwise each call writes nothing. The static block runs init,
 * which opens the shared PrintStream that every level writes to alike, so the level methods differ
 * only in how they format the message. close releases the stream and clears inited, so that init
 * can reopen it.
 */
package com.sonyericsson.playnowchina.android.common.util;

import android.util.Log;

import com.sonyericsson.playnowchina.android.common.config.ServerConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志处理<BR>
 */
public class Logger {

	/**
	 * 输出日志
	 */
	private static PrintStream ps;
	/**
	 * 日志文件用于写入日志, 外部打印。
	 */
	private static final String log_file_for_write = ServerConfig.ROOT_PATH + "log.txt";
	/**
	 * 用于debug时置打开标志之用
	 */
	private static final String log_file_for_check = ServerConfig.ROOT_PATH + "check.txt";
	/**
	 * 用来进行debug开关的版本号
	 */
	private static final String debug_flag = "1";
	/**
	 * 是否支持输出日志
	 */
	private static boolean debugging = true;
	/**
	 * 标签
	 */
	private static String log_tag = "Playnow";
	/**
	 * 是否初始化过
	 */
	private static boolean inited = false;
	static {
		init();
	}

	/**
	 * 私有构造函数,不允许被实例化
	 */
	private Logger() {
	}

	/**
	 * 初始化参数
	 */
	static void init() {
		if (!inited) {
			initParams();
			if ("1".equals(debug_flag)) {
				try {
					// debugging starts true but is replaced by whether the check file exists, so
					// creating that file turns file logging on the next time the class loads.
					File file = new File(log_file_for_check);
					if (file != null) {
						debugging = file.exists();
					}
					if (debugging) {
						File f = new File(log_file_for_write);
						// mkdirs also returns false when the folder already exists; ps is still
						// null at this point, so logError writes nothing.
						if (!f.getParentFile().mkdirs()) {
							logError("mkdirs " + f.getParentFile().getAbsolutePath() + " failed.");
						}
						if ((!f.exists()) && (!f.createNewFile())) {
							logError("createNewFile " + log_file_for_check + " failed.");
						}
						// Append mode keeps the lines from earlier runs, and autoflush with UTF-8
						// encoding applies to every write.
						ps = new PrintStream(new FileOutputStream(f, true), true, "UTF-8");
					}
				} catch (Exception e) {
					// On failure the warning goes to logcat, and ps may stay null, which silences
					// all later writes.
					Log.w(log_tag, e.getMessage(), e);
				}
			}
			inited = true;
		}
	}

	static boolean isDebugging() {
		return debugging;
	}

	private static void initParams() {
	}

	public static void trace(String message) {
		log(message);
	}

	/**
	 * info print
	 * 
	 * @param tag
	 * @param message
	 * 
	 */
	public static void i(String tag, String message) {
		log(tag + ":" + (message == null ? "" : message));
	}

	/**
	 * debug print
	 * 
	 * @param tag
	 * @param message
	 * 
	 */
	public static void d(String tag, String message) {
		log(tag + ":" + (message == null ? "" : message));
	}

	/**
	 * debug print
	 * 
	 * @param message
	 * 
	 */
	public static void d(String message) {
		log(message == null ? "" : message);
	}

	/**
	 * verbose print
	 * 
	 * @param tag
	 * @param message
	 */
	public static void v(String tag, String message) {
		// Unlike d and i, a null message is not replaced, so v("T", null) writes T:null while
		// d("T", null) writes T:.
		log(tag + ":" + message);
	}

	/**
	 * warning print
	 * 
	 * @param tag
	 * @param message
	 */
	public static void w(String tag, String message) {
		log(tag + ":" + message);
	}

	/**
	 * error print
	 * 
	 * @param tag
	 * @param message
	 */
	public static void e(String tag, String message) {
		logError(tag + ":" + (message == null ? "" : message));
	}

	/**
	 * error print
	 * 
	 * @param tag
	 * @param message
	 * @param t
	 */
	public static void e(String tag, String message, Throwable t) {
		// Only the message is written; the tag does not appear in the line.
		logError(message == null ? "" : message);
		trace(t);
	}

	/**
	 * java run exception print <BR>
	 * 
	 * @param t
	 */
	private static void trace(Throwable t) {
		// Writes the throwable's string form, then one line per stack frame prefixed by at and a
		// tab; causes are not written.
		if (debugging) {
			logError(t);
			StackTraceElement[] ste = t.getStackTrace();
			for (int i = 0; i < ste.length; i++) {
				logError("  at:\t" + ste[i]);
			}
		}
	}

	private static void logError(Object m) {
		if (debugging && ps != null) {
			// Each line is the date and time down to milliseconds, two tabs, then the message,
			// flushed at once.
			ps.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(new Date()) + "\t\t" + m);
			ps.flush();
		}
	}

	private static void log(Object m) {
		if (debugging && ps != null) {
			ps.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(new Date()) + "\t\t" + m);
			ps.flush();
		}
	}

	private static void close() {
		if (ps != null) {
			try {
				ps.flush();
				ps.close();
			} catch (Exception e) {
				Log.e(log_tag, e.getMessage(), e);
			}
		}
		ps = null;
		// Clearing inited lets a later init call reopen the file.
		Logger.inited = false;
	}

	@Override
	protected void finalize() {
		Logger.close();
	}
}
