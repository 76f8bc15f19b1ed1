package com.prirovio.core.mobile.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * The part of an app's manifest.json that packaging checks.
 */
public class ManifastConfiguration {

	@SerializedName("name")
	private String fName;
	@SerializedName("appid")
	private String fAppid;
	@SerializedName("versionName")
	private String fVersionName;
	/** A string or a number in the manifest; it must be a whole number. */
	@SerializedName("versionCode")
	private String fVersionCode;
	@SerializedName("permissions")
	private Permissions fPermissions;
	@SerializedName("plus")
	private Plus fPlus;

	/** The modules the app uses, by name. */
	public static class Permissions {
		@SerializedName("Push")
		private JsonElement fPush;

		public JsonElement getPush() {
			return fPush;
		}
	}

	public String getName() {
		return fName;
	}

	public String getAppid() {
		return fAppid;
	}

	public String getVersionName() {
		return fVersionName;
	}

	public String getVersionCode() {
		return fVersionCode;
	}

	public Permissions getPermissions() {
		return fPermissions;
	}

	public Plus getPlus() {
		return fPlus;
	}

	public void setPlus(Plus plus) {
		fPlus = plus;
	}
}
