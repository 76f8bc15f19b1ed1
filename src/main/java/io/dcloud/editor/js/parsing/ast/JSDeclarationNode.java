package io.dcloud.editor.js.parsing.ast;

/**
 * One declaration of a var node: a name (or an object/array pattern) and its value, if any.
 */
public class JSDeclarationNode extends JSNode {
	public JSDeclarationNode(int start, int end) {
		super(DECLARATION, start, end);
	}

	public JSNode getIdentifier() {
		return child(0);
	}

	/** The initial value, or null. */
	public JSNode getValue() {
		return child(1);
	}
}
