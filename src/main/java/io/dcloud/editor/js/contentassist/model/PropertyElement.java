package io.dcloud.editor.js.contentassist.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A member of a type (or a global, as a member of the global type): name, owner, types, platforms,
 * examples and, for string properties, the allowed values.
 */
public class PropertyElement {
	private String fName;
	private String fOwningType;
	private String fDescription;
	private String fSource;
	private boolean fIsInternal;
	private boolean fIsDeprecated;
	private List<ReturnTypeElement> fTypes = new ArrayList<>();
	private List<String> fExamples = new ArrayList<>();
	private List<UserAgentElement> fUserAgents = new ArrayList<>();
	private List<ValueElement> fValues = new ArrayList<>();

	public PropertyElement() {
	}

	/** A copy whose lists can change without touching the original. */
	public PropertyElement(PropertyElement other) {
		fName = other.fName;
		fOwningType = other.fOwningType;
		fDescription = other.fDescription;
		fSource = other.fSource;
		fIsInternal = other.fIsInternal;
		fIsDeprecated = other.fIsDeprecated;
		fTypes.addAll(other.fTypes);
		fExamples.addAll(other.fExamples);
		fUserAgents.addAll(other.fUserAgents);
		fValues.addAll(other.fValues);
	}

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	/** The text a completion shows and inserts. */
	public String getDisplayName() {
		return fName;
	}

	public String getOwningType() {
		return fOwningType;
	}

	public void setOwningType(String owningType) {
		fOwningType = owningType;
	}

	public String getDescription() {
		return fDescription;
	}

	public void setDescription(String description) {
		fDescription = description;
	}

	/** Where the member comes from: a library label such as "ES5", or the defining file. */
	public String getSource() {
		return fSource;
	}

	public void setSource(String source) {
		fSource = source;
	}

	public boolean isInternal() {
		return fIsInternal;
	}

	public void setIsInternal(boolean internal) {
		fIsInternal = internal;
	}

	public void setIsDeprecated(boolean deprecated) {
		fIsDeprecated = deprecated;
	}

	public List<ReturnTypeElement> getTypes() {
		return fTypes;
	}

	public List<String> getTypeNames() {
		List<String> names = new ArrayList<>();
		for (ReturnTypeElement type : fTypes) {
			names.add(type.getType());
		}
		return names;
	}

	/** Adds the type unless it is blank or already there. */
	public void addType(String type) {
		if (type != null && !type.isEmpty() && !getTypeNames().contains(type)) {
			fTypes.add(new ReturnTypeElement(type));
		}
	}

	public List<String> getExamples() {
		return fExamples;
	}

	public void addExample(String example) {
		fExamples.add(example);
	}

	public List<UserAgentElement> getUserAgents() {
		return fUserAgents;
	}

	public void addUserAgent(UserAgentElement userAgent) {
		fUserAgents.add(userAgent);
	}

	/** The platform names, without the "url" entry that carries a reference link. */
	public List<String> getUserAgentNames() {
		List<String> names = new ArrayList<>();
		for (UserAgentElement ua : fUserAgents) {
			if (!"url".equals(ua.getPlatform())) {
				names.add(ua.getPlatform());
			}
		}
		return names;
	}

	/** Supported on every platform: no platform list is kept. */
	public void setHasAllUserAgents() {
		fUserAgents.clear();
	}

	public List<ValueElement> getValues() {
		return fValues;
	}

	public void addValue(ValueElement value) {
		fValues.add(value);
	}

	@Override
	public String toString() {
		return fName + ":" + getTypeNames();
	}
}
