/*
 * Converts between ints or shorts and their little-endian bytes, and formats bytes or ints as hex
 * text.
 */
package com.jalbetix.ota.util;

/**
 * Little-endian conversions between numbers and bytes.
 */
public class BitConverter {

    public static byte[] GetBytes(int v) {
        // Lowest byte first: 0x12345678 gives 78 56 34 12.
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    public static byte[] GetBytes(short v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    public static int ToInt32(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
    }

    public static short ToInt16(byte[] b, int offset) {
        // Masking with 0xFF stops sign extension, so bytes FF 00 give 255, not -1.
        return (short) ((b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8);
    }

    /**
     * Hex bytes joined by '-', e.g. "01-0A-FF".
     */
    public static String ToString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            if (i > 0) sb.append('-');
            sb.append(String.format("%02X", b[i]));
        }
        return sb.toString();
    }

    /**
     * Unlike the byte-array form, this prints the value most significant digit first, padded to
     * eight digits.
     */
    public static String ToString(int v) {
        return String.format("%08X", v);
    }
}
