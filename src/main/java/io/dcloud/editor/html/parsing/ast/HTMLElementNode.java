package io.dcloud.editor.html.parsing.ast;

import io.dcloud.parsing.ast.ParseNode;

import java.util.Map;

/**
 * An element from its opening tag to its closing tag (or to where it was implicitly closed).
 * Children are nested elements and, for a parsed script, the JavaScript root.
 */
public class HTMLElementNode extends ParseNode {
	public static final short ELEMENT = 1;

	private final String fName;
	private final Map<String, String> fAttributes;

	public HTMLElementNode(String name, Map<String, String> attributes, int start, int end) {
		super(ELEMENT, start, end);
		fName = name;
		fAttributes = attributes;
	}

	/** The tag name as written. */
	public String getName() {
		return fName;
	}

	/** The value as written, "" for an attribute without value, null when absent. */
	public String getAttributeValue(String name) {
		return fAttributes.get(name);
	}
}
