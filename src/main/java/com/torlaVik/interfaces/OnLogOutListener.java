package com.torlaVik.interfaces;

/**
 * Asks a screen to log the user out (registered through Session.setOnLogOutListener).
 */
public interface OnLogOutListener {
    void logOutListener();
}
