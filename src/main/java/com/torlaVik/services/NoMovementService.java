package com.torlaVik.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.SensorManager;

import com.torlaVik.Util.GlobalConstants;
import com.torlaVik.notifications.SecondCounterClass;

/**
 * The "man down" watcher: movement on the accelerometer (magnitude more than 1.5 m/s² away from
 * gravity) restarts the running no-movement countdown with the stored minutes and seconds, so the
 * MAND alert fires only after that long without movement. Restarts happen at most once a second.
 */
public class NoMovementService extends AccelerometerService {
    private static final float MOVEMENT_THRESHOLD = 1.5f;
    private static final long RESTART_INTERVAL_MS = 1000;

    private long lastRestartTime = 0;

    @Override
    protected void onAcceleration(double magnitude, long now) {
        if (Math.abs(magnitude - SensorManager.GRAVITY_EARTH) > MOVEMENT_THRESHOLD
                && (lastRestartTime == 0 || now - lastRestartTime >= RESTART_INTERVAL_MS)) {
            restartCountdown(now);
        }
    }

    /** Restarts the countdown the way FallMoveDetectActivity.startTimer starts it; no countdown, no restart. */
    private void restartCountdown(long now) {
        SecondCounterClass counter = SecondCounterClass.getInstance();
        if (counter == null) {
            return;
        }
        lastRestartTime = now;
        try {
            SharedPreferences preferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
            int selectMin = Integer.parseInt(preferences.getString("selectedminute", ""));
            int selectSec = Integer.parseInt(preferences.getString("selectedsecond", ""));
            counter.cancel();
            int timemillis = 1000 * 60 * selectMin;
            int timesec = 1000 * selectSec;
            SecondCounterClass.initInstance(timemillis + timesec, selectMin + selectSec).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
