/*
 * Finds the name under the offset inside a v-, : or @ attribute value or a {{ }} expression, then
 * parses the page's Vue instance. Props, computed attributes, data and methods (mixins included)
 * go into one map in that order, each later put overriding an earlier one. The one definition
 * returned spans the name and targets the defining node in the same file.
 */
package com.prirovio.language.html;

import com.prirovio.core.utils.FileUtil;
import com.prirovio.language.Definition;
import com.prirovio.language.IHyperlinkDetector;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.js.parsing.ast.JSNameValuePairNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.parsing.ast.IParseNode;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A name in a v-, : or @ attribute or in {{ }} goes to the prop, computed attribute, data or method
 * of that name in the page's Vue instance (the later ones win).
 */
public class VueHyperlinkDetector implements IHyperlinkDetector {
	/**
	 * Group 1 is an attribute value up to its closing quote, group 2 the text between braces;
	 * DOTALL lets that text span lines.
	 */
	private static final Pattern EXPRESSION = Pattern.compile("\\s(?:v-|:|@)[^\\s=>]+\\s*=\\s*\"([^\"]*)|\\{\\{(.*?)\\}\\}", Pattern.DOTALL);
	/** A name not after a dot. */
	private static final Pattern NAME = Pattern.compile("(?<![\\w$.])[\\w$]+");

	@Override
	public Definition[] gotoDefinitions(TextDocument doc, int offset, Project project) {
		Matcher w = nameAt(doc.get(), offset);
		VuePage page = w == null ? null : VuePage.parse(project, doc);
		if (page == null) {
			return null;
		}
		VueInstance vue = page.getVueInstance();
		Map<String, JSNode> names = new HashMap<>(vue.getProperties());
		names.putAll(vue.getComputeAttrs());
		names.putAll(vue.getDatas());
		names.putAll(vue.getMethods(true));
		IParseNode t = names.get(w.group());
		if (t == null) {
			return null;
		}
		// A value inside a name-value pair is widened to the pair, so the target covers the key
		// too.
		t = t.getParent() instanceof JSNameValuePairNode ? t.getParent() : t;
		Definition d = new Definition();
		d.startOffset = w.start();
		d.endOffset = w.end();
		d.filePath = FileUtil.ajust(doc.getURI().toString());
		d.targetStartOffset = t.getStartingOffset();
		d.targetEndOffset = t.getEndingOffset();
		return new Definition[] { d };
	}

	private static Matcher nameAt(String text, int offset) {
		// Matches come in text order, and the scan stops at the first one starting past the
		// offset.
		for (Matcher m = EXPRESSION.matcher(text); m.find() && m.start() <= offset;) {
			// Group 1 has no start when the {{ }} alternative matched.
			int g = m.start(1) < 0 ? 2 : 1;
			for (Matcher w = NAME.matcher(text).region(m.start(g), m.end(g)); w.find() && w.start() <= offset;) {
				// Both ends count: a name spanning 10 to 15 is found for offsets 10 through 15,
				// including right after its last character.
				if (offset <= w.end()) {
					return w;
				}
			}
		}
		return null;
	}
}
