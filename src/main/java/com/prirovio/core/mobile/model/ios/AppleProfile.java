package com.prirovio.core.mobile.model.ios;

import com.google.gson.annotations.SerializedName;

/**
 * The manifest's "plus.distribute.apple" node.
 */
public class AppleProfile {

	/** "iphone", "ipad" or "universal". */
	@SerializedName("devices")
	private String fDevices;

	public String getDevices() {
		return fDevices;
	}

	public void setDevices(String devices) {
		fDevices = devices;
	}
}
