/*
 * Holds four public byte fields and no behavior.
 */
package com.jalbetix.ota.enum_struct;

public class RSSI {
    public byte Left_AP_RSSI;
    public byte Right_AP_RSSI;
    public byte Left_PTP_RSSI;
    public byte Right_PTP_RSSI;
}
