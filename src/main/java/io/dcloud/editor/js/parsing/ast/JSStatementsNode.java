package io.dcloud.editor.js.parsing.ast;

/**
 * A block: the statements between braces, such as a function body.
 */
public class JSStatementsNode extends JSNode {
	public JSStatementsNode(int start, int end) {
		super(STATEMENTS, start, end);
	}
}
