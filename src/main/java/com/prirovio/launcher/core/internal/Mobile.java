/*
 * A connected device's name, uuid, version and platform; only uuid and platform decide equality
 * and hash code, matching how LauncherCore.removeMobile picks a device.
 */
package com.prirovio.launcher.core.internal;

import com.prirovio.core.Platform;

import java.util.Objects;

/** A connected device; two are the same device when uuid and platform are. */
public class Mobile {

	private final String fName;
	private String fUuid;
	private String fVersion;
	private Platform fPlatform;

	public Mobile(String name, String uuid) {
		fName = name;
		fUuid = uuid;
	}

	public String getName() {
		return fName;
	}

	public String getUuid() {
		return fUuid;
	}

	public void setUuid(String uuid) {
		fUuid = uuid;
	}

	public String getVersion() {
		return fVersion;
	}

	public void setVersion(String version) {
		fVersion = version;
	}

	public Platform getPlatform() {
		return fPlatform;
	}

	public void setPlatform(Platform platform) {
		fPlatform = platform;
	}

	/**
	 * Platform is compared by identity; setting uuid or platform changes the hash, so do it before
	 * the device goes into a hashed collection.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Mobile && Objects.equals(fUuid, ((Mobile) o).fUuid) && fPlatform == ((Mobile) o).fPlatform;
	}

	@Override
	public int hashCode() {
		return Objects.hash(fUuid, fPlatform);
	}
}
