/*
 * Level-filtered wrappers over android.util.Log that share one static threshold.
 */
package com.telvinix.diag;

/**
 * The game's log over android.util.Log. A line passes when its priority is at least the level;
 * the default level drops debug lines.
 */
public class Log {
	/**
	 * Android's priorities rise DEBUG < INFO < WARN < ERROR. At the default INFO, d tests INFO <=
	 * DEBUG, which fails, so the line is dropped; setLogLevel(DEBUG) lets it through.
	 */
	private static int sLevel = android.util.Log.INFO;

	public static void setLogLevel(int level) {
		sLevel = level;
	}

	public static void d(String tag, String msg) {
		if (sLevel <= android.util.Log.DEBUG) android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (sLevel <= android.util.Log.INFO) android.util.Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (sLevel <= android.util.Log.WARN) android.util.Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (sLevel <= android.util.Log.ERROR) android.util.Log.e(tag, msg);
	}
}
