package io.dcloud.editor.js.parsing.ast;

/**
 * new expression(arguments): children are the expression and the arguments node (empty when new has no parentheses).
 */
public class JSConstructNode extends JSNode {
	public JSConstructNode(int start, int end) {
		super(CONSTRUCT, start, end);
	}

	public JSNode getExpression() {
		return child(0);
	}

	public JSArgumentsNode getArguments() {
		return (JSArgumentsNode) child(1);
	}
}
