/*
 * Proposes HTML attribute names as ATTRIBUTE completions. When the DOM properties passed to
 * setDomProperties name a tag, only that tag's attributes from the index helper are used;
 * otherwise the attributes of every indexed element are gathered. Each name maps to "", so the
 * base class shows it with no source file.
 */
package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

import io.dcloud.editor.html.contentassist.HTMLIndexQueryHelper;
import io.dcloud.editor.html.contentassist.model.AttributeElement;
import io.dcloud.editor.html.contentassist.model.ElementElement;
import io.dcloud.editor.js.htmlext.DomProperties;
import io.dcloud.editor.js.htmlext.IHTMLDomPropertiesAware;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Proposes the attribute names of the HTML data: those of the element when its tag is known
 * (document.createElement('input')), else those of every element.
 */
public class AttrSpecialListHandler extends ValuesSpecialListHandler implements IHTMLDomPropertiesAware {

	/**
	 * Null until setDomProperties is called; while it is null or has no tag name, getAttributes
	 * uses every element.
	 */
	private DomProperties fDomProperties;

	public AttrSpecialListHandler() {
		this(Completion.Type.ATTRIBUTE);
	}

	protected AttrSpecialListHandler(Completion.Type type) {
		super(type);
	}

	@Override
	public void setDomProperties(DomProperties properties) {
		fDomProperties = properties;
	}

	@Override
	protected void collectValues(Map<String, String> values) {
		for (AttributeElement attribute : getAttributes()) {
			values.put(attribute.getName(), "");
		}
	}

	protected List<AttributeElement> getAttributes() {
		HTMLIndexQueryHelper helper = HTMLIndexQueryHelper.createIndexHelper(getProject(), getDocument());
		String tag = fDomProperties == null ? null : fDomProperties.getTagName();
		if (tag != null) {
			return helper.getAttributes(tag);
		}
		// The union may hold a name more than once; collectValues keys the names into a map, so
		// each is proposed once.
		List<AttributeElement> attributes = new ArrayList<>();
		for (ElementElement element : helper.getElements()) {
			attributes.addAll(helper.getAttributes(element.getName()));
		}
		return attributes;
	}
}
