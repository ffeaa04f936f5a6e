package com.torlaVik.Util;

import android.os.CountDownTimer;

import java.util.Locale;

/**
 * The amber countdown. One instance at a time; its remaining time is kept in a static
 * "HH:MM:SS" string that screens and services poll. The string is null while no timer is
 * active and "00:00:00" once the timer has run out; the expiry work belongs to the pollers.
 */
public class CounterClass extends CountDownTimer {
    /**
     * Ticks come once a second whatever interval the callers pass (they pass the selected minutes
     * plus hours), so the string steps through every whole second.
     */
    private static final long TICK_MILLIS = 1000;
    private static CounterClass instance;
    private static String formatedTime;

    private CounterClass(long millisInFuture) {
        super(millisInFuture, TICK_MILLIS);
    }

    /** The current timer, or null when there is none. */
    public static CounterClass getInstance() {
        return instance;
    }

    /** Cancels any previous timer and creates a new one; the caller starts it. */
    public static CounterClass initInstance(int millisInFuture, int countDownInterval) {
        if (instance != null) {
            instance.cancel();
        }
        instance = new CounterClass(millisInFuture);
        return instance;
    }

    /** Same as initInstance: an extension restarts the full duration. */
    public static CounterClass extendinitInstance(int millisInFuture, int countDownInterval) {
        return initInstance(millisInFuture, countDownInterval);
    }

    public static String getFormatedTime() {
        return formatedTime;
    }

    /** Marks the timer as idle (null). */
    public static void setFormatedTime() {
        formatedTime = null;
    }

    /** Drops the singleton, so getInstance returns null. */
    public void clear() {
        instance = null;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        formatedTime = formatRemaining(millisUntilFinished);
    }

    @Override
    public void onFinish() {
        formatedTime = "00:00:00";
    }

    /**
     * "HH:MM:SS", each field two digits, rounded up to whole seconds so that, for example, 299 999
     * ms shows as 00:05:00.
     */
    public static String formatRemaining(long millis) {
        long seconds = (millis + 999) / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }
}
