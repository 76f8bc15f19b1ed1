/*
 * Models a with statement; getExpression returns child 0, or null when that child is not a JSNode.
 */
package io.dcloud.editor.js.parsing.ast;

/**
 * with (expression) body.
 */
public class JSWithNode extends JSNode {
	public JSWithNode(int start, int end) {
		super(WITH, start, end);
	}

	public JSNode getExpression() {
		return child(0);
	}
}
