/*
 * Tests the OTA image readers against bytes built by TestImages. It covers whole flash dumps, raw
 * or zipped; single code and data images; CRC checks of images and of the file system table; and
 * the frame splitter that routes device answers to waiting commands. Images are built in memory
 * and, where a path is needed, written to a JUnit temporary folder. Corruption tests flip one bit
 * in a known region and expect the reader's error message.
 */
package com.jalbetix.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorderix.garverio.util.ReadImageFileUtil;
import com.jalbetix.ota.enum_struct.FileSystemTable;
import com.jalbetix.ota.enum_struct.FileSystemTable.ImageName;
import com.jalbetix.ota.enum_struct.ImageInfo;
import com.jalbetix.ota.enum_struct.PackImageData;
import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OtaImageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes data into a new file in the temporary folder, which JUnit deletes after the test, and
     * returns that file.
     */
    private File file(String name, byte[] data) throws Exception {
        File f = tmp.newFile(name);
        TestImages.write(f, data);
        return f;
    }

    @Test
    public void readsFlashDumpAsRawFileAndInsideZip() throws Exception {
        // Customer version 0x01020300, GRS set, left side.
        byte[] dump = TestImages.earbudDump(0x01020300, true, false);
        // The same dump as a raw file and as the single entry of a zip; both must parse alike.
        for (File f : new File[]{file("left.bin", dump), file("left.zip", TestImages.zip("left.bin", dump))}) {
            ReadImageFile rif = ReadImageFileUtil.readReadImageFile(f.getPath());
            assertTrue(rif.isFullImage());
            List<ImageInfo> list = rif.getListImageInfo();
            // CUST_DEFAULT comes before MCU_CODE in the list, though MCU_CODE holds the first slot
            // in the table.
            assertEquals(ImageName.CUST_DEFAULT, list.get(0).name);
            assertEquals(ImageName.MCU_CODE, list.get(1).name);
            // Each byte of 0x01020300, high byte first, becomes one field: 1.2.3.0. The image
            // version is the six bytes that codeHeader writes.
            assertEquals("1.2.3.0", rif.getCustomerVersion(ImageName.MCU_CODE));
            assertEquals("1.3.0.0.0.7", list.get(1).image_version);
            assertTrue(rif.isGRS());
            assertTrue(rif.isLeft());
            // For the zip, Filename is the entry name, not the name of the zip itself.
            assertEquals("left.bin", rif.Filename);
        }
    }

    @Test
    public void parsesSingleImagesAndTheirSide() throws Exception {
        // 0x02000100 reads as 2.0.1.0. The data is the 48-byte header, 16 bytes of optional data
        // and the 100-byte body: 164 bytes.
        ReadImageFile code = new ReadImageFile(TestImages.codeImage(ImageName.DSP_CODE, 0x02000100, TestImages.body(100)));
        ImageInfo info = code.getImageInfo(ImageName.DSP_CODE);
        assertEquals("2.0.1.0", info.getCustomerVersion());
        assertEquals(48 + 16 + 100, info.data.length);
        // A lone code image has no CUST_DEFAULT, so asking for GRS throws.
        try {
            code.isGRS();
            fail();
        } catch (Exception e) {
            assertEquals("no_cust_data_image", e.getMessage());
        }

        ReadImageFile right = new ReadImageFile(TestImages.custImage(true, true));
        // The data header's two version bytes, 1 and 2, read as 1.2.
        assertEquals("1.2", right.getImageInfo(ImageName.CUST_DEFAULT).image_version);
        assertTrue(right.isGRS());
        assertFalse(right.isLeft());
        ReadImageFile stereo = new ReadImageFile(TestImages.custImage(false, false));
        assertFalse(stereo.isGRS());
        // A payload of sixteen zero bytes, unlike the one custImage builds, gives isLeft nothing
        // to go on, and it throws.
        ReadImageFile noSide = new ReadImageFile(TestImages.dataImage(ImageName.CUST_DEFAULT, new byte[16]));
        try {
            noSide.isLeft();
            fail();
        } catch (Exception e) {
            assertEquals("unknow_left_or_right", e.getMessage());
        }
    }

    @Test
    public void formatVersion5UsesTheLow16BitsOfCrc32() throws Exception {
        // A DSP code image with format version 5 and a 64-byte body, packed the same way as format
        // 1.
        byte[] image = Utils.toArray(PackImageData.packHeaderBody(TestImages.codeHeader(ImageName.DSP_CODE, 1, (short) 5), Utils.toList(TestImages.body(64))));
        assertEquals(5, new ReadImageFile(image).getImageInfo(ImageName.DSP_CODE).format_version);
        // Flipping the lowest bit of the last body byte must fail the format-5 check.
        image[image.length - 1] ^= 1;
        try {
            new ReadImageFile(image);
            fail();
        } catch (Exception e) {
            assertEquals("Image Encrypt CRC Error", e.getMessage());
        }
    }

    @Test
    public void rejectsCorruptCrcs() throws Exception {
        byte[] code = TestImages.codeImage(ImageName.DSP_CODE, 1, TestImages.body(32));
        // Byte 50 lies in the optional data, just after the 48-byte header. With false, the call
        // throws on the changed byte.
        code[50] ^= 1;
        try {
            ImageStruct.computeCRC_IMG_CODE(code, false);
            fail();
        } catch (Exception e) {
            assertEquals("CRC Error", e.getMessage());
        }
        byte[] data = TestImages.custImage(true, false);
        // Byte 18 falls inside the data image's header. Any message starting with CRC Error
        // passes.
        data[18] ^= 4;
        try {
            new ReadImageFile(data);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("CRC Error"));
        }
    }

    @Test
    public void fileSystemTableCrcIsChecked() throws Exception {
        byte[] dump = TestImages.earbudDump(1, false, false);
        // The table is the 140 bytes after the dump's first four: 8 bytes of magic and version, 16
        // slots of offset and length (128 bytes), two CRC bytes and two bytes of padding.
        byte[] table = Arrays.copyOfRange(dump, 4, 144);
        FileSystemTable fst = FileSystemTable.findFileSystemTable(new AWDataReader(new ByteArrayInputStream(table)));
        // MCU_CODE, the first filled slot, sits at 0x1000; the empty DSP_CODE slot reads -1.
        assertEquals(0x1000, fst.getFileElement(ImageName.MCU_CODE).offset);
        assertEquals(-1, fst.getFileElement(ImageName.DSP_CODE).offset);
        // two CRC bytes, then 0xFF up to 140
        byte[] binary = fst.toBinary();
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF}, Arrays.copyOfRange(binary, 138, 140));
        // The bit is flipped inside the slot entries of the copy only. copyOfRange made a separate
        // array, so the dump is still intact.
        table[20] ^= 1;
        try {
            new FileSystemTable(table);
            fail();
        } catch (Exception e) {
            assertEquals("File System Table CRC Error", e.getMessage());
        }
        // The same offset in the dump is table byte 16, so the whole-image reader hits the same
        // CRC check.
        dump[20] ^= 1;
        try {
            new ReadImageFile(dump);
            fail();
        } catch (Exception e) {
            assertEquals("File System Table CRC Error", e.getMessage());
        }
    }

    @Test
    public void splitsFramesAcrossChunksAndWakesTheMatchingWaiter() throws Exception {
        // write does nothing: this test only feeds in received bytes.
        DevObj dev = new DevObj() {
            @Override
            public void write(byte[] buff, String tag) {
            }
        };
        // One waiter for OTA answers and one for MMI answers; the frame below must wake only the
        // OTA one.
        ResReadInfo ota = dev.addRRI_OTA();
        ResReadInfo mmi = dev.addRRI_MMI();
        byte[] frame = {0x50, 0x49, 0x01, 0, 0, 0, 0, 0, 3, 0, 0x06, (byte) 0x80, 0x00};
        // Two stray bytes, then the first five frame bytes: nothing is complete yet.
        assertEquals(0, dev.getDataReceived(new byte[]{0x11, 0x22, 0x50, 0x49, 0x01, 0, 0}).size());
        // The remaining eight bytes finish the 13-byte frame, which comes back whole and without
        // the stray bytes.
        List<byte[]> frames = dev.getDataReceived(Arrays.copyOfRange(frame, 5, 13));
        assertEquals(1, frames.size());
        assertArrayEquals(frame, frames.get(0));
        assertTrue(ota.isOTACmdOK(10));
        assertFalse(mmi.IS_OK);
    }
}
