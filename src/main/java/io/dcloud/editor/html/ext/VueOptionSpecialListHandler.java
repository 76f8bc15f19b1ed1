package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.parsing.JSParseState;
import io.dcloud.editor.js.parsing.ast.JSArgumentsNode;
import io.dcloud.editor.js.parsing.ast.JSConstructNode;
import io.dcloud.editor.js.parsing.ast.JSExportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSInvokeNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSReturnNode;
import io.dcloud.parsing.ParserPoolFactory;
import io.dcloud.parsing.ast.IParseNode;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Proposes the keys of one option of the options objects in a script: the objects given to a
 * constructor or function whose name matches (new Vue({...}), new Vuex.Store({...})), or exported
 * by default when "export default" matches. An option's value may be an object, a function
 * returning one (data()), or a name bound to either.
 */
public abstract class VueOptionSpecialListHandler extends ValuesSpecialListHandler {

	private static final Pattern SCRIPT = Pattern.compile("<script[^>]*>(.*?)</script>",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	private final Pattern fOwner;
	private final String fOption;

	protected VueOptionSpecialListHandler(Completion.Type type, String owner, String option) {
		super(type);
		fOwner = Pattern.compile(owner);
		fOption = option;
	}

	@Override
	protected void collectValues(Map<String, String> values) {
		addOptionKeys(values, getDocument().get(), getDocument().isJavascript());
	}

	/** Adds the option's keys found in the text: a script, or a page whose script blocks count. */
	protected void addOptionKeys(Map<String, String> values, String text, boolean script) {
		if (script) {
			addOptionKeys(values, ParserPoolFactory.parse(ParserPoolFactory.JS, new JSParseState(text)).getRootNode());
			return;
		}
		Matcher block = SCRIPT.matcher(text);
		while (block.find()) {
			addOptionKeys(values, block.group(1), true);
		}
	}

	private void addOptionKeys(Map<String, String> values, IParseNode node) {
		for (IParseNode child : node) {
			if (child instanceof JSObjectNode && isOptions((JSObjectNode) child)) {
				addKeys(values, ((JSObjectNode) child).getProperties().get(fOption));
			}
			addOptionKeys(values, child);
		}
	}

	private boolean isOptions(JSObjectNode object) {
		IParseNode parent = object.getParent();
		String owner = null;
		if (parent instanceof JSExportDeclarationNode && ((JSExportDeclarationNode) parent).isDefault()) {
			owner = "export default";
		} else if (parent instanceof JSArgumentsNode && parent.getParent() instanceof JSConstructNode) {
			owner = ((JSConstructNode) parent.getParent()).getExpression().toString();
		} else if (parent instanceof JSArgumentsNode && parent.getParent() instanceof JSInvokeNode) {
			owner = ((JSInvokeNode) parent.getParent()).getExpression().toString();
		}
		return owner != null && fOwner.matcher(owner).matches();
	}

	private static void addKeys(Map<String, String> values, IParseNode value) {
		if (value instanceof JSIdentifierNode) {
			value = ParseUtil.getEqualsExpressNode(value);
		}
		if (value instanceof JSFunctionNode) {
			for (JSReturnNode returnNode : ((JSFunctionNode) value).getReturnNodes()) {
				addKeys(values, returnNode.getExpression());
			}
		} else if (value instanceof JSObjectNode) {
			for (String key : ((JSObjectNode) value).getProperties().keySet()) {
				values.putIfAbsent(key, "");
			}
		}
	}
}
