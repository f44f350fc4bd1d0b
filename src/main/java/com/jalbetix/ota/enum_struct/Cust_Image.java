package com.jalbetix.ota.enum_struct;

/**
 * The body of a CUST_DEFAULT data image: after its 16-byte header, records of one ID byte, one
 * length byte and the value, as in OptionalInformation.
 */
public class Cust_Image {
    private static final int HEADER_LENGTH = 16;

    public static byte[] getDataByID(byte id, byte[] image) {
        // Records start right after the header; 05 02 AA BB at offset 16 is ID 5 with value AA BB,
        // and the next record begins at 20.
        int i = HEADER_LENGTH;
        while (i + 2 <= image.length) {
            // The length is unsigned, 0 to 255.
            int len = image[i + 1] & 0xFF;
            // A record cut short by the end stops the search; an ID not found gives null.
            if (i + 2 + len > image.length) break;
            if (image[i] == id) {
                byte[] value = new byte[len];
                System.arraycopy(image, i + 2, value, 0, len);
                return value;
            }
            i += 2 + len;
        }
        return null;
    }
}
