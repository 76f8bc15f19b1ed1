package io.dcloud.editor.js.parsing.ast;

import io.dcloud.parsing.ast.IParseNode;

/**
 * A visitor of the JavaScript tree: JSNode.accept(walker) calls visit(node). The default visit walks
 * the children in order; an implementation overrides it and calls JSTreeWalker.super.visit(node) to
 * descend.
 */
public interface JSTreeWalker {
	default void visit(JSNode node) {
		for (IParseNode child : node) {
			if (child instanceof JSNode) {
				((JSNode) child).accept(this);
			}
		}
	}
}
