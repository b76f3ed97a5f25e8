/*
 * Wraps android.util.Log. The info, debug, warn and error methods write with a "### " prefix only
 * while debugEnabled is true, and the force variants always write the message without a prefix.
 */
package com.dranoto.sdk.util;

import android.util.Log;

public class LogUtil {
    /**
     * Compares two fixed literals, so the value is decided once when the class loads and never
     * changes at run time.
     */
    private final static boolean debugEnabled = "debug".equalsIgnoreCase("release");

    public static void info(String tag, String msg) {
        if(debugEnabled) {
            Log.i(tag, "### " + msg);
        }
    }

    public static void debug(String tag, String msg) {
        if(debugEnabled) {
            Log.d(tag, "### " + msg);
        }
    }

    public static void warn(String tag, String msg) {
        if(debugEnabled) {
            Log.w(tag, "### " + msg);
        }
    }

    public static void error(String tag, String msg) {
        if(debugEnabled) {
            Log.e(tag, "### " + msg);
        }
    }

    public static void forceInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void forceDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void forceWarn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void forceError(String tag, String msg) {
        Log.e(tag, msg);
    }
}
