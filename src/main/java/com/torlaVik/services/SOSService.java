package com.torlaVik.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;

import com.torlaVik.Util.GlobalConstants;
import com.torlaVik.activity.RedAlertActivity;

import java.util.ArrayDeque;

/**
 * Phone-side SOS trigger: while running it counts power-button presses, seen as screen on/off
 * broadcasts (one broadcast = one press). Pref "pressdetectedlevel" "0" needs 3 presses within
 * 5 s, "1" needs 5. Reaching the count raises the red alert (Triggerfrom "SOS", redalert "2").
 */
public class SOSService extends Service {
    private static final long PRESS_WINDOW_MS = 5000;

    private final ArrayDeque<Long> pressTimes = new ArrayDeque<>();
    private BroadcastReceiver screenReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onPress();
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /** Records one press and raises the red alert when the level's count falls within the window. */
    private void onPress() {
        long now = SystemClock.elapsedRealtime();
        pressTimes.addLast(now);
        while (now - pressTimes.peekFirst() > PRESS_WINDOW_MS) {
            pressTimes.removeFirst();
        }
        SharedPreferences preferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        int needed = preferences.getString("pressdetectedlevel", "0").equals("1") ? 5 : 3;
        if (pressTimes.size() >= needed) {
            pressTimes.clear();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("Triggerfrom", "SOS");
            editor.putString("redalert", "2");
            editor.commit();
            Intent intent = new Intent(this, RedAlertActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
