package com.prirovio.core.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

/**
 * Regular expression helpers.
 */
public final class RegularUtils {
	private RegularUtils() {
	}

	/**
	 * The region (offset in text, length) of the given group in every match of the pattern, in
	 * order; matches where the group took no part are skipped. No match gives an empty array.
	 */
	public static IRegion[] matchs(String regex, String text, int group) {
		List<IRegion> regions = new ArrayList<>();
		Matcher matcher = Pattern.compile(regex).matcher(text);
		while (matcher.find()) {
			if (matcher.start(group) != -1) {
				regions.add(new Region(matcher.start(group), matcher.end(group) - matcher.start(group)));
			}
		}
		return regions.toArray(new IRegion[0]);
	}
}
