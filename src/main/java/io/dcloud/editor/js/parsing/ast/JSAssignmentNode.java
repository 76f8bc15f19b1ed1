package io.dcloud.editor.js.parsing.ast;

/**
 * left = right (node type ASSIGN, 1) or a compound assignment such as += (COMPOUND_ASSIGN).
 */
public class JSAssignmentNode extends JSNode {
	public JSAssignmentNode(String operator, int start, int end) {
		super("=".equals(operator) ? ASSIGN : COMPOUND_ASSIGN, start, end);
	}

	public JSNode getLeftHandSide() {
		return child(0);
	}

	public JSNode getRightHandSide() {
		return child(1);
	}
}
