package com.torlaVik.interfaces;

/**
 * Tells a screen that the data it shows changed elsewhere and it should close (registered through
 * Session.setOnBackPressDataChange, fired by Session.getBackPressClick).
 */
public interface OnBackPressDataChange {
    void backPressClick();
}
