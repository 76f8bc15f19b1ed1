package io.dcloud.editor.js.parsing.ast;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.parsing.ast.IParseNode;

/**
 * A function declaration or expression (FUNCTION) or an arrow function (ARROW). Children: the name
 * (an empty identifier when anonymous), the parameters node and the body (a statements node, or the
 * expression of an arrow function).
 */
public class JSFunctionNode extends JSNode {
	public JSFunctionNode(short type, int start, int end) {
		super(type, start, end);
	}

	/** The name node; its name is empty when the function is anonymous. */
	public JSIdentifierNode getNameNode() {
		return getChild(0) instanceof JSIdentifierNode ? (JSIdentifierNode) getChild(0)
				: new JSIdentifierNode(getStartingOffset(), "");
	}

	public JSParametersNode getParameters() {
		return (JSParametersNode) child(1);
	}

	public JSNode getBody() {
		return child(2);
	}

	public boolean isArrow() {
		return getNodeType() == ARROW;
	}

	/** The return statements of this function, not those of nested functions. */
	public List<JSReturnNode> getReturnNodes() {
		List<JSReturnNode> result = new ArrayList<>();
		collectReturns(getBody(), result);
		return result;
	}

	private static void collectReturns(IParseNode node, List<JSReturnNode> result) {
		if (node instanceof JSReturnNode) {
			result.add((JSReturnNode) node);
		}
		if (node == null || node instanceof JSFunctionNode || node instanceof JSClassNode) {
			return;
		}
		for (IParseNode child : node) {
			collectReturns(child, result);
		}
	}
}
