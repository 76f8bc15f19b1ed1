package io.dcloud.editor.js.parsing;

import io.dcloud.parsing.ParseState;

/**
 * What JSParser reads. Node offsets are source indices plus the starting offset. Comments are always
 * collected in the root (JSNode.getDocumentation reads them).
 */
public class JSParseState extends ParseState {
	private boolean fEnableJsx;

	public JSParseState(String source) {
		super(source, 0);
	}

	public JSParseState(String source, int startingOffset, boolean attachComments, boolean collectComments) {
		super(source, startingOffset);
	}

	public void setEnableJsx(boolean enableJsx) {
		fEnableJsx = enableJsx;
	}
}
