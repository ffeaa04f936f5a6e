package com.torlaVik.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Companion of the amber timer. The app only ever stops it (SetAmberActivity.stopAmberTime), so
 * it does no work of its own.
 */
public class AmberIntentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
