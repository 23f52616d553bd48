/*
 * Writes the SDK's log lines to android.util.Log under one tag, with one method per level; all of
 * them share a single formatting helper.
 */
package cn.uc.librendr.lib.log;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log under one tag. A message is formatted only when
 * arguments are given.
 */
public final class Logger {

    private static final String TAG = "librendr";

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    /**
     * A null format logs the text "null" instead of failing. With no arguments the format is
     * logged as it stands, so debug("100%") logs "100%" and never reaches String.format.
     */
    private static String format(String format, Object[] args) {
        if (format == null) {
            return "null";
        }
        return (args == null || args.length == 0) ? format : String.format(format, args);
    }
}
