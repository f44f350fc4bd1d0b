/*
 * Invokes BluetoothDevice methods by name through reflection.
 */
package com.dorderix.garverio.util;

import android.bluetooth.BluetoothDevice;

/**
 * Calls BluetoothDevice's hidden bonding and connection methods by reflection.
 */
public class ClsUtils {

    /**
     * createBond and removeBond pass reflection failures on to the caller. isConnect instead
     * prints the exception and returns false.
     */
    public static boolean createBond(Class<?> btClass, BluetoothDevice device) throws Exception {
        return (Boolean) btClass.getMethod("createBond").invoke(device);
    }

    public static boolean removeBond(Class<?> btClass, BluetoothDevice device) throws Exception {
        return (Boolean) btClass.getMethod("removeBond").invoke(device);
    }

    public static boolean isConnect(BluetoothDevice device) {
        try {
            return (Boolean) BluetoothDevice.class.getMethod("isConnected").invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
