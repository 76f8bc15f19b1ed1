package io.dcloud.editor.js.htmlext;

import io.dcloud.editor.js.parsing.ast.JSNode;

import java.util.List;

/**
 * A handler that depends on the DOM or style property a JS string is assigned to.
 */
public interface IPropNameAware {
	/** The property name the node assigns to, or null. */
	String inferrerPropName(JSNode node);

	/** The special value types of the property, keys of the handler table. */
	List<String> getPropNameTypes(String propName);

	void setPropName(String propName);
}
