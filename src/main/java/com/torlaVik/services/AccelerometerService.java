/*
 * Base for the accelerometer watchers: onCreate registers the service itself on the default
 * accelerometer at game rate, onSensorChanged turns each reading into the vector length plus an
 * elapsedRealtime timestamp for the subclass's onAcceleration, and onDestroy unregisters it.
 */
package com.torlaVik.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.SystemClock;

/**
 * A service that listens to the accelerometer while it runs and hands each reading's magnitude
 * (m/s²) to onAcceleration. Base of FallDetectService and NoMovementService.
 */
public abstract class AccelerometerService extends Service implements SensorEventListener {
    private SensorManager sensorManager;

    @Override
    public void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and that runs
        // onCreate again, so the listener is registered anew.
        return START_STICKY;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Euclidean length of the three axes: a phone lying flat reads about (0, 0, 9.81), which
        // gives 9.81, so at rest the magnitude sits near gravity whatever the orientation.
        onAcceleration(Math.sqrt(x * x + y * y + z * z), SystemClock.elapsedRealtime());
    }

    /** One reading: its magnitude and the time it arrived (SystemClock.elapsedRealtime). */
    protected abstract void onAcceleration(double magnitude, long now);

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        // Without this the sensor manager would keep calling a destroyed service.
        sensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
