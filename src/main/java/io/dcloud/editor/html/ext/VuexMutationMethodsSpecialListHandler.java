package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

import io.dcloud.editor.js.contentassist.model.PropertyElement;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Proposes the mutation names of the Vuex store: the one the document creates, else the store
 * module that the index gives Vue's $store (its "<path>.exports" type).
 */
public class VuexMutationMethodsSpecialListHandler extends VueOptionSpecialListHandler {

	public VuexMutationMethodsSpecialListHandler() {
		super(Completion.Type.FUNCTION, "Vuex\\.Store|Store|createStore", "mutations");
	}

	@Override
	protected void collectValues(Map<String, String> values) {
		super.collectValues(values);
		if (!values.isEmpty()) {
			return;
		}
		for (PropertyElement store : getProject().getJSIndexQueryHelper(getDocument()).getTypeMembers(getIndex(), "Vue",
				"$store")) {
			for (String type : store.getTypeNames()) {
				File module = getProject().getFile(type.replaceFirst("\\.exports$", ".js"));
				if (type.endsWith(".exports") && module.isFile()) {
					try {
						addOptionKeys(values, FileUtils.readFileToString(module, StandardCharsets.UTF_8), true);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
