package com.torlaVik.interfaces;

/**
 * A screen that can show the SIP call dialog when asked (registered through
 * Session.setOnSipDialogShowService).
 */
public interface OnSipDialogShowService {
    void showDialogView();
}
