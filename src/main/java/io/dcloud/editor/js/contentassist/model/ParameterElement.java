/*
 * Describes one function parameter. Its types and allowed values are kept in insertion order and
 * handed out as live lists.
 */
package io.dcloud.editor.js.contentassist.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A function parameter: its name, types, usage ("required", "optional", ...) and allowed values.
 */
public class ParameterElement {
	private String fName;
	private String fUsage;
	private String fDescription;
	private List<String> fTypes = new ArrayList<>();
	private List<ValueElement> fValues = new ArrayList<>();

	public ParameterElement() {
	}

	/**
	 * Gives the copy its own type and value lists; the ValueElement objects inside them are
	 * shared, not copied.
	 */
	public ParameterElement(ParameterElement other) {
		fName = other.fName;
		fUsage = other.fUsage;
		fDescription = other.fDescription;
		fTypes.addAll(other.fTypes);
		fValues.addAll(other.fValues);
	}

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	public String getUsage() {
		return fUsage;
	}

	public void setUsage(String usage) {
		fUsage = usage;
	}

	public String getDescription() {
		return fDescription;
	}

	public void setDescription(String description) {
		fDescription = description;
	}

	public List<String> getTypes() {
		return fTypes;
	}

	public void addType(String type) {
		// Skips null and any type already listed; for example, adding "String" twice keeps one
		// entry.
		if (type != null && !fTypes.contains(type)) {
			fTypes.add(type);
		}
	}

	public List<ValueElement> getValues() {
		return fValues;
	}

	/**
	 * Values are not deduplicated, so adding the same value twice lists it twice.
	 */
	public void addValue(ValueElement value) {
		fValues.add(value);
	}
}
