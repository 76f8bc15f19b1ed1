/*
 * Holds the per-platform distribute settings that Gson maps from the manifest. A platform's field
 * is null when its node is absent.
 */
package com.prirovio.core.mobile.model;

import com.google.gson.annotations.SerializedName;

import com.prirovio.core.mobile.model.ios.AppleProfile;

/**
 * The manifest's "plus.distribute" node: the settings per platform.
 */
public class Distribute {

	@SerializedName("apple")
	private AppleProfile fApple;
	@SerializedName("google")
	private AndroidProfile fGoogle;

	public AppleProfile getApple() {
		return fApple;
	}

	public void setApple(AppleProfile apple) {
		fApple = apple;
	}

	public AndroidProfile getGoogle() {
		return fGoogle;
	}
}
