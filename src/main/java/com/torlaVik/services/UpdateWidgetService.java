package com.torlaVik.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Widget updater for the amber countdown. The app only ever stops it (SetAmberActivity.stopAmberTime),
 * so it does no work of its own.
 */
public class UpdateWidgetService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
