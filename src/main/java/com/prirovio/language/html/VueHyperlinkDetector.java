package com.prirovio.language.html;

import com.prirovio.core.utils.FileUtil;
import com.prirovio.language.*;

import io.dcloud.editor.js.parsing.ast.*;
import io.dcloud.parsing.ast.IParseNode;

import java.util.*;
import java.util.regex.*;

/**
 * A name in a v-, : or @ attribute or in {{ }} goes to the prop, computed attribute, data or method
 * of that name in the page's Vue instance (the later ones win).
 */
public class VueHyperlinkDetector implements IHyperlinkDetector {
	@Override
	public Definition[] gotoDefinitions(TextDocument doc, int offset, Project project) {
		String text = doc.get();
		for (Matcher m = Pattern.compile("\\s(?:v-|:|@)[^\\s=>]+\\s*=\\s*\"([^\"]*)|\\{\\{(.*?)\\}\\}", Pattern.DOTALL).matcher(text); m.find();) {
			int g = m.start(1) < 0 ? 2 : 1;
			// a name not after a dot
			for (Matcher w = Pattern.compile("(?<![\\w$.])[\\w$]+").matcher(text).region(m.start(g), m.end(g)); m.start(g) <= offset && w.find();) {
				VuePage page = w.start() <= offset && offset <= w.end() ? VuePage.parse(project, doc) : null;
				if (page != null) {
					VueInstance vue = page.getVueInstance();
					Map<String, JSNode> names = new HashMap<>(vue.getProperties());
					names.putAll(vue.getComputeAttrs());
					names.putAll(vue.getDatas());
					names.putAll(vue.getMethods(true));
					IParseNode t = names.get(w.group());
					if (t == null) {
						return null;
					}
					t = t.getParent() instanceof JSNameValuePairNode ? t.getParent() : t;
					Definition d = new Definition();
					d.startOffset = w.start();
					d.endOffset = w.end();
					d.filePath = FileUtil.ajust(doc.getURI().toString());
					d.targetStartOffset = t.getStartingOffset();
					d.targetEndOffset = t.getEndingOffset();
					return new Definition[] { d };
				}
			}
		}
		return null;
	}
}
