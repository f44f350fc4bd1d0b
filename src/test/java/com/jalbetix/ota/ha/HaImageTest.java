/*
 * Checks that an HA image read from bytes and written back gives the same bytes, with and without
 * application data, and that the WDRC table reader keeps 198-byte and 189-byte elements but
 * refuses other sizes.
 */
package com.jalbetix.ota.ha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jalbetix.ota.TestImages;
import com.jalbetix.ota.util.Utils;

import org.junit.Test;

public class HaImageTest {

    @Test
    public void imageRoundTripGivesTheSameBytes() throws Exception {
        byte[] app = new byte[19];
        app[16] = (byte) 0xA5; // AEA: switch on, level 1, reserved bits 1010
        // The second source has an empty application array, so the round trip also covers an image
        // with no application bytes.
        for (byte[] source : new byte[][]{TestImages.haImage(198, app), TestImages.haImage(198, new byte[0])}) {
            HA_Image image = new HA_Image();
            image.read(source);
            assertArrayEquals(source, Utils.toArray(image.toImageData()));
        }
    }

    @Test
    public void wdrcTableTakesBothElementSizesAndRejectsOthers() throws Exception {
        byte[] p2 = wdrcBlock(198);
        assertArrayEquals(p2, header_ha_wdrc_table_t.read(p2).toImageData());
        // a 189-byte element keeps 188 bytes: 3 + 2 * 188 written
        assertEquals(3 + 2 * 188, header_ha_wdrc_table_t.read(wdrcBlock(189)).toImageData().length);
        try {
            header_ha_wdrc_table_t.read(wdrcBlock(150));
            fail();
        } catch (Exception e) {
            assertEquals("data_length_error", e.getMessage());
        }
    }

    /**
     * Builds a block of a leading byte 2, the size as two little-endian bytes, then twice that
     * many index bytes; for 198 that is 3 + 396 = 399 bytes, with block[1] = 0xC6 and block[2] =
     * 0.
     */
    private static byte[] wdrcBlock(int size) {
        byte[] block = new byte[3 + 2 * size];
        block[0] = 2;
        block[1] = (byte) size;
        block[2] = (byte) (size >> 8);
        for (int i = 3; i < block.length; i++) block[i] = (byte) i;
        return block;
    }
}
