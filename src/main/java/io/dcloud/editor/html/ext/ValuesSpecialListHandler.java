package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSInvokeNode;
import io.dcloud.editor.js.parsing.ast.JSNameValuePairNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.parsing.lexer.IRange;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Proposes a list of names: the fixed list given, or what collectValues finds. Each name maps to
 * "" or to the project files it comes from joined by "<br />", which createCompletion links.
 */
public abstract class ValuesSpecialListHandler extends CommonSpecialListHandler {

	private final Completion.Type fType;
	private final String[] fValues;

	protected ValuesSpecialListHandler(Completion.Type type, String... values) {
		fType = type;
		fValues = values;
	}

	@Override
	public void doComputeSpecialProposals(int offset, IRange replaceRange, Set<ICompletionProposal> result,
			boolean isHTML) {
		Map<String, String> values = new LinkedHashMap<>();
		collectValues(values);
		values.remove("");
		addProposals(replaceRange, result, values, fType, 0, isHTML);
	}

	protected void collectValues(Map<String, String> values) {
		for (String value : fValues) {
			values.put(value, "");
		}
	}

	/** Records a name found in a project file; a name found in several files lists each once. */
	protected static void addValue(Map<String, String> values, String name, String file) {
		values.merge(name, file, (files, f) -> Arrays.asList(files.split("<br />")).contains(f) ? files : files + "<br />" + f);
	}

	/** The name a string is set under (el.setAttribute('name', |), el.name = |, {name: |}), or null. */
	protected static String nameAround(JSNode node) {
		if (node instanceof JSInvokeNode && ((JSInvokeNode) node).getArguments().getFirstChild() instanceof JSStringNode) {
			return ((JSStringNode) ((JSInvokeNode) node).getArguments().getFirstChild()).getString();
		}
		if (node instanceof JSGetPropertyNode && ((JSGetPropertyNode) node).getRightHandSide() != null) {
			return ((JSGetPropertyNode) node).getRightHandSide().getText();
		}
		return node instanceof JSNameValuePairNode ? ((JSNameValuePairNode) node).getNameString() : null;
	}
}
