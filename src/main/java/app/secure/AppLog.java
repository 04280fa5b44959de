/*
 * Forwards each call unchanged to android.util.Log at the matching priority, from verbose through
 * error; errorWithTrace also passes the throwable so its stack trace is logged.
 */
package app.secure;

import android.util.Log;

/**
 * Static log helpers over android.util.Log.
 */
public final class AppLog {

    /**
     * The private constructor keeps the class static-only.
     */
    private AppLog() {
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void errorWithTrace(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
