package com.prirovio.language.js;

import com.prirovio.language.Definition;
import com.prirovio.language.IHyperlinkDetector;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.js.parsing.ast.JSParseRootNode;

public class JSHyperlinkDetector implements IHyperlinkDetector {

	@Override
	public Definition[] gotoDefinitions(TextDocument doc, int offset, Project project) {
		throw new UnsupportedOperationException("not yet: Go to definition");
	}

	public Definition[] processAST(TextDocument doc, Project project, JSParseRootNode ast, int offset) {
		throw new UnsupportedOperationException("not yet: Go to definition");
	}
}
