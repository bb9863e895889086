package app.logging;

import android.util.Log;

/**
 * The app's one log: every part writes its trace lines here.
 */
public class Logger {
    private static final String TAG = "CameraConnect";

    public static void log(Object message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void debug(Object message) {
        Log.v(TAG, String.valueOf(message));
    }
}
