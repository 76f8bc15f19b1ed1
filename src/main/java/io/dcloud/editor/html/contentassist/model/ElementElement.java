package io.dcloud.editor.html.contentassist.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An HTML element (tag) with the names of its attributes and the files that define it (for a
 * project component, its .vue file).
 */
public class ElementElement {
	private String fName;
	private String fDescription;
	private String fRelatedClass;
	private final List<String> fAttributes = new ArrayList<>();
	private final List<String> fDocuments = new ArrayList<>();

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

	public void setRelatedClass(String relatedClass) {
		fRelatedClass = relatedClass;
	}

	public List<String> getAttributes() {
		return fAttributes;
	}

	public void addAttribute(String attribute) {
		fAttributes.add(attribute);
	}

	public List<String> getDocuments() {
		return fDocuments;
	}

	public void addDocument(String document) {
		fDocuments.add(document);
	}
}
