package com.prirovio.core.utils;

import java.net.URI;
import java.util.Objects;

/**
 * URI helpers.
 */
public final class URIUtils {
	private URIUtils() {
	}

	/**
	 * The path of target relative to the folder holding base, with "../" for each folder to climb:
	 * base "file:/p/pages/index/index.vue" and target "file:/p/static/a.png" give
	 * "../../static/a.png". Paths are decoded. A target on another scheme or host is returned as it is.
	 */
	public static String relativeURI(String base, String target) {
		URI baseURI = URI.create(base);
		URI targetURI = URI.create(target);
		if (!Objects.equals(baseURI.getScheme(), targetURI.getScheme())
				|| !Objects.equals(baseURI.getAuthority(), targetURI.getAuthority())
				|| baseURI.getPath() == null || targetURI.getPath() == null) {
			return target;
		}
		String[] from = baseURI.getPath().split("/", -1);
		String[] to = targetURI.getPath().split("/", -1);
		// The last segment of base is its file name; only its folders count.
		int common = 0;
		while (common < from.length - 1 && common < to.length - 1 && from[common].equals(to[common])) {
			common++;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = common; i < from.length - 1; i++) {
			sb.append("../");
		}
		for (int i = common; i < to.length; i++) {
			sb.append(to[i]);
			if (i < to.length - 1) {
				sb.append('/');
			}
		}
		return sb.toString();
	}
}
