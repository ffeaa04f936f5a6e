package com.torlaVik.interfaces;

/**
 * Extends the running amber timer from outside its screen (registered through
 * Session.setAmberExtend).
 */
public interface OnAmberExtendListener {
    void extendAmberTime();
}
