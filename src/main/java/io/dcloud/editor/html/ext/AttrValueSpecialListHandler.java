package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

import io.dcloud.editor.html.contentassist.model.AttributeElement;
import io.dcloud.editor.html.contentassist.model.ValueElement;
import io.dcloud.editor.js.htmlext.IAttrNameAware;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSInvokeNode;
import io.dcloud.editor.js.parsing.ast.JSNameValuePairNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.parsing.lexer.IRange;

import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Proposes the values the HTML data gives the attribute named around the string:
 * el.setAttribute('type', ''), el.type = '', {type: ''}. An attribute whose values have a special
 * type (class, id, src, ...) is left to that type's handler.
 */
public class AttrValueSpecialListHandler extends AttrSpecialListHandler implements IAttrNameAware {

	/** The special value types of attributes, keys of the handler table. */
	private static final Map<String, String> ATTR_TYPES = Map.of("class", "ClassString", "id", "IDString", "src",
			"URIString", "href", "URIString", "color", "ColorString", "bgcolor", "ColorString", "charset",
			"CharsetString");

	private String fAttrName;

	public AttrValueSpecialListHandler() {
		super(Completion.Type.VALUE);
	}

	/** The name is used by the next computation only. */
	@Override
	public void setAttrName(String attrName) {
		fAttrName = attrName;
	}

	@Override
	public void doComputeSpecialProposals(int offset, IRange replaceRange, Set<ICompletionProposal> result,
			boolean isHTML) {
		try {
			super.doComputeSpecialProposals(offset, replaceRange, result, isHTML);
		} finally {
			fAttrName = null;
		}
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

	/** DOM property names that differ from their attribute (className, htmlFor) come back as the attribute. */
	@Override
	public String inferrerAttrName(JSNode node) {
		String name = null;
		if (node instanceof JSInvokeNode && ((JSInvokeNode) node).getArguments() != null
				&& ((JSInvokeNode) node).getArguments().getFirstChild() instanceof JSStringNode) {
			name = ((JSStringNode) ((JSInvokeNode) node).getArguments().getFirstChild()).getString();
		} else if (node instanceof JSGetPropertyNode) {
			name = ((JSGetPropertyNode) node).getRightHandSide().toString();
		} else if (node instanceof JSNameValuePairNode) {
			name = ((JSNameValuePairNode) node).getNameString();
		}
		return "className".equals(name) ? "class" : "htmlFor".equals(name) ? "for" : name;
	}

	@Override
	public String getAttrType(String attrName, JSNode node) {
		return ATTR_TYPES.get(attrName.toLowerCase());
	}
}
