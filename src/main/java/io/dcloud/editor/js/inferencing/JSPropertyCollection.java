package io.dcloud.editor.js.inferencing;

import io.dcloud.editor.js.parsing.ast.JSNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A name's values (the nodes assigned to it) and its named sub-properties; a scope's symbols are one. */
public class JSPropertyCollection {
	private final List<JSNode> fValues = new ArrayList<>();
	private final Map<String, JSPropertyCollection> fProperties = new LinkedHashMap<>();

	public List<JSNode> getValues() {
		return fValues;
	}

	public void addValue(JSNode value) {
		if (value != null && !fValues.contains(value)) {
			fValues.add(value);
		}
	}

	/** The property of that name, or null. */
	public JSPropertyCollection getProperty(String name) {
		return fProperties.get(name);
	}

	/** The property of that name, made when missing. */
	public JSPropertyCollection addProperty(String name) {
		return fProperties.computeIfAbsent(name, n -> new JSPropertyCollection());
	}

	public List<String> getPropertyNames() {
		return new ArrayList<>(fProperties.keySet());
	}
}
