/*
 * Proposes a fixed list of CSS lengths as VALUE completions: 0, auto, percentages, and px, em,
 * rem, rpx and viewport units.
 */
package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

/**
 * Lengths: CSS lengths with their units.
 */
public class LengthSpecialListHandler extends ValuesSpecialListHandler {

	public LengthSpecialListHandler() {
		super(Completion.Type.VALUE, "0", "auto", "100%", "50%", "1px", "10px", "1em", "1rem", "750rpx", "100vw",
				"100vh");
	}
}
