/*
 * Reports whether the OS is Windows, or exactly Windows XP, from the lower-cased os.name property;
 * an unset property gives false for both.
 */
package com.prirovio.core.utils;

/**
 * The operating system, from the os.name property.
 */
public final class PlatformUtil {
	private PlatformUtil() {
	}

	public static boolean isWindows() {
		return osName().startsWith("windows");
	}

	public static boolean isWindowsXP() {
		return osName().equals("windows xp");
	}

	private static String osName() {
		return System.getProperty("os.name", "").toLowerCase();
	}
}
