package com.prirovio.core.mobile.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The manifest's "plus.distribute.google" node.
 */
public class AndroidProfile {

	@SerializedName("packagename")
	private String fPackagename;
	/** Each entry a {@code <uses-permission android:name="..."/>} element. */
	@SerializedName("permissions")
	private List<String> fPermissions;

	public String getPackagename() {
		return fPackagename;
	}

	public List<String> getPermissions() {
		return fPermissions;
	}
}
