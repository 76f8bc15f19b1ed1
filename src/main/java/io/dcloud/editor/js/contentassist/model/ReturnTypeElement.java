package io.dcloud.editor.js.contentassist.model;

/**
 * A type of a property, or a return type of a function.
 */
public class ReturnTypeElement {
	private final String fType;

	public ReturnTypeElement(String type) {
		fType = type;
	}

	public String getType() {
		return fType;
	}

	@Override
	public String toString() {
		return fType;
	}
}
