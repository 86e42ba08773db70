package com.kk.dict.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be had here: each call is written to the
 * Android log and nothing is sent.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    
    public static void onResume(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }
    
    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }
    
    public static void onEvent(Context context, String event) {
        Log.d(TAG, "event " + event);
    }
}
