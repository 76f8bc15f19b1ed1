/*
 * Proposes a fixed list of character encoding names, such as UTF-8 and GBK, as VALUE completions.
 */
package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

/**
 * Character encodings.
 */
public class CharsetSpecialListHandler extends ValuesSpecialListHandler {

	public CharsetSpecialListHandler() {
		super(Completion.Type.VALUE, "UTF-8", "GBK", "GB2312", "GB18030", "Big5", "UTF-16", "ISO-8859-1");
	}
}
