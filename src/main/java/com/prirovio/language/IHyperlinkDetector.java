package com.prirovio.language;

/**
 * Finds the definitions of what is at an offset; null or empty when there are none.
 */
public interface IHyperlinkDetector {
	Definition[] gotoDefinitions(TextDocument document, int offset, Project project);
}
