/*
 * Proposes a fixed list of font families as VALUE completions: common named fonts, then the
 * generic sans-serif, serif and monospace.
 */
package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

/**
 * Common font families.
 */
public class FontSpecialListHandler extends ValuesSpecialListHandler {

	public FontSpecialListHandler() {
		super(Completion.Type.VALUE, "Arial", "Helvetica", "Verdana", "Georgia", "Times New Roman", "Courier New",
				"Microsoft YaHei", "sans-serif", "serif", "monospace");
	}
}
