/*
 * Holds one allowed value of an HTML attribute: the name that becomes a proposal, and its
 * description.
 */
package io.dcloud.editor.html.contentassist.model;

/**
 * One allowed value of an HTML attribute.
 */
public class ValueElement {
	private String fName;
	private String fDescription;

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
}
