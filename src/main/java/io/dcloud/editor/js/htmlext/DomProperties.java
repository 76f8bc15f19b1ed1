package io.dcloud.editor.js.htmlext;

/**
 * What is known of the DOM element a JS value is assigned to: its tag name and the property set.
 */
public class DomProperties {
	private String fTagName;
	private String fPropertyName;

	public String getTagName() {
		return fTagName;
	}

	public void setTagName(String tagName) {
		fTagName = tagName;
	}

	public String getPropertyName() {
		return fPropertyName;
	}

	public void setPropertyName(String propertyName) {
		fPropertyName = propertyName;
	}
}
