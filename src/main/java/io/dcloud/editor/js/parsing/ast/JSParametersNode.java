package io.dcloud.editor.js.parsing.ast;

/**
 * The parameters of a function: names, patterns, defaults (assignments) and rest (spread).
 */
public class JSParametersNode extends JSNode {
	public JSParametersNode(int start, int end) {
		super(PARAMETERS, start, end);
	}
}
