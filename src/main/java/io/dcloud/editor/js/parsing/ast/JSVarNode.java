package io.dcloud.editor.js.parsing.ast;

/**
 * var, let or const: its children are declaration nodes.
 */
public class JSVarNode extends JSNode {
	private final String fKind;

	public JSVarNode(String kind, int start, int end) {
		super(VAR, start, end);
		fKind = kind;
	}

	/** "var", "let" or "const". */
	public String getKind() {
		return fKind;
	}
}
