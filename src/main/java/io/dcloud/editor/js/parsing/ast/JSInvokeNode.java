package io.dcloud.editor.js.parsing.ast;

/**
 * A call: children are the callee expression and the arguments node.
 */
public class JSInvokeNode extends JSNode {
	public JSInvokeNode(int start, int end) {
		super(INVOKE, start, end);
	}

	public JSNode getExpression() {
		return child(0);
	}

	public JSArgumentsNode getArguments() {
		return (JSArgumentsNode) child(1);
	}
}
