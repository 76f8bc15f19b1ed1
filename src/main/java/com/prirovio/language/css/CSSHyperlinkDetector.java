package com.prirovio.language.css;

import com.prirovio.core.utils.FileUtil;
import com.prirovio.language.Definition;
import com.prirovio.language.IHyperlinkDetector;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.core.logging.IdeLog;
import io.dcloud.editor.html.parsing.HTMLParseState;
import io.dcloud.editor.html.parsing.HTMLParser;
import io.dcloud.editor.html.parsing.HTMLScanner;
import io.dcloud.editor.html.parsing.ast.HTMLElementNode;
import io.dcloud.parsing.ast.IParseNode;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In a page, a name in a class attribute goes to its selectors in the page's style blocks and the
 * project's stylesheets, an #id in a style block to the element with that id; in a stylesheet, a $
 * or @ variable goes to where it is set there or in the project's stylesheets.
 */
public class CSSHyperlinkDetector implements IHyperlinkDetector {
	@Override
	public Definition[] gotoDefinitions(TextDocument doc, int offset, Project project) {
		String text = doc.get(), self = FileUtil.ajust(doc.getURI().toString());
		Matcher w = word(text, offset), m = Pattern.compile("\\sclass\\s*=\\s*[\"']([^\"']*)").matcher(text);
		if (w == null || doc.isCSS() && !w.group().matches("[$@].+")) {
			return null;
		}
		while (!doc.isCSS() && (!m.find() || m.start(1) > w.start() || m.end(1) < w.end())) {
			if (m.hitEnd()) {
				return null;
			}
		}
		Pattern target = Pattern.compile(doc.isCSS() ? Pattern.quote(w.group()) + "(?=\\s*:)"
				: "\\." + Pattern.quote(w.group()) + "(?![\\w-])(?=[^{}]*\\{)");
		List<Definition> defs = new ArrayList<>();
		if (doc.isCSS()) {
			find(target.matcher(text), self, w, defs);
		}
		for (HTMLScanner.Token t : HTMLScanner.scan(text)) {
			if (t.kind == HTMLScanner.Kind.RAW && t.isStyle()) {
				find(target.matcher(text).region(t.start, t.end), self, w, defs);
			}
		}
		project.accept(f -> {
			String n = f.getName();
			if (n.matches(".*\\.(css|less|scss|sass|styl)") && !f.getPath().equals(self)) {
				try {
					find(target.matcher(Files.readString(f.toPath())), f.getPath(), w, defs);
				} catch (IOException e) {
					IdeLog.logError(null, e);
				}
			}
			return f.isDirectory() && FileUtil.isProjectResource(f);
		}, null);
		// in a page's style block, hits in other files get the page's offsets (the page shifts its own)
		defs.stream().filter(d -> !d.filePath.equals(self)).forEach(d -> {
			d.startOffset += doc.getOffset();
			d.endOffset += doc.getOffset();
		});
		return defs.toArray(new Definition[0]);
	}

	public Definition[] gotoIdDefinitions(TextDocument doc, int offset, Project project) {
		Matcher w = word(doc.get(), offset);
		Deque<IParseNode> nodes = new ArrayDeque<>(List.of(new HTMLParser().parse(new HTMLParseState(doc.get())).getRootNode()));
		while (w != null && w.group().startsWith("#") && !nodes.isEmpty()) {
			IParseNode n = nodes.pop();
			if (n instanceof HTMLElementNode && w.group().substring(1).equals(((HTMLElementNode) n).getAttributeValue("id"))) {
				return new Definition[] { def(FileUtil.ajust(doc.getURI().toString()), w, n.getStartingOffset(), n.getEndingOffset()) };
			}
			nodes.addAll(List.of(n.getChildren()));
		}
		return null;
	}

	/** The word holding the offset, with a #, $ or @ before it; null when none. */
	private static Matcher word(String text, int offset) {
		Matcher m = Pattern.compile("[#$@]?[\\w-]+").matcher(text);
		while (m.find() && m.start() <= offset) {
			if (offset <= m.end()) {
				return m;
			}
		}
		return null;
	}

	private static void find(Matcher m, String file, Matcher w, List<Definition> defs) {
		while (m.find()) {
			defs.add(def(file, w, m.start(), m.end() - 1));
		}
	}

	private static Definition def(String file, Matcher w, int start, int end) {
		Definition d = new Definition();
		d.startOffset = w.start();
		d.endOffset = w.end();
		d.filePath = file;
		d.targetStartOffset = start;
		d.targetEndOffset = end;
		return d;
	}
}
