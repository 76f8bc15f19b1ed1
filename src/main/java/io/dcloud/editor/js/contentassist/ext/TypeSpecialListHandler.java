/*
 * Fills the completion value map with every type name from the query helper's project-wide list
 * plus the current index's list, dropping internal types and names ending in ".exports"; each name
 * maps to an empty string.
 */
package io.dcloud.editor.js.contentassist.ext;

import com.prirovio.language.Completion;

import io.dcloud.editor.html.ext.ValuesSpecialListHandler;
import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;
import io.dcloud.editor.js.contentassist.model.TypeElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Proposes the type names of the index, core and project, less internal ones and module exports.
 */
public class TypeSpecialListHandler extends ValuesSpecialListHandler {

	public TypeSpecialListHandler() {
		super(Completion.Type.VALUE);
	}

	@Override
	protected void collectValues(Map<String, String> values) {
		JSIndexQueryHelper helper = getProject().getJSIndexQueryHelper(getDocument());
		// A fresh list so the index's types can be appended; a name found in both lists just puts
		// the same key twice with the same empty value.
		List<TypeElement> types = new ArrayList<>(helper.getTypes());
		types.addAll(helper.getTypes(getIndex()));
		for (TypeElement type : types) {
			if (!type.isInternal() && !type.getName().endsWith(".exports")) {
				values.put(type.getName(), "");
			}
		}
	}
}
