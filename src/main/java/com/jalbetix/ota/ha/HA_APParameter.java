/*
 * Decodes an application parameter blob into three parts read back to back from one AWDataReader:
 * a customer setting table, one standalone byte and an AEA block. toBinaryData encodes them again
 * in the same order. Several one-bit switches share a byte, so each constructor unpacks bits with
 * shifts and masks, and each toBinaryData packs them back at the same positions. The private parts
 * are set only by the constructor.
 */
package com.jalbetix.ota.ha;

import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class HA_APParameter {
	// 注意类成员排列为硬件的存储排列
	public static class HA_CustomerSettingTable {
		public byte Mode_circular_switch; // 模式循环开关
		public byte Boot_up_turn_on_HA; // 开机直接进入助听模式
		public byte HA_volume_maxcount; // 可供设定的助听音量级数
		public byte Delay_time; // 延时时间
		public byte HAOnModeVP_switch; // 进入到助听模式的提示音开关
		public byte LevelUp_CircularMaximumVP_switch; // 助听档位up到达最大值播放提示音
		public byte ModeUp_CircularMaximumVP_switch; // 模式up到达最大值播放提示音
		public byte Volume_up_CircularMaximum_VP_switch; // 助听音量调节到达最大值播放提示音
		public byte Reserved3;
		public byte In_Ear_Turn_on_HA_Delay_Time;
		public byte Level_count; // 助听模式的档位数
		public byte Mode_count; // 助听模式的数量
		public byte BLE_Advertising_Timeout; // 蓝牙广播超时
		public byte RSSI_Threshold; // RSSI的阈值
		public short Reserved;
		public byte Volume_Index_L;
		public byte Volume_Index_R;
		public byte WDRC_level_index_L;
		public byte WDRC_level_index_R;
		public byte Sync_switch; // 同步开关
		public byte Beamforming_switch; // 定向模式
		public byte Beamforming_switch_control; // 是否开启左右定向软开关
		public byte HA_Volume_Sync_switch; // 音量同步调节开关
		public byte reserved_bit_3;

		/**
		 * Reads 15 bytes in field order: the first three bytes (packed, plain, packed), five plain
		 * bytes, the two-byte Reserved, four index bytes and a final packed switch byte. Reserved3
		 * and reserved_bit_3 are not read but set to 0.
		 */
		HA_CustomerSettingTable(AWDataReader reader) throws Exception {
			// Mode_circular_switch Boot_up_turn_on_HA HA_volume_maxcount
			byte value = reader.ReadByte();
			Mode_circular_switch = (byte) (value & 0x01);
			Boot_up_turn_on_HA = (byte) ((value >> 1) & 0x01);
			// Shift before masking. For a first byte of 0x2D, bit 0 gives Mode_circular_switch 1,
			// bit 1 gives Boot_up_turn_on_HA 0, and (0x2D >> 2) & 0x3F gives HA_volume_maxcount
			// 11; the mask also clears sign-extended bits, so 0xFF yields 63.
			HA_volume_maxcount = (byte) ((value >> 2) & 0x3F);
			Delay_time = reader.ReadByte();
			value = reader.ReadByte();
			HAOnModeVP_switch = (byte) (value & 0x01);
			LevelUp_CircularMaximumVP_switch = (byte) ((value >> 1) & 0x01);
			ModeUp_CircularMaximumVP_switch = (byte) ((value >> 2) & 0x01);
			// Only bits 0 to 3 of this byte are kept; its upper four bits are not stored, so
			// toBinaryData writes them as zero.
			Volume_up_CircularMaximum_VP_switch = (byte) ((value >> 3) & 0x01);
			Reserved3 = 0;
			In_Ear_Turn_on_HA_Delay_Time = reader.ReadByte();
			Level_count = reader.ReadByte();
			Mode_count = reader.ReadByte();
			BLE_Advertising_Timeout = reader.ReadByte();
			RSSI_Threshold = reader.ReadByte();
			Reserved = reader.ReadInt16();
			Volume_Index_L = reader.ReadByte();
			Volume_Index_R = reader.ReadByte();
			WDRC_level_index_L = reader.ReadByte();
			WDRC_level_index_R = reader.ReadByte();
			// This byte follows the same layout as the third byte: four switches in bits 0 to 3,
			// and the upper bits are not kept.
			value = reader.ReadByte();
			Sync_switch = (byte) (value & 0x01);
			Beamforming_switch = (byte) ((value >> 1) & 0x01);
			Beamforming_switch_control = (byte) ((value >> 2) & 0x01);
			HA_Volume_Sync_switch = (byte) ((value >> 3) & 0x01);
			reserved_bit_3 = 0;
		}

		/**
		 * Writes the fields in the same order the constructor reads them and re-packs the three
		 * bit-field bytes; Reserved goes out through BitConverter.GetBytes.
		 */
		public byte[] toBinaryData() {
			List<Byte> binaryList = new ArrayList<Byte>();
			byte value = 0;

			// Each field is masked to its width before shifting, so an out-of-range
			// HA_volume_maxcount of 70 is stored as 70 & 0x3F = 6 rather than spilling into the
			// switch bits.
			value = (byte) ((Mode_circular_switch & 0x01) | ((Boot_up_turn_on_HA & 0x1) << 1)
					| ((HA_volume_maxcount & 0x3F) << 2));
			binaryList.add(value);
			binaryList.add(Delay_time);
			value = (byte) (HAOnModeVP_switch & 0x01 | ((LevelUp_CircularMaximumVP_switch & 0x1) << 1)
					| ((ModeUp_CircularMaximumVP_switch & 0x1) << 2)
					| ((Volume_up_CircularMaximum_VP_switch & 0x1) << 3));
			binaryList.add(value);
			binaryList.add(In_Ear_Turn_on_HA_Delay_Time);
			binaryList.add(Level_count);
			binaryList.add(Mode_count);
			binaryList.add(BLE_Advertising_Timeout);
			binaryList.add(RSSI_Threshold);
			Utils.append(binaryList, BitConverter.GetBytes(Reserved));
			binaryList.add(Volume_Index_L);
			binaryList.add(Volume_Index_R);
			binaryList.add(WDRC_level_index_L);
			binaryList.add(WDRC_level_index_R);

			value = (byte) (Sync_switch & 0x01 | ((Beamforming_switch & 0x1) << 1)
					| ((Beamforming_switch_control & 0x1) << 2)
					| ((HA_Volume_Sync_switch & 0x1) << 3));
			binaryList.add(value);

			return Utils.toArray(binaryList);
		}
	}

	public static class MCU_Param_AEA {
		public byte AEA_Switch;
		public byte AEA_NR_Switch;
		public byte AEA_NR_Level;
		public byte Reserved_1;
		public byte AEA_detection_period;
		public byte Reserved_2;

		/**
		 * Reads three bytes: a packed control byte, then the detection period and a reserved byte.
		 * For a control byte of 0x1B this gives switch 1, NR switch 1, level 2 and Reserved_1 1.
		 */
		public MCU_Param_AEA(AWDataReader reader) throws Exception {
			byte value = reader.ReadByte();
			AEA_Switch = (byte) (value & 0x01);
			AEA_NR_Switch = (byte) ((value >> 1) & 0x01);
			AEA_NR_Level = (byte) ((value >> 2) & 0x03);
			// The four reserved bits follow the two-bit level field at bits 2 and 3.
			Reserved_1 = (byte) ((value >> 4) & 0x0F);
			AEA_detection_period = reader.ReadByte();
			Reserved_2 = reader.ReadByte();
		}

		public byte[] toBinaryData() {
			List<Byte> binaryList = new ArrayList<Byte>();
			byte value = 0;
			// Packs the bits at the same positions the constructor reads them from.
			value = (byte) ((AEA_Switch & 0x01) | ((AEA_NR_Switch & 0x01) << 1) | ((AEA_NR_Level & 0x03) << 2)
					| ((Reserved_1 & 0x0F) << 4));
			binaryList.add(value);
			binaryList.add(AEA_detection_period);
			binaryList.add(Reserved_2);
			return Utils.toArray(binaryList);
		}
	}

	public static class MCU_Param_VP_Mix_mode {

	}

	public static class MCU_Param_SCO_Mix_mode {

	}

	public static class MCU_Param_A2DP_Mix_mode {

	}

	public static class MCU_Param_User_EQ {

	}

	public static class MCUParam_Mode {

	}

	public static class MCU_Param_User_L_PEQ {

	}

	public static class MCU_Param_User_R_PEQ {

	}

	public static class MCU_Param_INR {

	}

	public static class MCU_Param_AFC {

	}

	public static class MCU_Param_WNR {

	}

	/**
	 * Concatenates the three parts in the order the constructor consumed them, so parsing and
	 * encoding line up field for field.
	 */
	public byte[] toBinaryData() {
		List<Byte> binaryList = new ArrayList<Byte>();
		Utils.append(binaryList, customerSettingTable.toBinaryData());

		binaryList.add(extraByte);

		Utils.append(binaryList, aeaParam.toBinaryData());

		return Utils.toArray(binaryList);
	}

	private HA_CustomerSettingTable customerSettingTable;
	private byte extraByte;
	private MCU_Param_AEA aeaParam;

	/**
	 * Reads the parts from the start of data; any bytes past the 19 the parts consume (15 + 1 + 3)
	 * are left unread and are not reproduced by toBinaryData.
	 */
	public HA_APParameter(byte[] data) throws Exception {
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		AWDataReader reader = new AWDataReader(is);

		customerSettingTable = new HA_CustomerSettingTable(reader);
		extraByte = reader.ReadByte();
		aeaParam = new MCU_Param_AEA(reader);
	}
}
