package io.dcloud.editor.js.parsing.ast;

/**
 * Member access a.b (also a?.b): children are the object and the name (an empty name when not yet typed).
 */
public class JSGetPropertyNode extends JSNode {
	public JSGetPropertyNode(int start, int end) {
		super(GET_PROPERTY, start, end);
	}

	public JSNode getLeftHandSide() {
		return child(0);
	}

	public JSNode getRightHandSide() {
		return child(1);
	}
}
