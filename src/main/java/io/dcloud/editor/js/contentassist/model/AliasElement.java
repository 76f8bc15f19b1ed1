package io.dcloud.editor.js.contentassist.model;

/**
 * A second global name for a type (for example "$" for "jQuery").
 */
public class AliasElement {
	private String fName;
	private String fType;

	public AliasElement(String name, String type) {
		fName = name;
		fType = type;
	}

	public String getName() {
		return fName;
	}

	public String getType() {
		return fType;
	}
}
