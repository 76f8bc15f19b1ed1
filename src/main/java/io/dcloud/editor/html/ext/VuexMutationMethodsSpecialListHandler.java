package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

/**
 * Proposes the mutation names of the Vuex stores the document creates.
 */
public class VuexMutationMethodsSpecialListHandler extends VueOptionSpecialListHandler {

	public VuexMutationMethodsSpecialListHandler() {
		super(Completion.Type.FUNCTION, "Vuex\\.Store|Store|createStore", "mutations");
	}
}
