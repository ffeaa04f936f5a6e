package com.torlaVik.networking;

import android.os.Handler;
import android.os.Looper;

/**
 * The main-thread handler shared by every FallMoveDetectActivity instance for the no-movement
 * countdown tick. clearInstance drops it, so the next get makes a new one.
 */
public class FallHandler {
    private static Handler subFallInstance;

    public static synchronized Handler getSubFallInstance() {
        if (subFallInstance == null) {
            subFallInstance = new Handler(Looper.getMainLooper());
        }
        return subFallInstance;
    }

    public static synchronized void clearInstance() {
        subFallInstance = null;
    }
}
