package io.dcloud.editor.js.htmlext;

import io.dcloud.editor.js.parsing.ast.JSNode;

/**
 * A handler that reads the JS node the value belongs to.
 */
public interface IJSCurrentNodeAware {
	void setCurrentNode(JSNode node);
}
