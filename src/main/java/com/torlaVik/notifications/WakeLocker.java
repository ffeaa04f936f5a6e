package com.torlaVik.notifications;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the device: acquire turns the screen on and holds the lock, release lets it go.
 */
public class WakeLocker {
    private static PowerManager.WakeLock wakeLock;

    public static synchronized void acquire(Context context) {
        release();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "OrbisRedAlert:WakeLocker");
        wakeLock.acquire();
    }

    public static synchronized void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }
}
