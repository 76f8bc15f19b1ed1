package com.prirovio.language.html;

import com.prirovio.language.Definition;
import com.prirovio.language.IHyperlinkDetector;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

public class VueHyperlinkDetector implements IHyperlinkDetector {

	@Override
	public Definition[] gotoDefinitions(TextDocument doc, int offset, Project project) {
		throw new UnsupportedOperationException("not yet: Go to definition");
	}
}
