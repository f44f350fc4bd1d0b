/*
 * Declares no-argument void operations for building, loading and versioning an image and for
 * getting and setting level indexes, sync switches, WDRC and volume tables and counts; every body
 * is empty, so a call returns at once with no result and no change of state.
 */
package com.jalbetix.ota.ha;

public class AW_HA {
	public void GenerateImage() {

	}

	public void LoadImage() {

	}

	public void GetImageVersion() {

	}

	public void GetLeftLevelIndex() {
	}

	public void GetRightLevelIndex() {
	}

	public void GetSyncSwitch() {
	}

	public void GetWDRCTable() {
	}

	public void GetWDRCMaxLevelCount() {
	}

	public void GetVolumeTable() {
	}

	public void GetVolumeMaxCount() {
	}

	public void GetVolumeLeftIndex() {
	}

	public void GetVolumeRightIndex() {
	}

	public void GetVolumeSyncSwitch() {
	}
	
	public void SetLeftLevelIndex() {
	}

	public void SetRightLevelIndex() {
	}

	public void SetSyncSwitch() {
	}

	public void SetWDRCTable() {
	}

	public void SetWDRCMaxLevelCount() {
	}

	public void SetVolumeTable() {
	}

	public void SetVolumeMaxCount() {
	}

	public void SetVolumeLeftIndex() {
	}

	public void SetVolumeRightIndex() {
	}

	public void SetVolumeSyncSwich() {
	}
}
