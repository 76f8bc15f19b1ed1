package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.html.contentassist.HTMLIndexQueryHelper;
import io.dcloud.editor.html.parsing.HTMLParseRootNode;
import io.dcloud.editor.html.parsing.HTMLParseState;
import io.dcloud.editor.html.parsing.ast.HTMLElementNode;
import io.dcloud.parsing.ParserPoolFactory;
import io.dcloud.parsing.ast.IParseNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Proposes a value of each element of the pages that load the script or stylesheet, or, for a
 * script in a page, of that page.
 */
public abstract class PageElementSpecialListHandler extends ValuesSpecialListHandler {

	protected PageElementSpecialListHandler(Completion.Type type) {
		super(type);
	}

	/** The value the element gives, or null. */
	protected abstract String valueOf(HTMLElementNode element);

	@Override
	protected void collectValues(Map<String, String> values) {
		TextDocument document = getDocument();
		List<HTMLParseRootNode> pages = new ArrayList<>();
		if (document.isJavascript() || document.isCSS()) {
			pages = getHTMLRootNodesByReference(document, HTMLIndexQueryHelper.createIndexHelper(getProject(), document));
		} else {
			IParseNode root = ParserPoolFactory.parse(ParserPoolFactory.HTML, new HTMLParseState(document.get()))
					.getRootNode();
			if (root instanceof HTMLParseRootNode) {
				pages.add((HTMLParseRootNode) root);
			}
		}
		for (HTMLParseRootNode page : pages) {
			addValues(values, page);
		}
	}

	private void addValues(Map<String, String> values, IParseNode node) {
		for (IParseNode child : node) {
			if (child instanceof HTMLElementNode) {
				String value = valueOf((HTMLElementNode) child);
				if (value != null) {
					values.putIfAbsent(value, "");
				}
				addValues(values, child);
			}
		}
	}
}
