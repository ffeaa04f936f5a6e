/*
 * Runs once per alarm. It takes a last-known fix from GPSTracker and falls back to the coordinates
 * stored in preferences, sends them through UpdateLocationSignal, books the next alarm through
 * OrbisActivity.schedulePudUpdate and stops. Since each run books the next one, the periodic chain
 * lasts only as long as every run reaches that scheduling call.
 */
package com.torlaVik.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.IBinder;

import com.torlaVik.Util.GlobalConstants;
import com.torlaVik.activity.OrbisActivity;
import com.torlaVik.networking.UpdateLocationSignal;

/**
 * Periodic position update for GPS criterion "3": each run sends the current fix as a "PUD" signal
 * and re-arms its own one-shot alarm (OrbisActivity.schedulePudUpdate), then stops.
 */
public class UpdateLocationIntentService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences preferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        double latitude = 0.0;
        double longitude = 0.0;
        Location location = new GPSTracker(this).getLocation();
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        } else {
            // If the stored strings are absent or unparsable, the exception leaves both values at
            // their 0.0 defaults, and that pair is still sent.
            try {
                latitude = Double.parseDouble(preferences.getString("currentLATTITUDE", ""));
                longitude = Double.parseDouble(preferences.getString("currentLONGITUDE", ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        UpdateLocationSignal.sendUpdateSignal(this, latitude, longitude);
        OrbisActivity.schedulePudUpdate(this);
        // stopSelf(startId) stops only if no newer start has arrived meanwhile; START_NOT_STICKY
        // means a killed run is not restarted, and the next alarm starts a fresh one.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
