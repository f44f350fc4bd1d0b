/*
 * Parses firmware image bytes into ImageInfo records, then answers questions about them: which
 * images exist, their total size, whether their versions fit a device, and flags read from the
 * customer data image. read either parses a single image or, for a full flash dump, reads an
 * optional part-number prefix and a file system table, then parses each listed element. The parsed
 * records live in images, and fileSystemTable is set only for full dumps. So read (directly or
 * through the byte[] constructor) must run before any lookup, length or version check. The version
 * checks map a numeric or string version to a prefix and test every image against rules for that
 * prefix.
 */
package com.jalbetix.ota;

import com.jalbetix.ota.cmd_const.ImageSignature;
import com.jalbetix.ota.enum_struct.Cust_Image;
import com.jalbetix.ota.enum_struct.FileSystemTable;
import com.jalbetix.ota.enum_struct.FileSystemTable.FileElement;
import com.jalbetix.ota.enum_struct.FileSystemTable.ImageName;
import com.jalbetix.ota.enum_struct.ImageInfo;
import com.jalbetix.ota.enum_struct.fs_code_image_header_t;
import com.jalbetix.ota.enum_struct.img_header_data_t;
import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;
import com.jalbetix.ota.util.VersionCheckUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class ReadImageFile {
	private short reserved;
	/**
	 * Static, so it is shared by every instance; when false, the numeric-version overload skips
	 * the part number comparison, while the string overload compares regardless.
	 */
	public static boolean IS_CPA = true; 
	/**
	 * Stays -1 unless read finds a full dump with a prefix of at least two bytes; any value of 0
	 * or below disables the part number check.
	 */
	private short partNo = -1;

	private FileSystemTable fileSystemTable = null;
	private List<ImageInfo> images = new ArrayList<ImageInfo>();
	public String Filename = "";
	public ReadImageFile() {		
	}
	public ReadImageFile(byte[] image) throws Exception {
		read(image);
	}
	public void checkImageVersionMatch(int dut_part_no,int otaImageVersion) throws Exception{
		List<ImageInfo> info = getListImageInfo();
		checkImageVersionMatch(dut_part_no, otaImageVersion,info);
	}
	public void checkImageVersionMatch(int dut_part_no,String customerVersion) throws Exception{
		List<ImageInfo> info = getListImageInfo();
		checkImageVersionMatch(dut_part_no, customerVersion,info);
	}
	public void checkImageVersionMatch(int dut_part_no,int otaImageVersion,List<ImageInfo> info) throws Exception{
		System.out.println("checkImageVersionMatch.....");
		if (IS_CPA) {
			System.out.println("dut_part_no=" + dut_part_no);
			System.out.println("PA=" + partNo);
			// Both numbers must be known for a mismatch to count: partNo 3 with dut_part_no 1
			// passes, while partNo 3 with dut_part_no 4 throws.
			if (partNo > 0 && dut_part_no > 1 && partNo != dut_part_no)
			{
				throw new Exception("Part No not match");
			}
		}
		checkImageVersionMatch(otaImageVersion, info); 
	}
	public void checkImageVersionMatch(int dut_part_no,String customerVersion,List<ImageInfo> info) throws Exception{
		if (partNo > 0 && dut_part_no > 1 && partNo != dut_part_no)
		{
			throw new Exception("Part No not match");
		}
		checkImageVersionMatch(customerVersion, info);
	}
	/**
	 * Maps specific version numbers or VersionCheckUtil ranges to a version prefix; a number
	 * matching none of the branches returns without checking anything.
	 */
	public static void checkImageVersionMatch(int otaImageVersion,List<ImageInfo> info) throws Exception {
		if (otaImageVersion == 40309009) {
			checkImageVersionMatch("1.2", info); 
		}
		else if (otaImageVersion == 40309282) {
			checkImageVersionMatch("1.3", info); 
		}
		else if (VersionCheckUtil.is279(otaImageVersion)) {
			checkImageVersionMatch("2.", info); 
		}
		else if (VersionCheckUtil.is281(otaImageVersion)) {
			checkImageVersionMatch("3.1", info);
		}		
	}
	public static void checkImageVersionMatch(String customerVersion,List<ImageInfo> info) throws Exception {
		// Prefix matching, so "1.2.7" takes this branch; the order matters because each later
		// branch is tried only when earlier prefixes fail.
		if (customerVersion.startsWith("1.2")) {
			for (ImageInfo i : info) {
				// For 1.2 only the code images need a 1.2 version, and the data images must not
				// carry a code-format header.
				if ((i.name == ImageName.MCU_CODE || i.name== ImageName.DSP_CODE || i.name==ImageName.DHA_CODE) && !i.image_version.startsWith("1.2")) {
						throw new Exception("image_version_not_match, " + i.name.toString() + "(" + i.image_version + ")");
				}
				if ((i.name == ImageName.CUST_DEFAULT || i.name == ImageName.DSP_PARAM || i.name == ImageName.AUDIO_DATA) && i._code_image_header != null) {
						throw new Exception("image_version_not_match, " + i.name.toString() + "(" + i.image_version + ")");
				}
			}
		}
		else if (customerVersion.startsWith("1.3")) {
			for (ImageInfo i : info) {
				// For 1.3 every image needs a 1.3 version, and the data images must carry a
				// code-format header, the reverse of the 1.2 rule.
				if (!i.image_version.startsWith("1.3")) {
					throw new Exception("image_version_not_match, " + i.name.toString() + "(" + i.image_version + ")");
				}
				if ((i.name == ImageName.CUST_DEFAULT || i.name == ImageName.DSP_PARAM || i.name == ImageName.AUDIO_DATA) && i._code_image_header == null) {
					throw new Exception("image_version_not_match, " + i.name.toString() + "(" + i.image_version + ")");
				}
			}
		}
		else if (customerVersion.startsWith("2.")) {
			for (ImageInfo i : info) {
				if (!i.image_version.startsWith("2.")) {
					throw new Exception("image_version_not_match, " + i.name.toString() + "(" + i.image_version + ")");
				}
				// The 2.x and 3.1 families also require each image to have format version 5.
				if (i.format_version != 5) {
					throw new Exception("formate_version_not_match, " + i.name.toString() + "(" + i.format_version + ")");
				}
			}
		}
		else if (customerVersion.startsWith("3.1")) {
			for (ImageInfo i : info) {
				if (!i.image_version.startsWith("3.1")) {
					throw new Exception("image_version_not_match, " + i.name.toString() + "(" + i.image_version + ")");
				}
				if (i.format_version != 5) {
					throw new Exception("formate_version_not_match, " + i.name.toString() + "(" + i.format_version + ")");
				}
			}
		}		
		else {
			throw new Exception("not_support_mcu_version=" + customerVersion);
		}
		
	}

	/**
	 * Sums only the images that getListImageInfo returns, so parsed images whose name is not in
	 * its fixed list add nothing.
	 */
	public int ImageLength()
	{
		int len = 0;
		for (ImageInfo info : getListImageInfo())
		{
			len += info.data.length;
		}
		return len;
	}

	public List<ImageInfo> getListImageInfo()
	{
		List<ImageInfo> list = new ArrayList<ImageInfo>();

		// Fixed output order; getImageInfo returns the first image with each name, so a duplicate
		// name contributes one entry and names outside this array are left out.
		ImageName[] names = new ImageName[] {
			ImageName.CUST_DEFAULT, ImageName.DSP_PARAM,ImageName.AUDIO_DATA,
			ImageName.ANC_Parameter, 
			ImageName.HA_Parameter, ImageName.DSP_CODE, ImageName.DHA_CODE,
			ImageName.AP_Parameter, ImageName.AP_Code,
			ImageName.MCU_CODE
		};
		for (ImageName name : names)
		{
			ImageInfo info = getImageInfo(name);
			if (info != null)
			{
				list.add(info);
			}
		}
		return list;
	}

	public void read(byte[] image) throws Exception {
		// Any length other than these four is treated as one standalone image rather than a flash
		// dump.
		int len = image.length;
		if (len != 1048608 && len != 1048576 && len != 2097152
				&& len != 2097184) {
			ImageInfo info = parseImage(image);
			if (info != null)
				images.add(info);
		} else {
			// Whatever exceeds a 1 MiB or 2 MiB flash size is a prefix: 1048608 gives 32 prefix
			// bytes, 2097184 gives 32, and 1048576 or 2097152 give none.
			int offset = image.length - 0x100000;
			if (image.length >= 0x200000) {
				offset = image.length - 0x200000;
			}
			ByteArrayInputStream is = new ByteArrayInputStream(image);
			AWDataReader reader = new AWDataReader(is);
			
			if (offset > 0) {
				byte[] prefix = reader.ReadBytes(offset);
				// Byte 0 of the prefix becomes partNo and byte 1 becomes reserved; each is widened
				// through a two-byte array whose second byte is zero.
				if (prefix.length >= 2) {
					partNo = BitConverter.ToInt16(
							new byte[] { prefix[0], 0 }, 0);
					reserved = BitConverter.ToInt16(new byte[] { prefix[1],
							0 }, 0);
				}
			}
			// Marks the start of the flash area after the prefix, so every element offset below is
			// measured from there rather than from the array start.
			reader._is.mark(0);
			reader.ReadBytes(4); // skip the first 4 bytes before the file system table
			
			fileSystemTable = FileSystemTable.findFileSystemTable(reader);
			
			for (FileElement e : fileSystemTable.toFileElements()) {
				// An offset or size of -1 marks an unused table entry; OTA_Tmp and NVDS entries
				// are skipped as well.
				if (e.size == -1 || e.offset == -1)
					continue;
				if (e.name == ImageName.OTA_Tmp || e.name == ImageName.NVDS)
					continue;
				// Rewinds to the mark before each skip, so elements can be read in any table order
				// without one read disturbing the next.
				reader._is.reset();
				reader._is.skip(e.offset);
				ImageInfo info = parseImage(reader.ReadBytes(e.size));
				if (info != null)
					images.add(info);
			}
		}
	}

	/**
	 * Returns bit 0 of the first byte of record 0x0F in the CUST_DEFAULT image; it throws if that
	 * image is absent or the record is missing or empty.
	 */
	public boolean isGRS() throws Exception {
		ImageInfo ci = getImageInfo(ImageName.CUST_DEFAULT);
		if (ci != null) {
			byte[] data = Cust_Image.getDataByID((byte) 0x0F, ci.data);
			if (data != null && data.length > 0)
				return (data[0] & 0x01) == 0x01;
		} else {
			throw new Exception("no_cust_data_image");
		}
		throw new Exception("unknow_left_or_right");
	}

	/**
	 * Same record as isGRS, but left is reported when bit 1 of its first byte is clear.
	 */
	public boolean isLeft() throws Exception {
		ImageInfo ci = getImageInfo(ImageName.CUST_DEFAULT);
		if (ci != null) {
			byte[] data = Cust_Image.getDataByID((byte) 0x0F, ci.data);
			if (data != null && data.length > 0)
				return (data[0] & 0x02) == 0x00;
		} else {
			throw new Exception("no_cust_data_image");
		}
		throw new Exception("unknow_left_or_right");
	}

	public boolean isFullImage() {
		return (images.size() > 0 && fileSystemTable != null);
	}

	/**
	 * First image with the name wins; an empty string means no such image.
	 */
	public String getCustomerVersion(ImageName name) {
		for (ImageInfo i : images) {
			if (i.name == name)
				return i.getCustomerVersion();
		}
		return "";
	}

	public ImageInfo getImageInfo(ImageName name) {
		for (ImageInfo i : images) {
			if (i.name == name)
				return i;
		}
		return null;
	}

	/**
	 * Chooses a parser from two signatures: a 4-byte value at the start and two bytes at offset
	 * 24. Data images are tested first, then the cascaded MCU and AP signatures at offset 24, then
	 * single code images. Unrecognised input yields null, which read drops.
	 */
	private ImageInfo parseImage(byte[] image) throws Exception {
		ImageInfo i = null;
		byte[] signature = new byte[] { image[24], image[25] };
		ByteArrayInputStream is = new ByteArrayInputStream(image);
		AWDataReader reader = new AWDataReader(is);

		int image_signature = reader.ReadInt32();
		// No mark has been set on this stream, so reset returns to position 0 and each parser
		// reads its header from the start.
		reader._is.reset();
		i = new ImageInfo();
		i.data = image;
		if (ImageSignature.isDataImage(image_signature)) {
			parseDataImage(i, reader, image);
		} else if (Utils
				.isSame(signature, ImageSignature.MCU_Code)
				|| Utils.isSame(signature,
						ImageSignature.AP_Code)
				|| Utils.isSame(signature,
						ImageSignature.AP_Parameter)) {
			parseCodeImages(i, reader);
		} else if (ImageSignature.isCodeImage(image_signature)) {
			parseCodeImage(i, reader, image);
		} else
			return null;
		return i;
	}

	/**
	 * Walks a run of back-to-back code images: each pass peeks a header (mark, read, reset), then
	 * consumes that header's length plus padding to the next 16-byte boundary. It stops when a
	 * header fails to parse or the stream is empty. image.data is rebuilt from the consumed bytes,
	 * so anything after the last parsable header is dropped.
	 */
	private static void parseCodeImages(ImageInfo image, AWDataReader reader) throws Exception {
		List<fs_code_image_header_t> headers = new ArrayList<fs_code_image_header_t>();
		
		ArrayList<Byte> list = new ArrayList<Byte>();
		
		while (true) {
			fs_code_image_header_t h = null;
			try {
				reader._is.mark(0);
				h = fs_code_image_header_t.read(reader, true);
				reader._is.reset();
			}
			catch (Exception e)
			{
				break;
			}
			int headerLength = h.getLength();
			byte[] rawData = reader.ReadBytes(headerLength);
			
			byte[] padding = new byte[0];
			// For a length of 0x1234 the remainder is 4, so 12 padding bytes are read; an exact
			// multiple of 16 reads none.
			int paddingLength = headerLength % 0x10;
			if (paddingLength > 0)
			{
				padding = reader.ReadBytes(0x10 - paddingLength);
			}
			
			ArrayList<Byte> readData = new ArrayList<Byte>();
			Utils.append(readData, rawData);
			ImageStruct.computeCRC_IMG_CODE(Utils.toArray(readData), false);
			headers.add(h);
			Utils.append(list, rawData);
			Utils.append(list, padding);
			if (reader._is.available() <= 0) {
				break;
			}
		}
		if (headers.size() == 0)
			throw new Exception("image_not_found");
		image.data = Utils.toArray(list);
		fillImageInfo(image, headers);
	}
	
	public static void fillImageInfo(ImageInfo i, fs_code_image_header_t header)
	{
		i.image_version = header.ToVersionString();
		i.customer_version = header.customer_version;
		i.optional_data = header.optional_data;
		i.is_code_format = true;
		i._code_image_header = header;
	}
	
	/**
	 * The name and version come from the first header's signature. For MCU code the last header
	 * supplies the version and other fields; for AP code or parameters the first one does. With
	 * any other signature only the cascade array is filled and the name stays unset.
	 */
	public static void fillImageInfo(ImageInfo i, List<fs_code_image_header_t> headers) throws Exception
	{
		if (headers.size() == 0)	throw new Exception("no_image_found");
		i._cascade_code_image_header = headers.toArray(new fs_code_image_header_t[] {});
		if (headers.get(0).getImageSignature() == BitConverter.ToInt16(ImageSignature.MCU_Code, 0))
		{
			fs_code_image_header_t fs_image = headers.get(headers.size() - 1);
			i.image_version = fs_image.ToVersionString();
			i.name = ImageName.MCU_CODE;
			i.image_signature = BitConverter.GetBytes(fs_image.getImageSignature());
			i.format_version = fs_image.getFormatVersion();
			i.customer_version = fs_image.customer_version;
			i.optional_data = fs_image.optional_data;
			i.is_code_format = true;
			i._code_image_header = fs_image;
		}
		else if (headers.get(0).getImageSignature() == BitConverter.ToInt16(ImageSignature.AP_Code, 0)
		    || headers.get(0).getImageSignature() == BitConverter.ToInt16(ImageSignature.AP_Parameter, 0))
		{
			fs_code_image_header_t fs_image = headers.get(0);
			i.image_version = fs_image.ToVersionString();
			i.name = ImageName.AP_Code;
			i.image_signature = BitConverter.GetBytes(fs_image.getImageSignature());
			i.format_version = fs_image.getFormatVersion();
			i.customer_version = fs_image.customer_version;
			i.optional_data = fs_image.optional_data;
			i.is_code_format = true;
			i._code_image_header = fs_image;
			if (fs_image.getImageSignature() == BitConverter.ToInt16(ImageSignature.AP_Parameter, 0))
			{
				i.name = ImageName.AP_Parameter;
			}
		}
	}

	/**
	 * image.data is replaced by what computeCRC_IMG_CODE returns for the whole input.
	 */
	private static void parseCodeImage(ImageInfo image, AWDataReader reader,
			byte[] data) throws Exception {
		fs_code_image_header_t h = fs_code_image_header_t.read(reader, true);
		image.image_version = h.ToVersionString();
		image.image_signature = BitConverter.GetBytes(h.getImageSignature());
		image.format_version = h.getFormatVersion();
		image.optional_data = h.optional_data;
		image.customer_version = h.customer_version;
		image.name = ImageSignature.getImageName(h.getImageSignature());
		image.is_code_format = true;
		image._code_image_header = h;
		image.data = ImageStruct.computeCRC_IMG_CODE(data, false);
	}

	/**
	 * After the CRC call on the full input, the header is read and the stream rewound. image.data
	 * is then cut to image_length plus HeaderLength bytes, which drops trailing bytes beyond the
	 * declared image.
	 */
	private static void parseDataImage(ImageInfo image, AWDataReader reader,
			byte[] data) throws Exception {
		ImageStruct.computeCRC_IMG_DATA(data, false);
		img_header_data_t h = img_header_data_t.read(reader);
		image.image_version = h.ToVersionString();
		image.image_signature = BitConverter.GetBytes(h.image_signature);
		image.name = ImageSignature.getImageName(h.image_signature);

		image.format_version = h.get_format_version();
		reader._is.reset();

		image.data = reader.ReadBytes(h.image_length + h.HeaderLength);
		if (image.name == ImageName.CUST_DEFAULT
				|| image.name == ImageName.MP_DATA) {
		} else if (image.name == ImageName.DSP_PARAM) {

		}
	}
}
