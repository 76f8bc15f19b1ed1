package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.ValueElement;

import java.util.Map;

/**
 * Proposes the field types of a database schema: the values that the index's schema metadata
 * allows for a field's bsonType (string, int, ...).
 */
public class SchemaFieldSpecialListHandler extends ValuesSpecialListHandler {

	public SchemaFieldSpecialListHandler() {
		super(Completion.Type.VALUE);
	}

	@Override
	protected void collectValues(Map<String, String> values) {
		for (PropertyElement bsonType : getProject().getJSIndexQueryHelper(getDocument()).getTypeMembers(getIndex(),
				"SchemaField", "bsonType")) {
			for (ValueElement value : bsonType.getValues()) {
				values.put(value.getName(), "");
			}
		}
	}
}
