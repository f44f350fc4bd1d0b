/*
 * Decodes one WDRC table element: a MFA_Shift byte and seventeen 11-byte Group_Data entries, plus,
 * only for a 198-byte element, a tail of Ges_Multiplier_shift, eight Level_PEQ_Band bytes and
 * Reserved. The entries are read in sequence from one shared reader, so their order in TableData
 * is their order in the data. toImageData writes the same fields back in the same order and adds
 * the tail only when Level_PEQ_Band was filled. Each decoded value is printed to standard output.
 */
package com.jalbetix.ota.ha;

import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class HA_DSPParameter_WDRCTable_Group {

	/**
	 * One 11-byte entry; the constructor reads its fields and toImageData writes them in
	 * declaration order.
	 */
	public static class Group_Data {
		public byte Attack_time;
		public byte Release_time;
		public byte Input_dB_1;
		public byte Gain_1;
		public byte Input_dB_2;
		public byte Gain_2;
		public byte Input_dB_3;
		public byte Gain_3;
		public byte Input_dB_4;
		public byte Gain_4;
		public byte MPO;

		public byte[] toImageData() {
			List<Byte> list = new ArrayList<Byte>();
			list.add(Attack_time);
			list.add(Release_time);
			list.add(Input_dB_1);
			list.add(Gain_1);
			list.add(Input_dB_2);
			list.add(Gain_2);
			list.add(Input_dB_3);
			list.add(Gain_3);
			list.add(Input_dB_4);
			list.add(Gain_4);
			list.add(MPO);
			return Utils.toArray(list);
		}

		@Override
		public  String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Attack_time=" + Attack_time);
			sb.append(",Release_time=" + Release_time);
			sb.append(",Input_dB_1=" + Input_dB_1);
			sb.append(",Gain_1=" + Gain_1);
			sb.append(",Input_dB_2=" + Input_dB_2);
			sb.append(",Gain_2=" + Gain_2);
			sb.append(",Input_dB_3=" + Input_dB_3);
			sb.append(",Gain_3=" + Gain_3);
			sb.append(",Input_dB_4=" + Input_dB_4);
			sb.append(",Gain_4=" + Gain_4);
			sb.append(",MPO=" + MPO);

			return sb.toString();
		}

		/**
		 * Consumes exactly 11 bytes from the shared reader and leaves it positioned at the next
		 * entry.
		 */
		Group_Data(AWDataReader reader) throws Exception {
			this.Attack_time = reader.ReadByte();
			this.Release_time = reader.ReadByte();
			this.Input_dB_1 = reader.ReadByte();
			this.Gain_1 = reader.ReadByte();
			this.Input_dB_2 = reader.ReadByte();
			this.Gain_2 = reader.ReadByte();
			this.Input_dB_3 = reader.ReadByte();
			this.Gain_3 = reader.ReadByte();
			this.Input_dB_4 = reader.ReadByte();
			this.Gain_4 = reader.ReadByte();
			this.MPO = reader.ReadByte();
		}
	}

	/**
	 * The fixed length of 17 sets how many entries the constructor reads and toImageData writes.
	 */
	public Group_Data[] TableData = new Group_Data[17];
	public byte MFA_Shift;
	// 以下为新增结构体成员
	public byte Ges_Multiplier_shift;
	// 以下为新增结构体成员
	public byte[] Level_PEQ_Band; // 8 Bytes
	// 以下为新增结构体成员
	public byte Reserved;

	/**
	 * Null input, or any length other than 189 or 198, is rejected before reading. A 198-byte
	 * element is read in full: 1 + 17 × 11 = 188 bytes, then 1 + 8 + 1 for the tail.
	 */
	public HA_DSPParameter_WDRCTable_Group(byte[] data) throws Exception {
		if (data == null) {
			throw new Exception("data_null_error");
		}

		if (data.length != HA_DSPParameter_WDRCTable.P1_size_of_element
				&& data.length != HA_DSPParameter_WDRCTable.P2_size_of_element) {
			throw new Exception("data_length_error");
		}

		ByteArrayInputStream is = new ByteArrayInputStream(data);
		AWDataReader reader = new AWDataReader(is);

		MFA_Shift = reader.ReadByte();
		System.out.println("MFA_Shift="+MFA_Shift);
		for (int i = 0; i < TableData.length; i++) {
			TableData[i] = new Group_Data(reader);
			System.out.println("TableData"+i+"="+TableData[i]);
		}

		// 判断结构是否存在以下变量
		if (data.length == HA_DSPParameter_WDRCTable.P1_size_of_element) {
			return;
		}

		Ges_Multiplier_shift = reader.ReadByte();
		System.out.println("Ges_Multiplier_shift="+Ges_Multiplier_shift);
		// Allocated only on the 198-byte path, so a null Level_PEQ_Band marks an element without
		// the tail.
		Level_PEQ_Band = new byte[8];
		for (int i = 0; i < Level_PEQ_Band.length; i++) {
			Level_PEQ_Band[i] = reader.ReadByte();
			System.out.println("Level_PEQ_Band_"+i+"="+Level_PEQ_Band[i]);
		}
		Reserved = reader.ReadByte();
		System.out.println("Reserved="+Reserved);
	}

	public byte[] toImageData() throws Exception {
		List<Byte> list = new ArrayList<Byte>();
		list.add(this.MFA_Shift);
		for (Group_Data each : this.TableData) {
			Utils.append(list, each.toImageData());
		}
		if (Level_PEQ_Band != null) {
			list.add(this.Ges_Multiplier_shift);
			Utils.append(list, this.Level_PEQ_Band);
			list.add(this.Reserved);
		}
		return Utils.toArray(list);
	}

}
