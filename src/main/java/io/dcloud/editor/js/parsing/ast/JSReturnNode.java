package io.dcloud.editor.js.parsing.ast;

/**
 * return [expression].
 */
public class JSReturnNode extends JSNode {
	public JSReturnNode(int start, int end) {
		super(RETURN, start, end);
	}

	/** The returned expression, or null. */
	public JSNode getExpression() {
		return child(0);
	}
}
