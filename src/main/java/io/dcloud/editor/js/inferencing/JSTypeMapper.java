package io.dcloud.editor.js.inferencing;

import java.util.List;
import java.util.Set;

/** Sorts string types whose content is another language: inline CSS declarations or a CSS selector. */
public class JSTypeMapper {
	private static final JSTypeMapper INSTANCE = new JSTypeMapper();
	private static final Set<String> CSS_OBJECT_TYPES = Set.of("CSSStyleString", "CSSStyleDeclarationString");
	private static final Set<String> CSS_SELECTOR_TYPES = Set.of("CSSSelectorString", "SelectorString");

	public static JSTypeMapper getInstance() {
		return INSTANCE;
	}

	/** Whether the string holds CSS declarations (`color: red; ...`). */
	public boolean isCSSObject(List<String> types) {
		return types.stream().anyMatch(CSS_OBJECT_TYPES::contains);
	}

	/** Whether the string holds a CSS selector (`#id .class`). */
	public boolean isCSSSelector(List<String> types) {
		return types.stream().anyMatch(CSS_SELECTOR_TYPES::contains);
	}
}
