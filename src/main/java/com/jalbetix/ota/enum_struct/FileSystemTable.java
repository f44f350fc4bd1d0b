/*
 * Parses and rebuilds a firmware file system table. The table is an 8-byte header (an int
 * signature and two shorts), then sixteen offset/size int pairs, then a CRC16. The constructor
 * accepts 140 bytes, or 153 bytes whose first 13 are skipped. It reads the pairs into fixed
 * FileElement fields in a set order and checks the CRC over the 136 bytes of header and pairs.
 * findFileSystemTable reads 140-byte blocks until one fails and keeps the last table that parsed.
 * toBinary writes the table back with a new CRC and 0xFF padding.
 */
package com.jalbetix.ota.enum_struct;

import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Crc16;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FileSystemTable {
    /**
     * The table header. read and toBinary handle signature, version and reserved_0 in the same
     * order, 8 bytes in total.
     */
    public static class file_system_table_t {
        private int signature;
        private short version;
        private short reserved_0;

        public static file_system_table_t read(AWDataReader dr) throws Exception {
            file_system_table_t rs = new file_system_table_t();
            rs.signature = dr.ReadInt32();
            rs.version = dr.ReadInt16();
            rs.reserved_0 = dr.ReadInt16();
            return rs;
        }

        public byte[] toBinary() throws Exception {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(BitConverter.GetBytes(signature));
            baos.write(BitConverter.GetBytes(version));
            baos.write(BitConverter.GetBytes(reserved_0));
            return baos.toByteArray();
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            try {
                builder.append("_signature=");
                // The signature is shown by decoding its bytes as UTF-8 text rather than as a
                // number.
                builder.append(new String(BitConverter.GetBytes(signature), StandardCharsets.UTF_8));
                builder.append(",_version=");
                builder.append(version);
                builder.append(",_reserved_0=");
                builder.append(BitConverter.ToString(BitConverter.GetBytes(reserved_0)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return builder.toString();
        }
    }

    public enum ImageName {
        MCU_CODE,//	MCU 代码
        DSP_CODE,//	DSP 代码
        AUDIO_DATA,
        DHA_CODE,//	DHA 代码
        MP_DATA,
        CUST_DEFAULT,
        DSP_PARAM,
        DSP1_DYNAMIC_CODE,
        Customer0,
        Customer1,
        HA_Parameter,
        Customer3,
        ANC_Parameter,
        AP_Code,
        AP_Parameter,
        NVDS,
        OTA_Tmp,
        UNKNOW
    }

    /**
     * Filled in constructor order. toBinary and getFileElement depend on that order.
     */
    private final List<FileElement> elements;
    private final file_system_table_t header;
    private final byte[] rawData;

    public byte[] getRawData() {
        return rawData;
    }

    private final FileElement mcuCode = new FileElement();
    private final FileElement dspCode = new FileElement();
    private final FileElement audioData = new FileElement();
    private final FileElement dhaCode = new FileElement();
    private final FileElement mpData = new FileElement();
    private final FileElement custDefault = new FileElement();
    private final FileElement dspParam = new FileElement();
    private final FileElement dsp1DynamicCode = new FileElement();
    /**
     * The constructor reads this field from the ANC_Parameter slot.
     */
    private final FileElement system_file9 = new FileElement();
    private final FileElement customer1 = new FileElement();
    private final FileElement haParameter = new FileElement();
    private final FileElement customer3 = new FileElement();
    private final FileElement apCode = new FileElement();
    private final FileElement apParameter = new FileElement();
    private final FileElement nvds = new FileElement();
    private final FileElement otaTmp = new FileElement();

    public static class FileElement implements Comparable<FileElement>{
        public FileSystemTable.ImageName name = FileSystemTable.ImageName.UNKNOW;
        public int offset;
        public int size;
        public boolean is_code=false;
        public int image_size=0;

        /**
         * Returns false for OTA_Tmp, UNKNOW and NVDS, and for an offset or size of -1. Example:
         * MCU_CODE with offset 0x1000 and size -1 is not valid.
         */
        public boolean isValid(){
            if (name == ImageName.OTA_Tmp)
                return false;
            if (name == ImageName.UNKNOW)
                return false;
            if (name == ImageName.NVDS)
                return false;

            if (offset==-1 || size==-1)
                return false;

            return true;
        }

        @Override
        public String toString() {
            try {
                return "[" + name + "]" + BitConverter.ToString(BitConverter.GetBytes(offset)) + "-" + BitConverter.ToString(BitConverter.GetBytes(size)) + "[len=" + size + "]";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public int compareTo(FileElement o) {
            // A null argument ranks below any element. Otherwise elements are ordered by offset
            // alone.
            if (o == null)
                return 1;

            return Integer.compare(offset, o.offset);
        }
    }

    public FileSystemTable(byte[] rawData) throws Exception {

        elements = new ArrayList<>();
        if (rawData == null || rawData.length < 140)
            throw new Exception("FileSystemTable len not enough");

        int prefixLength = 0;
        // Only a length of exactly 153 is treated as having the 13-byte prefix. Any other length
        // of 140 or more is parsed from byte 0.
        if (rawData.length == 153) {
            prefixLength = 13;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
        AWDataReader dr = new AWDataReader(bais);
        if (prefixLength > 0) {
            dr._is.skip(prefixLength);
        }

        header = file_system_table_t.read(dr);

        mcuCode.is_code = true;
        dspCode.is_code = true;
        dhaCode.is_code = true;
        dsp1DynamicCode.is_code = true;

        elements.clear();

        readElement(mcuCode, ImageName.MCU_CODE, dr);//=MCU
        readElement(dspCode, ImageName.DSP_CODE, dr);//=DSP
        readElement(audioData, ImageName.AUDIO_DATA, dr);//=AUDIO_DATA
        readElement(dhaCode, ImageName.DHA_CODE, dr);//=DSP2
        readElement(mpData, ImageName.MP_DATA, dr);//=MP_Data
        readElement(custDefault, ImageName.CUST_DEFAULT, dr);//=CUST_DEFAULT
        readElement(dspParam, ImageName.DSP_PARAM, dr);//=DSP_PARAM
        readElement(dsp1DynamicCode, ImageName.DSP1_DYNAMIC_CODE, dr);//=DSP1_Dynamic_Code
        readElement(system_file9, ImageName.ANC_Parameter, dr);//=ANC_Parameter
        readElement(customer1, ImageName.Customer1, dr);//=Customer1
        readElement(haParameter, ImageName.HA_Parameter, dr);//=HA_Parameter
        readElement(customer3, ImageName.Customer3, dr);//=Customer3
        readElement(apCode, ImageName.AP_Code, dr);//=AP_Code
        readElement(apParameter, ImageName.AP_Parameter, dr);//=AP_Parameter
        readElement(nvds, ImageName.NVDS, dr);//=NVDS
        readElement(otaTmp, ImageName.OTA_Tmp, dr);//=OTA_Tmp

        // The two bytes right after the sixteen pairs are the stored CRC.
        byte[] crc16 = dr.ReadBytes(2);
        dr._is.close();

        byte[] arr = new byte[136];//CRC校验只校验到OtaTemp,不要校验len[2]>crc16[2]
        // Copies the header and the sixteen pairs, starting after any prefix.
        System.arraycopy(rawData, prefixLength, arr, 0, arr.length);
        // The two CRCs are compared as formatted byte strings, so the stored bytes must match
        // BitConverter.GetBytes output byte for byte.
        if (!BitConverter.ToString(crc16).equals(BitConverter.ToString(BitConverter.GetBytes(Crc16.ComputeCRC16(arr)))))
            throw new Exception("File System Table CRC Error");

        // Keeps the input without its prefix. For a 153-byte input, the last 140 bytes are kept.
        this.rawData = new byte[rawData.length - prefixLength];
        System.arraycopy(rawData, prefixLength, this.rawData, 0, this.rawData.length);
    }

    public static FileSystemTable findFileSystemTable(AWDataReader dr) throws Exception {
        FileSystemTable rs = null;
        try {
            while (true) {
                // Each pass reads a new 140-byte block, so the 153-byte prefixed form never occurs
                // here.
                byte[] headerMark = dr.ReadBytes(140);
                rs = new FileSystemTable(headerMark);
            }

        } catch (Exception e) {
            // The loop ends only through an exception, for example a failed read or a bad CRC.
            // That exception is thrown again only when no block parsed at all.
            if (rs==null)
              throw e;
        }
        return rs;
    }

    /**
     * Consumes 8 bytes per call, so the order of the constructor's calls sets which slot each name
     * gets.
     */
    private void readElement(FileElement element, ImageName name, AWDataReader dr) throws Exception {
        element.name = name;
        element.offset = dr.ReadInt32();
        element.size = dr.ReadInt32();
        elements.add(element);
    }

    public byte[] toBinary() throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(header.toBinary());
        for (FileElement i : elements) {
            baos.write(BitConverter.GetBytes(i.offset));
            baos.write(BitConverter.GetBytes(i.size));
        }
        // The CRC covers the 136 bytes of header and pairs. With the 2 CRC bytes that makes 138,
        // and 138 % 4 = 2, so two 0xFF bytes bring the output to 140.
        short crc16 = Crc16.ComputeCRC16(baos.toByteArray());
        baos.write(BitConverter.GetBytes(crc16));

        int padding = baos.size() % 4;
        if (padding > 0) {
            padding = 4 - padding;
            byte[] pad = new byte[padding];
            for (int i = 0; i < padding; i++) {
                pad[i] = (byte) 0xFF;
            }
            baos.write(pad);
        }

        return baos.toByteArray();
    }

    public FileElement[] toFileElements() {
        // Returned in read order, not sorted by offset.
        return elements.toArray(new FileElement[0]);
    }

    public FileElement getFileElement(ImageName name){
        // Returns the first element whose name matches, or null when none does.
        for (FileElement i : elements) {
            if (i.name == name )
                return i;
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(mcuCode.toString() + "=MCU_CODE\n");
        builder.append(dspCode.toString() + "=DSP_CODE\n");
        builder.append(audioData.toString() + "=AUDIO_DATA\n");
        builder.append(dhaCode.toString() + "=DSP2_CODE\n");
        builder.append(mpData.toString() + "=MP_DATA\n");
        builder.append(custDefault.toString() + "=CUST_DEFAULT\n");
        builder.append(dspParam.toString() + "=DSP_PARAM\n");
        builder.append(system_file9.toString() + "=Customer0\n");
        return builder.toString();
    }
}
