package com.torlaVik.model;

/**
 * Reply to a signal (and to the restriction query): status "1" = accepted; for the restriction query "0" = restricted.
 */
public class SignalBeans {
    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
