package io.dcloud.editor.js.parsing.ast;

/**
 * A string or template literal. getText() keeps the quotes, getString() drops them. The children of a
 * template literal are its ${...} expressions.
 */
public class JSStringNode extends JSNode {
	public JSStringNode(int start, int end) {
		super(STRING, start, end);
	}

	public String getString() {
		String text = toString();
		if (text.isEmpty()) {
			return text;
		}
		char quote = text.charAt(0);
		int end = text.length() > 1 && text.charAt(text.length() - 1) == quote ? text.length() - 1 : text.length();
		return text.substring(1, end);
	}
}
