package io.dcloud.editor.js.parsing.ast;

/**
 * left = right (node type ASSIGN, 1) or a compound assignment such as += (COMPOUND_ASSIGN).
 */
public class JSAssignmentNode extends JSNode {
	private final String fOperator;

	public JSAssignmentNode(String operator, int start, int end) {
		super("=".equals(operator) ? ASSIGN : COMPOUND_ASSIGN, start, end);
		fOperator = operator;
	}

	public String getOperator() {
		return fOperator;
	}

	public JSNode getLeftHandSide() {
		return child(0);
	}

	public JSNode getRightHandSide() {
		return child(1);
	}
}
