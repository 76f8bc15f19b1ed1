/*
 * Proposes project files with a stylesheet extension: css, less, scss, sass or styl, compared
 * ignoring case.
 */
package io.dcloud.editor.html.ext;

/**
 * Stylesheets.
 */
public class CSSURISpecialListHandler extends ExtensionFileSpecialListHandler {

	public CSSURISpecialListHandler() {
		super("css", "less", "scss", "sass", "styl");
	}
}
