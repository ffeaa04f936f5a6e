package com.torlaVik.interfaces;

/**
 * Stops the running amber timer from outside its screen (registered through Session.setAmberStop).
 */
public interface OnAmberStopListener {
    void stopAmberTime();
}
