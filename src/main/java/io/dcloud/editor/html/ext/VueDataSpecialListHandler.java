package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

/**
 * Proposes the data names of the Vue components in the document's scripts.
 */
public class VueDataSpecialListHandler extends VueOptionSpecialListHandler {

	static final String VUE_OPTIONS = "export default|Vue|Vue\\.component|Vue\\.extend|defineComponent";

	public VueDataSpecialListHandler() {
		super(Completion.Type.PROPERTY, VUE_OPTIONS, "data");
	}
}
