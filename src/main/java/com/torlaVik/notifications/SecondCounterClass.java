package com.torlaVik.notifications;

import android.os.CountDownTimer;

import com.torlaVik.Util.CounterClass;

/**
 * The no-movement ("man down") countdown, built like CounterClass: one instance at a time and a
 * static "HH:MM:SS" remaining time that is null while no timer exists and "00:00:00" once it
 * has run out.
 */
public class SecondCounterClass extends CountDownTimer {
    /** Ticks come once a second whatever interval the callers pass. */
    private static final long TICK_MILLIS = 1000;
    private static SecondCounterClass instance;
    private static String fformatedTime;

    private SecondCounterClass(long millisInFuture) {
        super(millisInFuture, TICK_MILLIS);
    }

    /** The current timer, or null when there is none. */
    public static SecondCounterClass getInstance() {
        return instance;
    }

    /** Cancels any previous timer and creates a new one; the caller starts it. */
    public static SecondCounterClass initInstance(int millisInFuture, int interval) {
        if (instance != null) {
            instance.cancel();
        }
        instance = new SecondCounterClass(millisInFuture);
        return instance;
    }

    public static String getFFormatedTime() {
        return fformatedTime;
    }

    /** Marks the timer as idle (null). */
    public static void setFFormatedTime() {
        fformatedTime = null;
    }

    /** Drops the singleton, so getInstance returns null. */
    public void clear() {
        instance = null;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        fformatedTime = CounterClass.formatRemaining(millisUntilFinished);
    }

    /** Only records "00:00:00": the screen calls it by hand when it stops the timer. */
    @Override
    public void onFinish() {
        fformatedTime = "00:00:00";
    }
}
