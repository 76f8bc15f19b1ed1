package io.dcloud.parsing;

/**
 * What a parser reads: the source and the offset its first character has in the document.
 */
public interface IParseState {
	String getSource();

	int getStartingOffset();
}
