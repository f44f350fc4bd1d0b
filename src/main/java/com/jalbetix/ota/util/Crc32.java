package com.jalbetix.ota.util;

public class Crc32 {
    private static final int POLYNOMIAL = 0x04C11DB7;

    /**
     * CRC-32/MPEG-2: polynomial 0x04C11DB7, start 0xFFFFFFFF, no reflection, no final XOR.
     */
    public static int crc32_mpeg2(byte[] data) {
        // "123456789" gives 0x0376E6E7.
        int crc = 0xFFFFFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 24;
            for (int i = 0; i < 8; i++) {
                // int arithmetic wraps at 32 bits, so no mask is needed.
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ POLYNOMIAL : crc << 1;
            }
        }
        return crc;
    }

    /**
     * The low 16 bits of crc32_mpeg2.
     */
    public static short crc32_LSB16(byte[] data) {
        // Keeps the low 16 bits: 0x0376E6E7 gives 0xE6E7.
        return (short) crc32_mpeg2(data);
    }
}
