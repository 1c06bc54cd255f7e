/*
 * Writes SDK messages to logcat under one tag, at debug level by default or at error level on
 * request.
 */
package com.brarotra.sdk.internal.utils;

import android.util.Log;

public final class Logger {

    private static final String TAG = "BraroTra";

    private Logger() {
    }

    public static void log(String message) {
        log(message, false);
    }

    // The message may be null, as callers pass e.getMessage().
    public static void log(String message, boolean error) {
        if (error) {
            // String.valueOf turns a null message into the text null before it reaches Log.
            Log.e(TAG, String.valueOf(message));
        } else {
            Log.d(TAG, String.valueOf(message));
        }
    }
}
