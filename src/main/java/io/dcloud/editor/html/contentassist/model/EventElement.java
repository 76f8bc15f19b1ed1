package io.dcloud.editor.html.contentassist.model;

/**
 * An HTML event attribute (such as "click"), of one element or of all when element is null.
 */
public class EventElement {
	private String fName;
	private String fDescription;
	private String fElement;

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

	public void setElement(String element) {
		fElement = element;
	}
}
