/*
 * Validates, re-signs and trims firmware image buffers using header structures read through
 * AWDataReader. Each method wraps the array in a ByteArrayInputStream, reads a header, then
 * rewinds with reset and skips to the regions whose lengths the header gives, so offsets count
 * from the buffer start or from the mark set in read_code_image. A CRC mismatch throws an
 * Exception; with updateCRC set, computeCRC_IMG_CODE and computeCRC_IMG_DATA instead write fresh
 * checksums into the caller's array in place.
 */
package com.jalbetix.ota;

import com.jalbetix.ota.enum_struct.fs_code_image_header_t;
import com.jalbetix.ota.enum_struct.img_header_data_t;
import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Crc16;
import com.jalbetix.ota.util.Crc32;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ImageStruct {
    /**
     * Returns the header plus image_length data bytes, dropping anything that follows them in ab.
     */
    public static byte[] getImage(byte[] ab) throws Exception {
        ByteArrayInputStream ms = new ByteArrayInputStream(ab);
        AWDataReader reader = new AWDataReader(ms);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        img_header_data_t header = img_header_data_t.read(reader);
        // No mark was set, so reset returns to position 0 and the header bytes are read again as
        // part of the output.
        reader._is.reset();
        {
            byte[] img_header = reader.ReadBytes(header.header_length());
            byte[] data = reader.ReadBytes(header.image_length);
            os.write(img_header);
            os.write(data);
        }
        return os.toByteArray();
    }

    /**
     * Measures two consecutive code images, the first padded to a 16-byte boundary, checks both
     * CRCs and returns the prefix of ab covering them.
     */
    public static byte[] computeCRC_MCU_CODE(byte[] ab) throws Exception {
        ByteArrayInputStream ms = new ByteArrayInputStream(ab);
        AWDataReader reader = new AWDataReader(ms);

        int image_length = 0;
        {
            fs_code_image_header_t code_image_2nd = read_code_image(reader);
            System.out.println("fs_code_image_header_t_2nd,uuid="+code_image_2nd.getUUID());
            image_length += code_image_2nd.getLength();
            // 判断是否block = 16位padding
            int padding16 = code_image_2nd.getLengthB() % 16;
            if (padding16 > 0) {
                image_length += (16 - padding16);
                System.out.println("2nd_boot_loader_padding16=" + padding16);
            }
            // read_code_image marked position 0, so reset plus skip lands exactly at the second
            // image header.
            reader._is.reset();
            reader._is.skip(image_length);
        }
        {
            fs_code_image_header_t code_image_mcu = read_code_image(reader);
            System.out.println("fs_code_image_header_t_mcu,uuid="+code_image_mcu.getUUID());

            image_length += code_image_mcu.getLength();
        }
        // A length sum beyond the input means the headers do not describe this buffer.
        if (image_length > ab.length) {
            throw new Exception("image length error");
        }
        System.out.println("\t*********raw_len=" + (ab.length));
        System.out.println("\t*********get_len=" + (image_length));
        System.out.println("\t*********percent=" + (Math.round(image_length * 100d / ab.length)) + "%");
        // A new reader starts at offset 0, so the returned bytes begin with the first image
        // header.
        ms = new ByteArrayInputStream(ab);
        reader = new AWDataReader(ms);
        return reader.ReadBytes(image_length);
    }

    /**
     * Leaves the reader just past the encrypted block; the caller can reset to the header start
     * because mark is set here.
     */
    public static fs_code_image_header_t read_code_image(AWDataReader reader) throws Exception {
        // ByteArrayInputStream ignores the read limit, so mark(0) simply records the current
        // header position.
        reader._is.mark(0);
        fs_code_image_header_t code_image = fs_code_image_header_t.read(reader, false);
        reader._is.reset();
        // The data regions begin 16 bytes after the header start, whatever the header reader
        // consumed.
        reader._is.skip(16);
        {
            byte[] code_image_data = reader.ReadBytes(code_image.getLengthC());
            if (Crc16.ComputeCRC16(code_image_data) != code_image.getCRC1())
                throw (new Exception("CRC Error"));
        }
        {
            byte[] code_image_data = reader.ReadBytes(code_image.getLengthB());
            if (Crc16.ComputeCRC16(code_image_data) != code_image.getCRC2())
                throw (new Exception("Image Encrypt CRC Error"));
        }
        return code_image;
    }


    /**
     * Checks or rewrites both CRCs of one code image, then returns the buffer trimmed to
     * getLength(); the same array is returned when no trimming is needed.
     */
    public static byte[] computeCRC_IMG_CODE(byte[] buff, boolean updateCRC) throws Exception {
        ByteArrayInputStream ms = new ByteArrayInputStream(buff);
        AWDataReader reader = new AWDataReader(ms);

        // code_image_01
        fs_code_image_header_t code_image = fs_code_image_header_t.read(reader, false);
        // Format version 5 selects Crc32.crc32_LSB16 for both checksums; other versions use Crc16.
        boolean isEncodeCrc32 = code_image.getFormatVersion() == 5;
        reader._is.reset();
        reader._is.skip(16);
        {
            int image_offset = code_image.getLengthC();
            // A first region above 0x100000 bytes is rejected before any allocation.
            if (image_offset > 0x100000) {
                throw new Exception("[error]image_offset");
            }

            byte[] code_image_data = reader.ReadBytes(image_offset);
            short crc1 = isEncodeCrc32 ? Crc32.crc32_LSB16(code_image_data) : Crc16.ComputeCRC16(code_image_data);
            // When updating, the old CRC1 is not checked because it is recomputed below after CRC2
            // changes.
            if (!updateCRC && crc1 != code_image.getCRC1()) {
                throw (new Exception("CRC Error"));
            }
        }

        // code_image_02
        {
            int image_offset = code_image.getLengthB();
            byte[] code_image_data = reader.ReadBytes(image_offset);
            short crc2 = isEncodeCrc32 ? Crc32.crc32_LSB16(code_image_data) : Crc16.ComputeCRC16(code_image_data);
            // CRC2 is stored at offsets 0x2E–0x2F of the caller's array.
            if (updateCRC) {
                byte[] crc2Bytes = BitConverter.GetBytes(crc2);
                buff[0x000002e] = crc2Bytes[0];//crc16
                buff[0x000002f] = crc2Bytes[1];//crc16
            } else {
                if (crc2 != code_image.getCRC2()) {
                    throw (new Exception("Image Encrypt CRC Error"));
                }
            }
        }

        // CRC1 covers bytes from offset 16 onward, which include the CRC2 field at 0x2E–0x2F once
        // LengthC is at least 32, so it must be computed after CRC2 is written.
        if (updateCRC) {// fill code_image_01 crc16 when use new code_image_02 data
            ms = new ByteArrayInputStream(buff);
            reader = new AWDataReader(ms);
            code_image = fs_code_image_header_t.read(reader, false);
            reader._is.reset();
            reader._is.skip(16);
            byte[] code_image_data = reader.ReadBytes(code_image.getLengthC());
            byte[] crc1Bytes = BitConverter.GetBytes(isEncodeCrc32 ? Crc32.crc32_LSB16(code_image_data) : Crc16.ComputeCRC16(code_image_data));
            System.out.println("code_front_crc_new=" + BitConverter.ToString(crc1Bytes));
            buff[0x000000e] = crc1Bytes[0];//crc16
            buff[0x000000f] = crc1Bytes[1];//crc16
        }

        // When updateCRC is set, code_image was reread from the modified buffer, but the length
        // fields it supplies are unchanged.
        int image_length = code_image.getLength();
        if (image_length > buff.length) {
            throw new Exception("image length error");
        } else if (buff.length == image_length) {
            return buff;
        } else {
            byte[] b = new byte[image_length];
            System.arraycopy(buff, 0, b, 0, image_length);
            return b;
        }
    }

    /**
     * CRC16 covers header bytes from offset 8 plus the image body and is stored at offsets 6–7.
     */
    public static void computeCRC_IMG_DATA(byte[] buff, boolean updateCRC) throws Exception {
        try {
            ByteArrayInputStream ms = new ByteArrayInputStream(buff);
            AWDataReader reader = new AWDataReader(ms);
            img_header_data_t header = img_header_data_t.read(reader);
            // image_length = 100 gives a 108-byte CRC range, offsets 8 through 115.
            byte[] crc_body = new byte[header.image_length + 8];
            int tmp;
            {
                // The stream was never marked, so reset goes to 0 and skip(8) places it at the
                // first covered byte.
                ms.reset();
                ms.skip(8);
                tmp = ms.read(crc_body);
                if (tmp != crc_body.length) {
                    throw new Exception("read_crc_body_fail");
                }
            }
            short crc = Crc16.ComputeCRC16(crc_body);
            System.out.println("crc_old="+ BitConverter.ToString(BitConverter.GetBytes(header.crc16)));
            System.out.println("crc_new="+ BitConverter.ToString(BitConverter.GetBytes(crc)));

            // With updateCRC the caller's array is patched in place and nothing is compared.
            if (updateCRC) {
                byte[] crc16 = BitConverter.GetBytes(crc);
                buff[6] = crc16[0];
                buff[7] = crc16[1];
            } else {
                if (crc != header.crc16) {
                    throw (new Exception("CRC Error"));
                }
            }
        } catch (Exception ex) {
            // Every failure, including a short read, is rethrown with a "CRC Error : " prefix on
            // its message.
            ex.printStackTrace();
            throw new Exception("CRC Error : " + ex.getMessage());
        }
    }
}
