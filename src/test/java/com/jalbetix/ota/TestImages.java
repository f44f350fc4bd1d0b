/*
 * Builds test images, partly byte by byte and partly through the project's own packers: code
 * images with a 48-byte header and 16 bytes of optional data, data images with their CRC filled
 * in, file system tables inside 1 MiB flash dumps, zips and HA parameter images. codeHeader writes
 * raw header bytes and parses them back into the header type, which PackImageData then packs with
 * a body. flashDump lays images out in the fixed SLOTS order and writes a table that
 * FileSystemTable parses and serializes again. main writes the example files that the host tests
 * load.
 */
package com.jalbetix.ota;

import com.jalbetix.ota.cmd_const.ImageSignature;
import com.jalbetix.ota.enum_struct.FileSystemTable;
import com.jalbetix.ota.enum_struct.FileSystemTable.ImageName;
import com.jalbetix.ota.enum_struct.OptionalInformation;
import com.jalbetix.ota.enum_struct.PackImageData;
import com.jalbetix.ota.enum_struct.fs_code_image_header_t;
import com.jalbetix.ota.enum_struct.img_header_data_t;
import com.jalbetix.ota.ha.HA_Image;
import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Crc16;
import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds OTA and HA images with the project's own writers, for the tests and, once, for example/
 * (main: mvn test-compile, then java -cp target/classes:target/test-classes com.jalbetix.ota.TestImages).
 */
public class TestImages {
    /** Slot order of the file system table, as FileSystemTable reads it. */
    static final ImageName[] SLOTS = {ImageName.MCU_CODE, ImageName.DSP_CODE, ImageName.AUDIO_DATA, ImageName.DHA_CODE,
            ImageName.MP_DATA, ImageName.CUST_DEFAULT, ImageName.DSP_PARAM, ImageName.DSP1_DYNAMIC_CODE,
            ImageName.ANC_Parameter, ImageName.Customer1, ImageName.HA_Parameter, ImageName.Customer3,
            ImageName.AP_Code, ImageName.AP_Parameter, ImageName.NVDS, ImageName.OTA_Tmp};

    /**
     * Builds a bare file element with only its name set, so that ImageSignature can return that
     * image's signature bytes.
     */
    static byte[] signature(ImageName name) {
        FileSystemTable.FileElement e = new FileSystemTable.FileElement();
        e.name = name;
        return ImageSignature.getImageSignature(e);
    }

    /**
     * Header fields in order: magic, header length 48, format version, 6 zero bytes, UUID, two
     * signature bytes, six version bytes, 4 zero bytes, optional data length and 8 zero bytes.
     * That is 4+4+2+6+8+2+6+4+4+8 = 48, and the 16 optional bytes follow and are read with the
     * header.
     */
    static fs_code_image_header_t codeHeader(ImageName name, int customerVersion, short formatVersion) throws Exception {
        OptionalInformation oi = new OptionalInformation();
        oi.setCustomerVersion(customerVersion);
        byte[] opt = oi.toBytes(16);
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        h.write("PXAT".getBytes(StandardCharsets.US_ASCII));
        h.write(BitConverter.GetBytes(48));
        h.write(BitConverter.GetBytes(formatVersion));
        h.write(new byte[6]);
        h.write("UUID0001".getBytes(StandardCharsets.US_ASCII));
        h.write(signature(name));
        // These six bytes come back as image version 1.3.0.0.0.7.
        h.write(new byte[]{1, 3, 0, 0, 0, 7});
        h.write(BitConverter.GetBytes(0));
        h.write(BitConverter.GetBytes(opt.length));
        h.write(new byte[8]);
        h.write(opt);
        return fs_code_image_header_t.read(new AWDataReader(new ByteArrayInputStream(h.toByteArray())), true);
    }

    /** A code image: header, optional data with the customer version, body; CRCs filled in. */
    public static byte[] codeImage(ImageName name, int customerVersion, byte[] body) throws Exception {
        return Utils.toArray(PackImageData.packHeaderBody(codeHeader(name, customerVersion, (short) 1), Utils.toList(body)));
    }

    /**
     * Data image: the PXDC magic, format 1, the image's signature, version 1.2 and the payload
     * length. computeCRC_IMG_DATA with true then fills in the CRC of the finished array.
     */
    public static byte[] dataImage(ImageName name, byte[] payload) throws Exception {
        img_header_data_t h = new img_header_data_t();
        h.signature = BitConverter.ToInt32("PXDC".getBytes(StandardCharsets.US_ASCII), 0);
        h.format_version = 1;
        h.image_signature = BitConverter.ToInt16(signature(name), 0);
        h.image_version = new byte[]{1, 2};
        h.image_length = payload.length;
        byte[] image = Utils.concat(h.toBytes(), payload);
        ImageStruct.computeCRC_IMG_DATA(image, true);
        return image;
    }

    /** CUST_DEFAULT with ID 0x0F (bit 0 GRS, bit 1 right), zero-filled to 16 bytes. */
    public static byte[] custImage(boolean grs, boolean right) throws Exception {
        return dataImage(ImageName.CUST_DEFAULT, Arrays.copyOf(new byte[]{0x0F, 1, (byte) ((grs ? 1 : 0) | (right ? 2 : 0))}, 16));
    }

    /**
     * Each byte is i * 7 cut to 8 bits, so index 40 gives 280, stored as 24. The body is therefore
     * not uniform, and a flipped bit changes its CRC.
     */
    public static byte[] body(int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) b[i] = (byte) (i * 7);
        return b;
    }

    /** A 1 MiB flash dump: 4 bytes, the file system table, then each image at its slot's offset. */
    public static byte[] flashDump(Map<ImageName, byte[]> images) throws Exception {
        // The flash starts erased to 0xFF; only the table and the images are written over it.
        byte[] flash = new byte[0x100000];
        Arrays.fill(flash, (byte) 0xFF);
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // Table header: 4 magic bytes, then 4 version bytes.
        t.write("PXFS".getBytes(StandardCharsets.US_ASCII));
        t.write(new byte[]{1, 0, 0, 0});
        // Present images go at 0x1000, 0x2000 and so on, in SLOTS order whatever the map's order.
        // Each image must fit in 0x1000 bytes to stay clear of the next one.
        int offset = 0x1000;
        for (ImageName slot : SLOTS) {
            byte[] image = images.get(slot);
            // Absent slots get -1 for both offset and length.
            t.write(BitConverter.GetBytes(image == null ? -1 : offset));
            t.write(BitConverter.GetBytes(image == null ? -1 : image.length));
            if (image != null) {
                System.arraycopy(image, 0, flash, offset, image.length);
                offset += 0x1000;
            }
        }
        // The CRC covers the 136 bytes written so far. Two 0xFF bytes then pad the table to 140.
        t.write(BitConverter.GetBytes(Crc16.ComputeCRC16(t.toByteArray())));
        t.write(new byte[]{(byte) 0xFF, (byte) 0xFF});
        // Parsing the raw table checks its CRC. toBinary then writes it back, and the result is
        // copied in after the first four bytes.
        byte[] table = new FileSystemTable(t.toByteArray()).toBinary();
        System.arraycopy(table, 0, flash, 4, table.length);
        return flash;
    }

    /**
     * A two-image dump: an MCU code image with a 0x200-byte body and the side-marked CUST_DEFAULT
     * image.
     */
    public static byte[] earbudDump(int customerVersion, boolean grs, boolean right) throws Exception {
        Map<ImageName, byte[]> images = new LinkedHashMap<>();
        images.put(ImageName.MCU_CODE, codeImage(ImageName.MCU_CODE, customerVersion, body(0x200)));
        images.put(ImageName.CUST_DEFAULT, custImage(grs, right));
        return flashDump(images);
    }

    public static byte[] zip(String entry, byte[] data) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory, so the bytes are read only after
        // the try block.
        try (ZipOutputStream zo = new ZipOutputStream(bo)) {
            zo.putNextEntry(new ZipEntry(entry));
            zo.write(data);
            zo.closeEntry();
        }
        return bo.toByteArray();
    }

    /** HA blocks: app parameter (the given bytes, none for no block), WDRC table (count, size, groups), password. */
    public static byte[] haImage(int groupSize, byte[] app) throws Exception {
        // WDRC block: byte 0 is 2, bytes 1-2 hold the group size, and each remaining byte holds
        // its own index. A group size of 198 gives 3 + 396 = 399 bytes.
        byte[] wdrc = new byte[3 + 2 * groupSize];
        wdrc[0] = 2;
        System.arraycopy(BitConverter.GetBytes((short) groupSize), 0, wdrc, 1, 2);
        for (int i = 3; i < wdrc.length; i++) wdrc[i] = (byte) i;
        byte[] password = "1234".getBytes(StandardCharsets.US_ASCII);
        HA_Image.header_ha_fs_t fs = new HA_Image.header_ha_fs_t();
        byte[][] blocks = new byte[HA_Image.HA_MAX_ELEMENT][];
        blocks[HA_Image.HA_ID_APP_PARAMETER_0] = app;
        blocks[HA_Image.HA_ID_WDRC_TAB] = wdrc;
        blocks[HA_Image.HA_ID_PASSWORD] = password;
        // This first toImageData only measures the block table, so the first block starts right
        // after it. This relies on the table's length not changing once offsets are set.
        int offset = fs.toImageData().length;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < blocks.length; i++) {
            // Null or empty blocks keep their default element and take no space; this is how an
            // empty app array leaves out the app block.
            if (blocks[i] == null || blocks[i].length == 0) continue;
            fs.element[i].offset = offset;
            fs.element[i].size = blocks[i].length;
            offset += blocks[i].length;
            body.write(blocks[i]);
        }
        // The table is serialized again, now with offsets and sizes, then packed as an
        // HA_Parameter code image with customer version 0x01000000.
        byte[] all = Utils.concat(fs.toImageData(), body.toByteArray());
        return Utils.toArray(PackImageData.packHeaderBody(codeHeader(ImageName.HA_Parameter, 0x01000000, (short) 1), Utils.toList(all)));
    }

    static void write(File f, byte[] data) throws Exception {
        // try-with-resources closes the file even if the write throws.
        try (FileOutputStream fo = new FileOutputStream(f)) {
            fo.write(data);
        }
    }

    public static void main(String[] args) throws Exception {
        // The output directory is the first argument, or example by default.
        File dir = new File(args.length > 0 ? args[0] : "example");
        HA_Image ha = new HA_Image();
        // Builds an HA image with 198 groups and a 19-byte app block and reads it back into
        // HA_Image.
        ha.read(haImage(198, new byte[19]));
        write(new File(dir, "D:\\Code\\test_code\\20220214_HA_wdrc\\aa.img"), Utils.toArray(ha.toImageData()));
        // The remaining example files: the stereo dump has no GRS bit, the left one has GRS and no
        // right bit, and right.img is a lone CUST_DEFAULT image with both bits set.
        write(new File(dir, "stereo.zip"), zip("stereo.bin", earbudDump(0x01020300, false, false)));
        write(new File(dir, "left.zip"), zip("left.bin", earbudDump(0x01020300, true, false)));
        write(new File(dir, "right.img"), custImage(true, true));
    }
}
