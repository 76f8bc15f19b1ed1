package com.prirovio.launcher.core;

public class DefaultMobileManager {

	private static volatile boolean fCustom;

	/** Whether the base app in use is a custom base rather than the standard one. */
	public static boolean isCustom() {
		return fCustom;
	}

	public static void setCustom(boolean custom) {
		fCustom = custom;
	}
}
