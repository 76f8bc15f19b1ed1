package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

import io.dcloud.editor.html.parsing.ast.HTMLElementNode;

/**
 * Proposes the element ids of the pages that load the script.
 */
public class IDSpecialListHandler extends PageElementSpecialListHandler {

	public IDSpecialListHandler() {
		super(Completion.Type.VALUE);
	}

	@Override
	protected String valueOf(HTMLElementNode element) {
		return element.getAttributeValue("id");
	}
}
