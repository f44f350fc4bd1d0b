package com.jalbetix.ota.ha;

import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayInputStream;

/**
 * The HA WDRC block: a head with the element count (1 byte) and the element size (2 bytes,
 * little-endian), then the table that HA_DSPParameter_WDRCTable reads.
 */
public class header_ha_wdrc_table_t {
	private static final int HEAD_LENGTH = 3;
	private HA_DSPParameter_WDRCTable table;

	/**
	 * Fewer than three bytes throw EOFException while the head is read.
	 */
	public static header_ha_wdrc_table_t read(byte[] data) throws Exception {
		AWDataReader reader = new AWDataReader(new ByteArrayInputStream(data));
		byte number_of_element = reader.ReadByte();
		short size_of_element = reader.ReadInt16();
		header_ha_wdrc_table_t item = new header_ha_wdrc_table_t();
		// The table gets every byte after the head.
		item.table = new HA_DSPParameter_WDRCTable(reader.ReadBytes(data.length - HEAD_LENGTH),
				number_of_element, size_of_element);
		return item;
	}

	public byte[] toImageData() throws Exception {
		// The head is rebuilt from the table's fields; an element size of 0x0120 is written as 20
		// 01.
		byte[] head = new byte[]{(byte) table.number_of_element, 0, 0};
		System.arraycopy(BitConverter.GetBytes((short) table.size_of_element), 0, head, 1, 2);
		return Utils.concat(head, table.toImageData());
	}
}
