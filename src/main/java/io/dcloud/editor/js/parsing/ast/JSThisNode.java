/*
 * Models the keyword this as an identifier node of type THIS.
 */
package io.dcloud.editor.js.parsing.ast;

/**
 * The keyword this.
 */
public class JSThisNode extends JSIdentifierNode {
	public JSThisNode(int start) {
		super(THIS, start, "this");
	}
}
