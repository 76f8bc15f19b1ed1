/*
 * Wraps the root node a parser produced; it is set once at construction and returned as given.
 */
package io.dcloud.parsing;

import io.dcloud.parsing.ast.IParseRootNode;

/**
 * What a parser returns.
 */
public class ParseResult {
	private final IParseRootNode fRootNode;

	public ParseResult(IParseRootNode rootNode) {
		fRootNode = rootNode;
	}

	public IParseRootNode getRootNode() {
		return fRootNode;
	}
}
