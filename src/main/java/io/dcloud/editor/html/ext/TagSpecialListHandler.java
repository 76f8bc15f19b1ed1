package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

import io.dcloud.editor.html.parsing.ast.HTMLElementNode;

/**
 * Proposes the tag names used in the pages that load the script.
 */
public class TagSpecialListHandler extends PageElementSpecialListHandler {

	public TagSpecialListHandler() {
		super(Completion.Type.ELEMENT);
	}

	@Override
	protected String valueOf(HTMLElementNode element) {
		return element.getName();
	}
}
