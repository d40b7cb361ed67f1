/*
 * Thin wrappers over android.util.Log that put every SDK message under one tag, one pair of
 * methods per level, with and without a throwable, so callers never pass a tag themselves.
 */
package com.ad4screen.sdk;

/**
 * The SDK's log: every part writes through it, under one tag.
 */
public final class Log {

    /**
     * Callers tell their part apart inside the message instead, with a prefix such as "A4S|" or
     * "GeofenceManager|" before the text.
     */
    private static final String TAG = "A4S";

    private Log() {
    }

    public static void debug(String message) {
        android.util.Log.d(TAG, message);
    }

    /**
     * The platform log appends the throwable's stack trace after the message.
     */
    public static void debug(String message, Throwable throwable) {
        android.util.Log.d(TAG, message, throwable);
    }

    public static void info(String message) {
        android.util.Log.i(TAG, message);
    }

    public static void info(String message, Throwable throwable) {
        android.util.Log.i(TAG, message, throwable);
    }

    public static void warn(String message) {
        android.util.Log.w(TAG, message);
    }

    public static void warn(String message, Throwable throwable) {
        android.util.Log.w(TAG, message, throwable);
    }

    public static void error(String message) {
        android.util.Log.e(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        android.util.Log.e(TAG, message, throwable);
    }

    /**
     * Details of the SDK's inner workings, the most verbose level.
     */
    public static void internal(String message) {
        android.util.Log.v(TAG, message);
    }

    public static void internal(String message, Throwable throwable) {
        android.util.Log.v(TAG, message, throwable);
    }
}
