package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

import io.dcloud.parsing.lexer.IRange;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Base of the handlers that propose a list of names: the fixed list given to the constructor, or
 * what a subclass's collectValues finds. Each name maps to its description; for names found in the
 * project that is the project-relative files they come from, joined by "<br />", which
 * createCompletion turns into links.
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

	/** Puts each name with its description into values: the fixed list unless overridden. */
	protected void collectValues(Map<String, String> values) {
		for (String value : fValues) {
			values.put(value, "");
		}
	}

	/** Records a name found in a project file; a name found in several files lists each once. */
	protected static void addValue(Map<String, String> values, String name, String file) {
		String files = values.get(name);
		if (files == null || files.isEmpty()) {
			values.put(name, file);
		} else if (!("<br />" + files + "<br />").contains("<br />" + file + "<br />")) {
			values.put(name, files + "<br />" + file);
		}
	}
}
