package io.dcloud.core.util;

import java.util.Collection;

/**
 * String helpers. com.prirovio.core.utils.StringUtil extends this class, so both names reach the
 * same static methods.
 */
public class StringUtil {
	public static final String EMPTY = "";

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static boolean isNotEmpty(String text) {
		return !isEmpty(text);
	}

	/** True for null, empty or whitespace only. */
	public static boolean isBlank(String text) {
		return text == null || text.trim().isEmpty();
	}

	public static boolean isNotBlank(String text) {
		return !isBlank(text);
	}

	/** Null becomes the empty string. */
	public static String avoidNull(String text) {
		return text == null ? EMPTY : text;
	}

	/** Joins the items' String.valueOf with the delimiter between them; null items give "". */
	public static String join(String delimiter, Collection<?> items) {
		return items == null ? EMPTY : join(delimiter, items.toArray());
	}

	public static String join(String delimiter, Object... items) {
		StringBuilder sb = new StringBuilder();
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (i > 0) {
					sb.append(delimiter);
				}
				sb.append(items[i]);
			}
		}
		return sb.toString();
	}

	/** The part before the first dot: "Foo.prototype.bar" gives "Foo"; no dot gives the text itself. */
	public static String dotFirst(String text) {
		if (text == null) {
			return null;
		}
		int dot = text.indexOf('.');
		return dot == -1 ? text : text.substring(0, dot);
	}
}
