package io.dcloud.editor.js.parsing.ast;

/**
 * import ... from 'module'. Children: the default or namespace binding as an identifier (import X,
 * import * as X), the named bindings as an object node of pairs ({a, b as c}: pair b with value c),
 * and last the from clause.
 */
public class JSImportDeclarationNode extends JSNode {
	public JSImportDeclarationNode(int start, int end) {
		super(IMPORT, start, end);
	}

	/** The module string node (toString() keeps the quotes), or null. */
	public JSNode getFromNode() {
		JSNode last = child(getChildCount() - 1);
		return last instanceof JSFromClauseNode ? last.child(0) : null;
	}
}
