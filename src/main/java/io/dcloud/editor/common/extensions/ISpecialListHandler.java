package io.dcloud.editor.common.extensions;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.parsing.lexer.IRange;

import java.util.Set;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Proposes the values of one special value type (class names, colours, file paths, ...). init
 * comes before doComputeSpecialProposals.
 */
public interface ISpecialListHandler {
	void init(TextDocument document, Project project);

	/** Adds the proposals for the caret offset, replacing replaceRange, to result. */
	void doComputeSpecialProposals(int offset, IRange replaceRange, Set<ICompletionProposal> result, boolean isHTML);

	/** The range the last proposals replace, when it differs from the one given; else null. */
	IRange getReplaceRange();
}
