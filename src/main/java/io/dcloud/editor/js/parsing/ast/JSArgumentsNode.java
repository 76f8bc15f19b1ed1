package io.dcloud.editor.js.parsing.ast;

/**
 * The arguments of a call or of new, between their parentheses.
 */
public class JSArgumentsNode extends JSNode {
	public JSArgumentsNode(int start, int end) {
		super(ARGUMENTS, start, end);
	}
}
