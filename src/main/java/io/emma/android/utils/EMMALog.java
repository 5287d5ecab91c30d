/*
 * Static logging front end writing every message under one tag; debug and info output follow the
 * mutable debugMode flag, while warnings and errors ignore it.
 */
package io.emma.android.utils;

import android.util.Log;

import io.emma.android.controllers.EMMAKeysController;

/**
 * d and i print only in debug mode; w and e always print.
 */
public class EMMALog {
    /**
     * Resolved once during class initialisation, so EMMAKeysController must work before the first
     * log call of any level.
     */
    private static final String TAG = EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.LOGTAG);
    /**
     * Read on every d and i call, so changing it affects the next message.
     */
    public static boolean debugMode = false;

    public static void d(String msg) {
        if (debugMode) Log.d(TAG, msg);
    }

    public static void i(String msg) {
        if (debugMode) Log.i(TAG, msg);
    }

    public static void i(String msg, Throwable t) {
        if (debugMode) Log.i(TAG, msg, t);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    /**
     * Uses the throwable's toString as the message text.
     */
    public static void e(Throwable t) {
        Log.e(TAG, t.toString(), t);
    }
}
