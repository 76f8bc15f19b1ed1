package io.dcloud.editor.html.ext;

import java.util.Arrays;
import java.util.List;

/**
 * Proposes the project files whose extension is one of those given, case ignored.
 */
public class ExtensionFileSpecialListHandler extends FileSpecialListHandler {

	private final List<String> fExtensions;

	public ExtensionFileSpecialListHandler(String... extensions) {
		fExtensions = Arrays.asList(extensions);
	}

	@Override
	public boolean checkFileExtend(String extend) {
		return extend != null && fExtensions.contains(extend.toLowerCase());
	}
}
