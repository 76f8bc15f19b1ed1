package io.dcloud.editor.js.parsing.ast;

/**
 * class Name [extends Super] { members }. Children: the name (empty when anonymous), the superclass
 * expression when there is one, and the body: an object node of methods and fields.
 */
public class JSClassNode extends JSNode {
	public JSClassNode(int start, int end) {
		super(CLASS, start, end);
	}

	public JSIdentifierNode getNameNode() {
		return (JSIdentifierNode) child(0);
	}

	/** The superclass expression, or null. */
	public JSNode getSuperClass() {
		return getChildCount() > 2 ? child(1) : null;
	}

	public JSObjectNode getBody() {
		return (JSObjectNode) getLastChild();
	}
}
