/*
 * Static wrappers that forward each call unchanged to android.util.Log at the same level, the
 * Throwable variants passing the error along so its stack trace is logged.
 */
package com.evderex.mobile.utils;

import android.util.Log;

/**
 * The SDK's logging, over android.util.Log.
 */
public class DYLog {

    /**
     * No environment check, unlike helper.BluLog.d.
     */
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void d(String tag, String message, Throwable error) {
        Log.d(tag, message, error);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void w(String tag, String message, Throwable error) {
        Log.w(tag, message, error);
    }
}
