/*
 * Logs each debug or error line to logcat and, once the application exists, also appends it with a
 * D or E prefix to log.txt in the app's files directory.
 */
package com.sebbia.utils;

import com.syvavex.base.BaseApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes to android.util.Log and, while enabled, appends each line to the app's log file.
 */
public class Log {
	public static final boolean LOG_ENABLED = true;

	private static final String TAG = "Mahjong";

	public static void d(String message) {
		android.util.Log.d(TAG, message);
		append("D " + message);
	}

	public static void e(String message) {
		android.util.Log.e(TAG, message);
		append("E " + message);
	}

	public static File getLogFile() {
		return new File(BaseApplication.getInstance().getFilesDir(), "log.txt");
	}

	/**
	 * Synchronized so that lines from different threads do not interleave in the file; a failed
	 * write is reported only to logcat.
	 */
	private static synchronized void append(String line) {
		if (!LOG_ENABLED || BaseApplication.getInstance() == null) {
			return;
		}
		try (FileWriter writer = new FileWriter(getLogFile(), true)) {
			writer.write(line + "\n");
		} catch (IOException e) {
			android.util.Log.e(TAG, "Cannot write the log file", e);
		}
	}
}
