/*
 * Implements Logger by passing each call straight to android.util.Log at the matching level:
 * debug, warning, or error with its Throwable.
 */
package com.dalnolin.mediakit.log;

import android.util.Log;

/**
 * Writes to android.util.Log.
 */
public class DefaultLogger implements Logger {

    @Override
    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void warning(String tag, String message) {
        Log.w(tag, message);
    }

    @Override
    public void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
