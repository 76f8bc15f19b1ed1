package com.prirovio.core.utils;

import io.dcloud.core.logging.IdeLog;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.commons.io.FileUtils;

/**
 * File helpers.
 */
public final class FileUtil {
	private FileUtil() {
	}

	/** Whether a walk of a project takes this file: dot-files, node_modules and unpackage are left out. */
	public static boolean isProjectResource(File file) {
		String name = file.getName();
		return !name.startsWith(".") && !"node_modules".equals(name) && !"unpackage".equals(name);
	}

	/**
	 * Turns a "file:" URI string into a plain file path ("file:/p/a%20b.vue" gives "/p/a b.vue");
	 * any other text, null included, is returned unchanged.
	 */
	public static String ajust(String path) {
		if (path != null && path.startsWith("file:")) {
			try {
				return new File(URI.create(path)).getPath();
			} catch (IllegalArgumentException e) {
				return path;
			}
		}
		return path;
	}

	/** Copies the file, making the target's folders; false, with the error logged, on failure. */
	public static boolean copyFile(File source, File target) {
		try {
			FileUtils.copyFile(source, target);
			return true;
		} catch (IOException e) {
			IdeLog.logError(null, e);
			return false;
		}
	}
}
