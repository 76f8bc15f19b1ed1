package com.prirovio.language;

/**
 * Computes assistance for one document of one language. init comes first.
 */
public interface IContentProcessor {
	void init(TextDocument document, Project project);

	Help openHelp(TextDocument document, int offset, Project project);
}
