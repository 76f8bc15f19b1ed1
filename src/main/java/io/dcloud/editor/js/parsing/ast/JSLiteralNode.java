package io.dcloud.editor.js.parsing.ast;

/**
 * A number, regular expression, true, false or null; getNodeType() tells which.
 */
public class JSLiteralNode extends JSNode {
	public JSLiteralNode(short type, int start, int end) {
		super(type, start, end);
	}
}
