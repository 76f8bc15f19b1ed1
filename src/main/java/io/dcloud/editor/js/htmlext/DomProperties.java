package io.dcloud.editor.js.htmlext;

/**
 * What is known of the DOM element a JS value is assigned to: its tag name.
 */
public class DomProperties {
	private String fTagName;

	public String getTagName() {
		return fTagName;
	}

	public void setTagName(String tagName) {
		fTagName = tagName;
	}
}
