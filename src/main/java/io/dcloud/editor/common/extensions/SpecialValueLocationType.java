package io.dcloud.editor.common.extensions;

/**
 * Where a special value is written: in HTML, in CSS, or in a JS string that holds CSS or HTML.
 */
public enum SpecialValueLocationType {
	IN_HTML, IN_CSS, IN_JS_CSS, IN_JS_HTML
}
