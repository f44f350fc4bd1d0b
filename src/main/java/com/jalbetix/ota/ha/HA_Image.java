/*
 * Parses and rebuilds an image made of an image header, read by fs_code_image_header_t, then a
 * block table holding a version, two reserved bytes and 32 offset/size slots whose offsets locate
 * block bytes relative to the table's start. read loads the bytes of every non-empty slot and
 * decodes the password, app parameter and WDRC blocks. toImageData re-encodes those three blocks,
 * lays all non-empty blocks back to back after the table with fresh offsets, and hands the result
 * to PackImageData.packHeaderBody. read must run first.
 */
package com.jalbetix.ota.ha;

import com.jalbetix.ota.enum_struct.PackImageData;
import com.jalbetix.ota.enum_struct.fs_code_image_header_t;
import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class HA_Image {
	/**
	 * The ID constants are slot indexes into header_ha_fs_t.element; this class decodes only slots
	 * 1, 2 and 4.
	 */
	public static final int HA_MAX_ELEMENT = 32;
	public static final byte HA_ID_DSP_PARAMETER = 0;
	public static final byte HA_ID_APP_PARAMETER_0 = 1;
	public static final byte HA_ID_WDRC_TAB = 2;
	public static final byte HA_ID_MODE_EQ_TAB = 3;
	public static final byte HA_ID_PASSWORD = 4;
	public static final byte SE_CUST_PARAMETER = 5;
	public static final byte SE_HRTF = 6;
	public static final byte FDSG_DSP_PARAMETER = 7;
	public static final byte FDSG_DSP_MODE_TAB = 8;
	public static final byte EARZEN_DSP_MODE_TAB = 9;

	public static class header_ha_fs_t
	{
		public short hdr_version; // 2 Bytes //the version of header
		public byte reserved_0; // 1 Bytes
		public byte reserved_1; // 1 Bytes
		public ha_block_element_t[] element = new ha_block_element_t[HA_MAX_ELEMENT];

		public header_ha_fs_t() {
			for (int i = 0; i < element.length; i++) {
				element[i] = new ha_block_element_t();
			}
		}

		/**
		 * Consumes 2 + 1 + 1 + 32 × (4 + 4) = 260 bytes; block data is not read here.
		 */
		public static header_ha_fs_t read(AWDataReader reader) throws Exception {
			header_ha_fs_t item = new header_ha_fs_t();
			item.hdr_version = reader.ReadInt16();
			item.reserved_0 = reader.ReadByte();
			item.reserved_1 = reader.ReadByte();
			for (int i = 0; i < item.element.length; i++) {
				item.element[i].offset = reader.ReadInt32();
				item.element[i].size = reader.ReadInt32();
			}
			return item;
		}

		public byte[] toImageData() {
			List<Byte> list = new ArrayList<Byte>();
			Utils.append(list, BitConverter.GetBytes(hdr_version));
			list.add(this.reserved_0);
			list.add(this.reserved_1);
			for (ha_block_element_t each : element) {
				Utils.append(list, BitConverter.GetBytes(each.offset));
				Utils.append(list, BitConverter.GetBytes(each.size));
			}
			return Utils.toArray(list);
		}
	}

	public static class ha_block_element_t // 8 Bytes
	{
		public int offset; // 4 Bytes //the offset of block from begin of header
		public int size; // 4 Bytes //the size of block
		/**
		 * Not part of the 8 stored bytes. read fills it using offset and size, and toImageData
		 * sets it before offsets are recomputed.
		 */
		public byte[] data;
	};

	private fs_code_image_header_t imageHeader;
	private header_ha_fs_t fsHeader;
	private header_ha_app_parameter_t appParameterHeader;
	private header_ha_password_t passwordHeader;
	private header_ha_wdrc_table_t wdrcTableHeader;

	/**
	 * Round-trip check: parses an image file, re-encodes it and prints whether the result matches
	 * the source bytes.
	 */
	public static void main(String[] args) throws Exception {
		String sourcePath = "D:\\Code\\test_code\\20220214_HA_wdrc\\aa.img";
		byte[] sourceData = Utils.ReadAllBytes(sourcePath);
		HA_Image target = new HA_Image();
		target.read(sourceData);

		byte[] targetData = Utils.toArray(target.toImageData());
		boolean eq = Utils.isSame(sourceData, targetData);
		System.out.println("isSame=" + eq);
	}

	public void read(byte[] data) throws Exception {
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		AWDataReader reader = new AWDataReader(is);
		this.imageHeader = fs_code_image_header_t.read(reader, true);
		// Marks the position just after the image header. Each reset returns there before skipping
		// offset bytes, which is why offsets count from the start of the block table.
		reader._is.mark(0);
		this.fsHeader = header_ha_fs_t.read(reader);
		long skip_len;
		for (ha_block_element_t hbe : fsHeader.element) {
			// Slots with size 0 keep data null, and the decoding below relies on that null to skip
			// absent blocks.
			if (hbe.size != 0) {
				reader._is.reset();
				skip_len = reader._is.skip(hbe.offset);
				System.out.println("hbe.offset=" + hbe.offset + ",skip_len=" + skip_len);
				hbe.data = reader.ReadBytes(hbe.size);
			}
		}

		// 将元素生成硬件结构,按照 硬件文件排列顺序

		if (fsHeader.element[HA_ID_PASSWORD].data != null) {

			System.out.println("read_password");
			this.passwordHeader = header_ha_password_t.read(fsHeader.element[HA_ID_PASSWORD].data);
		}

		if (fsHeader.element[HA_ID_APP_PARAMETER_0].data != null) {
			this.appParameterHeader = header_ha_app_parameter_t
					.read(fsHeader.element[HA_ID_APP_PARAMETER_0].data);
		}

		if (fsHeader.element[HA_ID_WDRC_TAB].data != null) {
			this.wdrcTableHeader = header_ha_wdrc_table_t
					.read(fsHeader.element[HA_ID_WDRC_TAB].data);
		}
	}

	/**
	 * Requires the WDRC and password blocks; an app parameter block that read found empty stays
	 * empty.
	 */
	public List<Byte> toImageData() throws Exception {
		if (wdrcTableHeader == null) {
			throw new Exception("no_data=ha_wdrc_table");
		}
		if (passwordHeader == null) {
			throw new Exception("no_data=_ha_password");
		}
		// 将硬件层结构映射序列化为 文件格式
		fsHeader.element[HA_ID_APP_PARAMETER_0].data = appParameterHeader == null ? null
				: appParameterHeader.toImageData();
		// Slots other than these three keep the bytes that read loaded, so they are copied through
		// unchanged; a null app parameter leaves its slot empty.
		fsHeader.element[HA_ID_WDRC_TAB].data = wdrcTableHeader.toImageData();
		fsHeader.element[HA_ID_PASSWORD].data = passwordHeader.toImageData();

		// Blocks start right after the table. For example, with a 260-byte table and blocks of 40
		// and 200 bytes in slots 1 and 2, they get offsets 260 and 300, and a next block would
		// start at 500. Empty slots get offset 0 and size 0.
		int offset = fsHeader.toImageData().length;
		for (int i = 0; i < fsHeader.element.length; i++) {
			ha_block_element_t each = fsHeader.element[i];
			if (each.data != null && each.data.length != 0) {
				each.size = each.data.length;
				each.offset = offset;
				offset += each.size;
			} else {
				each.offset = 0;
				each.size = 0;
			}
		}

		ArrayList<Byte> list = new ArrayList<Byte>();

		// header_ha_fs_t
		Utils.append(list, fsHeader.toImageData());
		for (ha_block_element_t each : fsHeader.element) {
			// Offset 0 or size 0 marks an empty slot. Non-empty slots are appended in slot order,
			// which matches the ascending offsets just assigned.
			if (each.offset == 0 || each.size <= 0 || each.data == null
					|| each.data.length <= 0) {
				continue;
			}

			Utils.append(list, each.data);
		}

		// The image header parsed by read is passed to packHeaderBody together with the new body.
		return PackImageData.packHeaderBody(imageHeader, list);
	}

	/**
	 * Builds the same table-plus-blocks list as toImageData, with the same checks and offset
	 * updates, but returns it without passing it to packHeaderBody.
	 */
	private List<Byte> toImageList() throws Exception {
		if (wdrcTableHeader == null) {
			throw new Exception("no_data=ha_wdrc_table");
		}
		if (passwordHeader == null) {
			throw new Exception("no_data=_ha_password");
		}
		// 将硬件层结构映射序列化为 文件格式
		fsHeader.element[HA_ID_APP_PARAMETER_0].data = appParameterHeader == null ? null
				: appParameterHeader.toImageData();
		fsHeader.element[HA_ID_WDRC_TAB].data = wdrcTableHeader.toImageData();
		fsHeader.element[HA_ID_PASSWORD].data = passwordHeader.toImageData();

		int offset = fsHeader.toImageData().length;
		for (int i = 0; i < fsHeader.element.length; i++) {
			ha_block_element_t each = fsHeader.element[i];
			if (each.data != null && each.data.length != 0) {
				each.size = each.data.length;
				each.offset = offset;
				offset += each.size;
			} else {
				each.offset = 0;
				each.size = 0;
			}
		}

		List<Byte> list = new ArrayList<Byte>();

		// header_ha_fs_t
		Utils.append(list, fsHeader.toImageData());
		for (ha_block_element_t each : fsHeader.element) {
			if (each.offset == 0 || each.size <= 0 || each.data == null
					|| each.data.length <= 0) {
				continue;
			}

			Utils.append(list, each.data);
		}

		return list;
	}

}
