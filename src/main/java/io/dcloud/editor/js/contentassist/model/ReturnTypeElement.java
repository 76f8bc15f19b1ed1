package io.dcloud.editor.js.contentassist.model;

/**
 * A type of a property, or a return type of a function, with its optional description.
 */
public class ReturnTypeElement {
	private String fType;
	private String fDescription;

	public ReturnTypeElement(String type) {
		fType = type;
	}

	public String getType() {
		return fType;
	}

	public String getDescription() {
		return fDescription;
	}

	public void setDescription(String description) {
		fDescription = description;
	}

	@Override
	public String toString() {
		return fType;
	}
}
