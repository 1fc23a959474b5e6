/*
 * Sends every message to android.util.Log under one tag. The many method names are aliases that
 * end in verbose, debug, info, warn or error, and the Context overloads of show and d also post a
 * Toast.
 */
package net.dalrivik.portal.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Log output of the portal. showMessage and its variants also show the text to the user.
 */
public final class Logger {
    /**
     * All output shares this tag, so logcat can filter the portal's lines by it.
     */
    private static final String TAG = "Portal";

    public static void verbose(String msg) {
        Log.v(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String msg) {
        debug(msg);
    }

    public static void d(String msg) {
        debug(msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * String.valueOf turns a null Throwable into "null" instead of throwing. The Throwable is also
     * passed as the third argument, so its stack trace is logged.
     */
    public static void error(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void error(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    public static void logException(Throwable t) {
        error(t);
    }

    public static void logException(String msg, Throwable t) {
        error(msg, t);
    }

    public static void logError(Throwable t) {
        error(t);
    }

    public static void logError(String msg, Throwable t) {
        error(msg, t);
    }

    public static void logThrowable(Throwable t) {
        error(t);
    }

    public static void printStackTrace(Throwable t) {
        error(t);
    }

    public static void e(Throwable t) {
        error(t);
    }

    /**
     * Logs the text and shows it as a Toast; callable from any thread.
     */
    public static void showMessage(final Context context, final String msg) {
        // The text is logged at once on the calling thread. The Toast is posted to the main looper
        // because a Toast needs a Looper thread, so it appears later and the context is held until
        // then.
        debug(msg);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void show(Context context, String msg) {
        showMessage(context, msg);
    }

    /**
     * Unlike d(String), which only logs, this overload also shows a Toast.
     */
    public static void d(Context context, String msg) {
        showMessage(context, msg);
    }
}
