/*
 * Sends position updates only while the device is moving. onCreate asks Google Play services for
 * activity recognition every 30 s through a PendingIntent aimed at this same service, so each
 * recognition result arrives as another onStartCommand. There the most probable activity is
 * checked and, unless it is STILL, the last position stored in preferences goes out through
 * UpdateLocationSignal. No fresh fix is taken here: the coordinates are whatever FusedLocation or
 * another writer last stored.
 */
package com.torlaVik.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.torlaVik.Util.GlobalConstants;
import com.torlaVik.networking.UpdateLocationSignal;

/**
 * Activity-based position updates (GPS criterion "4"): asks Google Play services for activity
 * recognition results, delivered back to this service. When the most probable activity is
 * anything but STILL, the stored position is sent as a "PUD" update. Without Play services the
 * request fails and is only logged.
 */
public class BackgroundDetectedActivitiesService extends Service {
    private static final String TAG = "BackgroundActivities";
    /**
     * Requested spacing of recognition results: 30 * 1000 = 30 000 ms.
     */
    private static final long DETECTION_INTERVAL_MS = 30 * 1000;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // An explicit intent to this class with request code 1: results come back by starting
            // this service, so it both makes the request and receives the answers.
            PendingIntent pendingIntent = PendingIntent.getService(this, 1,
                    new Intent(this, BackgroundDetectedActivitiesService.class), 0);
            ActivityRecognition.getClient(this)
                    .requestActivityUpdates(DETECTION_INTERVAL_MS, pendingIntent)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            Log.d(TAG, "Activity updates requested");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e(TAG, "Activity updates not available: " + e);
                        }
                    });
        } catch (Exception e) {
            // Any error while building or sending the request is only printed, and the service
            // stays up without ever getting results.
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starts that carry no recognition result, such as the first plain start or a sticky
        // restart with a null intent, do nothing.
        if (intent != null && ActivityRecognitionResult.hasResult(intent)) {
            DetectedActivity activity = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();
            if (activity.getType() != DetectedActivity.STILL) {
                try {
                    SharedPreferences preferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
                    // A missing key returns the empty default, which parseDouble rejects with
                    // NumberFormatException; the catch below then skips the send, so nothing goes
                    // out until a position has been stored.
                    double latitude = Double.parseDouble(preferences.getString("currentLATTITUDE", ""));
                    double longitude = Double.parseDouble(preferences.getString("currentLONGITUDE", ""));
                    UpdateLocationSignal.sendUpdateSignal(this, latitude, longitude);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Sticky so that the service is back to receive the next recognition intent if it is
        // killed between deliveries.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
