package com.jalbetix.ota.cmd_const;

import com.jalbetix.ota.enum_struct.FileSystemTable;
import com.jalbetix.ota.enum_struct.FileSystemTable.ImageName;
import com.jalbetix.ota.util.BitConverter;

import java.nio.charset.StandardCharsets;

/**
 * Header signatures of code ("PXAT") and data ("PXDC") images, and the 2-byte image signature of
 * each image name.
 */
public class ImageSignature {
    /**
     * The code gives no 2-byte values, so each image is signed with two ASCII letters of its name
     * (index = ImageName ordinal).
     */
    private static final String[] SIGNATURES = {
            "MC", "DC", "AD", "HC", "MP", "CD", "DP", "D1", "C0", "C1", "HA", "C3", "AN", "AC", "AP", "NV", "OT"
    };

    /**
     * MCU_CODE gives "MC", the bytes 0x4D 0x43.
     */
    public static final byte[] MCU_Code = signatureOf(ImageName.MCU_CODE);
    public static final byte[] AP_Code = signatureOf(ImageName.AP_Code);
    public static final byte[] AP_Parameter = signatureOf(ImageName.AP_Parameter);

    /**
     * SIGNATURES must hold one entry per ImageName in ordinal order; a later ordinal throws
     * ArrayIndexOutOfBoundsException.
     */
    private static byte[] signatureOf(ImageName name) {
        return SIGNATURES[name.ordinal()].getBytes(StandardCharsets.US_ASCII);
    }

    private static boolean isHeader(int signature, String text) {
        // Little-endian, so the int 0x54415850 reads as "PXAT".
        return new String(BitConverter.GetBytes(signature), StandardCharsets.US_ASCII).equals(text);
    }

    public static boolean isCodeImage(int signature) {
        return isHeader(signature, "PXAT");
    }

    public static boolean isDataImage(int signature) {
        return isHeader(signature, "PXDC");
    }

    public static ImageName getImageName(short imageSignature) {
        for (int i = 0; i < SIGNATURES.length; i++) {
            // Little-endian, so "MC" matches 0x434D.
            if (BitConverter.ToInt16(SIGNATURES[i].getBytes(StandardCharsets.US_ASCII), 0) == imageSignature) {
                return ImageName.values()[i];
            }
        }
        return ImageName.UNKNOW;
    }

    public static byte[] getImageSignature(FileSystemTable.FileElement fileElement) {
        // UNKNOW gets two zero bytes rather than a looked-up signature.
        if (fileElement.name == ImageName.UNKNOW) return new byte[2];
        return signatureOf(fileElement.name);
    }
}
