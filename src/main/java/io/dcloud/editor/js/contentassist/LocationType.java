package io.dcloud.editor.js.contentassist;

/** The kinds of cursor location in JS code that pick the completion strategies. */
public enum LocationType {
	/** Nothing to offer (a comment, a number, ...). */
	NONE,
	/** A name after `.`. */
	IN_PROPERTY_NAME,
	/** A bare name: symbols, keywords, globals. */
	IN_VARIABLE_NAME,
	/** A property name inside an object literal. */
	IN_OBJECT_LITERAL_PROPERTY,
	/** Inside a string literal. */
	IN_STRING
}
