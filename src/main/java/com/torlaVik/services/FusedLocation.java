package com.torlaVik.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.torlaVik.Util.GlobalConstants;

/**
 * A plain helper, not a Service: creating it reads the last known fix through GPSTracker and, when
 * there is one, stores it in currentLATTITUDE/currentLONGITUDE, which every signal sender reads.
 */
public class FusedLocation {

    public FusedLocation(Context context) {
        Location location = new GPSTracker(context).getLocation();
        if (location != null) {
            SharedPreferences preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("currentLATTITUDE", String.valueOf(location.getLatitude()));
            editor.putString("currentLONGITUDE", String.valueOf(location.getLongitude()));
            editor.commit();
        }
    }
}
