/*
 * Immutable input for a parser: the source text and the document offset of its first character,
 * which is 0 by default.
 */
package io.dcloud.parsing;

/**
 * A plain parse state.
 */
public class ParseState implements IParseState {
	private final String fSource;
	private final int fStartingOffset;

	public ParseState(String source) {
		this(source, 0);
	}

	public ParseState(String source, int startingOffset) {
		// A null source is replaced by an empty string, so readers of getSource need no null
		// check.
		fSource = source == null ? "" : source;
		fStartingOffset = startingOffset;
	}

	public String getSource() {
		return fSource;
	}

	public int getStartingOffset() {
		return fStartingOffset;
	}
}
