package io.dcloud.editor.html.ext;

/**
 * Proposes the values of a style property set through an element's style object
 * (el.style.display = ''), as for cssPropertyValueString.
 */
public class HTMLStyleObjectSpecialListHandler extends CSSPropertyValueSpecialListHandler {
}
