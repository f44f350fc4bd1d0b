package com.jalbetix.ota.enum_struct;

import com.jalbetix.ota.ImageStruct;
import com.jalbetix.ota.util.Utils;

import java.util.List;

public class PackImageData {
    /**
     * The code image header with the body's length, then the body; both CRCs are then written in
     * by ImageStruct.computeCRC_IMG_CODE.
     */
    public static List<Byte> packHeaderBody(fs_code_image_header_t header, List<Byte> body) throws Exception {
        // Set before toBytes, so the header bytes carry the body length.
        header.setLengthB(body.size());
        byte[] image = Utils.concat(header.toBytes(), Utils.toArray(body));
        return Utils.toList(ImageStruct.computeCRC_IMG_CODE(image, true));
    }
}
