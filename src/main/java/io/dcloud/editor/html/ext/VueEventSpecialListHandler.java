package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

/**
 * Proposes the method names of the Vue components in the document's scripts, as event handlers.
 */
public class VueEventSpecialListHandler extends VueOptionSpecialListHandler {

	public VueEventSpecialListHandler() {
		super(Completion.Type.FUNCTION, VueDataSpecialListHandler.VUE_OPTIONS, "methods");
	}
}
