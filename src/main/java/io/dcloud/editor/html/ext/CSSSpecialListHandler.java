package io.dcloud.editor.html.ext;

/**
 * Proposes CSS property names, as for cssPropertyString.
 */
public class CSSSpecialListHandler extends CSSPropertySpecialListHandler {
}
