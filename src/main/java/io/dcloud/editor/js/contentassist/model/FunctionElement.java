/*
 * A function modeled as a PropertyElement whose inherited types are its return types.
 * addReturnType and getReturnTypeNames delegate to addType and getTypeNames, so blank or repeated
 * return types are dropped. Adds ordered parameters and a constructor flag.
 */
package io.dcloud.editor.js.contentassist.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A method, a global function or a constructor. Its types (getTypes) are its return types.
 */
public class FunctionElement extends PropertyElement {
	private List<ParameterElement> fParameters = new ArrayList<>();
	private boolean fIsConstructor;

	public FunctionElement() {
	}

	/**
	 * Copies each parameter as well, so editing the copy's parameters leaves the original's
	 * untouched.
	 */
	public FunctionElement(FunctionElement other) {
		super(other);
		fIsConstructor = other.fIsConstructor;
		for (ParameterElement p : other.fParameters) {
			fParameters.add(new ParameterElement(p));
		}
	}

	public List<ParameterElement> getParameters() {
		return fParameters;
	}

	public void addParameter(ParameterElement parameter) {
		fParameters.add(parameter);
	}

	public List<String> getReturnTypeNames() {
		return getTypeNames();
	}

	public void addReturnType(String type) {
		addType(type);
	}

	public boolean isConstructor() {
		return fIsConstructor;
	}

	public void setIsConstructor(boolean constructor) {
		fIsConstructor = constructor;
	}
}
