package io.dcloud.editor.html.ext;

/**
 * Proposes the values of an element property set by assignment (input.type = ''), from the HTML
 * data of the attribute of that name.
 */
public class HTMLPropertiesValueSpecialListHandler extends AttrValueSpecialListHandler {
}
