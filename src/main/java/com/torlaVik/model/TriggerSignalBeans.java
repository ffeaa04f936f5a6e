package com.torlaVik.model;

/**
 * Reply to a trigger record: status "1" = accepted.
 */
public class TriggerSignalBeans {
    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
