package io.dcloud.editor.js.htmlext;

/**
 * A handler that depends on the DOM element a JS value is assigned to.
 */
public interface IHTMLDomPropertiesAware {
	void setDomProperties(DomProperties properties);
}
