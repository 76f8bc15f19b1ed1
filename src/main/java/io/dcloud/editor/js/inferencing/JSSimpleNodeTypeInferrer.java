package io.dcloud.editor.js.inferencing;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.js.parsing.ast.JSArrayNode;
import io.dcloud.editor.js.parsing.ast.JSConstructNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSLiteralNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;

import java.util.ArrayList;
import java.util.List;

/** The cheap inference used when time runs short: the type a value shows by its own form, no lookups. */
public class JSSimpleNodeTypeInferrer {

	public JSSimpleNodeTypeInferrer(JSScope scope, Project project, TextDocument document) {
	}

	public List<String> getTypes(JSNode node) {
		List<String> result = new ArrayList<>();
		String type = null;
		if (node instanceof JSStringNode) {
			type = "String";
		} else if (node instanceof JSLiteralNode) {
			short t = node.getNodeType();
			type = t == JSNode.NUMBER ? "Number" : t == JSNode.REGEX ? "RegExp" : t == JSNode.NULL ? null : "Boolean";
		} else if (node instanceof JSArrayNode) {
			type = "Array";
		} else if (node instanceof JSObjectNode) {
			type = "Object";
		} else if (node instanceof JSFunctionNode) {
			type = "Function";
		} else if (node instanceof JSConstructNode && ((JSConstructNode) node).getExpression() != null) {
			type = ((JSConstructNode) node).getExpression().toString();
		}
		if (type != null) {
			result.add(type);
		}
		return result;
	}
}
