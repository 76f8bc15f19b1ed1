package io.dcloud.editor.js.parsing.ast;

/**
 * Member access a[b]: children are the object and the index expression.
 */
public class JSGetElementNode extends JSNode {
	public JSGetElementNode(int start, int end) {
		super(GET_ELEMENT, start, end);
	}
}
