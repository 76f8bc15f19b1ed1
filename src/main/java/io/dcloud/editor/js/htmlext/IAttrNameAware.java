package io.dcloud.editor.js.htmlext;

import io.dcloud.editor.js.parsing.ast.JSNode;

/**
 * A handler that depends on the HTML attribute a JS string is assigned to.
 */
public interface IAttrNameAware {
	/** The attribute name the node assigns to, such as "style" in setAttribute("style", ...), or null. */
	String inferrerAttrName(JSNode node);

	/** The special value type of the attribute, a key of the handler table, or null. */
	String getAttrType(String attrName, JSNode node);

	void setAttrName(String attrName);
}
