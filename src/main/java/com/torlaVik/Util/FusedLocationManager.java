package com.torlaVik.Util;

import android.content.Context;

import com.torlaVik.services.GPSTracker;

/**
 * Process-wide access to the device's last known position, read through GPSTracker.
 */
public class FusedLocationManager {
    private static FusedLocationManager instance;
    private final GPSTracker gpsTracker;

    private FusedLocationManager(Context context) {
        gpsTracker = new GPSTracker(context.getApplicationContext());
    }

    public static synchronized FusedLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new FusedLocationManager(context);
        }
        return instance;
    }

    /** Latitude of the latest fix, or 0.0 when there is none. */
    public double getLatitude() {
        gpsTracker.getLocation();
        return gpsTracker.getLatitude();
    }

    /** Longitude of the latest fix, or 0.0 when there is none. */
    public double getLongitude() {
        gpsTracker.getLocation();
        return gpsTracker.getLongitude();
    }
}
