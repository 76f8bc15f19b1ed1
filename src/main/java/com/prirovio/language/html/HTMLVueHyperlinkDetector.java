/*
 * Tries Vue-specific definitions first when the project has the "vue.2.x" library, falling back to
 * the general HTML lookup.
 */
package com.prirovio.language.html;

import com.prirovio.language.Definition;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

public class HTMLVueHyperlinkDetector extends HTMLHyperlinkDetector {

	@Override
	public Definition[] gotoDefinitions(TextDocument doc, int offset, Project project) {
		if (project.hasLibrary("vue.2.x")) {
			Definition[] defs = new VueHyperlinkDetector().gotoDefinitions(doc, offset, project);
			// An empty result counts as no answer, so the HTML lookup still runs.
			if (defs != null && defs.length > 0) {
				return defs;
			}
		}
		return super.gotoDefinitions(doc, offset, project);
	}

}
