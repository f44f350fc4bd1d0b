/*
 * Holds the optional information entries of an image as tag-length-value records keyed by a
 * one-byte tag. The byte-array constructor parses them with fetch_optional_data, which also builds
 * display_text with one readable line per known tag. setCustomerVersion and addData add an entry
 * or replace its value. toBytes writes the entries into a zero-filled array with the customer
 * version tag first.
 */
package com.jalbetix.ota.enum_struct;

import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OptionalInformation {
    public static final byte ID_01_commit_tag_type = 0x01;
    public static final byte ID_02_commit_date_type = 0x02;
    public static final byte ID_03_commit_short_type = 0x03;
    public static final byte ID_04_commit_version_type = 0x04;
    public static final byte ID_05_sdk_name_type = 0x05;
    public static final byte ID_06_sdk_version_type = 0x06;
    public static final byte ID_07_customer_version_type = 0x07;
    public static final byte ID_08_sdk_commit_date = 0x08;
    public static final byte ID_09_sdk_commit_short = 0x09;

    /**
     * tagList keeps first-insertion order and tagValues holds the latest value per tag. Adding a
     * tag again replaces its value without moving it.
     */
    private List<Byte> tagList = new ArrayList<>();
    private HashMap<Byte, byte[]> tagValues = new HashMap<>();// <tag,[value]>

    public OptionalInformation() {

    }

    public OptionalInformation(byte[] rawData) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
        AWDataReader dr = new AWDataReader(bais);
        fetch_optional_data(dr);
    }

    public void setCustomerVersion(int ver) {
        if (!tagList.contains(ID_07_customer_version_type)) {
            tagList.add(ID_07_customer_version_type);
        }
        // The version is stored as the BitConverter bytes of the int.
        tagValues.put(ID_07_customer_version_type, BitConverter.GetBytes(ver));
    }

    public int getCustomerVersion() throws Exception {
        // Returns -1 when no customer version entry is present.
        if (tagValues.containsKey(ID_07_customer_version_type)) {
            return BitConverter.ToInt32(tagValues.get(ID_07_customer_version_type), 0);
        }
        return -1;
    }

    /**
     * Reads a tag byte, a length byte and that many value bytes, repeating until end of input.
     * Example: 07 04 followed by four bytes stores a 4-byte customer version. Entries with zero
     * length are skipped and not stored.
     */
    public void fetch_optional_data(AWDataReader reader) throws Exception {
        StringBuilder builder = new StringBuilder();
        while (!reader.isEOF()) {
            byte tag = reader.ReadByte();
            // A single zero byte at the very end of the input ends parsing instead of being read
            // as a tag.
            if (tag == 0 && reader.isEOF())
                break;
            byte len = reader.ReadByte();
            if (len == 0)
                continue;

            byte[] value = reader.ReadBytes(len);

            addData(tag, value);

            String v = new String(value, StandardCharsets.UTF_8);
            // A commit tag is shown without a label and only when it is not blank.
            if (tag == ID_01_commit_tag_type) {
                if (v.trim().length() > 0) {
                    builder.append(v);
                    builder.append("\r\n");
                }
            } else if (tag == ID_02_commit_date_type) {
                builder.append("commit_date=");
                builder.append(v);
                builder.append("\r\n");
            } else if (tag == ID_03_commit_short_type) {
                builder.append("commit_hash=");
                builder.append(v);
                builder.append("\r\n");
            } else if (tag == ID_04_commit_version_type) {
                // The bytes are reversed before hex formatting with the dashes removed. Example:
                // 01 02 03 04 is formatted as 04 03 02 01.
                value = Utils.getReverseCopy(value);
                builder.append("commit_version=");
                builder.append(BitConverter.ToString(value).replace("-", ""));
                builder.append("\r\n");
            } else if (tag == ID_05_sdk_name_type) {
                builder.append("sdk_name=");
                builder.append(v);
                builder.append("\r\n");
            } else if (tag == ID_06_sdk_version_type) {
                builder.append("sdk_version=");
                builder.append(v);
                builder.append("\r\n");
            } else if (tag == ID_07_customer_version_type) {
                // As with the commit version, the bytes are reversed before being turned into
                // version text.
                value = Utils.getReverseCopy(value);
                builder.append("customer_version=");
                builder.append(Utils.toVersionText(value));
                builder.append("\r\n");
            } else if (tag == ID_08_sdk_commit_date) {
                builder.append("sdk_commit_date=");
                builder.append(v);
                builder.append("\r\n");
            } else if (tag == ID_09_sdk_commit_short) {
                builder.append("sdk_commit_short=");
                builder.append(v);
                builder.append("\r\n");
            }
        }

        // display_text is replaced only at the end of parsing. Unknown tags are stored but not
        // displayed.
        display_text = builder.toString();
    }

    public String display_text = "";

    public void addData(byte tag, byte[] value) {
        if (!tagList.contains(tag)) {
            tagList.add(tag);
        }
        tagValues.put(tag, value);
    }

    /**
     * Moves the customer version tag to the front, which changes tagList for later calls too. It
     * then writes tag, length and value for each entry. If the entries exceed size, size grows to
     * their length rounded up to a multiple of 16: with size 32 and 37 bytes of entries, 37 % 16 =
     * 5, so size becomes 48. Unused bytes stay zero.
     */
    public byte[] toBytes(int size) throws Exception {

        // customer version tag goes first
        if (tagList.contains(ID_07_customer_version_type)) {
            // Casting to Byte selects remove(Object), so the tag value is removed rather than an
            // index.
            tagList.remove((Byte) ID_07_customer_version_type);
            tagList.add(0, ID_07_customer_version_type);
        }

        List<Byte> rawData = new ArrayList<>();
        for (byte k : tagList) {
            byte[] val = tagValues.get(k);
            byte len = (byte) val.length;
            rawData.add(k);
            rawData.add(len);
            for (byte v : val) {
                rawData.add(v);
            }
        }

        if (rawData.size() > size){
            size = rawData.size();
            int mod = size % 16;
            if (mod != 0)
                size += mod >0?(16 - mod):mod;
        }
        if (rawData.size() > size)
            throw new Exception("OptionalInformation len exceed "+size);

        // Whatever size is asked for, more than 128 bytes of entries is rejected.
        if (rawData.size() > 128)
            throw new Exception("OptionalInformation length exceed 128");

        byte[] rs = new byte[size];

        for (int i = 0; i < rawData.size(); i++) {
            rs[i] = rawData.get(i);
        }

        return rs;
    }
}
