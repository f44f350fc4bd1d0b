/*
 * Holds the fixed UUID strings that BLEConnection compares with discovered characteristic UUIDs,
 * the descriptor it writes to enable notifications, and the MTU it requests, along with a few
 * numeric ids.
 */
package com.dorderix.garverio.ble;

public class BLEConst {
    /**
     * 写:4157b511-d129-aeb5-859b-d547e30ffcb1
     * 通知:4157b512-d129-aeb5-859b-d547e30ffcb1
     */
    public final static String UUID_AW_RX = "4157b512-d129-aeb5-859b-d547e30ffcb1";
    /**
     * These are matched with startsWith against UUID.toString(), which is lower case, so the
     * strings must stay lower case.
     */
    public final static String UUID_AW_TX = "4157b511-d129-aeb5-859b-d547e30ffcb1";
    /**
     * 写:0000b511-0000-1000-8000-00805f9b34fb
     * 通知:0000b512-0000-1000-8000-00805f9b34fb
     */
    public final static String UUID_AW_RX_OLD = "0000b512-0000-1000-8000-00805f9b34fb";
    public final static String UUID_AW_TX_OLD = "0000b511-0000-1000-8000-00805f9b34fb";

    public final static int ManufacturerID = 0x65c;
    public final static int ManufacturerID_AW = 0x7e3;

    /**
     * Descriptor that step 3 writes to turn on notifications for the receive characteristic.
     */
    public final static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Optional AWCS pair: BLEConnection works without them, and open2ndadv() writes only when the
     * TX one is present.
     */
    public final static String UUID_AWCS_TX = "4157b611-d129-aeb5-859b-d547e30ffcb1";
    public final static String UUID_AWCS_RX = "4157b612-d129-aeb5-859b-d547e30ffcb1";
    /**
     * The MTU requested in step4_change_MTU_size.
     */
    public final static int MTU_Size = 247;

    public static final int Device1 = 0;
    public static final int Device2 = 1;
}
