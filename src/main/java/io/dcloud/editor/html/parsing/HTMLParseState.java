package io.dcloud.editor.html.parsing;

import io.dcloud.parsing.ParseState;

/**
 * An HTML parse state; by default the JavaScript of script elements is parsed too.
 */
public class HTMLParseState extends ParseState {
	private boolean fParseNestedLanguage = true;

	public HTMLParseState(String source) {
		super(source);
	}

	public HTMLParseState(String source, int startingOffset) {
		super(source, startingOffset);
	}

	public boolean isParseNestedLanguage() {
		return fParseNestedLanguage;
	}

	public void setParseNestedLanguage(boolean parseNestedLanguage) {
		fParseNestedLanguage = parseNestedLanguage;
	}
}
