package io.dcloud.editor.js.parsing.ast;

/**
 * The module of an import or export: its child is the string node (also for a bare import 'x').
 */
public class JSFromClauseNode extends JSNode {
	public JSFromClauseNode(int start, int end) {
		super(FROM, start, end);
	}
}
