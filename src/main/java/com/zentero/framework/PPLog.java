/*
 * Thin pass-throughs to android.util.Log at debug and error level, taking a tag, a message and,
 * for errors, a throwable.
 */
package com.zentero.framework;

import android.util.Log;

public class PPLog {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
