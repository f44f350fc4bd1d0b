/*
 * Interface through which a BLE connection reports disconnects, received data, connect success or
 * failure, and scan failures to its owner.
 */
package com.dorderix.garverio.ble;

public interface BLEConnStateListener {
    void onBLEDisconnected(String address);

    void onDataCallback(String address, byte[] data);

    /**
     * 连接失败
     */
    void onGRSConnectFail(Exception exception);

    /**
     * 连接完成
     */
    void onGRSConnected();

    /**
     * 扫描失败
     * message: 失败原因
     */
    void onScanFail(String message);
}
