package io.dcloud.editor.js.parsing.ast;

/**
 * var, let or const: its children are declaration nodes.
 */
public class JSVarNode extends JSNode {
	public JSVarNode(int start, int end) {
		super(VAR, start, end);
	}
}
