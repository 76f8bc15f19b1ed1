/*
 * A named type with its parent type names and members. Members sit in one list in add order:
 * getProperty returns the first of a name, addProperty stamps unowned members with this type's
 * name, and getConstructors filters the functions flagged as constructors.
 */
package io.dcloud.editor.js.contentassist.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A type (class) with its super types and members. Members keep their insertion order.
 */
public class TypeElement {
	private final String fName;
	private String fDescription;
	private boolean fIsInternal;
	private boolean fIsDeprecated;
	private List<String> fParentTypes = new ArrayList<>();
	private List<PropertyElement> fProperties = new ArrayList<>();

	public TypeElement(String name) {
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

	public boolean isInternal() {
		return fIsInternal;
	}

	public void setIsInternal(boolean internal) {
		fIsInternal = internal;
	}

	public boolean isDeprecated() {
		return fIsDeprecated;
	}

	public void setIsDeprecated(boolean deprecated) {
		fIsDeprecated = deprecated;
	}

	public List<String> getParentTypes() {
		return fParentTypes;
	}

	/**
	 * Ignores null, empty and repeated names, so the parent list never holds blanks or duplicates.
	 */
	public void addParentType(String type) {
		if (type != null && !type.isEmpty() && !fParentTypes.contains(type)) {
			fParentTypes.add(type);
		}
	}

	public List<PropertyElement> getProperties() {
		return fProperties;
	}

	public boolean hasProperties() {
		return !fProperties.isEmpty();
	}

	/** The first member of that name, or null. */
	public PropertyElement getProperty(String name) {
		// A linear scan that skips unnamed members; with two members named "foo", the one added
		// earlier is returned.
		for (PropertyElement p : fProperties) {
			if (p.getName() != null && p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	/** Adds the member; one without an owner becomes owned by this type. */
	public void addProperty(PropertyElement property) {
		// Only an unset owner is filled in, so a member already owned by "Element" keeps that
		// owner when added to another type.
		if (property.getOwningType() == null) {
			property.setOwningType(fName);
		}
		fProperties.add(property);
	}

	public void removeProperty(PropertyElement property) {
		// Removes only the first entry that is this very object, since PropertyElement keeps the
		// default equals.
		fProperties.remove(property);
	}

	public List<FunctionElement> getConstructors() {
		List<FunctionElement> result = new ArrayList<>();
		for (PropertyElement p : fProperties) {
			if (p instanceof FunctionElement && ((FunctionElement) p).isConstructor()) {
				result.add((FunctionElement) p);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return fName;
	}
}
