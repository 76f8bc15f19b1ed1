package io.dcloud.editor.js.parsing.ast;

/**
 * A name. getText() and getName() are the name; an empty name (end = start - 1) stands for a name
 * not yet typed, as after "uni.".
 */
public class JSIdentifierNode extends JSNode {
	private final String fName;

	public JSIdentifierNode(int start, String name) {
		this(IDENTIFIER, start, name);
	}

	protected JSIdentifierNode(short type, int start, String name) {
		super(type, start, start + name.length() - 1);
		fName = name;
	}

	public String getName() {
		return fName;
	}

	@Override
	public String getText() {
		return fName;
	}

	@Override
	public String toString() {
		return fName;
	}
}
