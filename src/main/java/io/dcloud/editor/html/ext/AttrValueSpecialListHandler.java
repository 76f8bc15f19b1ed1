package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

import io.dcloud.editor.html.contentassist.model.AttributeElement;
import io.dcloud.editor.html.contentassist.model.ValueElement;
import io.dcloud.editor.js.htmlext.IAttrNameAware;
import io.dcloud.editor.js.parsing.ast.JSNode;

import java.util.Map;

/**
 * Proposes the HTML data's values of the attribute named around the string (el.setAttribute('type',
 * ''), el.type = ''); an attribute with a special value type (class, src) is left to its handler.
 */
public class AttrValueSpecialListHandler extends AttrSpecialListHandler implements IAttrNameAware {

	private static final Map<String, String> ATTR_TYPES = Map.of("class", "ClassString", "id", "IDString", "src",
			"URIString", "href", "URIString", "color", "ColorString", "charset", "CharsetString");

	private String fAttrName;

	public AttrValueSpecialListHandler() {
		super(Completion.Type.VALUE);
	}

	/** className and htmlFor give their attribute; the name is kept as by setAttrName. */
	@Override
	public String inferrerAttrName(JSNode node) {
		String name = nameAround(node);
		return fAttrName = "className".equals(name) ? "class" : "htmlFor".equals(name) ? "for" : name;
	}

	@Override
	public String getAttrType(String attrName, JSNode node) {
		return ATTR_TYPES.get(attrName.toLowerCase());
	}

	@Override
	public void setAttrName(String attrName) {
		fAttrName = attrName;
	}

	@Override
	protected void collectValues(Map<String, String> values) {
		for (AttributeElement attribute : getAttributes()) {
			if (attribute.getName().equalsIgnoreCase(fAttrName)) {
				for (ValueElement value : attribute.getValues()) {
					values.put(value.getName(), "");
				}
			}
		}
	}
}
