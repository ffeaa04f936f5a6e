package com.torlaVik.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the device's last known position from LocationManager. It is a plain helper used with
 * `new`, not a Service: it works only through the Context it is given.
 */
public class GPSTracker {
    private final Context context;
    private Location location;

    public GPSTracker(Context context) {
        this.context = context;
        getLocation();
    }

    /**
     * Returns the last known fix from the GPS provider, else the network provider, else the
     * passive provider. Null when there is none or the location permission is missing.
     */
    public Location getLocation() {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            location = null;
        }
        return location;
    }

    /** Latitude of the last fix read, or 0.0 when there is none. */
    public double getLatitude() {
        return location != null ? location.getLatitude() : 0.0;
    }

    /** Longitude of the last fix read, or 0.0 when there is none. */
    public double getLongitude() {
        return location != null ? location.getLongitude() : 0.0;
    }
}
