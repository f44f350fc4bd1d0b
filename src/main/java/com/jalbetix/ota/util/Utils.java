package com.jalbetix.ota.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Byte list and array helpers shared by the OTA classes.
 */
public class Utils {

    public static void append(List<Byte> list, byte[] data) {
        // null appends nothing.
        if (data == null) return;
        for (byte b : data) {
            list.add(b);
        }
    }

    public static byte[] toArray(List<Byte> list) {
        byte[] rs = new byte[list.size()];
        for (int i = 0; i < rs.length; i++) {
            // A null element throws on unboxing.
            rs[i] = list.get(i);
        }
        return rs;
    }

    public static List<Byte> toList(byte[] data) {
        List<Byte> list = new ArrayList<>();
        append(list, data);
        return list;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] rs = new byte[a.length + b.length];
        System.arraycopy(a, 0, rs, 0, a.length);
        System.arraycopy(b, 0, rs, a.length, b.length);
        return rs;
    }

    public static boolean isSame(byte[] a, byte[] b) {
        return java.util.Arrays.equals(a, b);
    }

    /**
     * Hex bytes separated by spaces; count -1 (or more than there are) shows all of them.
     */
    public static String toHexString(byte[] data, int count) {
        if (data == null) return "";
        // A count below zero or past the end shows every byte.
        int n = (count < 0 || count > data.length) ? data.length : count;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            if (i > 0) sb.append(' ');
            sb.append(String.format("%02X", data[i]));
        }
        return sb.toString();
    }

    public static String toHexString(byte[] data) {
        return toHexString(data, -1);
    }

    public static String toHex(byte b) {
        return String.format("0x%02X", b);
    }

    public static String toHex(int v) {
        return String.format("0x%08X", v);
    }

    /**
     * Two decimals, e.g. 12.345 becomes 12.35.
     */
    public static double round(double value) {
        // Halves round toward positive infinity, so -0.125 gives -0.12.
        return Math.round(value * 100) / 100.0;
    }

    /**
     * The six hex pairs of a MAC address as one number, first pair highest.
     */
    public static long convertAddrToLong(String mac) {
        // Non-hex characters are dropped: "01:02:03:04:05:06" gives 1108152157446. Nothing left,
        // or more than 16 digits, throws NumberFormatException.
        return Long.parseLong(mac.replaceAll("[^0-9a-fA-F]", ""), 16);
    }

    /**
     * Each byte as an unsigned number, joined by dots: 01 02 0A gives "1.2.10".
     */
    public static String toVersionText(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) sb.append('.');
            // Masked so FF shows as 255, not -1.
            sb.append(b & 0xFF);
        }
        return sb.toString();
    }

    public static byte[] getReverseCopy(byte[] data) {
        byte[] rs = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            rs[i] = data[data.length - 1 - i];
        }
        return rs;
    }

    /**
     * Reads until a read yields no bytes; the stream is left open.
     */
    public static byte[] ReadAllBytes(InputStream is) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) > 0) {
            bo.write(buf, 0, n);
        }
        return bo.toByteArray();
    }

    public static byte[] ReadAllBytes(String path) throws Exception {
        // The file is closed even when reading fails.
        try (InputStream is = new FileInputStream(path)) {
            return ReadAllBytes(is);
        }
    }

    /**
     * Cuts data into blocks of size bytes; with padLast the last block is filled up to size with
     * 0xFF, as sendBlocks does.
     */
    public static List<byte[]> formBatch(byte[] data, int size, boolean padLast) {
        List<byte[]> rs = new ArrayList<>();
        // size must be above zero, since the loop advances by size; 10 bytes in blocks of 4 give
        // 4, 4 and 2, or 4, 4 and 4 with padLast.
        for (int i = 0; i < data.length; i += size) {
            int len = Math.min(size, data.length - i);
            byte[] block = new byte[padLast ? size : len];
            // Filled before the copy, so only the padded tail stays 0xFF.
            java.util.Arrays.fill(block, (byte) 0xFF);
            System.arraycopy(data, i, block, 0, len);
            rs.add(block);
        }
        return rs;
    }
}
