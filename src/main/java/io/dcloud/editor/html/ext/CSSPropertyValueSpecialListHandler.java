package io.dcloud.editor.html.ext;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prirovio.language.Completion;

import io.dcloud.editor.js.htmlext.IPropNameAware;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSInvokeNode;
import io.dcloud.editor.js.parsing.ast.JSNameValuePairNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.parsing.lexer.IRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Proposes the values that the CSS data gives the property named around the string:
 * el.style.textAlign = '', style.setProperty('text-align', ''), {textAlign: ''}. A property whose
 * values have a special type (a colour, a length) is left to that type's handler.
 */
public class CSSPropertyValueSpecialListHandler extends ValuesSpecialListHandler implements IPropNameAware {

	private String fPropName;

	public CSSPropertyValueSpecialListHandler() {
		super(Completion.Type.VALUE);
	}

	/** The name is used by the next computation only. */
	@Override
	public void setPropName(String propName) {
		fPropName = propName;
	}

	@Override
	public void doComputeSpecialProposals(int offset, IRange replaceRange, Set<ICompletionProposal> result,
			boolean isHTML) {
		try {
			super.doComputeSpecialProposals(offset, replaceRange, result, isHTML);
		} finally {
			fPropName = null;
		}
	}

	@Override
	protected void collectValues(Map<String, String> values) {
		JsonObject property = fPropName == null ? null : CSSPropertySpecialListHandler.properties().get(fPropName);
		if (property != null && property.has("values")) {
			for (JsonElement value : property.getAsJsonArray("values")) {
				values.put(value.getAsString(), "");
			}
		}
	}

	/** Property names written in camel case in JS (backgroundColor) come back in CSS form. */
	@Override
	public String inferrerPropName(JSNode node) {
		String name = null;
		if (node instanceof JSGetPropertyNode) {
			name = ((JSGetPropertyNode) node).getRightHandSide().toString();
		} else if (node instanceof JSNameValuePairNode) {
			name = ((JSNameValuePairNode) node).getNameString();
		} else if (node instanceof JSInvokeNode && ((JSInvokeNode) node).getArguments() != null
				&& ((JSInvokeNode) node).getArguments().getFirstChild() instanceof JSStringNode) {
			name = ((JSStringNode) ((JSInvokeNode) node).getArguments().getFirstChild()).getString();
		}
		return name == null ? null : name.replaceAll("([A-Z])", "-$1").toLowerCase();
	}

	@Override
	public List<String> getPropNameTypes(String propName) {
		List<String> types = new ArrayList<>();
		JsonObject property = CSSPropertySpecialListHandler.properties().get(propName);
		if (property != null && property.has("type")) {
			types.add(property.get("type").getAsString());
		}
		return types;
	}
}
