/*
 * Declares what a processor nested in an HTML page offers: setup with a document and project,
 * claiming a region of the document, completions for that region, checking and completing
 * attribute values of elements, and the component names it knows.
 */
package com.prirovio.language.html;

import com.prirovio.language.Options;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.parsing.lexer.IRange;

import java.util.Set;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * A processor nested in HTML content: it claims template regions and attribute values of a page.
 */
public interface INestedContentProcessor {
	void init(TextDocument document, Project project);

	ITypedRegion matches(Project project, IDocument document, Options option);

	ICompletionProposal[] computeCompletions(Project project, IDocument document, ITypedRegion region, Options option);

	boolean hasAttrubute(String elementName, String attributeName, IRange activeRange);

	/**
	 * Takes the same element name, attribute name and range that hasAttrubute checks, plus the
	 * project, document and options.
	 */
	ICompletionProposal[] computeAttrubuteValues(Project project, IDocument document, IRange activeRange,
			String elementName, String attributeName, Options option);

	boolean supportComponents();

	Set<String> getComponents();
}
