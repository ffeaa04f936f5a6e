package com.torlaVik.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.IBinder;

import com.torlaVik.Util.GlobalConstants;
import com.torlaVik.networking.UpdateLocationSignal;

/**
 * Periodic position update for GPS criterion "3": each run sends the current fix as a "PUD" signal
 * and re-arms its own one-shot alarm, then stops. The alarm is the same PendingIntent that
 * LoginActivity and OrbisActivity.schedulePudUpdate arm (request code 0, flags 0), so arming it
 * again replaces the pending one.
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
            try {
                latitude = Double.parseDouble(preferences.getString("currentLATTITUDE", ""));
                longitude = Double.parseDouble(preferences.getString("currentLONGITUDE", ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        UpdateLocationSignal.sendUpdateSignal(this, latitude, longitude);
        resetAlarm(preferences);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Arms the next run one PUD interval from now, with the interval rule of
     * OrbisActivity.schedulePudUpdate: PUD_TIMER in minutes, 15 minutes when missing, empty or "0".
     */
    private void resetAlarm(SharedPreferences preferences) {
        try {
            String pudTimer = preferences.getString("PUD_TIMER", "");
            int actualPudTime;
            if (pudTimer != null && !pudTimer.isEmpty() && !pudTimer.equalsIgnoreCase("0")) {
                actualPudTime = Integer.valueOf(pudTimer) * 60 * 1000;
            } else {
                actualPudTime = 15 * 60 * 1000;
            }
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, new Intent(this, UpdateLocationIntentService.class), 0);
            // minSdk is 23, so the Doze-proof exact alarm is always available.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + actualPudTime, pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
