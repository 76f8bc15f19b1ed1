package io.dcloud.editor.html.parsing;

import io.dcloud.editor.html.parsing.HTMLScanner.Kind;
import io.dcloud.editor.html.parsing.HTMLScanner.Token;
import io.dcloud.editor.html.parsing.ast.HTMLElementNode;
import io.dcloud.editor.js.parsing.JSParseState;
import io.dcloud.editor.js.parsing.JSParser;
import io.dcloud.parsing.IParseState;
import io.dcloud.parsing.ParseResult;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Set;

/**
 * An editor's HTML parser: builds the element tree with document offsets and never fails on
 * unfinished markup. Void and self-closing elements take no children; an element left open is
 * closed by its parent's closing tag or by the end of the source.
 */
public class HTMLParser {
	private static final Set<String> VOID = Set.of("area", "base", "br", "col", "embed", "hr", "img", "input", "link",
			"meta", "param", "source", "track", "wbr");
	/** Elements whose closing tag may be left out when a sibling of the same name follows. */
	private static final Set<String> OPTIONAL_END = Set.of("li", "p", "option", "tr", "td", "th", "dt", "dd");

	public ParseResult parse(IParseState state) {
		boolean nested = !(state instanceof HTMLParseState) || ((HTMLParseState) state).isParseNestedLanguage();
		String src = state.getSource();
		int base = state.getStartingOffset();
		int last = base + src.length() - 1;
		HTMLParseRootNode root = new HTMLParseRootNode(base, last);
		Deque<HTMLElementNode> open = new ArrayDeque<>();
		for (Token t : HTMLScanner.scan(src)) {
			if (t.kind == Kind.START_TAG) {
				String name = t.name.toLowerCase(Locale.ROOT);
				if (!open.isEmpty() && OPTIONAL_END.contains(name) && open.peek().getName().equalsIgnoreCase(name)) {
					close(open.pop(), base + t.start - 1);
				}
				HTMLElementNode element = new HTMLElementNode(t.name, t.attributes, base + t.start, base + t.end - 1);
				(open.isEmpty() ? root : open.peek()).addChild(element);
				if (!t.selfClosing && !VOID.contains(name)) {
					open.push(element);
				}
			} else if (t.kind == Kind.END_TAG) {
				if (open.stream().anyMatch(e -> e.getName().equalsIgnoreCase(t.name))) {
					HTMLElementNode element;
					while (!(element = open.pop()).getName().equalsIgnoreCase(t.name)) {
						close(element, base + t.start - 1);
					}
					close(element, base + t.end - 1);
				} // a stray closing tag is dropped
			} else if (nested && t.isScript() && !t.isTemplate() && !open.isEmpty()) {
				JSParseState js = new JSParseState(src.substring(t.start, t.end), base + t.start, false, false);
				open.peek().addChild(new JSParser().parse(js).getRootNode());
			}
		}
		for (HTMLElementNode element : open) {
			close(element, last);
		}
		return new ParseResult(root);
	}

	private static void close(HTMLElementNode element, int end) {
		element.setLocation(element.getStartingOffset(), Math.max(element.getEndingOffset(), end));
	}
}
