package com.prirovio.language;

import java.io.File;
import java.net.URI;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;

/**
 * The text of one editor document with its location, scope (such as "source.vue.html") and
 * language id. The text lives in one JFace document, returned by asJFaceDocument on every call,
 * so a partitioner once connected stays and edits through it show in get().
 */
public class TextDocument {
	private final Document fDocument;
	private URI fURI;
	private String fScope;
	private String fLangId;
	private int fOffset;
	private final StringBuilder fLocationTypes = new StringBuilder();

	public TextDocument(String text) {
		fDocument = new Document(text == null ? "" : text);
	}

	public String get() {
		return fDocument.get();
	}

	/** The text from offset, length characters long; a range outside the text throws. */
	public String get(int offset, int length) {
		try {
			return fDocument.get(offset, length);
		} catch (BadLocationException e) {
			throw new IndexOutOfBoundsException("bad range " + offset + "+" + length + " in a text of " + fDocument.getLength());
		}
	}

	public Document asJFaceDocument() {
		return fDocument;
	}

	public URI getURI() {
		return fURI;
	}

	public void setURI(URI uri) {
		fURI = uri;
	}

	/** The last path segment of the URI, or null without a URI. */
	public String getFileName() {
		if (fURI == null || fURI.getPath() == null) {
			return null;
		}
		return new File(fURI.getPath()).getName();
	}

	public String getScope() {
		return fScope;
	}

	public void setScope(String scope) {
		fScope = scope;
	}

	public String getLangId() {
		return fLangId;
	}

	public void setLangId(String langId) {
		fLangId = langId;
	}

	/** Adds a location tag such as "vue.property.js"; getLocationType lists it after the scope. */
	public void addLocationType(String locationType) {
		fLocationTypes.append(' ').append(locationType);
	}

	/**
	 * The scope followed by the added tags, space separated: "source.js vue.property.js". Null
	 * when there is neither.
	 */
	public String getLocationType() {
		if (fScope == null && fLocationTypes.length() == 0) {
			return null;
		}
		return fScope == null ? fLocationTypes.substring(1) : fScope + fLocationTypes;
	}

	/** With a scope, decided by it; without, by the file extension. Likewise isCSS and isVue. */
	public boolean isJavascript() {
		return fScope != null ? fScope.equals("source.js") : hasExtension("js");
	}

	/** CSS and its dialects: less, scss, stylus. */
	public boolean isCSS() {
		if (fScope != null) {
			return fScope.startsWith("source.css") || fScope.equals("source.stylus");
		}
		return hasExtension("css", "less", "scss", "sass", "styl");
	}

	public boolean isVue() {
		return fScope != null ? fScope.equals("source.vue.html") : hasExtension("vue", "nvue");
	}

	/**
	 * A document of the text in range (inclusive ends) with this document's URI and the given
	 * scope; its offset 0 is range.getStartingOffset() here, kept as its getOffset.
	 */
	public TextDocument sub(io.dcloud.parsing.lexer.IRange range, String scope) {
		TextDocument sub = new TextDocument(get(range.getStartingOffset(), range.getLength()));
		sub.fOffset = range.getStartingOffset();
		sub.setURI(fURI);
		sub.setScope(scope);
		return sub;
	}

	/** Where a document made by sub starts in the one it was cut from; 0 for others. */
	public int getOffset() {
		return fOffset;
	}

	private boolean hasExtension(String... extensions) {
		String name = getFileName();
		if (name == null) {
			return false;
		}
		String lower = name.toLowerCase();
		for (String extension : extensions) {
			if (lower.endsWith("." + extension)) {
				return true;
			}
		}
		return false;
	}
}
