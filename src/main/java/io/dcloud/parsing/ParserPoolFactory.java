package io.dcloud.parsing;

import io.dcloud.editor.html.parsing.HTMLParser;
import io.dcloud.editor.js.parsing.JSParser;

/**
 * Parses a source with the parser of its content type.
 */
public class ParserPoolFactory {
	public static final String JS = "com.aptana.contenttype.js";
	public static final String HTML = "com.aptana.contenttype.html";

	private ParserPoolFactory() {
	}

	/** Parses the state with the parser of contentType; null for a type without a parser. */
	public static ParseResult parse(String contentType, IParseState state) {
		if (JS.equals(contentType)) {
			return new JSParser().parse(state);
		}
		if (HTML.equals(contentType)) {
			return new HTMLParser().parse(state);
		}
		return null;
	}

	public static ParseResult parse(String contentType, String source, int startingOffset) {
		return parse(contentType, new ParseState(source, startingOffset));
	}
}
