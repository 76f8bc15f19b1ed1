/*
 * Proposes, as ELEMENT completions, the element names that the HTML index helper returns for this
 * project and document. A repeated name is proposed once, because the map keys it.
 */
package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

import io.dcloud.editor.html.contentassist.HTMLIndexQueryHelper;
import io.dcloud.editor.html.contentassist.model.ElementElement;

import java.util.Map;

/**
 * Proposes the HTML element names of the HTML data.
 */
public class HTMLSpecialListHandler extends ValuesSpecialListHandler {

	public HTMLSpecialListHandler() {
		super(Completion.Type.ELEMENT);
	}

	@Override
	protected void collectValues(Map<String, String> values) {
		for (ElementElement element : HTMLIndexQueryHelper.createIndexHelper(getProject(), getDocument()).getElements()) {
			values.put(element.getName(), "");
		}
	}
}
