/*
 * Thin static wrappers that pass tag and message straight to android.util.Log at error, warning,
 * info and debug level.
 */
package jp.valdefen.libs.logger;

import android.util.Log;

/**
 * ライブラリ共通のログ出力
 */
public final class Logger {
	public static void eLog(String tag, String message) {
		Log.e(tag, message);
	}

	public static void wLog(String tag, String message) {
		Log.w(tag, message);
	}

	public static void iLog(String tag, String message) {
		Log.i(tag, message);
	}

	public static void dLog(String tag, String message) {
		Log.d(tag, message);
	}
}
