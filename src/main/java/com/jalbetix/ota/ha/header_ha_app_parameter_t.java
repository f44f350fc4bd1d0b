package com.jalbetix.ota.ha;

/**
 * The HA app parameter block: the bytes HA_APParameter reads and writes.
 */
public class header_ha_app_parameter_t {
	private HA_APParameter parameter;

	/**
	 * Only read sets parameter; parse errors from HA_APParameter propagate.
	 */
	public static header_ha_app_parameter_t read(byte[] data) throws Exception {
		header_ha_app_parameter_t item = new header_ha_app_parameter_t();
		item.parameter = new HA_APParameter(data);
		return item;
	}

	public byte[] toImageData() {
		return parameter.toBinaryData();
	}
}
