/*
 * Collects the keys of one named option from the options objects in the document's JavaScript. A
 * script document is parsed whole; in any other document, each script element's body is parsed on
 * its own. An object literal counts when it is a call argument whose callee text matches the owner
 * pattern, or a default export when that pattern accepts "export default". The option's value
 * gives keys directly when it is an object, through each return expression when it is a function,
 * or through the expression assigned to it when it is a name.
 */
package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.parsing.JSParseState;
import io.dcloud.editor.js.parsing.ast.JSArgumentsNode;
import io.dcloud.editor.js.parsing.ast.JSExportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSReturnNode;
import io.dcloud.parsing.ParserPoolFactory;
import io.dcloud.parsing.ast.IParseNode;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Proposes the keys of an option (an object, a function returning one, or a name bound to either)
 * of the options objects in the document's scripts: those passed to a callee matching owner
 * (new Vue({...})), or exported by default when "export default" matches.
 */
public abstract class VueOptionSpecialListHandler extends ValuesSpecialListHandler {

	private static final Pattern SCRIPT = Pattern.compile("<script[^>]*>(.*?)</script>", Pattern.DOTALL);

	private final String fOwner;
	private final String fOption;

	protected VueOptionSpecialListHandler(Completion.Type type, String owner, String option) {
		super(type);
		fOwner = owner;
		fOption = option;
	}

	@Override
	protected void collectValues(Map<String, String> values) {
		String text = getDocument().get();
		if (getDocument().isJavascript()) {
			addScript(values, text);
		} else {
			for (Matcher block = SCRIPT.matcher(text); block.find();) {
				addScript(values, block.group(1));
			}
		}
	}

	private void addScript(Map<String, String> values, String script) {
		addOptionKeys(values, ParserPoolFactory.parse(ParserPoolFactory.JS, new JSParseState(script)).getRootNode());
	}

	private void addOptionKeys(Map<String, String> values, IParseNode node) {
		for (IParseNode child : node) {
			// For an argument list, the owner is the text of the call's first child.
			// String.matches requires the whole text to match, so "Vue.component" needs its own
			// alternative in the pattern. A node of any other kind gets "".
			IParseNode parent = node instanceof JSArgumentsNode ? node.getParent() : null;
			String owner = node instanceof JSExportDeclarationNode && ((JSExportDeclarationNode) node).isDefault()
					? "export default" : parent == null ? "" : parent.getFirstChild().toString();
			if (child instanceof JSObjectNode && owner.matches(fOwner)) {
				addKeys(values, ((JSObjectNode) child).getProperties().get(fOption));
			}
			addOptionKeys(values, child);
		}
	}

	private static void addKeys(Map<String, String> values, IParseNode value) {
		// A name is first replaced by the expression it is set to, so "data: initial" reads the
		// object or function bound to initial.
		if (value instanceof JSIdentifierNode) {
			value = ParseUtil.getEqualsExpressNode(value);
		}
		if (value instanceof JSFunctionNode) {
			// Every return is followed, so a function with several returns contributes the keys of
			// all returned objects; putIfAbsent keeps each key once.
			for (JSReturnNode returnNode : ((JSFunctionNode) value).getReturnNodes()) {
				addKeys(values, returnNode.getExpression());
			}
		} else if (value instanceof JSObjectNode) {
			((JSObjectNode) value).getProperties().keySet().forEach(key -> values.putIfAbsent(key, ""));
		}
	}
}
