package com.prirovio.language;

import org.eclipse.jface.text.IDocument;

/**
 * Sets a language's partitioner on a document.
 */
public interface IDocumentProvider {
	void connect(IDocument document);
}
