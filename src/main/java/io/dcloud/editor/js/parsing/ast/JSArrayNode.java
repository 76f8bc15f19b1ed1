package io.dcloud.editor.js.parsing.ast;

/**
 * An array literal (or array pattern); its children are the elements.
 */
public class JSArrayNode extends JSNode {
	public JSArrayNode(int start, int end) {
		super(ARRAY, start, end);
	}
}
