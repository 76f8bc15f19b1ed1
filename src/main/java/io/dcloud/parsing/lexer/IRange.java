package io.dcloud.parsing.lexer;

/**
 * A span of a document. Both ends are inclusive: the length is end - start + 1.
 */
public interface IRange {
	int getStartingOffset();

	int getEndingOffset();

	int getLength();
}
