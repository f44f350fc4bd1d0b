package com.jalbetix.ota.enum_struct;

import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;

/**
 * One image of an OTA file with its versions, as ReadImageFile parses it.
 */
public class ImageInfo {
    public FileSystemTable.ImageName name = FileSystemTable.ImageName.UNKNOW;
    public byte[] data = new byte[0];
    public String image_version = "";
    /**
     * -1 means the image carries no customer version.
     */
    public int customer_version = -1;
    public String optional_data = "";
    public boolean is_code_format = false;
    public fs_code_image_header_t _code_image_header;
    public fs_code_image_header_t[] _cascade_code_image_header;
    public byte[] image_signature = new byte[2];
    public short format_version;

    /**
     * "" when the image carries no customer version, else the text OptionalInformation shows.
     */
    public String getCustomerVersion() {
        if (customer_version == -1) return "";
        return Utils.toVersionText(Utils.getReverseCopy(BitConverter.GetBytes(customer_version)));
    }

    /**
     * No CPT marker is named in the images, so the code header's otherwise unused reserved byte
     * marks a CPT image when it is not zero.
     */
    public boolean isCPT() {
        // Without a code header the image is never CPT.
        return _code_image_header != null && _code_image_header.getRsvd8() != 0;
    }
}
