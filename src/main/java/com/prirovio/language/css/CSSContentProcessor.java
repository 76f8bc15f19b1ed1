package com.prirovio.language.css;

import com.prirovio.language.CommonContentProcessor;
import com.prirovio.language.Completion;
import com.prirovio.language.Options;
import com.prirovio.language.html.HTMLContentProcessor;
import com.prirovio.language.html.HTMLDocumentProvider;

import io.dcloud.editor.common.extensions.ISpecialListHandler;
import io.dcloud.editor.common.extensions.ISpecialValueListLocationType;
import io.dcloud.editor.common.extensions.SpecialValueLocationType;
import io.dcloud.editor.html.contentassist.HTMLIndexQueryHelper;
import io.dcloud.editor.html.contentassist.model.ElementElement;
import io.dcloud.editor.js.htmlext.IPropNameAware;
import io.dcloud.parsing.lexer.IRange;
import io.dcloud.parsing.lexer.Range;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * CSS completion: property names in a declaration before its ':', the property's values after it
 * (the CSS data's values, or the handler of its special value type), element names in a selector.
 * The text worked on is option.range_start/range_length when set (a JS string's content), else the
 * style block around the offset in a page, else the document.
 */
public class CSSContentProcessor extends CommonContentProcessor {
	private boolean fNeedComputeLocationType = true;
	private IRange fReplaceRange;

	/** With false the text is taken as declarations (an inline style), never as a selector. */
	public void setNeedComputeLocationType(boolean needComputeLocationType) {
		fNeedComputeLocationType = needComputeLocationType;
	}

	public ICompletionProposal[] computeCompletions(Options option) {
		String text = getDocument().get();
		boolean inString = option.range_start >= 0 && option.range_length >= 0;
		int start = 0;
		int end = text.length();
		if (inString) {
			start = option.range_start;
			end = start + option.range_length;
		} else if (!getDocument().isCSS()) {
			IRange block = styleBlock(option.offset);
			if (block == null) {
				return new ICompletionProposal[0];
			}
			start = block.getStartingOffset();
			end = block.getEndingOffset() + 1;
		}
		int offset = Math.max(start, Math.min(option.offset, end));
		int word = offset;
		while (word > start && (Character.isLetterOrDigit(text.charAt(word - 1)) || "-_".indexOf(text.charAt(word - 1)) >= 0)) {
			word--;
		}
		fReplaceRange = new Range(word, offset - 1);
		int brace = Math.max(text.lastIndexOf('{', word - 1), text.lastIndexOf('}', word - 1));
		boolean declarations = !fNeedComputeLocationType || brace >= start && text.charAt(brace) == '{';

		Set<ICompletionProposal> result = new LinkedHashSet<>();
		if (!declarations) {
			for (ElementElement element : HTMLIndexQueryHelper.createIndexHelper(getProject(), getDocument()).getElements()) {
				result.add(Completion.create(Completion.Type.ELEMENT, element.getName(), element.getDescription(), fReplaceRange));
			}
			return result.toArray(new ICompletionProposal[0]);
		}
		int decl = Math.max(start, Math.max(text.lastIndexOf(';', word - 1), brace) + 1);
		int colon = text.substring(decl, word).indexOf(':');
		SpecialValueLocationType location = inString ? SpecialValueLocationType.IN_JS_CSS : SpecialValueLocationType.IN_CSS;
		if (colon < 0) {
			compute("cssPropertyString", null, location, offset, result);
		} else {
			String property = text.substring(decl, decl + colon).trim();
			compute("cssPropertyValueString", property, location, offset, result);
			IPropNameAware values = (IPropNameAware) SPEC_MAPS.get("cssPropertyValueString");
			for (String type : values.getPropNameTypes(property)) {
				compute(type, null, location, offset, result);
			}
		}
		return result.toArray(new ICompletionProposal[0]);
	}

	/** Adds the proposals of the special value list handler of that type. */
	private void compute(String type, String property, SpecialValueLocationType location, int offset,
			Set<ICompletionProposal> result) {
		ISpecialListHandler handler = SPEC_MAPS.get(type);
		if (handler == null) {
			return;
		}
		handler.init(getDocument(), getProject());
		if (handler instanceof ISpecialValueListLocationType) {
			((ISpecialValueListLocationType) handler).setLocationType(location);
		}
		if (property != null && handler instanceof IPropNameAware) {
			((IPropNameAware) handler).setPropName(property);
		}
		handler.doComputeSpecialProposals(offset, fReplaceRange, result, false);
	}

	private IRange styleBlock(int offset) {
		IDocument document = getDocument().asJFaceDocument();
		if (document.getDocumentPartitioner() == null) {
			new HTMLDocumentProvider().connect(document);
		}
		try {
			IRange block = HTMLContentProcessor.getActiveScriptRange(document, offset);
			return block != null && document.getPartition(block.getStartingOffset()).getType().startsWith("__css_") ? block : null;
		} catch (BadLocationException e) {
			return null;
		}
	}

	/** The text the proposals of the last computation replace: the word before the offset. */
	public IRange getReplaceRange() {
		return fReplaceRange;
	}
}
