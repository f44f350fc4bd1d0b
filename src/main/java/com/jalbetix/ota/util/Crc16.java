package com.jalbetix.ota.util;

public class Crc16 {
    /**
     * No variant is named anywhere in the code or the images, so this is the plainest common one:
     * CRC-16/CCITT-FALSE (polynomial 0x1021, start 0xFFFF, no reflection, no final XOR).
     */
    private static final int POLYNOMIAL = 0x1021;

    public static short ComputeCRC16(byte[] data) {
        // "123456789" gives 0x29B1.
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                // Bits above 16 pile up but never reach the lower 16, so the cast at return gives
                // the right value.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ POLYNOMIAL : crc << 1;
            }
        }
        return (short) crc;
    }
}
