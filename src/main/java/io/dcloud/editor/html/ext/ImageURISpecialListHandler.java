/*
 * Proposes project files with a common image extension, compared ignoring case.
 */
package io.dcloud.editor.html.ext;

/**
 * Image files.
 */
public class ImageURISpecialListHandler extends ExtensionFileSpecialListHandler {

	public ImageURISpecialListHandler() {
		super("png", "jpg", "jpeg", "gif", "bmp", "webp", "svg", "ico");
	}
}
