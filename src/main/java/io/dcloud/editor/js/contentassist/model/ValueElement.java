package io.dcloud.editor.js.contentassist.model;

/**
 * One allowed string value of a property or parameter (for example "GET" for a request method).
 */
public class ValueElement {
	private final String fName;
	private final String fDescription;

	public ValueElement(String name, String description) {
		fName = name;
		fDescription = description;
	}

	public String getName() {
		return fName;
	}

	public String getDescription() {
		return fDescription;
	}

	@Override
	public String toString() {
		return fName;
	}
}
