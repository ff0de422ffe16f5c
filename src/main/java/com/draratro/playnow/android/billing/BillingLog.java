package com.draratro.playnow.android.billing;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logs to logcat always; mirrors to a file only when debug_flag is "1" in the configuration and
 * the check file exists.
 */
final class BillingLog {

	private static String logFilePath;
	private static String checkFilePath;
	private static boolean debugging = false;
	private static String tag = "Sony";
	private static PrintStream logWriter;
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
	private static boolean initialized = false;

	static {
		loadConfig();
	}

	private static String debugFlag;

	/**
	 * Runs once per class load; the initialized flag makes repeat calls no-ops until finalize
	 * clears it.
	 */
	static void loadConfig() {
		if (!initialized) {
			try {
				// change the log tag if configuration file contains the "log_tag" field
				String tmp = PropertyLoader.getValue("log_tag");
				if (tmp != null && tmp.length() > 0)
					tag = tmp;
				// get the path of the file whose existence enables debugging
				checkFilePath = PropertyLoader.getValue("log_file_for_check");
				// get the path of the file to record the log
				logFilePath = PropertyLoader.getValue("log_file_for_write");
				// get the debug_flag value in the configuration file to determine whether open the debug switch
				// open the debug switch only if debug_flag = 1
				BillingLog.debugFlag = PropertyLoader.getValue("debug_flag").trim();
				// A missing debug_flag makes trim throw, which the catch below absorbs, leaving
				// debugging off.
				Log.d(tag, "debug_flag:" + BillingLog.debugFlag);
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}

			if ("1".equals(BillingLog.debugFlag)) {
				Log.d(tag, "Log.debug_flag=1");
				try {
					File checkFile = new File(checkFilePath);
					debugging = checkFile.exists();
					Log.d(tag, "debugging=" + debugging);

					if (debugging) {
						File fout = new File(logFilePath);
						// Creates missing parent folders so the append stream can open; a path
						// with no parent folder throws here and disables file output.
						fout.getParentFile().mkdirs();
						if (!fout.exists()) {
							fout.createNewFile();
						}
						// Opened in append mode, so the file keeps growing across runs.
						logWriter = new PrintStream(new FileOutputStream(fout, true));
					}
				} catch (Exception e) {
					debugging = false;
					Log.w(tag, e.getMessage(), e);
				}
			}
			// Holds false when the flag or check file is absent or opening the file
			// failed.
			if (debugging) {
				Log.d(tag, "Log in debug mode");
			} else {
				Log.d(tag, "Log not in debug mode");
			}
			initialized = true;
		}
	}

	/**
	 * write message into log file
	 * 
	 * @param level level of the message
	 * @param message
	 */
	private static void writeLog(LogLevel level, String message) {
		// Every file write is skipped unless initialization turned debugging on.
		if (!debugging)
			return;
		try {
			StringBuffer sb = new StringBuffer(dateFormat.format(new Date()));
			if (LogLevel.DEBUG == level) {
				sb.append("  [DEBUG]");
			} else if (LogLevel.INFO == level) {
				sb.append("   [INFO]");
			} else if (LogLevel.ENCRYPT == level) {
				sb.append("[ENCRYPT]");
			} else {
				// Nine spaces keep untagged lines aligned with the widest tag, "[ENCRYPT]".
				sb.append("         ");
			}
			sb.append("\t\t").append(message);
			logWriter.println(sb.toString());
			logWriter.flush();
		} catch (Exception e) {
			Log.e(tag, "write to log file error Happened", e);
		}
	}

	/**
	 * Writes the message, the throwable, then one line per stack frame; a null throwable throws
	 * here.
	 */
	private static void writeLogError(LogLevel level, String message, Throwable t) {
		if (!debugging) {
			return;
		}

		writeLog(level, message);
		writeLog(level, t.toString());
		StackTraceElement[] elements = t.getStackTrace();
		for (StackTraceElement element : elements) {
			writeLog(LogLevel.NONE, "  at:\t" + element);
		}
	}

	static void debug(String message) {
		Log.d(tag, message);
		writeLog(LogLevel.DEBUG, message);
	}

	static void debugWithError(String message, Throwable t) {
		Log.d(tag, message, t);
		writeLogError(LogLevel.DEBUG, message, t);
	}

	/**
	 * Reverses the bytes, swaps each byte's nibbles, then Base64-encodes; e.g. bytes 0x12 0x34
	 * become 0x43 0x21. Uses the platform default charset.
	 */
	static void writeEncrypted(String msg) {

		byte[] str = msg.getBytes();

		byte[] output = new byte[str.length];
		// reverse the byte order
		for (int i = str.length - 1; i >= 0; i--) {
			output[str.length - 1 - i] = str[i];
		}

		// swap the higher 4 bits and lower 4 bits of each byte
		for (int i = 0; i < output.length; i++) {
			// Masking with 0xf0 before shifting avoids sign extension on negative bytes.
			output[i] = (byte) (((output[i] & 0x0f) << 4) | ((output[i] & 0xf0) >> 4));
		}
		// encode
		msg = Base64Encoder.encode(output);

		writeLog(LogLevel.ENCRYPT, msg);
	}

	/**
	 * Writes to the file only, never to logcat.
	 */
	static void infoWithError(String message, Throwable exception) {
		writeLogError(LogLevel.INFO, message, exception);
	}

	static boolean isDebugging() {
		return debugging;
	}

	static void info(String message) {
		writeLog(LogLevel.INFO, message);
	}

	/**
	 * Tears down static state, so the next loadConfig call re-reads the configuration.
	 */
	@Override
	protected final void finalize() {
		if (logWriter != null) {
			try {
				logWriter.flush();
				logWriter.close();
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}
		}

		logWriter = null;
		initialized = false;
		debugging = false;
	}
}
