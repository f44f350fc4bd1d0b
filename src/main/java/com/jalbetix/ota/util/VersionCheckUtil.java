package com.jalbetix.ota.util;

public class VersionCheckUtil {

    /**
     * No numbering is given in the code, so the plainest reading is taken: a chip ID or a firmware
     * version number names a chip when its hex or decimal form begins with that chip's number.
     */
    private static boolean isChip(int value, String chip) {
        // Either form counts: 0x279 gives hex "279" and 279 gives "279", and so does any longer
        // number that starts with those digits, such as 2790.
        return Integer.toHexString(value).startsWith(chip) || Integer.toString(value).startsWith(chip);
    }

    public static boolean is279(int value) {
        return isChip(value, "279");
    }

    public static boolean is281(int value) {
        return isChip(value, "281");
    }
}
