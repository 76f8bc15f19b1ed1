package io.dcloud.editor.html.ext;

import io.dcloud.editor.html.parsing.ast.HTMLElementNode;

/**
 * Proposes the element ids of the pages that load the script.
 */
public class IDSpecialListHandler extends TagSpecialListHandler {

	@Override
	protected String valueOf(HTMLElementNode element) {
		return element.getAttributeValue("id");
	}
}
