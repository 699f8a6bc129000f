/*
 * Static wrappers over android.util.Log that do nothing while the shared isLoggingDisabled flag is
 * set; otherwise each forwards its arguments to the matching Log method and returns that method's
 * result.
 */
package com.dranetec.sdk.logger;

import android.util.Log;

public class HTLogger {
    /**
     * Read on every call by every method; it starts true, so nothing is logged until some code
     * sets it to false.
     */
    public static boolean isLoggingDisabled = true;

    public static int v(String tag, String msg) {
        // Returning 0 keeps the int result without touching Log.
        if (isLoggingDisabled) {
            return 0;
        } else {
            return Log.v(tag, msg);
        }
    }

    public static int d(String tag, String msg) {
        if (isLoggingDisabled) {
            return 0;
        } else {
            return Log.d(tag, msg);
        }
    }

    public static int i(String tag, String msg) {
        if (isLoggingDisabled) {
            return 0;
        } else {
            return Log.i(tag, msg);
        }
    }

    public static int w(String tag, String msg) {
        if (isLoggingDisabled) {
            return 0;
        } else {
            return Log.w(tag, msg);
        }
    }

    public static int e(String tag, String msg) {
        if (isLoggingDisabled) {
            return 0;
        } else {
            return Log.e(tag, msg);
        }
    }

    public static int e(String tag, String msg, Throwable tr) {
        if (isLoggingDisabled) {
            return 0;
        } else {
            return Log.e(tag, msg, tr);
        }
    }

    public static int e(Throwable tr) {
        if (isLoggingDisabled) {
            return 0;
        } else {
            // Uses the fixed tag HTLogger and the throwable's message as text, so tr must not be
            // null when logging is on.
            return Log.e("HTLogger", tr.getMessage(), tr);
        }
    }

    public static int w(String tag, String msg, Throwable tr) {
        if (isLoggingDisabled) {
            return 0;
        } else {
            return Log.w(tag, msg, tr);
        }
    }
}
