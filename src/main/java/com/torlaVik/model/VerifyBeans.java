package com.torlaVik.model;

/**
 * Reply to the OTP check: status "1" = correct, with the account in data.
 */
public class VerifyBeans {
    private String status;
    private UserDataBeans data;

    public String getStatus() {
        return status;
    }

    public UserDataBeans getData() {
        return data;
    }
}
