package io.dcloud.editor.html.contentassist.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An HTML attribute with its allowed values, of one element or of all when element is null.
 */
public class AttributeElement {
	private String fName;
	private String fDescription;
	private String fElement;
	/** The special value type of its values (a key of CommonContentProcessor.SPEC_MAPS), or null. */
	private String fType;
	private final List<ValueElement> fValues = new ArrayList<>();

	public AttributeElement(String name) {
		fName = name;
	}

	public String getName() {
		return fName;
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

	public String getType() {
		return fType;
	}

	public void setType(String type) {
		fType = type;
	}

	public List<ValueElement> getValues() {
		return fValues;
	}

	public void addValue(ValueElement value) {
		fValues.add(value);
	}
}
