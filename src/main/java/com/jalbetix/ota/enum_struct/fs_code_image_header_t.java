/*
 * Models a 48-byte code-image header and converts it between raw bytes and fields. read parses the
 * fixed fields in a set order from an AWDataReader and can also read the optional block, taking
 * its text and customer version from OptionalInformation. toBytes writes the same fields back in
 * the same order. The length getters combine headerSize, optionalLength and bodyLength into the
 * spans that callers use to step through flash. isImageCodeOK checks the signature bytes against
 * the expected file element.
 */
package com.jalbetix.ota.enum_struct;

import com.jalbetix.ota.cmd_const.ImageSignature;
import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class fs_code_image_header_t {

    private int signature;
    private int headerSize;
    private short formatVersion;
    private short rsvd16;
    private byte otaFlag;
    private byte rsvd8;
    private short crc16;
    private byte[] uuid = new byte[8];
    private short imageSignature;
    private byte versionMajor;
    private byte versionMinor;
    private byte versionRevision;
    private byte versionBuild;
    private byte versionSub1;
    private byte versionSub2;
    private int destAddr;
    private int optionalLength;
    private int bodyLength;
    private short encryptConfig;
    private short encryptCrc16;
    /**
     * Raw optional bytes; read sets this to an empty array when they are not parsed, and toBytes
     * takes optionalLength from its length.
     */
    public byte[] _optional_data;
    /**
     * Display text of the optional block; it stays empty until read or ReadImageHeader fills it.
     */
    public String optional_data = "";
    public int customer_version;
    /**
     * Worked sum: 4+4+2+2+1+1+2+8+2+6+4+4+4+2+2 = 48, the byte count of the fixed fields in read's
     * order, so the optional block starts 48 bytes after the header start.
     */
    public static final int struct_len = 48;

    /**
     * get rsvd8
     *
     * @return byte
     */
    public byte getRsvd8() {
        return rsvd8;
    }

    /**
     * read image header
     * @param all_optional_data 是否读取全部 optional 数据
     * @return fs_code_image_header_t
     */
    public static fs_code_image_header_t
    read(AWDataReader st, boolean all_optional_data) throws Exception {
        fs_code_image_header_t o = new fs_code_image_header_t();
        // The signature is checked before anything else is read, so a non-code stream throws
        // "not_code_image" after only four bytes are consumed.
        o.signature = st.ReadInt32();
        if(!ImageSignature.isCodeImage(o.signature))throw new Exception("not_code_image");
        o.headerSize = st.ReadInt32();
        o.formatVersion = st.ReadInt16();
        o.rsvd16 = st.ReadInt16();
        o.otaFlag = st.ReadByte();
        o.rsvd8 = st.ReadByte();
        o.crc16 = st.ReadInt16();
        // Eight raw bytes kept as they are; getUUID decodes them as UTF-8 text.
        o.uuid = st.ReadBytes(8);
        o.imageSignature = st.ReadInt16();
        // Six version bytes, which ToVersionString prints in this order.
        o.versionMajor = st.ReadByte();
        o.versionMinor = st.ReadByte();
        o.versionRevision = st.ReadByte();
        o.versionBuild = st.ReadByte();
        o.versionSub1 = st.ReadByte();
        o.versionSub2 = st.ReadByte();
        o.destAddr = st.ReadInt32();
        o.optionalLength = st.ReadInt32();
        o.bodyLength = st.ReadInt32();
        o.encryptConfig = st.ReadInt16();
        o.encryptCrc16 = st.ReadInt16();

        // Optional bytes are consumed only when requested and present. Otherwise _optional_data is
        // empty, but optionalLength still holds the stored count.
        if (all_optional_data && o.optionalLength > 0) {
            // A length above 4096 is rejected, with the value in the message, before any optional
            // bytes are read.
            if(o.optionalLength > 4096){
                throw new Exception("image_offset error : "+ o.optionalLength);
            }
            o._optional_data = st.ReadBytes(o.optionalLength);
            OptionalInformation pdt = new OptionalInformation(o._optional_data);
            o.optional_data = pdt.display_text;
            o.customer_version = pdt.getCustomerVersion();
        } else {
            o._optional_data = new byte[0];
        }
        return o;
    }


    /**
     * check image code
     *
     * @return true or false
     */
    public boolean isImageCodeOK(FileSystemTable.FileElement fileElement) {
        // The comparison follows the byte order produced by BitConverter.GetBytes; the resulting
        // four bytes must be 'P', 'X', 'A', 'T' in that order.
        byte[] sig = BitConverter.GetBytes(this.signature);
        if (sig.length != 4) return false;
        if (sig[0] == 'P' && sig[1] == 'X' && sig[2] == 'A' && sig[3] == 'T') {
            // With no element, the signature alone decides the result.
            if (fileElement == null) return true;
            byte[] sig_image = BitConverter.GetBytes(this.imageSignature);
            byte[] sig_name = ImageSignature.getImageSignature(fileElement);
            // Otherwise the two imageSignature bytes must match what ImageSignature gives for this
            // element.
            return Utils.isSame(sig_image, sig_name);
        }
        return false;
    }

    /**
     * get uuid
     *
     * @return string
     */
    public String getUUID() {
        return new String(this.uuid, StandardCharsets.UTF_8);
    }

    /**
     * get short imageSignature
     *
     * @return short
     */
    public short getImageSignature() {
        return imageSignature;
    }

    /**
     * get int
     *
     * @return int
     */
    public int getLengthC() {
        // Computes headerSize minus 16 plus optionalLength, where 16 is the size of the fields
        // from signature through crc16. For example, headerSize 48 and optionalLength 32 give 64.
        return this.headerSize - 16 + this.optionalLength;
    }

    /**
     * get int
     *
     * @return int
     */
    public int getLengthH() {
        // Header plus optional block, e.g. 48 + 32 = 80; img_header_data_t uses this as the header
        // length of code images.
        return this.headerSize + this.optionalLength;
    }

    /**
     * get int
     *
     * @return int
     */
    public int getLengthB() {
        return this.bodyLength;
    }
    /**
     * Changes the body length and therefore the total returned by getLength.
     */
    public void setLengthB(int bodyLength) {
        this.bodyLength = bodyLength;
    }
    /**
     * get int
     *
     * @return int
     */
    public int getLengthO() {
        return this.optionalLength;
    }

    /**
     * get int
     *
     * @return int
     */
    public int getLength() {
        // Total span of one image, e.g. 48 + 32 + 1000 = 1080. ReadImageHeader pads this up to a
        // multiple of 16 to reach the next header and treats -1 as not an image.
        return this.headerSize + this.optionalLength + this.bodyLength;
    }

    /**
     * get short
     *
     * @return short
     */
    public short getFormatVersion() {
        return this.formatVersion;
    }

    /**
     * get short
     *
     * @return short
     */
    public short getCRC1() {
        return this.crc16;
    }

    /**
     * get short
     *
     * @return short
     */
    public short getCRC2() {
        return this.encryptCrc16;
    }

    /**
     * toStrng
     *
     * @return String
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        try {
            // The signature bytes are shown as UTF-8 text.
            builder.append("_signature=").append(
                    new String(BitConverter.GetBytes(this.signature), StandardCharsets.UTF_8)).append("\n");

            builder.append("_size=").append(this.headerSize).append("\n");

            builder.append("_version=").append(this.formatVersion).append("\n");

            builder.append("_rsvd16=").append(this.rsvd16).append("\n");

            builder.append("_ota_flag=").append(this.otaFlag).append("\n");

            builder.append("_rsvd8=").append(this.rsvd8).append("\n");

            builder.append("_crc16=").append(BitConverter.ToString(BitConverter.GetBytes(this.crc16))).append("\n");

            // The uuid is printed twice: first as BitConverter.ToString of the raw bytes, then as
            // UTF-8 text.
            builder.append("_uuid=").append(
                    BitConverter.ToString(this.uuid)).append("\n");

            builder.append("_uuid=").append(this.getUUID()).append("\n");

            builder.append("_image_signature=").append(
                    new String(BitConverter.GetBytes(this.imageSignature), StandardCharsets.UTF_8)).append("\n");

            builder.append("_image_version=[").append(this.versionMajor).append("][")
                    .append(this.versionMinor).append("][")
                    .append(this.versionRevision).append("][")
                    .append(this.versionBuild).append("][")
                    .append(this.versionSub1).append("][")
                    .append(this.versionSub2).append("]\n");

            builder.append("_image_dest_addr=").append(this.destAddr).append("\n");

            // optionalLength is printed under this label.
            builder.append("_image_offset=").append(this.optionalLength).append("\n");

            builder.append("_image_length=").append(this.bodyLength).append("\n");

            builder.append("_image_encrypt_config=").append(this.encryptConfig).append("\n");

            builder.append("_image_encrypt_crc16=").append(BitConverter.ToString(BitConverter.GetBytes(this.encryptCrc16))).append("\n");

        } catch (Exception e) {
            // Any exception ends the listing early; its message is appended so that the partial
            // text is still returned.
            e.printStackTrace();
            builder.append(e.getMessage());
        }

        return builder.toString();
    }

    public String ToVersionString() {
        StringBuilder builder = new StringBuilder();
        try {
            // Each version byte is paired with a zero byte and converted by BitConverter.ToInt16
            // instead of being appended as a signed byte; the six results are joined with dots.
            builder.append(BitConverter.ToInt16(new byte[]{this.versionMajor, 0}, 0)).append(".");
            builder.append(BitConverter.ToInt16(new byte[]{this.versionMinor, 0}, 0)).append(".");
            builder.append(BitConverter.ToInt16(new byte[]{this.versionRevision, 0}, 0)).append(".");
            builder.append(BitConverter.ToInt16(new byte[]{this.versionBuild, 0}, 0)).append(".");
            builder.append(BitConverter.ToInt16(new byte[]{this.versionSub1, 0}, 0)).append(".");
            builder.append(BitConverter.ToInt16(new byte[]{this.versionSub2, 0}, 0));
        } catch (Exception e) {
            // On failure, the numbers built so far are returned.
            e.printStackTrace();
        }

        return builder.toString();
    }

    public byte[] toBytes() throws Exception {
        List<Byte> retval = new ArrayList<>();

        // optionalLength is recomputed from _optional_data before writing, with null giving 0, so
        // the written length always matches the bytes appended at the end.
        if (_optional_data!=null){
            this.optionalLength = _optional_data.length;
        }else{
            this.optionalLength = 0;
        }

        // The field order mirrors read, giving the 48 fixed bytes when BitConverter yields 4 bytes
        // per int and 2 per short.
        Utils.append(retval, BitConverter.GetBytes(signature));
        Utils.append(retval, BitConverter.GetBytes(headerSize));
        Utils.append(retval, BitConverter.GetBytes(formatVersion));
        Utils.append(retval, BitConverter.GetBytes(rsvd16));
        retval.add(otaFlag);
        retval.add(rsvd8);
        Utils.append(retval, BitConverter.GetBytes(crc16));
        Utils.append(retval, uuid);

        Utils.append(retval, BitConverter.GetBytes(imageSignature));
        retval.add(versionMajor);
        retval.add(versionMinor);
        retval.add(versionRevision);
        retval.add(versionBuild);
        retval.add(versionSub1);
        retval.add(versionSub2);
        Utils.append(retval, BitConverter.GetBytes(destAddr));
        Utils.append(retval, BitConverter.GetBytes(optionalLength));
        Utils.append(retval, BitConverter.GetBytes(bodyLength));
        Utils.append(retval, BitConverter.GetBytes(encryptConfig));
        Utils.append(retval, BitConverter.GetBytes(encryptCrc16));

        // Optional bytes follow the fixed fields; an empty array adds nothing.
        if (this._optional_data != null && this._optional_data.length > 0) {
            Utils.append(retval, _optional_data);
        }
        return Utils.toArray(retval);
    }
}
