package com.torlaVik.interfaces;

/**
 * Receives the login OTP read from an SMS by SmsBroadcastReceiver, or the retriever's timeout.
 */
public interface OtpReceivedInterface {
    void onOtpReceived(String otp);

    void onOtpTimeout();
}
