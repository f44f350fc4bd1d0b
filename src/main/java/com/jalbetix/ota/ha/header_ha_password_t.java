package com.jalbetix.ota.ha;

/**
 * The HA password block; no layout of it is used here, so its bytes are kept as they are.
 */
public class header_ha_password_t {
	private byte[] data;

	public static header_ha_password_t read(byte[] data) {
		header_ha_password_t item = new header_ha_password_t();
		// Copied on the way in and out, so callers cannot change the kept bytes.
		item.data = data.clone();
		return item;
	}

	public byte[] toImageData() {
		return data.clone();
	}
}
