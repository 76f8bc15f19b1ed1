package com.prirovio.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Stream helpers.
 */
public final class IOUtil {
	private IOUtil() {
	}

	/** Reads the stream to its end as UTF-8 text. The stream is left open. */
	public static String read(InputStream stream) throws IOException {
		return IOUtils.toString(stream, StandardCharsets.UTF_8);
	}
}
