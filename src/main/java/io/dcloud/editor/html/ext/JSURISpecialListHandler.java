/*
 * Proposes project files with the js extension, compared ignoring case.
 */
package io.dcloud.editor.html.ext;

/**
 * Scripts.
 */
public class JSURISpecialListHandler extends ExtensionFileSpecialListHandler {

	public JSURISpecialListHandler() {
		super("js");
	}
}
