/*
 * Holds an image header in one of two layouts, chosen by its leading signature. A code header is
 * kept as an fs_code_image_header_t in code_header, and a 16-byte data header is kept in the
 * public fields. The getters, header_length and toBytes each test code_header for null to decide
 * which layout to use, so the data fields keep their defaults for code images.
 */
package com.jalbetix.ota.enum_struct;

import com.jalbetix.ota.cmd_const.ImageSignature;
import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayOutputStream;

public class img_header_data_t {
    public int signature;
    public short format_version;
    public short crc16;
    public short image_signature;
    public byte[] image_version = new byte[2];
    public int image_length;
    /**
     * Null for data images; read sets it only when the signature is a code signature.
     */
    private fs_code_image_header_t code_header;
    /**
     * 16 = 4+2+2+2+2+4, the byte count of the data-header fields as read and written.
     */
    public int HeaderLength = 16;

    /**
     * getCodeImage
     *
     * @return fs_code_image_header_t
     */
    public fs_code_image_header_t get_code_header() {
        return this.code_header;
    }

    /**
     * get image signature
     *
     * @return short
     */
    public short get_image_signature() {
        if (this.code_header == null) {
            return this.image_signature;
        } else {
            return this.code_header.getImageSignature();
        }
    }

    /**
     * getVersion
     *
     * @return short
     */
    public short get_format_version() {
        if (this.code_header == null) {
            return this.format_version;
        } else {
            return this.code_header.getFormatVersion();
        }
    }

    /**
     * read img_header_data_t
     *
     * @return img_header_data_t
     */
    public static img_header_data_t read(AWDataReader stream) throws Exception {
        // The signature is read only to pick the layout, since both layouts begin with it.
        int sig = stream.ReadInt32();
        // rewind so the header is read again from its start
        stream._is.reset();
        img_header_data_t obj = new img_header_data_t();
        if(ImageSignature.isCodeImage(sig)){
            // Passing true makes the code header also consume and parse its optional block, which
            // is limited to 4096 bytes.
            obj.code_header = fs_code_image_header_t.read(stream,true);
        }else if(ImageSignature.isDataImage(sig)){
            // The data-header fields are read in the same order that toBytes writes them.
            obj.signature = stream.ReadInt32();
            obj.format_version = stream.ReadInt16();
            obj.crc16 = stream.ReadInt16();
            obj.image_signature = stream.ReadInt16();
            obj.image_version[0] = stream.ReadByte();
            obj.image_version[1] = stream.ReadByte();
            obj.image_length = stream.ReadInt32();
        }else{
            // Any other signature throws with its hex value, and no object is returned.
            throw new Exception("unknow signature="+ Utils.toHex(sig));
        }
        return obj;
    }


    /**
     * getHeaderLength
     *
     * @return int
     */
    public int header_length() {
        // For code images the length includes the optional block (getLengthH); data headers are
        // always 16 bytes.
        if (this.code_header == null) {
            return this.HeaderLength;
        } else {
            return this.code_header.getLengthH();
        }
    }

    /**
     * toBytes
     *
     * @return byte[]
     */
    public byte[] toBytes() throws Exception {
        if (this.code_header != null) {
            return this.code_header.toBytes();
        } else {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // Writes the 16 data-header bytes in read's order.
            bo.write(BitConverter.GetBytes(this.signature));
            bo.write(BitConverter.GetBytes(this.format_version));
            bo.write(BitConverter.GetBytes(this.crc16));
            bo.write(BitConverter.GetBytes(this.image_signature));
            bo.write(this.image_version);
            bo.write(BitConverter.GetBytes(this.image_length));
            return bo.toByteArray();
        }
    }

    /**
     * isImageDataOK
     */
    public boolean isImageDataOK(FileSystemTable.FileElement fileElement) {
        byte[] sig = BitConverter.GetBytes(this.signature);
        if (sig.length != 4) return false;
        // Only the data-header signature field is examined, and it must give 'P', 'X', 'D', 'C' in
        // order.
        if (sig[0] == 'P' && sig[1] == 'X' && sig[2] == 'D' && sig[3] == 'C') {
            // With no element, the signature alone decides; otherwise image_signature must match
            // the element's expected signature.
            if (fileElement == null) return true;
            byte[] image_signature = BitConverter.GetBytes(this.image_signature);
            byte[] file_signature = ImageSignature.getImageSignature(fileElement);
            return Utils.isSame(image_signature, file_signature);
        }
        return false;
    }

    /**
     * toStrng
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        try {
            builder.append("signature=").append(new String(BitConverter.GetBytes(this.signature), "UTF-8")).append("\n");
            builder.append("format_version=").append(this.format_version).append("\n");
            builder.append("crc16=").append(BitConverter.ToString(BitConverter.GetBytes(this.crc16))).append("\n");
            builder.append("image_signature=").append(new String(BitConverter.GetBytes(this.image_signature), "UTF-8")).append("\n");
            // image_version[0] is shown as PRJ and image_version[1] as VERSION.
            builder.append("PRJ=").append(this.image_version[0]).append("\n");
            builder.append("VERSION=").append(this.image_version[1]).append("\n");
            builder.append("image_length=").append(this.image_length).append("\n");
        } catch (Exception e) {
            e.printStackTrace();
            builder.append(e.getMessage());
        }
        return builder.toString();
    }

    public String ToVersionString() {
        String ret = "";
        // The bytes are appended as signed Java bytes, so {3, 7} gives "3.7" and a byte of 0xC8
        // appears as -56.
        ret += this.image_version[0];
        ret += ".";
        ret += this.image_version[1];
        return ret;
    }
}
