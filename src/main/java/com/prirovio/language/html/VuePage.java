package com.prirovio.language.html;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.html.parsing.HTMLScanner;
import io.dcloud.editor.html.parsing.HTMLScanner.Kind;
import io.dcloud.editor.html.parsing.HTMLScanner.Token;
import io.dcloud.editor.js.parsing.ast.JSConstructNode;
import io.dcloud.editor.js.parsing.ast.JSExportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSInvokeNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.editor.js.parsing.ast.JSTreeWalker;
import io.dcloud.parsing.ParserPoolFactory;
import io.dcloud.parsing.ast.IParseNode;

/**
 * A page with a Vue instance: the options object of `export default {...}` (also
 * `export default Vue.extend({...})`) in a single-file component, or of `new Vue({...})` in an HTML
 * page. Node offsets are offsets in the page.
 */
public class VuePage {
	private final VueInstance fVueInstance;

	private VuePage(VueInstance vue) {
		fVueInstance = vue;
	}

	/** The page's Vue instance from its script blocks; null when it has none. */
	public static VuePage parse(Project project, TextDocument document) {
		String text = document.get();
		for (Token t : HTMLScanner.scan(text)) {
			if (t.kind == Kind.RAW && t.isScript() && !t.isTemplate()) {
				JSParseRootNode script = (JSParseRootNode) ParserPoolFactory
						.parse(ParserPoolFactory.JS, text.substring(t.start, t.end), t.start).getRootNode();
				JSObjectNode[] found = new JSObjectNode[1];
				script.accept(new JSTreeWalker() {
					public void visit(JSNode js) {
						if (found[0] == null) {
							found[0] = options(js);
							JSTreeWalker.super.visit(js);
						}
					}
				});
				if (found[0] != null) {
					return new VuePage(new VueInstance(found[0], script));
				}
			}
		}
		return null;
	}

	/** The options object the node gives a Vue instance, or null. */
	private static JSObjectNode options(JSNode node) {
		IParseNode value = null;
		if (node instanceof JSExportDeclarationNode && ((JSExportDeclarationNode) node).isDefault()) {
			value = node.getFirstChild();
			if (value instanceof JSInvokeNode && ((JSInvokeNode) value).getArguments() != null) {
				value = ((JSInvokeNode) value).getArguments().getFirstChild();
			}
		} else if (node instanceof JSConstructNode && "Vue".equals(String.valueOf(((JSConstructNode) node).getExpression()))
				&& ((JSConstructNode) node).getArguments() != null) {
			value = ((JSConstructNode) node).getArguments().getFirstChild();
		}
		return value instanceof JSObjectNode ? (JSObjectNode) value : null;
	}

	public VueInstance getVueInstance() {
		return fVueInstance;
	}
}
