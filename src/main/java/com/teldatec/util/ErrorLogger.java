/*
 * Writes an info-level logcat line "method : message" under the given tag.
 */
package com.teldatec.util;

import android.util.Log;

public class ErrorLogger {

    public static void logInfo(String tag, String method, String message) {
        Log.i(tag, method + " : " + message);
    }
}
