package com.prirovio.language.html;

import com.prirovio.language.CommonContentProcessor;
import com.prirovio.language.Options;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;
import com.prirovio.language.js.JSContentProcessor;

import io.dcloud.editor.html.parsing.HTMLParseState;
import io.dcloud.editor.html.parsing.HTMLParser;
import io.dcloud.editor.html.parsing.ast.HTMLElementNode;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.lexer.IRange;
import io.dcloud.parsing.lexer.Range;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TypedRegion;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * A processor for the Vue-style parts of a page: template regions, {{ }} expressions and directive
 * attribute values, completed as JavaScript with the page's Vue instance and the enclosing loop
 * variables in scope.
 */
public abstract class AbstractNestedContentProcessor extends CommonContentProcessor implements INestedContentProcessor {
	/** The partition type of a {{ }} expression's content. */
	private static final String TEMPLATE_EXPRESSION = "__template_expression";

	/** `item in list`, `(item, index) of list`: the names before in/of. */
	private static final Pattern LOOP = Pattern.compile("^\\(?([^()]*?)\\)?\\s+(?:in|of)\\s");

	/** The HTML of a JS string (language id "html", a component's template) is one template partition. */
	@Override
	public void init(TextDocument document, Project project) {
		super.init(document, project);
		IDocument doc = document.asJFaceDocument();
		if ("html".equals(document.getLangId()) && doc.getDocumentPartitioner() == null) {
			doc.setDocumentPartitioner(new ExpressionPartitioner(new Range(0, doc.getLength() - 1), doc.getLength(),
					HTMLDocumentProvider.HTML_TEMPLATE));
		}
	}

	/** The text/x-template partition at the offset, else null. */
	public ITypedRegion matches(Project project, IDocument document, Options option) {
		try {
			ITypedRegion region = document.getPartition(option.offset);
			return HTMLDocumentProvider.HTML_TEMPLATE.equals(region.getType()) ? region : null;
		} catch (BadLocationException e) {
			return null;
		}
	}

	/**
	 * Completes the {{ }} expression at the offset in the region; null when there is none (the HTML
	 * processor then completes the template's tags and attributes).
	 */
	public ICompletionProposal[] computeCompletions(Project project, IDocument document, ITypedRegion region,
			Options option) {
		try {
			ITypedRegion expression = TEMPLATE_EXPRESSION.equals(region.getType()) ? region
					: getPartitionWithTemplatePartitioner(document, option.offset);
			if (expression == null) {
				return null;
			}
			return computeJS(new Range(expression.getOffset(), expression.getOffset() + expression.getLength() - 1), option);
		} catch (BadLocationException e) {
			return null;
		}
	}

	/** Completes the attribute value (activeRange) as a JavaScript expression. */
	public ICompletionProposal[] computeAttrubuteValues(Project project, IDocument document, IRange activeRange,
			String elementName, String attributeName, Options option) {
		return computeJS(activeRange, option);
	}

	/** Makes the Vue instance's methods, data, computed attributes and props global names. */
	protected void registerGlobalSymbol(JSScope globalScope, VueInstance vue) {
		for (Map<String, JSNode> members : List.of(vue.getMethods(true), vue.getDatas(), vue.getComputeAttrs(),
				vue.getProperties())) {
			members.forEach(globalScope::addSymbol);
		}
	}

	/** The attribute that declares loop variables for its element. */
	protected String getForDirectiveName() {
		return "v-for";
	}

	/**
	 * The content of the {{ }} expression holding the offset, typed TEMPLATE_EXPRESSION (running to
	 * the end when unclosed); null outside one and in script and style blocks.
	 */
	protected ITypedRegion getPartitionWithTemplatePartitioner(IDocument document, int offset)
			throws BadLocationException {
		if (HTMLContentProcessor.getActiveScriptRange(document, offset) != null) {
			return null;
		}
		String text = document.get();
		int open = text.lastIndexOf("{{", offset - 2);
		if (open < 0 || text.lastIndexOf("}}", offset - 2) > open) {
			return null;
		}
		int close = text.indexOf("}}", offset);
		int end = close < 0 ? text.length() : close;
		return new TypedRegion(open + 2, end - open - 2, TEMPLATE_EXPRESSION);
	}

	/**
	 * Completes the range as the page's script through the JS processor, on a copy of the page whose
	 * only script partition is the range; the Vue instance and the loop variables are global names.
	 */
	protected ICompletionProposal[] computeJS(IRange range, Options option) {
		VuePage page = VuePage.parse(getProject(), getDocument());
		List<String> loopVariables = getLoopVariables(option.offset);
		TextDocument copy = new TextDocument(getDocument().get());
		copy.setURI(getDocument().getURI());
		copy.setScope(getDocument().getScope());
		copy.asJFaceDocument().setDocumentPartitioner(new ExpressionPartitioner(range, copy.get().length(),
				HTMLDocumentProvider.JS_DEFAULT));
		JSContentProcessor js = new JSContentProcessor() {
			@Override
			protected JSParseRootNode getAst(TextDocument document, int startOffset, int length) {
				JSParseRootNode root = super.getAst(document, startOffset, length);
				JSScope scope = root == null ? null : ParseUtil.getGlobalScope(root);
				if (scope != null) {
					if (page != null) {
						registerGlobalSymbol(scope, page.getVueInstance());
					}
					for (String name : loopVariables) {
						scope.addSymbol(name, null);
					}
				}
				return root;
			}
		};
		js.init(copy, getProject());
		return js.computeCompletions(option);
	}

	/** The variables of the loops (getForDirectiveName) of the elements around the offset. */
	private List<String> getLoopVariables(int offset) {
		String text = getDocument().get();
		int base = 0;
		try {
			ITypedRegion region = getDocument().asJFaceDocument().getPartition(offset);
			if (HTMLDocumentProvider.HTML_TEMPLATE.equals(region.getType())) {
				base = region.getOffset();
				text = text.substring(base, base + region.getLength());
			}
		} catch (BadLocationException e) {
			// the whole page then
		}
		HTMLParseState state = new HTMLParseState(text, base);
		state.setParseNestedLanguage(false);
		List<String> names = new ArrayList<>();
		collectLoopVariables(new HTMLParser().parse(state).getRootNode(), offset, names);
		return names;
	}

	private void collectLoopVariables(IParseNode node, int offset, List<String> names) {
		for (IParseNode child : node) {
			if (child instanceof HTMLElementNode && child.getStartingOffset() < offset && offset <= child.getEndingOffset() + 1) {
				String loop = ((HTMLElementNode) child).getAttributeValue(getForDirectiveName());
				if (loop != null) {
					loop = loop.trim().replaceAll("^\\{\\{|\\}\\}$", "").trim();
					Matcher m = LOOP.matcher(loop);
					for (String name : m.find() ? m.group(1).split(",") : new String[] { "$item", "$idx" }) {
						names.add(name.trim());
					}
				}
				collectLoopVariables(child, offset, names);
			}
		}
	}

	/** Gives a document one partition of the type: the range (also when empty, or ending the document). */
	private static class ExpressionPartitioner implements IDocumentPartitioner {
		private final int fStart;
		private final int fEnd;
		private final int fLength;
		private final String fType;

		ExpressionPartitioner(IRange range, int length, String type) {
			fStart = range.getStartingOffset();
			fEnd = range.getEndingOffset() + 1;
			fLength = length;
			fType = type;
		}

		public ITypedRegion getPartition(int offset) {
			if (offset < fStart) {
				return new TypedRegion(0, fStart, IDocument.DEFAULT_CONTENT_TYPE);
			}
			if (offset < fEnd || offset == fStart || fEnd == fLength) {
				return new TypedRegion(fStart, fEnd - fStart, fType);
			}
			return new TypedRegion(fEnd, fLength - fEnd, IDocument.DEFAULT_CONTENT_TYPE);
		}

		public String getContentType(int offset) {
			return getPartition(offset).getType();
		}

		public ITypedRegion[] computePartitioning(int offset, int length) {
			return new ITypedRegion[] { getPartition(offset) };
		}

		public String[] getLegalContentTypes() {
			return new String[] { IDocument.DEFAULT_CONTENT_TYPE, fType };
		}

		public void connect(IDocument document) {
		}

		public void disconnect() {
		}

		public void documentAboutToBeChanged(DocumentEvent event) {
		}

		public boolean documentChanged(DocumentEvent event) {
			return false;
		}
	}
}
