package io.dcloud.editor.html.ext;

import com.google.gson.JsonObject;
import com.prirovio.language.Completion;

import io.dcloud.editor.js.htmlext.IPropNameAware;
import io.dcloud.editor.js.parsing.ast.JSNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Proposes the CSS data's values of the property named around the string (el.style.textAlign = '',
 * style.setProperty('text-align', '')); values of a special type are left to its handler.
 */
public class CSSPropertyValueSpecialListHandler extends ValuesSpecialListHandler implements IPropNameAware {

	private String fPropName;

	public CSSPropertyValueSpecialListHandler() {
		super(Completion.Type.VALUE);
	}

	/** Also kept, so a string without a name never gets the previous request's. */
	@Override
	public String inferrerPropName(JSNode node) {
		String name = nameAround(node);
		return fPropName = name == null ? null : name.replaceAll("([A-Z])", "-$1").toLowerCase();
	}

	@Override
	public List<String> getPropNameTypes(String propName) {
		List<String> types = new ArrayList<>();
		JsonObject property = CSSPropertySpecialListHandler.properties().getAsJsonObject(propName);
		if (property != null && property.has("type")) {
			types.add(property.get("type").getAsString());
		}
		return types;
	}

	@Override
	public void setPropName(String propName) {
		fPropName = propName;
	}

	@Override
	protected void collectValues(Map<String, String> values) {
		JsonObject property = fPropName == null ? null : CSSPropertySpecialListHandler.properties().getAsJsonObject(fPropName);
		if (property != null && property.has("values")) {
			property.getAsJsonArray("values").forEach(value -> values.put(value.getAsString(), ""));
		}
	}
}
