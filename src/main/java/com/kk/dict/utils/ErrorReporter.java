/*
 * Logs two kinds of unexpected case at error level under one tag; nothing else is done with them.
 */
package com.kk.dict.utils;

import android.util.Log;

/**
 * Writes unexpected values to the Android log.
 */
public class ErrorReporter {
    private static final String TAG = "ErrorReporter";
    
    public static void reportUnknownType(int type) {
        Log.e(TAG, "unknown type: " + type);
    }
    
    public static void reportUnknownResult() {
        Log.e(TAG, "unknown result");
    }
}
