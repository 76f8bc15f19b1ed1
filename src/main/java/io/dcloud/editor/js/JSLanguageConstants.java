/*
 * Holds two fixed lists of JavaScript keywords: the older core set and the words added with ES6.
 */
package io.dcloud.editor.js;

/** JavaScript keyword lists for completion. */
public class JSLanguageConstants {
	/**
	 * Sorted alphabetically, and it includes the literals true, false and null as well as
	 * keywords.
	 */
	public static final String[] KEYWORDS = { "break", "case", "catch", "continue", "default", "delete", "do", "else",
			"false", "finally", "for", "function", "if", "in", "instanceof", "new", "null", "return", "switch",
			"this", "throw", "true", "try", "typeof", "var", "void", "while", "with" };

	/**
	 * No entry repeats one in KEYWORDS, so offering both lists gives no duplicates.
	 */
	public static final String[] ES6_KEYWORDS = { "async", "await", "class", "const", "export", "extends", "import",
			"let", "of", "static", "super", "yield" };
}
