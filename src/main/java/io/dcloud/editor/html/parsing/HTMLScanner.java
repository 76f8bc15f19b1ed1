package io.dcloud.editor.html.parsing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits HTML source into opening tags, closing tags and the raw content of script and style
 * elements; text, comments and doctypes are the gaps between tokens. It never fails: an unfinished
 * tag ends before the next '<' or at the end, and unclosed raw content runs to the end.
 */
public class HTMLScanner {

	public enum Kind {
		START_TAG, END_TAG, RAW
	}

	/** A token over [start, end) of the source; a RAW token carries its element's name and attributes. */
	public static class Token {
		public final Kind kind;
		public final int start;
		public final int end;
		public final String name;
		public final Map<String, String> attributes;
		public final boolean selfClosing;

		Token(Kind kind, int start, int end, String name, Map<String, String> attributes, boolean selfClosing) {
			this.kind = kind;
			this.start = start;
			this.end = end;
			this.name = name;
			this.attributes = attributes;
			this.selfClosing = selfClosing;
		}

		public boolean isStyle() {
			return "style".equalsIgnoreCase(name);
		}

		public boolean isScript() {
			return "script".equalsIgnoreCase(name);
		}

		/** Script content holding an HTML template rather than code. */
		public boolean isTemplate() {
			return isScript() && attributes != null && "text/x-template".equalsIgnoreCase(attributes.get("type"));
		}
	}

	public static List<Token> scan(String src) {
		List<Token> tokens = new ArrayList<>();
		int n = src.length();
		int i = 0;
		while (i < n - 1) {
			if (src.charAt(i) != '<') {
				i++;
				continue;
			}
			char c = src.charAt(i + 1);
			Token tag;
			if (src.startsWith("<!--", i)) {
				int close = src.indexOf("-->", i + 4);
				i = close < 0 ? n : close + 3;
				continue;
			} else if (c == '!' || c == '?') {
				int close = src.indexOf('>', i);
				i = close < 0 ? n : close + 1;
				continue;
			} else if (Character.isLetter(c)) {
				tag = startTag(src, i);
			} else if (c == '/' && i + 2 < n && Character.isLetter(src.charAt(i + 2))) {
				int j = nameEnd(src, i + 2);
				int close = j;
				while (close < n && src.charAt(close) != '>' && src.charAt(close) != '<') {
					close++;
				}
				tag = new Token(Kind.END_TAG, i, close < n && src.charAt(close) == '>' ? close + 1 : close,
						src.substring(i + 2, j), null, false);
			} else {
				i++;
				continue;
			}
			tokens.add(tag);
			i = tag.end;
			if (tag.kind == Kind.START_TAG && !tag.selfClosing && (tag.isScript() || tag.isStyle())) {
				int close = indexOfIgnoreCase(src, "</" + tag.name, i);
				if (close > i) {
					tokens.add(new Token(Kind.RAW, i, close, tag.name, tag.attributes, false));
				}
				i = close;
			}
		}
		return tokens;
	}

	private static Token startTag(String src, int start) {
		int n = src.length();
		int j = nameEnd(src, start + 1);
		String name = src.substring(start + 1, j);
		Map<String, String> attributes = new LinkedHashMap<>();
		boolean selfClosing = false;
		while (j < n) {
			char ch = src.charAt(j);
			if (ch == '>') {
				j++;
				break;
			} else if (ch == '<') {
				break; // unfinished tag
			} else if (ch == '/' && j + 1 < n && src.charAt(j + 1) == '>') {
				selfClosing = true;
				j += 2;
				break;
			} else if (ch == '/' || Character.isWhitespace(ch)) {
				j++;
				continue;
			}
			int nameStart = j;
			while (j < n && "=></".indexOf(src.charAt(j)) < 0 && !Character.isWhitespace(src.charAt(j))) {
				j++;
			}
			String attrName = src.substring(nameStart, j);
			j = skipSpaces(src, j);
			String value = "";
			if (j < n && src.charAt(j) == '=') {
				j = skipSpaces(src, j + 1);
				char q = j < n ? src.charAt(j) : 0;
				if (q == '"' || q == '\'') {
					int close = src.indexOf(q, j + 1);
					close = close < 0 ? n : close;
					value = src.substring(j + 1, close);
					j = Math.min(n, close + 1);
				} else {
					int valueStart = j;
					while (j < n && src.charAt(j) != '>' && !Character.isWhitespace(src.charAt(j))) {
						j++;
					}
					value = src.substring(valueStart, j);
				}
			}
			if (!attrName.isEmpty()) {
				attributes.putIfAbsent(attrName, value);
			}
		}
		return new Token(Kind.START_TAG, start, j, name, attributes, selfClosing);
	}

	private static int nameEnd(String src, int j) {
		while (j < src.length() && "\t\n\f\r />=<".indexOf(src.charAt(j)) < 0) {
			j++;
		}
		return j;
	}

	private static int skipSpaces(String src, int j) {
		while (j < src.length() && Character.isWhitespace(src.charAt(j))) {
			j++;
		}
		return j;
	}

	/** The index of text (ASCII, any case) from the index on, or the source length. */
	private static int indexOfIgnoreCase(String src, String text, int from) {
		for (int k = from; k <= src.length() - text.length(); k++) {
			if (src.regionMatches(true, k, text, 0, text.length())) {
				return k;
			}
		}
		return src.length();
	}
}
