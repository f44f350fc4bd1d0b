/*
 * Reads version details of firmware images directly from device flash. getCodeVersion asks the
 * device for its file system table, picks the MCU, DSP and DHA entries, and passes each valid one
 * to readImageInfo. That method reads one 48-byte code header with otaDevice.readFlash, or a chain
 * of headers for MCU and AP entries, and then the optional bytes that follow each header.
 * ReadImageFile.fillImageInfo turns the parsed headers into ImageInfo, and getCodeVersion reduces
 * those to VersionInfo records. The reads also write image_size back into the FileElement objects
 * they are given.
 */
package com.jalbetix.ota.enum_struct;

import com.jalbetix.ota.DevObjOTA;
import com.jalbetix.ota.ReadImageFile;
import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadImageHeader {
    /**
     * otaDevice
     */
    private DevObjOTA otaDevice;

    /**
     * Plain result record for one image; every field starts as an empty string rather than null.
     */
    public static class VersionInfo {
        public String name = "";
        public String image_version = "";
        public String optional_data = "";
        public String customer_version = "";
    }

    /**
     * get image version
     *
     * @return map
     */
    public static Map<String, VersionInfo> getCodeVersion(DevObjOTA otaDevice) throws Exception {
        Map<String, VersionInfo> info = new HashMap<>();
        // The table is fetched from the device on every call, and a failure here propagates before
        // any header is read.
        FileSystemTable fileSystemTable = otaDevice.send_OTA_CMD_GET_FILESYSTEM_TABLE();

        // Only these three entries are examined, and isValid is called directly on each lookup
        // result, so the lookups must return non-null elements.
        FileSystemTable.FileElement[] fileElements = {
                fileSystemTable.getFileElement(FileSystemTable.ImageName.MCU_CODE),
                fileSystemTable.getFileElement(FileSystemTable.ImageName.DSP_CODE),
                fileSystemTable.getFileElement(FileSystemTable.ImageName.DHA_CODE),};
        // One reader instance serves all three reads; it holds only the device reference.
        ReadImageHeader readImageHeader = new ReadImageHeader(otaDevice);
        for (FileSystemTable.FileElement element : fileElements) {
            // Entries that fail isValid are skipped and are simply absent from the returned map.
            if (element.isValid() && element.name != FileSystemTable.ImageName.DSP1_DYNAMIC_CODE) {
                // Any failed read throws out of this method with its own error.
                ImageInfo imageInfo = readImageHeader.readImageInfo(element, 10000);
                VersionInfo version = new VersionInfo();
                version.name = element.name.toString();
                version.image_version = imageInfo.image_version;
                version.customer_version = imageInfo.getCustomerVersion();
                version.optional_data = imageInfo.optional_data;
                // The map is keyed by name.toString(), so an entry with a repeated name replaces
                // the earlier one.
                info.put(version.name, version);
            }
        }
        return info;
    }


    /**
     * The constructor is private, so instances are created only inside getCodeVersion.
     */
    private ReadImageHeader(DevObjOTA otaDevice) throws Exception {
        this.otaDevice = otaDevice;
    }


    /**
     * read image info
     *
     * @return image info; a failed read throws its own error
     */
    private ImageInfo readImageInfo(FileSystemTable.FileElement fileElement, int ms) throws Exception {
        try {
            ImageInfo retval = new ImageInfo();
            retval.name = fileElement.name;
            // Non-code elements get back an ImageInfo that carries only the name.
            if (fileElement.is_code) {
                // These three names may hold several headers back to back, so the whole chain is
                // read; other code elements have a single header at fileElement.offset.
                if (fileElement.name == FileSystemTable.ImageName.MCU_CODE ||
                        fileElement.name == FileSystemTable.ImageName.AP_Code ||
                        fileElement.name == FileSystemTable.ImageName.AP_Parameter) {
                    ReadImageFile.fillImageInfo(retval, this.readHeaderList(fileElement, 10000));
                } else {
                    fs_code_image_header_t imageHeader = this.readImageHeader(fileElement.offset, 10000);
                    // A single-header image records its unpadded total length (header, optional
                    // block and body) as image_size.
                    fileElement.image_size = imageHeader.getLength();
                    ReadImageFile.fillImageInfo(retval, imageHeader);
                }
            }
            return retval;
        } catch (Exception e) {
            // The trace is printed and the same exception is rethrown, so callers still see the
            // failure.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * read List< fs_code_image_header_t>
     */
    private List<fs_code_image_header_t> readHeaderList(FileSystemTable.FileElement fileElement, int ms) throws Exception {
        List<fs_code_image_header_t> retval = new ArrayList<>();
        int offset = fileElement.offset;
        int all_size = 0;
        do {
            fs_code_image_header_t imageHeader = null;
            try {
                imageHeader = this.readImageHeader(offset, ms);
            } catch (Exception e) {
                // Any failure ends the walk, including a non-code signature or a length of -1.
                // Headers already collected are kept and returned.
                break;
            }
            int imageLen = imageHeader.getLength();
            // images are aligned to 16 bytes
            int paddings = imageLen % 16;
            if(paddings >0) {
                paddings = 16-paddings;
            }else {
                paddings = 0;
            }
            offset = offset + imageLen + paddings;
            all_size +=(imageLen + paddings);
            retval.add(imageHeader);
        } while (offset < fileElement.offset + fileElement.size);
        // image_size becomes the sum of the padded lengths; for example, images of 1000 and 512
        // bytes give 1008 + 512 = 1520.
        fileElement.image_size = all_size;
        return retval;
    }

    /**
     * read image header
     *
     * @return fs_code_image_header_t
     */
    private fs_code_image_header_t readImageHeader(int offset, int ms) throws Exception {
        // An offset of -1 is rejected before any flash access.
        if (offset == -1) throw new Exception("offset not correct.");
        byte[] flash_data = Utils.toArray(
                otaDevice.readFlash(offset, fs_code_image_header_t.struct_len, ms));
        ByteArrayInputStream bi = new ByteArrayInputStream(flash_data);
        // Passing false stops read from parsing optional bytes, which are not in this 48-byte
        // buffer; readOptionalData fetches them separately.
        fs_code_image_header_t hb = fs_code_image_header_t.read(new AWDataReader(bi), false);
        // A total length of -1 is rejected as "not image".
        if (hb.getLength() == -1) throw new Exception("not image");
        hb.optional_data = this.readOptionalData(offset, hb, ms);

        return hb;
    }

    /**
     * read optional code
     *
     * @return string
     */
    private String readOptionalData(int offset,
                                    fs_code_image_header_t header, int ms) throws Exception {
        // With no optional bytes this returns empty text and leaves _optional_data and
        // customer_version as read set them.
        if (header.getLengthO() == 0) return "";
        // The optional bytes start right after the 48 fixed bytes, at offset + struct_len, and are
        // kept raw on the header.
        header._optional_data = Utils.toArray(otaDevice.readFlash(
                (offset + fs_code_image_header_t.struct_len), header.getLengthO(), ms));
        OptionalInformation pdt = new OptionalInformation(header._optional_data);
        // customer_version is stored on the header, while the display text is returned for the
        // caller to assign to optional_data.
        header.customer_version = pdt.getCustomerVersion();
        return pdt.display_text;
    }
}
