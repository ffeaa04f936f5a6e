package com.torlaVik.networking;

import android.os.Handler;
import android.os.Looper;

/**
 * The two main-thread handlers shared by the amber screen and the coordinates service: the main
 * one runs the pre-alert notification loop, the sub one the countdown tick. clearInstance drops
 * both, so the next get makes new ones.
 */
public class MainTimerHandler {
    private static Handler mainInstance;
    private static Handler subInstance;

    public static synchronized Handler getMainInstance() {
        if (mainInstance == null) {
            mainInstance = new Handler(Looper.getMainLooper());
        }
        return mainInstance;
    }

    public static synchronized Handler getSubInstance() {
        if (subInstance == null) {
            subInstance = new Handler(Looper.getMainLooper());
        }
        return subInstance;
    }

    public static synchronized void clearInstance() {
        mainInstance = null;
        subInstance = null;
    }
}
