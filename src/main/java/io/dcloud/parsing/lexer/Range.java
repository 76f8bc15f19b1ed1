/*
 * An immutable inclusive offset span whose length counts both ends, so [3-5] has length 3, and an
 * end below the start gives 0.
 */
package io.dcloud.parsing.lexer;

/**
 * An inclusive range [start, end].
 */
public class Range implements IRange {
	private final int fStart;
	private final int fEnd;

	public Range(int start, int end) {
		fStart = start;
		fEnd = end;
	}

	public int getStartingOffset() {
		return fStart;
	}

	public int getEndingOffset() {
		return fEnd;
	}

	public int getLength() {
		return Math.max(0, fEnd - fStart + 1);
	}

	@Override
	public String toString() {
		return "[" + fStart + "-" + fEnd + "]";
	}
}
