package io.dcloud.editor.js.parsing.ast;

import java.util.LinkedHashMap;
import java.util.Map;

import io.dcloud.parsing.ast.IParseNode;

/**
 * An object literal (or object pattern, named imports/exports, class body): name/value pairs and
 * spread elements.
 */
public class JSObjectNode extends JSNode {
	public JSObjectNode(int start, int end) {
		super(OBJECT, start, end);
	}

	/**
	 * Key name -> value node, in source order: the value, or the method node for a method, or the
	 * identifier for a shorthand property.
	 */
	public Map<String, IParseNode> getProperties() {
		Map<String, IParseNode> result = new LinkedHashMap<>();
		for (IParseNode child : this) {
			if (child instanceof JSNameValuePairNode) {
				JSNameValuePairNode pair = (JSNameValuePairNode) child;
				result.put(pair.getNameString(), pair.getValue() != null ? pair.getValue() : pair.getName());
			}
		}
		return result;
	}
}
