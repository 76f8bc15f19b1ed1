/*
 * Proposes values drawn from the HTML trees of the pages that load the current script, which the
 * index helper finds. By default the value is each element's tag name; a subclass's valueOf can
 * return something else instead. The trees are walked depth first, and a null value is skipped.
 */
package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

import io.dcloud.editor.html.contentassist.HTMLIndexQueryHelper;
import io.dcloud.editor.html.parsing.ast.HTMLElementNode;
import io.dcloud.parsing.ast.IParseNode;

import java.util.Map;

/**
 * Proposes the tag names (valueOf) of the elements of the pages that load the script.
 */
public class TagSpecialListHandler extends ValuesSpecialListHandler {

	public TagSpecialListHandler() {
		super(Completion.Type.ELEMENT);
	}

	protected String valueOf(HTMLElementNode element) {
		return element.getName();
	}

	@Override
	protected void collectValues(Map<String, String> values) {
		HTMLIndexQueryHelper helper = HTMLIndexQueryHelper.createIndexHelper(getProject(), getDocument());
		getHTMLRootNodesByReference(getDocument(), helper).forEach(page -> addValues(values, page));
	}

	private void addValues(Map<String, String> values, IParseNode node) {
		// Only element children are descended into, so nodes of other kinds, such as parsed
		// scripts under an element, are never searched.
		for (IParseNode child : node) {
			if (child instanceof HTMLElementNode) {
				String value = valueOf((HTMLElementNode) child);
				if (value != null) {
					values.putIfAbsent(value, "");
				}
				addValues(values, child);
			}
		}
	}
}
