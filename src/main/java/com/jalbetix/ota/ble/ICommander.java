package com.jalbetix.ota.ble;

/**
 * The link a DeviceObjBLE writes through.
 */
public interface ICommander {
    /**
     * Besides returning false, a write may throw.
     */
    boolean write(byte[] data, String label, int id) throws Exception;

    void requestConnectionPriority_BALANCED();

    void requestConnectionPriority_HIGH();

    void requestConnectionPriority_LOW_POWER();
}
