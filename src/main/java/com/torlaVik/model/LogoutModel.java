package com.torlaVik.model;

/**
 * Reply to logout and to the notification clear/delete calls: status "1" = done.
 */
public class LogoutModel {
    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
