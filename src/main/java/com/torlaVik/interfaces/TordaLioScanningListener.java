package com.torlaVik.interfaces;

/**
 * Receives the SOS button's scan and connection state (through Session.getTordaLioScanning and
 * friends), for example "Not connected", "connected" or "Disconnected".
 */
public interface TordaLioScanningListener {
    void scanCompleted(String status);
}
