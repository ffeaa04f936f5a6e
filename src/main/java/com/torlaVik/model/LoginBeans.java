package com.torlaVik.model;

/**
 * Reply to the login request: status "1" = known number, with the OTP that was issued.
 */
public class LoginBeans {
    private String status;
    private String otp;

    public String getStatus() {
        return status;
    }

    public String getOtp() {
        return otp;
    }
}
