package io.dcloud.editor.js.contentassist.model;

/**
 * One allowed string value of a property or parameter (for example "GET" for a request method).
 */
public class ValueElement {
	private String fName;
	private String fDescription;

	public ValueElement() {
	}

	public ValueElement(String name, String description) {
		fName = name;
		fDescription = description;
	}

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	public String getDescription() {
		return fDescription;
	}

	public void setDescription(String description) {
		fDescription = description;
	}

	@Override
	public String toString() {
		return fName;
	}
}
