package io.dcloud.editor.html.parsing;

import io.dcloud.parsing.ast.IParseRootNode;
import io.dcloud.parsing.ast.ParseNode;

/**
 * The root of an HTML tree: its children are the top-level elements.
 */
public class HTMLParseRootNode extends ParseNode implements IParseRootNode {

	public HTMLParseRootNode(int start, int end) {
		super((short) 0, start, end);
	}
}
