/*
 * Splits a WDRC table blob into a caller-given number of fixed-size elements and decodes each into
 * a HA_DSPParameter_WDRCTable_Group; toImageData concatenates their encodings again in index
 * order.
 */
package com.jalbetix.ota.ha;

import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class HA_DSPParameter_WDRCTable {
	public static final int max_element = 16;
	public static final int P1_size_of_element = 189;
	public static final int P2_size_of_element = 198;
	public int size_of_element = P2_size_of_element;
	public int number_of_element = max_element;
	public HA_DSPParameter_WDRCTable_Group[] groups;

	/**
	 * The caller's count and size replace the field defaults. Both branches read number_of_element
	 * consecutive slices of size_of_element bytes each. A negative count makes the array
	 * allocation throw.
	 */
	public HA_DSPParameter_WDRCTable(byte[] data, byte number_of_element, short size_of_element) throws Exception {
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		AWDataReader reader = new AWDataReader(is);
		this.size_of_element = size_of_element;
		this.number_of_element = number_of_element;
		System.out.println("HA_DSPParameter_WDRCTable,size_of_element="+size_of_element);
		System.out.println("HA_DSPParameter_WDRCTable,number_of_element="+number_of_element);
		System.out.println("HA_DSPParameter_WDRCTable,data.length="+data.length);
		
		this.groups = new HA_DSPParameter_WDRCTable_Group[number_of_element];
		if (size_of_element == P2_size_of_element) {
			readGroups(reader);
		} else {
			System.out.println("HA_DSPParameter_WDRCTable,New Version size =198");
			readGroupsOfSize(reader);
		}
	}

	private void readGroupsOfSize(AWDataReader reader) throws Exception {
		for (int i = 0; i < number_of_element; i++) {
			// Each slice must be 189 or 198 bytes, because the group constructor rejects other
			// lengths; bytes in data past the last slice are ignored.
			byte[] data = reader.ReadBytes(size_of_element); // 注意读取的只是
																		// 当前元素
																		// 不包含
																		// 其他元素的数据

			this.groups[i] = new HA_DSPParameter_WDRCTable_Group(data);
		}
	}

	private void readGroups(AWDataReader reader) throws Exception {
		for (int i = 0; i < number_of_element; i++) {
			byte[] data = reader.ReadBytes(size_of_element);
			this.groups[i] = new HA_DSPParameter_WDRCTable_Group(data);
		}
	}

	/**
	 * The output length is the sum of the group encodings; for example, 16 groups of 198 bytes
	 * give 3168 bytes.
	 */
	public byte[] toImageData() throws Exception {
		ArrayList<Byte> list = new ArrayList<Byte>();
		for (int i = 0; i < this.number_of_element; i++) {
			Utils.append(list, this.groups[i].toImageData());
		}
		return Utils.toArray(list);
	}

}
