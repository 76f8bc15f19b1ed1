package io.dcloud.editor.js.parsing.ast;

/**
 * An operator expression: UNARY (prefix, also typeof, await, yield), POSTFIX, BINARY (also logical,
 * comma, in, instanceof), CONDITIONAL (three children) or SPREAD (...x).
 */
public class JSOperatorNode extends JSNode {
	private final String fOperator;

	public JSOperatorNode(short type, String operator, int start, int end) {
		super(type, start, end);
		fOperator = operator;
	}

	public String getOperator() {
		return fOperator;
	}
}
