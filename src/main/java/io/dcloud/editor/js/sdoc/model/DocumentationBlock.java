package io.dcloud.editor.js.sdoc.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a {@code /** ... *}{@code /} comment says: its description, its @param tags and its @return tag.
 */
public class DocumentationBlock {
	/** A @param (with a name) or @return tag (name null). */
	public static class Tag {
		private final String fName;
		private final List<String> fTypes;
		private final String fText;

		public Tag(String name, List<String> types, String text) {
			fName = name;
			fTypes = types;
			fText = text;
		}

		public String getName() {
			return fName;
		}

		public List<String> getTypes() {
			return fTypes;
		}

		public String getText() {
			return fText;
		}
	}

	// @tag [{A|B}] rest
	private static final Pattern TAG = Pattern.compile("@(\\w+)\\s*(?:\\{([^}]*)\\})?\\s*(.*)", Pattern.DOTALL);

	private final String fText;
	private final List<Tag> fParams;
	private final Tag fReturn;

	public DocumentationBlock(String text, List<Tag> params, Tag returnTag) {
		fText = text;
		fParams = params;
		fReturn = returnTag;
	}

	/** Reads a comment with its delimiters. */
	public static DocumentationBlock parse(String comment) {
		String text = "";
		List<Tag> params = new ArrayList<>();
		Tag returnTag = null;
		String body = comment.replaceFirst("^/\\*\\*", "").replaceFirst("\\*/$", "");
		// a tag runs to the next tag: the lines are joined, each tag starting a new one
		for (String part : body.replaceAll("(?m)^\\s*\\*? ?", "").trim().split("(?m)^(?=@)")) {
			Matcher m = TAG.matcher(part.trim());
			if (!m.matches()) {
				text = part.trim();
				continue;
			}
			List<String> types = new ArrayList<>();
			for (String type : m.group(2) == null ? new String[0] : m.group(2).split("\\|")) {
				types.add(type.trim());
			}
			String[] rest = m.group(3).trim().split("\\s+", 2);
			if ("param".equals(m.group(1))) {
				params.add(new Tag(rest[0], types, rest.length > 1 ? rest[1] : ""));
			} else if (m.group(1).startsWith("return")) {
				returnTag = new Tag(null, types, m.group(3).trim());
			}
		}
		return new DocumentationBlock(text, params, returnTag);
	}

	/** The description, without the tags. */
	public String getText() {
		return fText;
	}

	public List<Tag> getParams() {
		return fParams;
	}

	/** The @return tag, or null. */
	public Tag getReturn() {
		return fReturn;
	}
}
