package io.dcloud.editor.js.parsing.ast;

/**
 * A method of an object literal or class, name(params) { body }, also get/set. It is the name of its
 * name/value pair (which has no value); child 0 is its key node.
 */
public class JSMethodNode extends JSFunctionNode {
	public JSMethodNode(int start, int end) {
		super(METHOD, start, end);
	}

	/** The key as written: an identifier's name or a string's content; "" for a computed key. */
	public String getMethodName() {
		JSNode key = child(0);
		if (key instanceof JSStringNode) {
			return ((JSStringNode) key).getString();
		}
		return key instanceof JSIdentifierNode || key instanceof JSLiteralNode ? key.getText() : "";
	}

	@Override
	public String getText() {
		return getMethodName();
	}
}
