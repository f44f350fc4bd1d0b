package com.jalbetix.ota.ble;

/**
 * Receives each notification the device sends.
 */
public interface ICmdResponseListener {
    /**
     * Called once per notification, with that notification's bytes.
     */
    void onBleDataReceived(byte[] data);
}
