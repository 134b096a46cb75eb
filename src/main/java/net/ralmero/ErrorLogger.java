/*
 * Logs at error level under one fixed tag; the Throwable form uses the exception's string as the
 * message and keeps its stack trace.
 */
package net.ralmero;

import android.util.Log;

/**
 * Writes the native bridge's errors to the log.
 */
public final class ErrorLogger {
    public static final String TAG = "ralmero";

    public static void log(Throwable ex) {
        Log.e(TAG, String.valueOf(ex), ex);
    }

    public static void log(String message) {
        Log.e(TAG, message);
    }
}
