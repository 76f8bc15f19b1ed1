package io.dcloud.editor.js.parsing.ast;

import io.dcloud.parsing.lexer.IRange;

/**
 * A property of an object literal (or class field): key: value. Shorthand {state} and methods have no
 * value: their name is the identifier or the method node.
 */
public class JSNameValuePairNode extends JSNode {
	private IRange fColon;

	public JSNameValuePairNode(int start, int end) {
		super(NAME_VALUE_PAIR, start, end);
	}

	/** The key node: identifier, string, number, computed expression or method node. */
	public JSNode getName() {
		return child(0);
	}

	/** The value, or null (shorthand, method, or not typed yet). */
	public JSNode getValue() {
		return child(1);
	}

	/** Where the colon (or a class field's '=') is, or null. */
	public IRange getColon() {
		return fColon;
	}

	public void setColon(IRange colon) {
		fColon = colon;
	}

	/** The key as a name: an identifier's name, a string's content, a method's name, else the text. */
	public String getNameString() {
		JSNode name = getName();
		if (name instanceof JSStringNode) {
			return ((JSStringNode) name).getString();
		}
		return name == null ? "" : name.getText();
	}
}
