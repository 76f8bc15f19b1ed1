package io.dcloud.editor.js.parsing.ast;

/**
 * A control statement; getNodeType() tells which: IF (condition, then[, else]), FOR (its clauses, then
 * the body), WHILE, DO, TRY (block, CATCH (parameter, block), FINALLY (block)) or THROW. A switch is
 * read as its expression and a block.
 */
public class JSControlNode extends JSNode {
	public JSControlNode(short type, int start, int end) {
		super(type, start, end);
	}
}
