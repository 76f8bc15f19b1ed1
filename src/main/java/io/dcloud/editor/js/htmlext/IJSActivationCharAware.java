package io.dcloud.editor.js.htmlext;

/**
 * A handler that depends on the character that opened completion and on whether it opened by
 * itself.
 */
public interface IJSActivationCharAware {
	void setActivationChar(char activationChar);

	void setAutoActivated(boolean autoActivated);
}
